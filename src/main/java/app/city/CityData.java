/*
 * Keeps the city list JSON for toJson and parses its names once through ItemData.strings.
 */
package app.city;

import org.json.JSONObject;

import java.util.List;

/**
 * The cities a local channel can show ({"city": [names]}), also the form they are cached in.
 */
public class CityData {
    private final JSONObject json;
    private final List<String> cities;

    public CityData(JSONObject json) {
        this.json = json;
        // A missing or non-array "city" value gives an empty list, never null.
        cities = ItemData.strings(json.optJSONArray("city"));
    }

    public List<String> getCity() {
        return cities;
    }

    public String toJson() {
        return json.toString();
    }
}
