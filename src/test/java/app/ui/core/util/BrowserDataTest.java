/*
 * Puts one of each kind of browsing data in place under Robolectric: a cookie for one site, a
 * history.json file in the files directory and a file nested under the cache's WebView folder. It
 * then calls the four BrowserData clear methods in turn and checks that each kind is gone.
 */
package app.ui.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {

    @Test
    public void eachKindIsCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.com", "id=1");
        assertNotNull(cookies.getCookie("https://example.com"));
        File history = new File(context.getFilesDir(), "history.json");
        assertTrue(history.createNewFile());
        File cached = new File(context.getCacheDir(), "WebView/Default/data_1");
        // mkdirs creates WebView/Default first, and the && tries createNewFile only once the
        // folders exist, so a failure at either step fails this assertion.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());

        BrowserData.clearCookies(context);
        BrowserData.clearWebStorage();
        BrowserData.clearHistory(context);
        BrowserData.clearCache(context);

        assertNull(cookies.getCookie("https://example.com"));
        assertFalse(history.exists());
        assertFalse(new File(context.getCacheDir(), "WebView").exists());
        // The WebView folder must be gone while the cache directory itself is still there, so
        // clearing the cache empties the root and does not remove it.
        assertTrue(context.getCacheDir().isDirectory());
    }
}
