/*
 * Manages a news-feed client's city and channel data. It gets an access token and the user's city
 * from a token endpoint, sends GET requests with those parameters to a feed API, and caches
 * channel and city data in app files and SharedPreferences. It also reports ad show and click
 * tracking URLs. Network work runs on threads started here, and results reach callbacks through
 * AppContext.post. The token with its version counter and the id-to-channel map are shared state
 * guarded by the instance monitor; the map is loaded from the cache file at construction and
 * replaced after each successful channel fetch.
 */
package app.city;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.core.AppException;
import app.ui.core.channel.ChannelHelper;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityChannelManager {

    /**
     * Status given to a Result whose JSON is null or has no "status". It is neither 0 nor -1, so
     * both isSuccess and needsToken report false for it.
     */
    public static final int DEFAULT_STATUS = -1234567;
    public static final String KEY_CITY = "city";
    public static final String KEY_CUSTOM_CITY = "custom_city";
    public static final String KEY_LAST_CITY_TIME = "lastcitytime";
    public static final String KEY_TOKEN = "token";
    /**
     * Guards only singleton creation in getInstance; every other shared field is guarded by the
     * instance monitor instead.
     */
    public static final Object LOCK = new Object();
    public static CityChannelManager instance;
    /**
     * Maps channel id to channel. applyChannels rebuilds it as a whole; getChannelsByIds,
     * getChannels and getCachedChannels read it.
     */
    public final Map<Integer, ChannelInfo> channels;
    /**
     * Fallback id order used by getCachedChannels when no saved selection matches a loaded
     * channel; ids missing from the map are skipped.
     */
    public static final int[] DEFAULT_CHANNEL_IDS = { 100, 179223212, 169476544, 26325229, 835729, 200 };
    /**
     * In-memory copy of the stored token, filled lazily by buildToken and replaced by updateToken.
     */
    public String token;
    /**
     * Incremented each time the token is loaded from preferences or replaced, and copied into
     * every Token built for a request.
     */
    public int tokenVersion;

    public interface CityCallback {
        void onCities(CityData cities);
    }

    public interface ItemCallback {
        void onItem(ItemData item);
    }

    public interface ChannelCallback {
        void onChannels(ChannelData channels);
    }

    public interface ChannelListCallback {
        void onChannelList(List<ChannelInfo> channels);
    }

    /**
     * Snapshot of token and version taken when a request is prepared, so one request keeps the
     * value it started with even if updateToken swaps the field meanwhile.
     */
    public class Token {
        public String token;
        public int version;

        public Token(String token, int version) {
            this.token = token;
            this.version = version;
        }

        public static String getToken(Token token) {
            return token.token;
        }
    }

    /**
     * Parsed API reply: status 0 is success, -1 means a token is needed, and anything else,
     * including DEFAULT_STATUS, is a plain failure.
     */
    public static class Result {
        public int status;
        public String message;
        public JSONObject data;

        public Result(int code, String message) {
            this.status = code;
            this.message = message;
        }

        public Result(JSONObject json) {
            this.status = DEFAULT_STATUS;
            this.message = null;
            this.data = json;
            if (json != null) {
                this.status = json.optInt("status", DEFAULT_STATUS);
                this.message = json.optString("message", null);
            }
        }

        /**
         * Payload under the "data" key; null when there was no reply or the key is missing or not
         * an object.
         */
        private JSONObject getData() {
            return this.data != null ? this.data.optJSONObject("data") : null;
        }

        public static JSONObject getDataOf(Result r) {
            return r.getData();
        }

        private boolean isNoToken() {
            return this.status == -1;
        }

        private boolean isOk() {
            return this.status == 0;
        }

        public static boolean isSuccess(Result r) {
            return r.isOk();
        }

        public static boolean needsToken(Result r) {
            return r.isNoToken();
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("{c: %s, m: \"%s\"}", this.status, this.message);
        }
    }

    /**
     * Query parameters for one API call plus the path segment placed after the versioned base URL.
     * The constructor adds the device parameters, so every request carries them.
     */
    public class RequestParams extends HashMap<String, String> {
        public Token token;
        public String path;

        public RequestParams(String path) {
            this.path = path;
            addCommonParams();
        }

        private RequestParams putCity(String city) {
            put("city_name", city);
            return this;
        }

        /**
         * Values are stored unencoded; buildQuery joins them as they are.
         */
        private RequestParams addCommonParams() {
            put("app", "YOUR_APP_ID");
            put("dn", ChannelHelper.getChannelCode(null));
            put("fr", "android");
            put("ve", AppContext.getAppVersion());
            put("imei", AppContext.getImei());
            put("nt", getNetworkType());
            return this;
        }

        /**
         * Maps AppContext's network type 0 to "1", 1 to "2", and any other value to "99".
         */
        private String getNetworkType() {
            switch (AppContext.getNetworkType()) {
                case 0:
                    return "1";
                case 1:
                    return "2";
                default:
                    return "99";
            }
        }

        private boolean hasValidToken() {
            return this.token != null && StringUtil.isNotEmpty(Token.getToken(this.token));
        }

        public static boolean hasToken(RequestParams p) {
            return p.hasValidToken();
        }

        /**
         * Returns null without a non-empty token, which doRequest treats as a failure. Otherwise
         * the token comes first and the entries follow in HashMap order, e.g.
         * "access_token=abc&fr=android&app=...".
         */
        private String buildQuery() {
            try {
                if (this.token == null || !StringUtil.isNotEmpty(Token.getToken(this.token))) {
                    Logger.error("bad token");
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("access_token=").append(Token.getToken(this.token));
                for (Map.Entry<String, String> entry : entrySet()) {
                    sb.append(String.format("&%s=%s", entry.getKey(), entry.getValue()));
                }
                return sb.toString();
            } catch (Throwable ex) {
                return null;
            }
        }

        public static String getQuery(RequestParams p) {
            return p.buildQuery();
        }

        public static String getPath(RequestParams p) {
            return p.path;
        }

        public static RequestParams setCity(RequestParams p, String city) {
            return p.putCity(city);
        }

        /**
         * Stores and returns the given token; a null token makes hasToken false for these params.
         */
        public static Token setToken(RequestParams p, Token t) {
            p.token = t;
            return t;
        }
    }

    /**
     * Lazy singleton. The first call runs the constructor under LOCK, which reads the channel
     * cache file on the calling thread.
     */
    public static CityChannelManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new CityChannelManager();
            }
        }
        return instance;
    }

    public CityChannelManager() {
        this.channels = new HashMap<>();
        init();
    }

    private void init() {
        loadChannelCache();
    }

    private Context getContext() {
        return AppContext.getContext();
    }

    private void saveToken(String t) {
        putStringPref(KEY_TOKEN, t);
    }

    private void saveCity(String city) {
        putStringPref(KEY_CITY, city);
    }

    private void saveCustomCity(String city) {
        putStringPref(KEY_CUSTOM_CITY, city);
    }

    private void saveLastCityTime() {
        putLongPref(KEY_LAST_CITY_TIME, System.currentTimeMillis());
    }

    private String getCity() {
        return getStringPref(KEY_CITY, null);
    }

    private String getCustomCity() {
        return getStringPref(KEY_CUSTOM_CITY, null);
    }

    private String getToken() {
        return getStringPref(KEY_TOKEN, null);
    }

    private long getLastCityTime() {
        return getLongPref(KEY_LAST_CITY_TIME, 0L);
    }

    /**
     * Replaces token and version together under the monitor and persists the new token.
     */
    private void updateToken(String newToken) {
        synchronized (this) {
            this.token = newToken;
            this.tokenVersion++;
            saveToken(newToken);
        }
    }

    private File filesDir() {
        return getContext().getFilesDir();
    }

    private File citiesFile() {
        return new File(filesDir(), "ucif_cities");
    }

    private File channelsFile() {
        return new File(filesDir(), "ucif_channels");
    }

    private File myChannelsFile() {
        return new File(filesDir(), "ucif_mychannels");
    }

    /**
     * File reads and writes share the instance monitor, so the cache methods here never read a
     * file while another writes it.
     */
    private void writeFile(File f, byte[] data) {
        synchronized (this) {
            AppContext.writeBytes(f, data);
        }
    }

    private byte[] readFile(File f) {
        synchronized (this) {
            return AppContext.readBytes(f);
        }
    }

    /**
     * Writes cities as JSON to the cities cache file. A null object or empty JSON skips the write,
     * leaving any earlier file in place.
     */
    private void saveCities(CityData cities) {
        try {
            if (cities == null) {
                Logger.error("no data");
                return;
            }
            String json = cities.toJson();
            if (!StringUtil.isNotEmpty(json)) {
                Logger.error("make json failed");
                return;
            }
            writeFile(citiesFile(), json.getBytes());
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    private void saveChannels(ChannelData channels) {
        try {
            if (channels == null) {
                Logger.info("no data");
                return;
            }
            String json = channels.toJson();
            if (!StringUtil.isNotEmpty(json)) {
                Logger.info("make json failed");
                return;
            }
            writeFile(channelsFile(), json.getBytes());
            Logger.info("done");
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Stores the user's channel ids as a JSON array, e.g. {100, 200} becomes "[100,200]". A null
     * or empty array skips the write, so the earlier selection stays.
     */
    private void saveChannelIds(int[] ids) {
        try {
            if (ids == null || ids.length <= 0) {
                Logger.error("bad ids");
                return;
            }
            JSONArray list = new JSONArray();
            for (int id : ids) {
                list.put(id);
            }
            writeFile(myChannelsFile(), list.toString().getBytes());
            Logger.info("done");
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Returns null for a missing, empty or unparseable cache file, and the caller then leaves the
     * map unchanged.
     */
    private ChannelData readChannelsFile() {
        try {
            byte[] buf = readFile(channelsFile());
            if (buf == null || buf.length <= 0) {
                Logger.info("no data");
                return null;
            }
            return new ChannelData(new JSONObject(new String(buf)));
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
    }

    /**
     * optInt turns non-numeric elements into 0. For example "[100,\"x\"]" gives {100, 0}, and
     * getChannelsByIds drops the 0 unless a channel has that id.
     */
    private int[] readChannelIds() {
        try {
            byte[] buf = readFile(myChannelsFile());
            if (buf == null || buf.length <= 0) {
                Logger.info("no data");
                return null;
            }
            JSONArray list = new JSONArray(new String(buf));
            int[] ids = new int[list.length()];
            for (int i = 0; i < list.length(); i++) {
                ids[i] = list.optInt(i);
            }
            return ids;
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
    }

    /**
     * One GET of a tracking URL with a new client per call. The body is ignored and the outcome is
     * only logged; the response is closed in finally even after an exception.
     */
    private void reportUrl(String url) {
        Response response = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().get().url(url).build();
            Logger.info("reporting " + url);
            response = client.newCall(request).execute();
            Logger.info("response: " + response);
            if (!response.isSuccessful()) {
                Logger.error("failed");
            } else {
                Logger.info("success");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        } finally {
            AppContext.closeQuietly(response);
        }
    }

    /**
     * Sends the URLs one after another and pauses delay milliseconds after each one, the last
     * included. An interrupted sleep is swallowed and the loop goes on.
     */
    private void reportUrls(List<String> urls, long delay) {
        try {
            if (urls == null || urls.isEmpty()) {
                Logger.error("no url");
                return;
            }
            for (String url : urls) {
                reportUrl(url);
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Throwable th) {
                    }
                }
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Reports click URLs on a new thread with 200 ms between them, so the caller never waits on
     * the network. A null URL list throws inside the try and is only logged.
     */
    public void reportClick(ItemData.Article ad) {
        try {
            if (ad == null) {
                Logger.error("bad item");
                return;
            }
            final List<String> urls = ad.getClickUrls();
            if (!urls.isEmpty()) {
                new Thread(new Runnable() {
                    public void run() {
                        CityChannelManager.this.reportUrls(urls, 200);
                    }
                }).start();
            } else {
                Logger.info("no click ad url");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * The impression URL and the show URL list go out on separate threads, so they run at the same
     * time. An empty impression skips only that part.
     */
    public void reportShow(ItemData.Article ad) {
        try {
            if (ad == null) {
                Logger.error("bad item");
                return;
            }
            final String impression = ad.getImpressionUrl();
            if (StringUtil.isNotEmpty(impression)) {
                Logger.info("reporting show impression: " + impression);
                new Thread(new Runnable() {
                    public void run() {
                        CityChannelManager.this.reportUrl(impression);
                    }
                }).start();
            }
            final List<String> urls = ad.getShowUrls();
            if (!urls.isEmpty()) {
                new Thread(new Runnable() {
                    public void run() {
                        CityChannelManager.this.reportUrls(urls, 200);
                    }
                }).start();
            } else {
                Logger.info("no show ad url");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * True when no time is stored (0) or at least an hour has passed. For example, saved at
     * 10:00:00 gives true from 11:00:00 on. An error returns false, which keeps the stored city.
     */
    private boolean shouldRefreshCity() {
        try {
            long last = getLastCityTime();
            if (last <= 0) {
                Logger.info("true.first");
                return true;
            }
            long now = System.currentTimeMillis();
            // the stored city is kept for one hour
            long nextTime = last + 3600000L;
            if (now >= nextTime) {
                Logger.info("true");
                return true;
            }
            Logger.info("too close: " + StringUtil.formatTime(nextTime));
            return false;
        } catch (Throwable ex) {
            Logger.error(ex);
            return false;
        }
    }

    /**
     * Returns the body text, or null on a non-2xx status or any exception. The body is read before
     * finally closes the response. Both log lines mask the token value.
     */
    private String httpGet(String url) {
        Response response = null;
        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = new Request.Builder().get().url(url).build();
            Logger.info("requesting.2 " + url.replaceAll("access_token=[^&]*", "access_token=***"));
            response = client.newCall(request).execute();
            Logger.info("response: " + String.valueOf(response).replaceAll("access_token=[^&,}]*", "access_token=***"));
            if (!response.isSuccessful()) {
                Logger.error("failed");
                return null;
            }
            return response.body().string();
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        } finally {
            AppContext.closeQuietly(response);
        }
    }

    /**
     * Asks the token endpoint for a token and the user's city, and applies each only if it is
     * non-empty. It returns true whenever the reply parses, even if it held neither field.
     */
    private boolean requestToken() {
        try {
            String resp = httpGet(AppContext.resolveUrl("https://api.feedtoken.example/token"));
            if (!StringUtil.isNotEmpty(resp)) {
                Logger.error("request failed");
                return false;
            }
            Logger.info("response received");
            JSONObject json = new JSONObject(resp);
            // Token and city are updated inside one monitor section, so the other synchronized
            // methods never see one changed without the other.
            synchronized (this) {
                String newToken = json.optString("token");
                if (StringUtil.isNotEmpty(newToken)) {
                    Logger.info("updateView token!");
                    updateToken(newToken);
                }
                String newCity = json.optString("user_city");
                if (StringUtil.isNotEmpty(newCity)) {
                    // A trailing "市" character is removed, e.g. "上海市" is stored as "上海".
                    if (newCity.endsWith("市")) {
                        newCity = newCity.substring(0, newCity.length() - 1);
                    }
                    Logger.info("updateView city: " + newCity);
                    saveCity(newCity);
                    // The time is saved only with a new city, so shouldRefreshCity's hour counts
                    // from the last city actually received.
                    saveLastCityTime();
                }
            }
            Logger.info("done");
            return true;
        } catch (Throwable ex) {
            Logger.error(ex);
            return false;
        }
    }

    private boolean fetchToken() {
        return requestToken();
    }

    /**
     * Fills the map from the cache file without writing it back; with no file the map stays empty.
     */
    private void loadChannelCache() {
        ChannelData channels = readChannelsFile();
        if (channels == null) {
            Logger.info("no data");
            return;
        }
        applyChannels(channels, false);
    }

    /**
     * With save set, the data is written to the cache file before the map is rebuilt. Null entries
     * are skipped, and for a duplicate id the later entry wins.
     */
    private void applyChannels(ChannelData channels, boolean save) {
        try {
            if (channels == null) {
                Logger.info("no data");
                return;
            }
            if (save) {
                Logger.info("saving...");
                saveChannels(channels);
            }
            // Clearing and refilling happen under the monitor that getChannels and
            // getCachedChannels also hold, so they never see a half-filled map.
            synchronized (this) {
                this.channels.clear();
                for (int i = 0; i < channels.size(); i++) {
                    ChannelInfo channel = channels.get(i);
                    if (channel != null) {
                        this.channels.put(channel.getId(), channel);
                    }
                }
            }
            Logger.info("done");
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Keeps the order of ids and skips ids with no loaded channel. Null or empty input gives null,
     * and ids with no matches give an empty list. The only caller already holds the monitor.
     */
    private List<ChannelInfo> getChannelsByIds(int[] ids) {
        if (ids != null && ids.length > 0) {
            List<ChannelInfo> list = new ArrayList<>();
            for (int id : ids) {
                ChannelInfo channel = this.channels.get(id);
                if (channel != null) {
                    list.add(channel);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Returns a copy in HashMap order, so callers can change it without affecting the map.
     */
    public List<ChannelInfo> getChannels() {
        synchronized (this) {
            return new ArrayList<>(this.channels.values());
        }
    }

    /**
     * Posts the result through AppContext. Unlike notifyItem, this does not catch an exception
     * thrown by the callback.
     */
    private void notifyCity(final CityCallback cb, final CityData cities) {
        if (cb != null) {
            AppContext.post(new Runnable() {
                public void run() {
                    cb.onCities(cities);
                }
            });
        }
    }

    private void notifyItem(final ItemCallback cb, final ItemData item) {
        if (cb != null) {
            try {
                AppContext.post(new Runnable() {
                    public void run() {
                        try {
                            cb.onItem(item);
                        } catch (Throwable th) {
                        }
                    }
                });
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Posts even for a null callback, because deliverChannels still has to apply and save the
     * data.
     */
    private void notifyChannels(final ChannelCallback cb, final ChannelData channels) {
        try {
            AppContext.post(new Runnable() {
                public void run() {
                    try {
                        CityChannelManager.this.deliverChannels(cb, channels);
                    } catch (Throwable th) {
                    }
                }
            });
        } catch (Throwable th) {
        }
    }

    /**
     * The list is built when the posted runnable runs, not when this method is called.
     */
    private void notifyChannelList(final ChannelListCallback cb) {
        if (cb != null) {
            try {
                AppContext.post(new Runnable() {
                    public void run() {
                        try {
                            cb.onChannelList(CityChannelManager.this.getCachedChannels());
                        } catch (Throwable th) {
                        }
                    }
                });
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }
    }

    // Tries at most twice; a "no token" status triggers one token refresh before the retry.
    private Result requestWithRetry(RequestParams p) {
        try {
            int count = 0;
            while (true) {
                if (count >= 2) {
                    break;
                }
                // A token is built fresh on each try, so the retry after requestToken uses the
                // token that call just stored.
                RequestParams.setToken(p, buildToken());
                Result r = doRequest(p);
                if (Result.isSuccess(r)) {
                    Logger.info("success!");
                    return r;
                } else if (!Result.needsToken(r) || count >= 1) {
                    Logger.error("failed: " + r);
                    return r;
                } else {
                    Logger.info("need updateView token");
                    if (requestToken()) {
                        Logger.info("request token success");
                        count++;
                    } else {
                        Logger.error("failed: " + r);
                        return r;
                    }
                }
            }
            Logger.error("sth wrong");
            return new Result(null);
        } catch (Throwable ex) {
            Logger.error(ex);
            return new Result(null);
        }
    }

    /**
     * With no token stored, this returns status -1 without any network call. That lets
     * requestWithRetry fetch the very first token.
     */
    private Result doRequest(RequestParams p) {
        try {
            if (p == null) {
                Logger.error("bad params");
                return new Result(null);
            } else if (!RequestParams.hasToken(p)) {
                Logger.error("no token");
                return new Result(-1, "no token");
            } else {
                String query = RequestParams.getQuery(p);
                if (!StringUtil.isNotEmpty(query)) {
                    Logger.error("make query params failed");
                    return new Result(null);
                }
                // The path and query are put into the base URL, e.g. path "cities" gives
                // ".../v3/cities?access_token=...", and AppContext then resolves the result.
                String url = AppContext.resolveUrl(String.format("https://open.uczzd.cn/openiflow/openapi/v3/%s?%s", RequestParams.getPath(p), query));
                String resp = httpGet(url);
                if (!StringUtil.isNotEmpty(resp)) {
                    Logger.error("failed");
                    return new Result(null);
                }
                return new Result(new JSONObject(resp));
            }
        } catch (Throwable ex) {
            Logger.error(ex);
            return new Result(null);
        }
    }

    /**
     * Loads the token from preferences when the field is empty and returns null if none is stored.
     * Loading increments the version, just as updateToken does.
     */
    private Token buildToken() {
        synchronized (this) {
            if (!StringUtil.isNotEmpty(this.token)) {
                this.token = getToken();
                if (!StringUtil.isNotEmpty(this.token)) {
                    return null;
                }
                this.tokenVersion++;
            }
            return new Token(this.token, this.tokenVersion);
        }
    }

    /**
     * Private preferences file (mode 0) holding token, city, custom city and city time.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("ucif", 0);
    }

    private void putLongPref(String key, long value) {
        try {
            // commit writes synchronously, so a value saved here is there for the next read on any
            // thread.
            prefs().edit().putLong(key, value).commit();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    private void putStringPref(String key, String value) {
        try {
            synchronized (this) {
                prefs().edit().putString(key, value).commit();
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    private String getStringPref(String key, String defValue) {
        try {
            return prefs().getString(key, defValue);
        } catch (Throwable ex) {
            Logger.error(ex);
            return defValue;
        }
    }

    private long getLongPref(String key, long defValue) {
        try {
            synchronized (this) {
                return prefs().getLong(key, defValue);
            }
        } catch (Throwable ex) {
            Logger.error(ex);
            return defValue;
        }
    }

    /**
     * Runs on the posted thread. It saves and applies non-null data before calling the callback,
     * so the callback already sees the updated map; the callback gets the data or null.
     */
    private void deliverChannels(ChannelCallback cb, ChannelData result) {
        try {
            if (result != null) {
                applyChannels(result, true);
            }
            if (cb != null) {
                cb.onChannels(result);
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Blocks on the network. A successful result is saved and then posted; every failure is posted
     * as null.
     */
    private void fetchCities(CityCallback cb) {
        try {
            Result r = requestWithRetry(new RequestParams("cities"));
            if (!Result.isSuccess(r)) {
                throw new AppException("request failed");
            }
            JSONObject data = Result.getDataOf(r);
            if (data == null) {
                throw new AppException("no data");
            }
            CityData cities = new CityData(data);
            Logger.info("saving...");
            saveCities(cities);
            Logger.info("success: " + cities.getCity());
            notifyCity(cb, cities);
        } catch (Throwable ex) {
            Logger.info(ex);
            notifyCity(cb, null);
        }
    }

    /**
     * Synchronous file read. Returns null for a missing, empty or unparseable cache.
     */
    public CityData loadCityCache() {
        try {
            byte[] buf = readFile(citiesFile());
            if (buf == null || buf.length <= 0) {
                Logger.error("no data");
                return null;
            }
            CityData city = new CityData(new JSONObject(new String(buf)));
            Logger.info("out: " + city.getCity());
            return city;
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
    }

    /**
     * If the thread cannot be started, the callback is told null so it is still called once.
     */
    public void fetchChannelsAsync(final ChannelCallback callback) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        CityChannelManager.this.fetchChannels(callback);
                    } catch (Throwable ex) {
                        Logger.error(ex);
                    }
                }
            }).start();
        } catch (Throwable ex) {
            Logger.error(ex);
            notifyChannels(callback, null);
        }
    }

    /**
     * Each path ends in exactly one notifyChannels call, with data only when the status is success
     * and a payload exists.
     */
    private void fetchChannels(final ChannelCallback cb) {
        try {
            Logger.info("requesting...");
            Result r = requestWithRetry(new RequestParams("channels"));
            Logger.info("response: " + r);
            if (!Result.isSuccess(r)) {
                Logger.error("failed");
                notifyChannels(cb, null);
                return;
            }
            JSONObject data = Result.getDataOf(r);
            if (data == null) {
                Logger.error("no data");
                notifyChannels(cb, null);
                return;
            }
            Logger.info("success");
            notifyChannels(cb, new ChannelData(data));
        } catch (Throwable ex) {
            Logger.error(ex);
            notifyChannels(cb, null);
        }
    }

    /**
     * Fetches when the map is empty or an update is forced. The callback then gets
     * getCachedChannels, so after a failed fetch it still gets the old list, or null if the map is
     * empty.
     */
    public void getMyChannels(final ChannelListCallback callback, boolean forceUpdate) {
        try {
            if (this.channels.isEmpty() || forceUpdate) {
                fetchChannelsAsync(new ChannelCallback() {
                    public void onChannels(ChannelData data) {
                        try {
                            if (callback != null) {
                                callback.onChannelList(CityChannelManager.this.getCachedChannels());
                            }
                        } catch (Throwable ex) {
                            Logger.error(ex);
                        }
                    }
                });
                return;
            }
            notifyChannelList(callback);
        } catch (Throwable ex) {
            Logger.error(ex);
            notifyChannelList(callback);
        }
    }

    /**
     * Saves ids in list order. A null element throws, is logged, and nothing is written.
     */
    public void saveMyChannels(List<ChannelInfo> channels) {
        try {
            if (channels == null || channels.isEmpty()) {
                Logger.info("no channels");
                return;
            }
            int[] ids = new int[channels.size()];
            for (int i = 0; i < channels.size(); i++) {
                ids[i] = channels.get(i).getId();
            }
            saveChannelIds(ids);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Prefers the saved selection and falls back to the default ids. For example, saved [5, 7]
     * with only 7 loaded gives [7]. Returns null if the map is empty or neither source matches.
     */
    public List<ChannelInfo> getCachedChannels() {
        try {
            synchronized (this) {
                if (this.channels.isEmpty()) {
                    Logger.info("no channels data");
                    return null;
                }
                List<ChannelInfo> list = getChannelsByIds(readChannelIds());
                if (list != null && !list.isEmpty()) {
                    Logger.info("loaded");
                    return list;
                }
                list = getChannelsByIds(DEFAULT_CHANNEL_IDS);
                if (list == null || list.isEmpty()) {
                    Logger.info("all failed");
                    return null;
                }
                Logger.info("got default");
                return list;
            }
        } catch (Throwable ex) {
            Logger.error(ex);
            return null;
        }
    }

    /**
     * Unlike fetchChannelsAsync, a failed thread start does not call the callback.
     */
    public void loadCitiesAsync(final CityCallback callback) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    CityChannelManager.this.fetchCities(callback);
                }
            }).start();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * With a cached file, the callback gets the cache and the fetch still runs with a null
     * callback, which refreshes the file silently. Without a cache, the callback waits for the
     * fetch.
     */
    public void loadCities(CityCallback callback) {
        CityData cache = loadCityCache();
        if (cache != null) {
            Logger.info("loaded");
            notifyCity(callback, cache);
            callback = null;
        }
        loadCitiesAsync(callback);
    }

    /**
     * Runs the blocking fetchChannelInfo on a new thread; its result arrives through the posted
     * callback.
     */
    public void fetchChannelInfoAsync(final ChannelInfo info, final ItemCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                CityChannelManager.this.fetchChannelInfo(info, callback);
            }
        }).start();
    }

    /**
     * Blocking network calls. Use fetchChannelInfoAsync from the main thread. City is chosen in
     * this order: the channel's own city name unless empty or "本地", then the city the user
     * picked before (saved when used), then a stored city still within its hour, then a stored
     * city re-read after requestToken. If none is found, the callback gets null.
     */
    public void fetchChannelInfo(ChannelInfo channel, ItemCallback cb) {
        String city = null;
        try {
            if (channel == null) {
                Logger.error("bad info");
                notifyItem(cb, null);
                return;
            }
            int channelId = channel.getId();
            // Every channel request uses the path "channel/" followed by the numeric id.
            RequestParams params = new RequestParams("channel/" + channelId);
            if (channel.needsCity()) {
                city = channel.getCityName();
                if (!StringUtil.isNotEmpty(city) || "本地".equals(city)) {
                    // the city the user picked before, if any
                    city = getCustomCity();
                } else {
                    saveCustomCity(city);
                }
                // At this point city holds a real channel city or the earlier pick; "本地" or empty
                // falls through to the stored city.
                if (StringUtil.isNotEmpty(city) && !"本地".equals(city)) {
                    Logger.info("got city from channel name: " + city);
                } else {
                    city = getCity();
                    if (StringUtil.isNotEmpty(city) && !shouldRefreshCity()) {
                        Logger.info("got fresh city from storage: " + city);
                    } else {
                        if (StringUtil.isNotEmpty(city)) {
                            Logger.info("need refresh city. old: " + city);
                        }
                        Logger.info("no city, request first");
                        // The return value is ignored; requestToken stores any city it gets, so
                        // the city is read again from preferences. The token is refreshed too as a
                        // side effect.
                        fetchToken();
                        Logger.info("requested, one more try...");
                        city = getCity();
                        if (StringUtil.isNotEmpty(city)) {
                            Logger.info("got city after request: " + city);
                        } else {
                            Logger.error("no way to get city...");
                            notifyItem(cb, null);
                            return;
                        }
                    }
                }
                RequestParams.setCity(params, city);
            }
            // May call requestToken a second time if the API reports a missing token.
            Result r = requestWithRetry(params);
            if (Result.isSuccess(r)) {
                if (Result.getDataOf(r) == null) {
                    Logger.error("no data");
                    notifyItem(cb, null);
                    return;
                }
                ItemData item = new ItemData(Result.getDataOf(r));
                // The city is attached only when one was resolved, so channels that need no city
                // carry none.
                if (StringUtil.isNotEmpty(city)) {
                    item.setCity(city);
                }
                item.setChannelId(channelId);
                notifyItem(cb, item);
                Logger.info("done");
                return;
            }
            Logger.error("request failed");
            notifyItem(cb, null);
        } catch (Throwable ex) {
            Logger.error(ex);
            notifyItem(cb, null);
        }
    }

    /**
     * Logs the stored state with the token masked. The channel list is logged later by the
     * callback, and it may start a fetch if the map is empty.
     */
    public void logState() {
        try {
            Logger.info("in");
            Logger.info("[city]" + getCity());
            Logger.info("[city.time]" + StringUtil.formatTime(getLastCityTime()));
            Logger.info("[token]" + (StringUtil.isNotEmpty(getToken()) ? "***" : "none"));
            Logger.info("imei: " + AppContext.getImei());
            Logger.info("app ver: " + AppContext.getAppVersion());
            getMyChannels(new ChannelListCallback() {
                public void onChannelList(List<ChannelInfo> channels) {
                    Logger.info("my channels list: " + channels);
                }
            }, false);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }
}
