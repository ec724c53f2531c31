/*
 * Resolves integer feature switches one key at a time. A value stored in the app_config
 * preferences wins; otherwise the bundled config.json default is used, and 0 when neither has the
 * key. The JSON is read once, lazily, and flattened into one map keyed by leaf name.
 */
package app.ui.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

/**
 * The app's feature switches (ads_enable, default_page, hot_enable…): the values shipped in
 * assets/config.json (the shape of CfgBean, nested objects flattened), each overridden by the
 * same key in the "app_config" preferences.
 */
public final class AppConfig {

    private static JSONObject defaults;

    private AppConfig() {
    }

    public static int getInt(String key) {
        Context ctx = AppContext.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            // contains is checked first so that a stored 0 still overrides a nonzero default.
            return prefs.getInt(key, 0);
        }
        return defaults().optInt(key, 0);
    }

    public static int getValue(String key) {
        return getInt(key);
    }

    private static synchronized JSONObject defaults() {
        if (defaults == null) {
            // Assigned before parsing, so a failed read leaves an empty map that is never read
            // again, and every key then falls back to 0.
            defaults = new JSONObject();
            try {
                flatten(new JSONObject(new String(AppContext.readAsset("config.json"), "UTF-8")));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return defaults;
    }

    private static void flatten(JSONObject json) throws Exception {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                // Nested objects merge into the same flat map by leaf key, so with
                // {"a":{"x":1},"x":2} whichever x is visited last wins.
                flatten((JSONObject) value);
            } else {
                defaults.put(key, value);
            }
        }
    }
}
