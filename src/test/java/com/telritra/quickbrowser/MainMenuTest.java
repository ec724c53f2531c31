/*
 * Drives MainActivity and PrivateActivity the way a user would. Each test starts an activity with
 * all PERMISSIONS granted and the agreement flag set. It then clicks the toolbar's menu button,
 * picks a menu item by its label, and checks the current tab, the next started activity, or
 * whether the activity is finishing. Robolectric only records the intents the app starts; next
 * reads them back and the tests build those activities by hand. Posted work runs only when idle
 * drains the main looper, so each click whose effect is posted is followed by idle.
 */
package com.telritra.quickbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CompoundButton;

import app.city.HomeTab;
import app.ui.core.HistoryTab;
import app.ui.core.StartTab;
import app.ui.core.config.Preferences;
import app.ui.core.prefs.PrefStore;
import app.ui.core.tab.Tab;
import app.ui.core.widget.dialog.ConfirmDialog;

import com.karumi.dexter.DexterActivity;
import com.telritra.quickbrowser.about.AboutActivity;
import com.telritra.quickbrowser.settings.SettingsActivity;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen's menu, settings, about, private mode, back and exit, as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * start grants this list so an activity goes straight to its tabs. StartTest reuses it, and
     * permissionsAreAskedAtMostOnceADay answers Dexter with four results to match its four
     * entries.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the agreement as accepted, so no test here is routed to the agreement screen.
        // commit writes synchronously, so the activity built next already reads the flag.
        PrefStore.getPreferences(app).edit().putBoolean("agreement", true).commit();
    }

    private static void idle() {
        // Robolectric's paused looper queues posted work until this runs every task that is due.
        // Tasks posted with a delay still wait until the clock is advanced past them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends BrowserActivity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // Granted before the build because a start without them opens DexterActivity instead of a
        // tab, as permissionsAreAskedAtMostOnceADay shows.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // setup runs create, start, resume and visible; idle then runs what those steps posted,
        // such as opening the first tab.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Takes one intent off the queue of started intents. Two calls in a row therefore read two
        // starts in the order they were made.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the current tab's menu button on the toolbar and returns the menu it shows. */
    private static Dialog openMenu(BrowserActivity browser) {
        // Each ToolButton sits as the first child of its own wrapper in the bar; a bar child laid
        // out any other way fails the casts in this loop.
        ViewGroup bar = browser.getToolButtonBar();
        String label = browser.getString(R.string.tab_menu);
        for (int i = 0; i < bar.getChildCount(); i++) {
            ToolButton button = (ToolButton) ((ViewGroup) bar.getChildAt(i)).getChildAt(0);
            // Finds the button by the text the user sees rather than by an id. contentEquals
            // accepts any CharSequence, including styled text.
            if (label.contentEquals(button.getText())) {
                button.performClick();
                idle();
                // The menu is the newest dialog Robolectric recorded, and it must already be
                // showing after idle.
                Dialog menu = ShadowDialog.getLatestDialog();
                assertTrue(menu.isShowing());
                return menu;
            }
        }
        throw new AssertionError("no menu button");
    }

    /**
     * Depth-first walk that collects MenuButtons in child order, which is the order the first test
     * compares item by item. It does not search inside a MenuButton.
     */
    private static void collect(View v, List<MenuButton> out) {
        if (v instanceof MenuButton) {
            out.add((MenuButton) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static List<MenuButton> items(Dialog menu) {
        List<MenuButton> out = new ArrayList<>();
        // Starts at the dialog window's decor view, so items are found anywhere in the dialog's
        // layout.
        collect(menu.getWindow().getDecorView(), out);
        return out;
    }

    /** Opens the menu and clicks its item with the given label; the menu is gone afterwards. */
    static MenuButton clickMenu(BrowserActivity browser, int label) {
        Dialog menu = openMenu(browser);
        for (MenuButton item : items(menu)) {
            // Compares against the resolved string; if two items had the same text, the first in
            // child order would be clicked.
            if (browser.getString(label).equals(item.getLabel())) {
                item.performClick();
                idle();
                assertFalse(menu.isShowing());
                // Returns the clicked item so the caller can read its state after the action runs,
                // as the private-mode test does with isActive.
                return item;
            }
        }
        throw new AssertionError("no menu item " + browser.getString(label));
    }

    @Test
    public void menuButtonShowsItemsAndAnItemRunsItsAction() {
        MainActivity main = start(MainActivity.class, null).get();
        // With the permissions granted and the agreement set, the first tab is the home tab.
        assertTrue(main.getCurrentTab() instanceof HomeTab);

        List<String> labels = new ArrayList<>();
        for (MenuButton item : items(openMenu(main))) {
            labels.add(item.getLabel());
        }
        List<String> expected = new ArrayList<>();
        // The seven labels must appear in exactly this order, so reordering the menu also means
        // changing this list.
        for (int id : new int[]{R.string.bookmarks, R.string.downloads, R.string.history, R.string.private_mode,
                R.string.settings, R.string.about, R.string.exit}) {
            expected.add(main.getString(id));
        }
        assertEquals(expected, labels);
        // Closes the menu listed above before clickMenu opens it again.
        ShadowDialog.getLatestDialog().dismiss();

        clickMenu(main, R.string.history);
        assertTrue(main.getCurrentTab() instanceof HistoryTab);
        // The history tab's view must be the first child of the home tab container.
        assertEquals(main.getCurrentTab().getView(), main.getHomeTabContainer().getChildAt(0));
    }

    @Test
    public void privateModeKeepsNoTabRecordAndDarkensSettingsAndAbout() {
        MainActivity main = start(MainActivity.class, null).get();
        // MainActivity writes this tab record when it starts. Deleting it lets the end of the test
        // prove that the private browser writes none back.
        File record = new File(app.getFilesDir(), "tab.rec");
        assertTrue(record.exists());
        assertTrue(record.delete());
        // Returns false because private mode is off when the main browser's item is clicked; the
        // same item clicked in PrivateActivity returns true further down.
        assertFalse(clickMenu(main, R.string.private_mode).isActive());

        // Built from the very intent MainActivity started, extras included.
        ActivityController<PrivateActivity> controller = start(PrivateActivity.class, next(main, PrivateActivity.class));
        PrivateActivity priv = controller.get();
        assertTrue(priv.getCurrentTab() instanceof HomeTab);
        // Adds a web tab next to the home tab so the private browser has tabs that a record could
        // hold. The count is then 2: the home tab and the web tab.
        priv.tabHost.openNewWebTab(priv.getCurrentTab(), "https://example.com/", new Tab.TabOptions());
        idle();
        assertEquals(2, priv.getTabManager().tabs.size());

        clickMenu(priv, R.string.settings);
        Intent settings = next(priv, SettingsActivity.class);
        // The private browser passes Theme_DarkTheme in the theme extra, where the main browser
        // passes Theme_LightTheme.
        assertEquals(R.style.Theme_DarkTheme, settings.getIntExtra("theme", 0));
        int dark = app.getColor(R.color.dark_background);
        // The dark theme must also reach the status bar, which must take the dark_background
        // colour.
        assertEquals(dark, Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .getWindow().getStatusBarColor());
        clickMenu(priv, R.string.about);
        Intent about = next(priv, AboutActivity.class);
        assertEquals(dark, Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .getWindow().getStatusBarColor());

        // toggling back leaves the private browser
        assertTrue(clickMenu(priv, R.string.private_mode).isActive());
        // Only the finish request is visible so far; the controller then runs pause, stop and
        // destroy so that any saving on destroy happens before the file check.
        assertTrue(priv.isFinishing());
        controller.pause().stop().destroy();
        idle();
        // No record reappears even with two tabs open and the activity destroyed, so private mode
        // writes none.
        assertFalse(record.exists());
    }

    @Test
    public void settingsAreReadByTheBrowserAndAppliedOnExit() {
        MainActivity main = start(MainActivity.class, null).get();
        clickMenu(main, R.string.settings);
        Intent intent = next(main, SettingsActivity.class);
        // The main browser opens settings in the light theme.
        assertEquals(R.style.Theme_LightTheme, intent.getIntExtra("theme", 0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        CompoundButton accept = settings.findViewById(R.id.settings_accept_cookies);
        assertTrue(accept.isChecked());
        // The accept switch starts checked, so this click turns cookies off. The two clear
        // switches are turned on by the next two clicks, and exit clears on their account.
        accept.performClick();
        ((CompoundButton) settings.findViewById(R.id.settings_clear_cookies)).performClick();
        ((CompoundButton) settings.findViewById(R.id.settings_clear_history)).performClick();
        // Finishing settings does not touch the running browser; the saved switches take effect
        // only on the next start below.
        settings.finish();

        // the next start reads the cookie switch
        CookieManager cookies = CookieManager.getInstance();
        // Forced on first, so the false read after the start proves that MainActivity applied the
        // saved switch.
        cookies.setAcceptCookie(true);
        main = start(MainActivity.class, null).get();
        assertFalse(cookies.acceptCookie());

        // exit from the menu (no confirm set) clears what the switches name
        cookies.setAcceptCookie(true);
        // A cookie and one history visit are seeded so the exit can be seen to clear both.
        cookies.setCookie("https://example.com", "id=1");
        HistoryTab.addVisit("https://example.com/", "Example");
        // Exactly one entry here, so the 0 after exit proves the history was cleared rather than
        // empty all along.
        assertEquals(1, HistoryTab.readHistory().length());
        clickMenu(main, R.string.exit);
        assertTrue(main.isFinishing());
        // clickMenu already idled after the click, so any work the exit posted has run by these
        // checks.
        assertNull(cookies.getCookie("https://example.com"));
        assertEquals(0, HistoryTab.readHistory().length());
    }

    @Test
    public void aboutPrivacyRowOpensTheAgreementInAboutMode() {
        MainActivity main = start(MainActivity.class, null).get();
        clickMenu(main, R.string.about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main, AboutActivity.class)).setup().get();
        idle();
        // The main browser opens the about screen in the light theme.
        assertFalse(about.isDarkTheme());
        assertEquals("v0.1.1", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // The privacy row opens the agreement screen with type "about". Accepting there returns to
        // the about screen, whereas accepting at first start goes back to the splash, as StartTest
        // shows.
        about.findViewById(R.id.rl_privacy).performClick();
        Intent intent = next(about, ProtocolActivity.class);
        assertEquals("about", intent.getStringExtra("type"));
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        protocol.findViewById(R.id.bt_accept).performClick();
        next(protocol, AboutActivity.class);
        // Accepting in this mode starts AboutActivity and also finishes the agreement screen.
        assertTrue(protocol.isFinishing());
    }

    @Test
    public void backGoesBackInTheTabThenExitsOnTheSecondPress() {
        MainActivity main = start(MainActivity.class, null).get();
        clickMenu(main, R.string.bookmarks);
        StartTab bookmarks = (StartTab) main.getCurrentTab();
        // The third row is a folder; entering it gives the bookmarks tab its own back history.
        bookmarks.list.getChildAt(2).performClick();
        assertTrue(bookmarks.canGoBack());

        // back leaves the folder, then the bookmarks tab, which was opened over the home tab
        main.onBackPressed();
        // Back inside the tab goes up one level: the root list shows its 3 rows again and the tab
        // stays current.
        assertEquals(3, bookmarks.list.getChildCount());
        assertEquals(bookmarks, main.getCurrentTab());
        main.onBackPressed();
        idle();
        assertTrue(main.getCurrentTab() instanceof HomeTab);
        assertFalse(main.isFinishing());

        // The first wait keeps the earlier back presses from counting. Each later press tests the
        // exit window: a second press 3 seconds after the first does not finish, but one 1 second
        // after that does, so the window is shorter than 3 seconds and at least 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void confirmExitAsksFirstAndExitsOnConfirm() {
        // Set before the start so MainActivity reads it when it starts.
        Preferences.getInstance().set(Preferences.CONFIRM_EXIT, true);
        MainActivity main = start(MainActivity.class, null).get();

        // On the home tab, the first back press with this preference on shows the confirm dialog
        // instead of waiting for a second press.
        main.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertFalse(main.isFinishing());
        // The click finishes the activity directly, with no idle in between.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionsAreAskedAtMostOnceADay() {
        // Built without start, so no permissions are granted and MainActivity starts Dexter's
        // permission screen before opening any tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent ask = next(main, DexterActivity.class);
        // No tab is created while the permissions are still outstanding.
        assertNull(main.getCurrentTab());
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        // Reads the request that Dexter's activity made, so the answer can carry its own request
        // code and permission list.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(dexter).getLastRequestedPermission();
        // Granted in the shadow as well, so permission checks made after the callback agree with
        // the four GRANTED results.
        shadowOf(app).grantPermissions(PERMISSIONS);
        dexter.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Answering the request lets MainActivity go on and open the home tab.
        assertTrue(main.getCurrentTab() instanceof HomeTab);

        // Empties the queue of started intents, so the null check at the end can only see a start
        // made by the second MainActivity.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the system's permission screen that DexterActivity asked for
        }
        // The permissions are now denied and only 23 hours have passed. The second start neither
        // asks again nor holds back the home tab.
        shadowOf(app).denyPermissions(PERMISSIONS);
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.getCurrentTab() instanceof HomeTab);
    }
}
