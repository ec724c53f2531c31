/*
 * A bag of arbitrary objects keyed by string, with a chaining put and typed reads that fall back
 * instead of throwing when the key is missing or the value has another type.
 */
package app.ui.core.common.page;

import java.util.HashMap;
import java.util.Map;

/**
 * Arguments handed to a PageScreen. Values stay live objects (a tab, a book, a speaker), so they
 * are kept in a map rather than a Bundle.
 */
public class PageArgs {

    private final Map<String, Object> values = new HashMap<>();

    public PageArgs put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Null when the key is missing or holds another type.
     */
    public <T> T get(String key, Class<T> clz) {
        Object value = values.get(key);
        // isInstance is false for null, so a stored null also returns null.
        return clz.isInstance(value) ? clz.cast(value) : null;
    }

    public int getInt(String key, int def) {
        Object value = values.get(key);
        // Only a boxed Integer counts: after put("n", 5L), getInt("n", 1) returns 1.
        return value instanceof Integer ? (Integer) value : def;
    }
}
