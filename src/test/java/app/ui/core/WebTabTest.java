/*
 * Robolectric tests load pages in a WebTab held by a FakeTabHost and read the outcome from
 * Robolectric's ShadowWebView, which records the last loaded URL and keeps history only for
 * entries pushed into it. They cover going back, normalising what is typed into the address box,
 * and blocking listed ad hosts. Blocking is checked for direct loads and in the page client's URL
 * and resource callbacks. request() builds a minimal GET WebResourceRequest so those callbacks can
 * be called without a running page.
 */
package app.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;

import app.ui.core.tab.FakeTabHost;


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
        // Two loads leave canGoBack false until entries are pushed into the shadow's history, so
        // the tab goes by the WebView's own history.
        assertFalse(tab.canGoBack());
        web.pushEntryToHistory("https://a.example/");
        web.pushEntryToHistory("https://a.example/next");
        assertTrue(tab.canGoBack());
        tab.goBack();
        assertEquals("https://a.example/", tab.webView.getUrl());
    }

    @Test
    public void typedAddressesWithoutSchemeOpenAsHttp() {
        ShadowWebView web = shadowOf(tab.webView);
        String[][] typed = {{"localhost:8080/app", "http://localhost:8080/app"},
                {"127.0.0.1:8080/p/a.html", "http://127.0.0.1:8080/p/a.html"},
                {"a.example/x", "http://a.example/x"}, {"https://b.example/", "https://b.example/"}};
        for (String[] t : typed) {
            tab.urlInput.setText(t[0]);
            tab.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals(t[1], web.getLastLoadedUrl());
        }
        tab.urlInput.setText(" ");
        // Blank input loads nothing, so the last loaded URL stays the previous one.
        tab.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://b.example/", web.getLastLoadedUrl());
    }

    @Test
    public void refusesListedAdHosts() {
        tab.openUrlInTab("https://a.example/");
        tab.openUrlInTab("http://ad.doubleclick.net/page");
        // The ad page was refused, so the last load is still the earlier page.
        assertEquals("https://a.example/", shadowOf(tab.webView).getLastLoadedUrl());

        WebTab.PageClient client = tab.new PageClient();
        assertTrue(client.shouldOverrideUrlLoading(tab.webView, request("https://pagead2.googlesyndication.com/x")));
        assertNotNull(client.shouldInterceptRequest(tab.webView, request("https://pagead2.googlesyndication.com/ad.js")));
        // A null result lets the WebView fetch an ordinary resource itself, while a listed host
        // gets a replacement response.
        assertNull(client.shouldInterceptRequest(tab.webView, request("https://a.example/app.js")));
    }

}
