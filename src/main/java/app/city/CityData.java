package app.city;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities a local channel can show ({"city": [names]}), also the form they are cached in.
 */
public class CityData {
    private final JSONObject json;
    private final List<String> cities = new ArrayList<>();

    public CityData(JSONObject json) {
        this.json = json;
        JSONArray list = json.optJSONArray("city");
        for (int i = 0; list != null && i < list.length(); i++) {
            cities.add(list.optString(i));
        }
    }

    public List<String> getCity() {
        return cities;
    }

    public String toJson() {
        return json.toString();
    }
}
