/*
 * Wraps a JSONObject that is never null and reads values leniently, so missing or mistyped fields
 * give the caller's default.
 */
package app.ui.core.util;

import org.json.JSONObject;

/**
 * A JSON object with typed reads that fall back to a default. Numbers stored as strings read as
 * numbers.
 */
public class JsonBase {

    public final JSONObject json;

    public JsonBase(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JsonBase put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            Logger.error(e);
        }
        return this;
    }

    public String getString(String key, String defaultValue) {
        // A missing key or a JSON null gives the default. Any other value comes back as its
        // string, e.g. 5 reads as "5".
        return json.isNull(key) ? defaultValue : json.optString(key);
    }

    public long getLong(String key, long defaultValue) {
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // E.g. " 42 " reads as 42, while "4.5", a boolean or a nested object give the default;
            // a stored 4.5 number reads as 4.
            return value instanceof String ? Long.parseLong(((String) value).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        // Narrowed by a cast, so a value outside the int range wraps around instead of failing.
        return (int) getLong(key, defaultValue);
    }
}
