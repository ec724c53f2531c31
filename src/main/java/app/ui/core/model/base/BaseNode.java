/*
 * Keeps typed values under string keys in one Bundle. Subclasses write through the protected put
 * overloads, and anyone reads through the typed getters. A getter returns the given default when
 * the key is absent or holds the wrong kind of value.
 */
package app.ui.core.model.base;

import android.os.Bundle;

/**
 * A record that keeps its values under string keys in a Bundle. A number reads back as int or
 * long whichever way it was put.
 */
public class BaseNode {

    private final Bundle values = new Bundle();

    public BaseNode() {
    }

    public BaseNode(long id) {
        setId(id);
    }

    public long getId() {
        return getLong("id", 0L);
    }

    public void setId(long id) {
        put("id", id);
    }

    /**
     * Merges: keys in bundle overwrite the same keys here, while keys held only here stay.
     */
    public void load(Bundle bundle) {
        values.putAll(bundle);
    }

    /**
     * Copies the values into the given bundle, or into a new one when it is null.
     */
    public Bundle toBundle(Bundle bundle) {
        Bundle out = bundle == null ? new Bundle() : bundle;
        out.putAll(values);
        return out;
    }

    protected void put(String key, String value) {
        values.putString(key, value);
    }

    protected void put(String key, int value) {
        values.putInt(key, value);
    }

    protected void put(String key, long value) {
        values.putLong(key, value);
    }

    public String getString(String key, String def) {
        Object value = values.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public int getInt(String key, int def) {
        Object value = values.get(key);
        // A long read here is narrowed by intValue. A string such as "5" is not parsed, so it
        // gives def.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String key, long def) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }
}
