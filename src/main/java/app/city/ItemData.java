/*
 * Parses one page of a feed into Article objects. Each Article parses its images and label when it
 * is built and reads every other field from its JSON on demand, with defaults. City and channel id
 * can be set afterwards to tag the page, and the channel id appears only in toString. The static
 * strings helper turns a JSON array into strings and is shared with CityData.
 */
package app.city;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a channel's articles ({"articles": [...], "city": ...}).
 */
public class ItemData {
    private final List<Article> articles = new ArrayList<>();
    private String city;
    private int channelId;

    public ItemData(JSONObject json) {
        // Null, not an empty string, when the key is missing.
        city = json.optString("city", null);
        JSONArray list = json.optJSONArray("articles");
        // A missing array yields no articles, and entries that are not objects are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                articles.add(new Article(list.optJSONObject(i)));
            }
        }
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getCount() {
        return articles.size();
    }

    public Article getArticle(int i) {
        // An out-of-range index returns null instead of throwing; for example, getArticle(5) on a
        // page of 5 articles gives null.
        return i >= 0 && i < articles.size() ? articles.get(i) : null;
    }

    @Override
    public String toString() {
        // For example, {channel: 3, city: null, count: 10}.
        return String.format("{channel: %s, city: %s, count: %s}", channelId, city, articles.size());
    }

    static List<String> strings(JSONArray list) {
        List<String> out = new ArrayList<>();
        // A null array gives an empty list, never null. Each entry is read with optString.
        for (int i = 0; list != null && i < list.length(); i++) {
            out.add(list.optString(i));
        }
        return out;
    }

    /**
     * An article; a tracked one (an ad) carries the URLs its clicks and shows are reported to.
     */
    public static class Article {
        private final JSONObject json;
        private final List<Image> images = new ArrayList<>();
        private final Label label;

        public Article(JSONObject json) {
            this.json = json;
            JSONArray list = json.optJSONArray("images");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.optJSONObject(i) != null) {
                    images.add(new Image(list.optJSONObject(i)));
                }
            }
            // Label accepts a null object, so an article without a label gets a Label whose
            // isVisible is false.
            label = new Label(json.optJSONObject("label"));
        }

        /**
         * A missing or non-object tracking value yields an empty object, so the getters below
         * return empty results instead of failing.
         */
        private JSONObject tracking() {
            JSONObject tracking = json.optJSONObject("tracking");
            return tracking != null ? tracking : new JSONObject();
        }

        public boolean isTracked() {
            // True whenever the key exists, even if its value is not an object; in that case the
            // tracking getters still return empty results.
            return json.has("tracking");
        }

        public String getTitle() {
            return json.optString("title");
        }

        public String getSubtitle() {
            return json.optString("subtitle");
        }

        public String getSource() {
            return json.optString("source");
        }

        /**
         * 0 when the field is missing.
         */
        public long getTime() {
            return json.optLong("time");
        }

        public int getStyle() {
            return json.optInt("style");
        }

        public String getUrl() {
            return json.optString("url");
        }

        public String getButtonText() {
            return json.optString("button_text");
        }

        public List<Image> getImages() {
            return images;
        }

        public Label getLabel() {
            return label;
        }

        public List<String> getClickUrls() {
            return strings(tracking().optJSONArray("click"));
        }

        public List<String> getShowUrls() {
            return strings(tracking().optJSONArray("show"));
        }

        public String getImpressionUrl() {
            // Empty string when there is no impression URL.
            return tracking().optString("impression");
        }
    }

    public static class Image {
        private final JSONObject json;

        public Image(JSONObject json) {
            this.json = json;
        }

        public int getWidth() {
            return json.optInt("width");
        }

        public int getHeight() {
            return json.optInt("height");
        }

        /**
         * Both dimensions must be positive, and a missing one reads as 0.
         */
        public boolean isSized() {
            return getWidth() > 0 && getHeight() > 0;
        }

        public String getSizeText() {
            // Width 640 and height 360 give "640x360"; missing sizes give "0x0".
            return getWidth() + "x" + getHeight();
        }

        /** The feed serves one size; width and height are what the view will show. */
        public String getUrl(int width, int height) {
            return json.optString("url");
        }
    }

    public static class Label {
        private final JSONObject json;

        public Label(JSONObject json) {
            // A null object is replaced by an empty one, so every getter returns its default.
            this.json = json != null ? json : new JSONObject();
        }

        public boolean isVisible() {
            // Visible whenever a text key exists, even if the text is empty.
            return json.has("text");
        }

        public String getText() {
            return json.optString("text");
        }

        public String getIconUrl() {
            return json.optString("icon");
        }

        public int getColor() {
            // 0 when no colour is given.
            return json.optInt("color");
        }
    }
}
