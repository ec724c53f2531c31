/*
 * Wraps the channel list JSON and parses each entry of "channels" into a ChannelInfo up front. It
 * keeps the original object so toJson can return it for caching.
 */
package app.city;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed's channel list ({"channels": [...]}), also the form it is cached in.
 */
public class ChannelData {
    private final JSONObject json;
    private final List<ChannelInfo> channels = new ArrayList<>();

    public ChannelData(JSONObject json) {
        this.json = json;
        // A missing array gives an empty list. Entries that are not objects are skipped, so an
        // index into get can differ from the same position in the JSON array.
        JSONArray list = json.optJSONArray("channels");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                channels.add(new ChannelInfo(list.optJSONObject(i)));
            }
        }
    }

    public int size() {
        return channels.size();
    }

    public ChannelInfo get(int i) {
        return channels.get(i);
    }

    public String toJson() {
        return json.toString();
    }
}
