package app.ui.core.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import app.ui.core.HistoryTab;

import java.io.File;

/** Clears one kind of browsing data each: cookies, web storage, history, cache. */
public class BrowserData {

    public static void clearCookies(Context context) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        cookies.flush();
    }

    public static void clearWebStorage() {
        WebStorage.getInstance().deleteAllData();
    }

    public static void clearHistory(Context context) {
        HistoryTab.clearHistory(context);
    }

    /** Empties the app's cache directory, which holds the WebView cache too. */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) delete(file);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
