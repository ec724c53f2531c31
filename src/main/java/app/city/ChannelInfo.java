/*
 * Reads each field straight from the channel's JSON object on every call; a missing key reads as 0
 * or an empty string. setLocal writes the picked city into that same object, so later getCityName
 * calls and toString include it.
 */
package app.city;

import org.json.JSONObject;

/**
 * One channel of the news feed, as the channels request returns it. A local channel's articles
 * depend on a city: the one picked with setLocal, else its name ("本地" until a city is picked).
 */
public class ChannelInfo {
    private final JSONObject json;

    public ChannelInfo(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name");
    }

    /**
     * True only when is_local is exactly 1; a missing key reads as 0.
     */
    public boolean needsCity() {
        return json.optInt("is_local") == 1;
    }

    public boolean isLocal() {
        return needsCity();
    }

    public String getCityName() {
        // Falls back to the channel's name while no city has been stored.
        return json.optString("city", getName());
    }

    public void setLocal(String city) {
        try {
            // JSONObject.put declares a checked JSONException, so it is rethrown unchecked and
            // callers need no try block.
            json.put("city", city);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
