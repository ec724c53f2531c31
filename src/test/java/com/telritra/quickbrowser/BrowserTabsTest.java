/*
 * Drives MainActivity from intent to result under Robolectric. It covers tabs opened by view
 * intents and new-window links, the tab switcher and saved tabs across restarts, private mode,
 * bookmarks, history, downloads through the bound DownloadService and a local HttpServer, the scan
 * screen, and page file inputs answered from the gallery, the document picker or the camera.
 * Helpers start the activity and drain the main looper, find views by their label anywhere in a
 * tree, and drive the storage permission request. DownloaderProvider's static binding is reset by
 * reflection before and after each test, and a started server is stopped in tearDown.
 */
package com.telritra.quickbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ClipData;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import app.city.HomeTab;
import app.ui.core.DownloadTab;
import app.ui.core.HistoryTab;
import app.ui.core.StartTab;
import app.ui.core.WebTab;
import app.ui.core.download.DownloaderProvider;
import app.ui.core.tab.ChannelData;
import app.ui.core.tab.Tab;

import com.karumi.dexter.DexterActivity;
import com.sun.net.httpserver.HttpServer;
import com.telritra.quickbrowser.download.Download;
import com.telritra.quickbrowser.download.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browser's tabs, menu and page requests, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest {
    /**
     * The Robolectric application of the current test, set in setUp and used to grant permissions
     * and build intents.
     */
    private Application app;
    /**
     * Only the download test creates this; tearDown stops it with no delay when it is set.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the permissions listed in MainMenuTest.PERMISSIONS and CAMERA up front; download
        // later denies WRITE_EXTERNAL_STORAGE on its own to force a request.
        shadowOf(app).grantPermissions(MainMenuTest.PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Cleared before as well as after, so static fields that an earlier test class left set
        // cannot leak in.
        unbindDownloader();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        unbindDownloader();
    }

    /** The download service binding outlives the test's application: start over. */
    private static void unbindDownloader() throws Exception {
        // The names must match DownloaderProvider's static fields exactly; if one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test here fails in setUp.
        Field downloader = DownloaderProvider.class.getDeclaredField("downloader");
        Field binding = DownloaderProvider.class.getDeclaredField("binding");
        downloader.setAccessible(true);
        binding.setAccessible(true);
        // The fields are static, so set takes null as its target; downloader goes to null and
        // binding to false, and the next bind starts from nothing.
        downloader.set(null, null);
        binding.set(null, false);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock, so delayed
        // posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(String url) {
        // With no url this is a plain launch; otherwise it is an ACTION_VIEW carrying that URI,
        // like a link sent from another app.
        Intent intent = url == null ? new Intent(app, MainActivity.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity.class);
        // setup drives create, start, resume and visible; idle then runs what those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** The view under root that shows this label (menu item, text or description). */
    private static View find(View root, String label) {
        // Because && binds tighter than ||, a MenuButton matches only by getLabel, while any other
        // view matches by its text if it is a TextView or else by its content description.
        if (root instanceof MenuButton ? label.equals(((MenuButton) root).getLabel())
                : root instanceof TextView && label.equals(((TextView) root).getText().toString())
                || label.equals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        // Searches depth first in child order, so the first match in the tree wins; the loop
        // condition also does the ViewGroup check, so a leaf ends with null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tool(BrowserActivity main, int label) {
        // Looks up the label's string in the tool button bar and clicks it; a label that is not in
        // the bar leaves find with null and makes the click throw.
        find(main.getToolButtonBar(), main.getString(label)).performClick();
        idle();
    }

    private static WebTab web(BrowserActivity main) {
        // The cast fails when the current tab is not a WebTab; the assertSame also checks that
        // this tab's view is the one shown, as child 0 of the home tab container.
        WebTab tab = (WebTab) main.getCurrentTab();
        assertSame(tab.getView(), main.getHomeTabContainer().getChildAt(0));
        return tab;
    }

    private static String loaded(WebTab tab) {
        // The URL that ShadowWebView last recorded as passed to a load call on this tab's WebView.
        return shadowOf(tab.webView).getLastLoadedUrl();
    }

    @Test
    public void aViewIntentOpensAWebTabWhoseNewWindowLinksOpenTabsButNotAds() {
        MainActivity main = start("https://a.example/page");
        WebTab tab = web(main);
        assertEquals("https://a.example/page", loaded(tab));

        ShadowWebView page = shadowOf(tab.webView);
        // onCreateWindow takes the link from the hit test result, so that result is set before the
        // call: not a dialog, user gesture true, no result message.
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://b.example/"));
        page.getWebChromeClient().onCreateWindow(tab.webView, false, true, null);
        WebTab opened = web(main);
        assertEquals("https://b.example/", loaded(opened));
        // The new tab is placed after its opener in the list and becomes the current tab.
        assertEquals(Arrays.asList(tab, opened), main.getTabManager().getTabs());

        page = shadowOf(opened.webView);
        // A link to an ad host goes through the same call, but the current tab stays the same and
        // no tab is added, so the count stays at 2.
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://ad.doubleclick.net/x"));
        page.getWebChromeClient().onCreateWindow(opened.webView, false, true, null);
        assertSame(opened, web(main));
        assertEquals(2, main.getTabManager().getCount());
    }

    @Test
    public void theTabSwitcherSwitchesClosesAndAddsTabsThatComeBackOnTheNextStart() throws Exception {
        MainActivity main = start(null);
        Tab home = main.getCurrentTab();
        assertTrue(home instanceof HomeTab);
        // Opens a web tab from home; web then checks that the new tab is current and shown.
        main.tabHost.openNewWebTab(home, "https://a.example/", new Tab.TabOptions());
        WebTab tab = web(main);

        tool(main, R.string.tab_tabs);
        // The dialog that the tabs button showed is the switcher, with one row per tab in list
        // order, home first.
        ChannelData switcher = (ChannelData) ShadowDialog.getLatestDialog();
        assertEquals(2, switcher.list.getChildCount());
        // Tapping a row switches to that tab and dismisses the switcher.
        switcher.list.getChildAt(0).performClick();
        assertFalse(switcher.isShowing());
        assertSame(home, main.getCurrentTab());
        assertSame(home.getView(), main.getHomeTabContainer().getChildAt(0));

        tool(main, R.string.tab_tabs);
        switcher = (ChannelData) ShadowDialog.getLatestDialog();
        // Closing row 0, the home tab, leaves the web tab current; the switcher's new-tab button
        // then appends a HomeTab after it.
        switcher.list.getChildAt(0).findViewById(R.id.tab_switcher_item_close).performClick();
        assertSame(tab, web(main));
        switcher.findViewById(R.id.tab_switcher_new).performClick();
        Tab added = main.getCurrentTab();
        assertTrue(added instanceof HomeTab);
        assertEquals(Arrays.asList(tab, added), main.getTabManager().getTabs());

        // Exit finishes the activity, and the next start shows that the open tabs were saved.
        MainMenuTest.clickMenu(main, R.string.exit);
        assertTrue(main.isFinishing());
        // A fresh start with no intent restores both tabs in order, the web tab with its URL, and
        // the HomeTab that was current at exit is current again.
        MainActivity next = start(null);
        List<Tab> tabs = next.getTabManager().getTabs();
        assertEquals(2, tabs.size());
        assertEquals("https://a.example/", loaded((WebTab) tabs.get(0)));
        assertTrue(next.getCurrentTab() instanceof HomeTab);

        // private mode starts without the saved tabs and writes none
        File record = new File(app.getFilesDir(), "tab.rec");
        // Snapshot of tab.rec as the exit wrote it, compared byte for byte after the private
        // session.
        byte[] saved = Files.readAllBytes(record.toPath());
        MainMenuTest.clickMenu(next, R.string.private_mode);
        // The private mode item starts PrivateActivity by intent; Robolectric only records the
        // intent, so the activity is built from it here.
        Intent intent = shadowOf(next).getNextStartedActivity();
        PrivateActivity secret = Robolectric.buildActivity(PrivateActivity.class, intent).setup().get();
        idle();
        // The private screen starts with a single tab, not the two saved ones.
        assertEquals(1, secret.getTabManager().getCount());
        secret.tabHost.openNewWebTab(secret.getCurrentTab(), "https://b.example/", new Tab.TabOptions());
        MainMenuTest.clickMenu(secret, R.string.exit);
        // Opening a tab and exiting in private mode leaves tab.rec exactly as it was.
        assertArrayEquals(saved, Files.readAllBytes(record.toPath()));
    }

    @Test
    public void aBookmarkOnTheStartPageOpensItsSite() {
        MainActivity main = start(null);
        Tab home = main.getCurrentTab();
        MainMenuTest.clickMenu(main, R.string.bookmarks);
        // The bookmarks item opens a StartTab and shows it in place of home.
        StartTab bookmarks = (StartTab) main.getCurrentTab();
        assertSame(bookmarks.getView(), main.getHomeTabContainer().getChildAt(0));

        // Taps row 2, then row 0 of the list as it stands after that tap; the second tap opens the
        // bookmark's site in a web tab appended after home.
        bookmarks.list.getChildAt(2).performClick();
        bookmarks.list.getChildAt(0).performClick();
        WebTab site = web(main);
        assertEquals("https://www.gutenberg.org/", loaded(site));
        assertEquals(Arrays.asList(home, site), main.getTabManager().getTabs());
    }

    @Test
    public void aVisitedPageIsListedInTheHistoryAndOpensAgain() {
        MainActivity main = start("https://a.example/");
        WebTab tab = web(main);
        // Fires onPageFinished on the tab's own WebViewClient so that the visit is recorded before
        // the history is opened.
        shadowOf(tab.webView).getWebViewClient().onPageFinished(tab.webView, "https://a.example/");

        MainMenuTest.clickMenu(main, R.string.history);
        HistoryTab history = (HistoryTab) main.getCurrentTab();
        assertEquals(1, history.list.getChildCount());
        // Opening an entry makes a new WebTab rather than reusing the first one, and the history
        // tab is not kept in the list, which then holds the first tab and the new one.
        history.list.getChildAt(0).performClick();
        WebTab opened = web(main);
        assertNotSame(tab, opened);
        assertEquals("https://a.example/", loaded(opened));
        assertEquals(Arrays.asList(tab, opened), main.getTabManager().getTabs());
    }

    private DownloadService bindDownloadService() {
        // setupService creates the service, and registering its onBind binder makes the app's
        // bindService calls receive this instance, so the test can read service.binder.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        return service;
    }

    /** The page asks for a download, the user confirms it and answers the storage permission. */
    private Dialog download(MainActivity main, String url, String name, int answer) {
        // Storage starts denied, so confirming the download has to go through the DexterActivity
        // permission request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports a download of length 0 with no content disposition; in both callers the expected
        // name in the warning is the URL's last path segment.
        shadowOf(web(main).webView).getDownloadListener().onDownloadStart(url, "ua", null, "application/octet-stream", 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), main.getString(R.string.warning_download, name)));
        dialog.findViewById(R.id.dialog_confirm).performClick();
        idle();
        // The confirm started the permission activity; it is built from that intent so its request
        // can be read and its result delivered.
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded on the application before the result is delivered, so the
        // permission state and the answer agree.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Delivers the one answer for the one requested permission.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        idle();
        return dialog;
    }

    @Test
    public void aPageDownloadIsConfirmedFetchedAndListed() throws Exception {
        // 20000 bytes all set to 7, sent with their exact length, so the saved file can be
        // compared byte for byte.
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back for the URL; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        DownloadService service = bindDownloadService();
        MainActivity main = start("https://a.example/");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/report.bin";
        // Once granted, the dialog is closed and the fetch runs on the service's own thread.
        assertFalse(download(main, url, "report.bin", PackageManager.PERMISSION_GRANTED).isShowing());

        // Polls every 20 ms until a download reaches STATUS_DONE, failing with "not downloaded"
        // once uptime passes the 10 s limit.
        long end = SystemClock.uptimeMillis() + 10000;
        while (service.binder.getDownloadsByStatus(Download.STATUS_DONE).isEmpty()) {
            assertTrue("not downloaded", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
        Download done = service.binder.getDownloadsByStatus(Download.STATUS_DONE).get(0);
        assertEquals(Download.STATE_FINISHED, done.getVolatileState());
        assertArrayEquals(body, Files.readAllBytes(new File(done.getDownloadedPath()).toPath()));

        // The downloads item opens a DownloadTab; its first row shows the file name and the status
        // text Done.
        MainMenuTest.clickMenu(main, R.string.downloads);
        View row = ((DownloadTab) main.getCurrentTab()).list.getChildAt(0);
        assertEquals("report.bin", ((TextView) row.findViewById(R.id.download_name)).getText().toString());
        assertEquals("Done", ((TextView) row.findViewById(R.id.download_status)).getText().toString());
    }

    @Test
    public void aRefusedStoragePermissionClosesTheDialogWithoutDownloading() throws Exception {
        DownloadService service = bindDownloadService();
        MainActivity main = start("https://a.example/");
        // A denied permission closes the dialog, and the service lists no downloads for status -1,
        // so nothing was queued.
        assertFalse(download(main, "http://127.0.0.1:9/f.bin", "f.bin", PackageManager.PERMISSION_DENIED).isShowing());
        assertTrue(service.binder.getDownloadsByStatus(-1).isEmpty());
    }

    @Test
    public void aScanStartsTheCaptureScreenAndItsTextComesBackToTheTab() {
        MainActivity main = start("https://a.example/");
        WebTab tab = web(main);
        // The tab's scan button starts PortraitCaptureActivity for a result.
        tab.view.findViewById(R.id.web_tab_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PortraitCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        PortraitCaptureActivity capture = Robolectric.buildActivity(PortraitCaptureActivity.class, scan.intent).setup().get();
        // The capture screen asks for portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, capture.getRequestedOrientation());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "b.example/x"));
        idle();
        assertEquals("http://b.example/x", loaded(tab));
    }

    /** What a page's {@code <input type=file accept=...>} asks for. */
    private static WebChromeClient.FileChooserParams accept(int mode, String... types) {
        // The mode and accept types come from the arguments; capture is off, and the title,
        // filename hint and intent are null.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    private static void chooseFile(MainActivity main, WebChromeClient.FileChooserParams params, ValueCallback<Uri[]> page, int action) {
        WebView view = web(main).webView;
        // onShowFileChooser must return true, meaning the tab keeps the callback and answers it
        // later.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, page, params));
        idle();
        // An action of 0 means no choice sheet is expected; otherwise the sheet's button with that
        // label is clicked.
        if (action != 0) {
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(action)).performClick();
            idle();
        }
    }

    @Test
    public void aPageFileInputGetsTheFileChosenInTheGallery() {
        MainActivity main = start("https://a.example/");
        List<Uri[]> answers = new ArrayList<>();
        // Mode 0 is a single open; for an image type a sheet offers gallery and camera, and the
        // gallery is chosen.
        chooseFile(main, accept(0, "image/*"), answers::add, R.string.action_open_gallery);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The gallery pick uses ACTION_GET_CONTENT with the accepted type as the intent type.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The picked Uri in the result data reaches the page as a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void otherFilesSkipTheSheetSeveralComeBackAndACancelAnswersNothing() {
        MainActivity main = start("https://a.example/");
        List<Uri[]> answers = new ArrayList<>();
        String[] types = {"application/pdf", "text/plain"};
        // Non-image types skip the sheet, so action is 0; multiple mode opens ACTION_OPEN_DOCUMENT
        // with every type in EXTRA_MIME_TYPES and multiple picks allowed.
        chooseFile(main, accept(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, types), answers::add, 0);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertArrayEquals(types, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/a.pdf"), b = Uri.parse("content://docs/b.txt");
        // Both picks arrive in the ClipData; the answer is [a, b], with a not repeated even though
        // it is also the data Uri.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent().setData(a);
        picked.setClipData(clip);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        chooseFile(main, accept(0, "application/pdf"), answers::add, 0);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // A cancel with null data still answers the page, with an empty array, as the second
        // recorded answer.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.get(1).length);
    }

    @Test
    public void aCameraPhotoGoesToThePage() throws Exception {
        MainActivity main = start("https://a.example/");
        List<Uri[]> answers = new ArrayList<>();
        chooseFile(main, accept(0, "image/*"), answers::add, R.string.action_open_camera);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent carries the output Uri; the result that follows has no data of its
        // own.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Puts a few bytes in fccamout.jpg in the cache directory, standing for the photo taken;
        // the page then receives the output Uri.
        Files.write(new File(app.getCacheDir(), "fccamout.jpg").toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(0));
    }
}
