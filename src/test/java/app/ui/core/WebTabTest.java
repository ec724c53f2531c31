package app.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.ui.core.tab.FakeTabHost;
import app.ui.core.tab.Tab;
import app.ui.core.util.BrowserData;

import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTabTest {
    FakeTabHost host;
    WebTab tab;

    @Before
    public void setUp() {
        host = new FakeTabHost(RuntimeEnvironment.getApplication());
        tab = new WebTab(host, null);
        host.tabs.add(tab, true);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsAUrlAndGoesBackWithinTheTab() {
        ShadowWebView web = shadowOf(tab.webView);
        tab.openUrlInTab("https://a.example/");
        tab.openUrlInTab("https://a.example/next");
        assertEquals("https://a.example/next", web.getLastLoadedUrl());
        assertFalse(tab.canGoBack());
        web.pushEntryToHistory("https://a.example/");
        web.pushEntryToHistory("https://a.example/next");
        assertTrue(tab.canGoBack());
        tab.onReset();
        assertEquals("https://a.example/", tab.webView.getUrl());
    }

    @Test
    public void refusesListedAdHosts() {
        tab.openUrlInTab("https://a.example/");
        tab.openUrlInTab("http://ad.doubleclick.net/page");
        assertEquals("https://a.example/", shadowOf(tab.webView).getLastLoadedUrl());

        WebTab.PageClient client = tab.new PageClient();
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("https://pagead2.googlesyndication.com/x")));
        assertNotNull(client.shouldInterceptRequest(tab.webView, request("https://pagead2.googlesyndication.com/ad.js")));
        assertNull(client.shouldInterceptRequest(tab.webView, request("https://a.example/app.js")));
    }

    @Test
    public void recordsVisitsThatTheHistoryTabOpens() {
        shadowOf(tab.webView).performSuccessfulPageLoadClientCallbacks();
        tab.openUrlInTab("https://a.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://a.example/", HistoryTab.readHistory().optJSONObject(0).optString("url"));

        HistoryTab history = new HistoryTab(host, new Tab.TabOptions().setKeepCurrent(true));
        host.openTab(tab, history);
        assertEquals(1, history.list.getChildCount());
        history.list.getChildAt(0).performClick();

        WebTab opened = (WebTab) host.tabs.getCurrent();
        assertEquals("https://a.example/", opened.url);
        assertFalse(host.tabs.getTabs().contains(history));
        assertSame(tab, opened.parent);

        BrowserData.clearHistory(RuntimeEnvironment.getApplication());
        assertEquals(0, HistoryTab.readHistory().length());
    }

    @Test
    public void opensANewWindowLinkInATabNextToIt() {
        WebTab other = new WebTab(host, null);
        host.tabs.add(other, false);
        shadowOf(tab.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://b.example/"));
        tab.new ChromeClient().onCreateWindow(tab.webView, false, true, null);

        assertEquals(3, host.tabs.getCount());
        WebTab opened = (WebTab) host.tabs.getTabs().get(1);
        assertSame(opened, host.tabs.getCurrent());
        assertEquals("https://b.example/", shadowOf(opened.webView).getLastLoadedUrl());
    }

    @Test
    public void handsDownloadsFilesAndScansToTheHost() {
        shadowOf(tab.webView).getDownloadListener().onDownloadStart("https://a.example/f.zip", "ua", null, "application/zip", 10);
        assertEquals("f.zip", host.downloads.get(0).getFilename());

        shadowOf(tab.webView).getWebChromeClient().onShowFileChooser(tab.webView, null, null);
        assertSame(tab, host.fileChooserTab);

        tab.view.findViewById(R.id.web_tab_scan).performClick();
        host.scanCallback.onScanned("b.example/x");
        assertEquals("http://b.example/x", shadowOf(tab.webView).getLastLoadedUrl());
    }
}
