/*
 * Wraps the JSONObject that ItemData puts into its saved list as it is; the type constructor
 * starts a record holding only type.
 */
package app.ui.core.tab;

import org.json.JSONObject;

/**
 * One tab's record in the saved tab list: its type and the values the tab keeps.
 */
public class ChannelInfo {
    public final JSONObject data;

    public ChannelInfo(int type) {
        this(new JSONObject());
        put("type", type);
    }

    public ChannelInfo(JSONObject data) {
        this.data = data;
    }

    /**
     * 1 home tab, 2 web tab, 3 book tab.
     */
    public int getType() {
        return data.optInt("type", 0);
    }

    public String getString(String key) {
        // Null both for a missing key and for an explicit JSON null; any other value, such as a
        // number, comes back as its text.
        return data.isNull(key) ? null : data.optString(key, null);
    }

    public ChannelInfo put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (Throwable e) {
            // only a non-finite number is refused
        }
        return this;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
