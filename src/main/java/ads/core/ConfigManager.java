/*
 * Keeps layered ad-slot settings, decides when an ad may appear, and creates ads through a
 * registered provider. scheduleFetchNow starts a check that re-posts itself every minute on
 * AppContext's delayed queue. When shouldQuery allows it, a new thread downloads a JSON object and
 * saves each member as that slot's config in the PrefStore. getLong, getInt and getString look in
 * order at the slot's saved server config, the slot registered locally by a subclass's init,
 * optionally slot "0"'s saved config, and finally the caller's default. isAdAllowed combines the
 * enabled flag with a gap counted from a recorded install time.
 */
package ads.core;

import android.content.Context;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import app.ui.core.AppException;
import app.ui.core.prefs.PrefStore;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.SlotFactory;
import app.ui.core.util.StringUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置管理器
 */
abstract public class ConfigManager {

    /**
     * 默认广告槽ID
     */
    public static final String SLOT_0 = "0";

    /**
     * 广告槽ID
     */
    public static final String SLOT_1 = "1";

    /**
     * 广告槽ID
     */
    public static final String SLOT_2 = "2";

    /**
     * 广告槽ID
     */
    public static final String SLOT_3 = "3";

    /**
     * 广告槽ID
     */
    public static final String SLOT_4 = "4";

    /**
     * 广告槽ID
     */
    public static final String SLOT_5 = "5";

    /**
     * 单例锁对象
     */
    public static final Object LOCK = new Object();

    /**
     * 单例对象
     */
    public static ConfigManager instance;

    /**
     * 本地存储
     */
    public PrefStore store;

    /**
     * 提供者列表
     */
    public Map<String, ConfigProvider> providers = new HashMap<>();

    /**
     * 广告槽配置
     */
    public Map<String, ConfigSlot> slots = new ArrayMap<>();

    /**
     * 默认广告槽配置
     */
    public ConfigSlot defaultSlot;

    /**
     * 构造函数<br>
     */
    public ConfigManager() {
        // defaultSlot is set before init() runs, so getSlotOrDefault has a fallback from the
        // start. The providers and slots maps already exist at this point because field
        // initializers run before this body, so an overriding init can register into them.
        defaultSlot = new ConfigSlot(null);
        init();
    }

    /**
     * Entry point of the posted Runnable in scheduleFetch. Each check posts the next one, so this
     * call is one step of a loop that repeats every minute.
     */
    public static void runScheduledCheck(final @NonNull ConfigManager manager) {
        manager.scheduleCheck();
    }

    /**
     * Called on the worker thread started in scheduleCheck, because fetchConfig makes a blocking
     * network call.
     */
    public static void runFetchTask(final @NonNull ConfigManager manager) {
        manager.fetchConfig();
    }

    /**
     * Exceptions from posting and from the check itself are logged and swallowed, so they never
     * reach the thread that runs the queue.
     */
    private void scheduleFetch(final long delay) {
        try {
            AppContext.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runScheduledCheck(ConfigManager.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }, delay);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 获取广告提供者
     *
     * @param slot 广告槽ID
     * @return 广告提供者
     */
    private ConfigProvider getProvider(final @NonNull String slot) {
        // The provider name is read with def false, so it comes only from the slot's saved server
        // config or its locally registered config. An empty name, or a name with no entry in
        // providers, returns null, and every create method treats null as no ad.
        ConfigProvider provider = null;
        try {
            String name = getString(slot, ConfigSlot.KEY_PROVIDER, false, null);
            if (!StringUtil.isNotEmpty(name)) {
                Logger.error("bad provider name: " + slot);
                return null;
            }

            provider = providers.get(name);
            if (provider == null) {
                Logger.error("bad provider: " + name);
                return null;
            }
        } catch (Throwable e) {
            Logger.error(e);
            provider = null;
        }

        return provider;
    }

    /**
     * 是否允许查询配置<br>
     *
     * @return 是否允许查询配置
     */
    public boolean shouldQuery() {
        boolean allowed = false;
        try {
            // A single-pass loop used as a block, whose breaks jump to the return. Two stored
            // times must pass hasElapsed. The first is the one written by setNextQueryTime,
            // checked with no margin. The second is the one reset in fetchConfig, checked with a 3
            // * 60 * 1000 = 180000 ms margin.
            while (true) {
                if (!store.hasElapsed("nqt", 0L)) {
                    Logger.debug("too close: 1");
                    break;
                }

                if (!store.hasElapsed("lqt", 3L * 60L * 1000L)) {
                    Logger.debug("too close: 2");
                    break;
                }

                Logger.debug("hit");
                allowed = true;
                break;
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        return allowed;
    }

    public void clearLastQuery() {
        store.reset("lqt");
    }

    /**
     * 设置下次查询时间
     *
     * @param interval 间隔时间(毫秒)
     */
    public void setNextQueryTime(final long interval) {
        // fetchConfig calls this with 3 hours after a successful response and with 9 hours after a
        // failed one. shouldQuery checks this key first.
        store.putDelay("nqt", interval);
    }

    /**
     * 拉取广告配置
     */
    private void fetchConfig() {
        try {
            Logger.debug("in");

            // An empty resolved URL ends the fetch before any stored time is touched.
            String url = AppContext.resolveUrl(getFetchUrl());
            if (!StringUtil.isNotEmpty(url)) {
                Logger.error("bad url");
                return;
            }

            // The reset happens before the request, so it takes effect even when execute() later
            // throws and no next query time gets written.
            clearLastQuery();

            Request.Builder builder = new Request.Builder();
            builder.get();
            builder.url(url);
            Request request = builder.build();

            Logger.debug("requesting: " + url);
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            // execute() blocks the calling thread until the response arrives, which is why this
            // method runs on the thread started by scheduleCheck.
            Response response = call.execute();

            if (!response.isSuccessful()) {
                // isSuccessful is false for any status outside 200-299. Such a status pushes the
                // next query out by 9 * 3600 * 1000 = 32400000 ms.
                setNextQueryTime(9 * 3600 * 1000L);
                Logger.error("failed: " + response);
                response.close();
                return;
            }

            // This is set to 3 * 3600 * 1000 = 10800000 ms before the body is inspected, so a
            // missing or empty body also waits three hours.
            setNextQueryTime(3 * 3600 * 1000L);
            ResponseBody body = response.body();
            if (body == null) {
                Logger.debug("no body");
                return;
            }

            byte[] buffer = body.bytes();
            if (buffer.length <= 0) {
                Logger.debug("empty body");
                return;
            }

            // The body must be a JSON object whose member names are slot ids. If parsing fails,
            // the outer handler logs the error and nothing is stored. The bytes are decoded with
            // the platform default charset.
            JSONObject json = new JSONObject(new String(buffer));
            try {
                JSONArray names = json.names();
                if (names != null) {
                    // Writes are grouped into one batch, and endBatch sits in finally so the batch
                    // is closed even when a save throws. Only slots named in the response are
                    // overwritten, so saved configs for other slots remain.
                    store.beginBatch();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.optString(i);
                        if (!StringUtil.isNotEmpty(name)) {
                            continue;
                        }

                        JSONObject config = json.optJSONObject(name);
                        // A member whose value is not an object gives a null config, which
                        // saveSlot stores as an empty string. That clears the slot's server level.
                        saveSlot(name, config);
                    }
                }
            } catch (Throwable e) {
                Logger.error(e);
            } finally {
                store.endBatch();
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 获取拉取广告配置的网址<br>
     *
     * @return 网址
     */
    abstract public String getFetchUrl();

    public long getAdGap(final String slotId) {
        // def is true, so the search reaches slot "0"'s saved config.
        long value = getLong(slotId, ConfigSlot.KEY_AD_GAP, true, 0);
        // A missing, zero or negative gap becomes 2 * 24 * 3600 * 1000 = 172800000 ms. Ads
        // therefore wait two days after install unless some level sets a positive value.
        if (value <= 0) {
            value = 2 * 24 * 3600 * 1000L;

        }

        return value;
    }

    /**
     * 获取展示延迟
     *
     * @param slotId 广告槽ID
     * @param defaultValue 默认(毫秒)
     * @return 展示之前延迟的毫秒数
     */
    public long getSplashDelay(final String slotId, final long defaultValue) {
        // Unlike getInterval, this also consults slot "0"'s saved config before returning
        // defaultValue.
        return getLong(slotId, ConfigSlot.KEY_SPLASH_DELAY, true, defaultValue);
    }

    /**
     * 获取展示间隔
     *
     * @param slotId 广告槽ID
     * @param defaultValue 默认(毫秒)
     * @return 展示间隔
     */
    public long getInterval(final String slotId, final long defaultValue) {
        return getLong(slotId, ConfigSlot.KEY_INTERVAL, false, defaultValue);
    }

    /**
     * 读取配置项(多广告槽读取)
     *
     * @param slot 广告槽
     * @param key 键
     * @param def 全局兜底配置
     * @param defaultValue 默认值
     * @return 值
     */
    public long getLong(final String slot, final String key, final boolean def, final long defaultValue) {
        // NOT_SET_LONG is passed as the fallback at each level, so a result equal to it means not
        // found and the next source is tried. Example: getAdGap("1") when neither slot 1's saved
        // config nor its registered config has "fad", and slot "0"'s saved config holds 5000,
        // returns 5000. A stored value that equals the sentinel cannot be told apart from an
        // absent one.
        long value = ConfigSlot.NOT_SET_LONG;
        try {
            value = getSlot(slot).getLong(key, value);
            if (value == ConfigSlot.NOT_SET_LONG) {
                value = getSlotOrDefault(slot).getLong(key, value);
            }

            if (value == ConfigSlot.NOT_SET_LONG && def) {
                value = getDefaultSlot().getLong(key, ConfigSlot.NOT_SET_LONG);
            }

            if (value == ConfigSlot.NOT_SET_LONG) {
                value = defaultValue;
            }

            Logger.debug(String.format("out[%s][%s]%s",
                    slot,
                    key,
                    value));
        } catch (Throwable e) {
            Logger.error(e);
            // Any failure, including one from the store, returns defaultValue instead of a partly
            // resolved value.
            value = defaultValue;
        }

        return value;
    }

    /**
     * 读取配置项(多广告槽读取)
     *
     * @param slot 广告槽
     * @param key 键
     * @param def 全局兜底配置
     * @param defaultValue 默认值
     * @return 值
     */
    public String getString(final String slot, final String key, final boolean def, final String defaultValue) {
        // Same lookup order as getLong, with null as the not-found marker. Only a null result
        // falls through, so an empty string found at an earlier level is returned as it is.
        String value = null;
        try {
            value = getSlot(slot).getString(key, value);
            if (value == null) {
                value = getSlotOrDefault(slot).getString(key, value);
            }

            if (value == null && def) {
                value = getDefaultSlot().getString(key, null);
            }

            if (value == null) {
                value = defaultValue;
            }

            Logger.debug(String.format("out[%s][%s]%s",
                    slot,
                    key,
                    value));
        } catch (Throwable e) {
            Logger.error(e);
            value = defaultValue;
        }

        return value;
    }

    /**
     * 读取配置项(多广告槽读取)
     *
     * @param slot 广告槽
     * @param key 键
     * @param def 全局兜底配置
     * @param defaultValue 默认值
     * @return 值
     */
    public int getInt(final String slot, final String key, final boolean def, final int defaultValue) {
        // Same lookup order, with NOT_SET_INT as the marker. isEnabled reads the "on" flag through
        // this method.
        int value = ConfigSlot.NOT_SET_INT;
        try {
            value = getSlot(slot).getInt(key, value);
            if (value == ConfigSlot.NOT_SET_INT) {
                value = getSlotOrDefault(slot).getInt(key, value);
            }

            if (value == ConfigSlot.NOT_SET_INT && def) {
                value = getDefaultSlot().getInt(key, ConfigSlot.NOT_SET_INT);
            }

            if (value == ConfigSlot.NOT_SET_INT) {
                value = defaultValue;
            }

            Logger.debug(String.format("out[%s][%s]%s",
                    slot,
                    key,
                    value));
        } catch (Throwable e) {
            Logger.error(e);
            value = defaultValue;
        }

        return value;
    }

    /**
     * 查询广告槽是否允许展示(合并了服务端和端上配置)
     *
     * @param slot 广告槽
     * @return 是否允许展示
     */
    public boolean isAdAllowed(final @NonNull String slot) {
        boolean allowed = false;
        String message = null;

        // A single-pass block. A disabled slot stops the check first; otherwise the slot is
        // allowed once the current time reaches install time plus getAdGap. Example: installed at
        // T with no gap configured, allowedFrom is T + 172800000, so ads stay off for the first
        // two days.
        while (true) {
            if (!isEnabled(slot)) {
                message = "false: off";
                break;
            }

            long allowedFrom = getInstallTime() + getAdGap(slot);
            if (System.currentTimeMillis() >= allowedFrom) {
                Logger.debug("true: " + slot);
                allowed = true;
                break;
            }

            message = "false: wait: " + StringUtil.formatTime(allowedFrom);
            break;
        }

        Logger.debug(message);
        return allowed;
    }

    /**
     * Runs inside the constructor, before any subclass field initializers. It opens the private
     * "ad" preference store and calls getInstallTime so the first launch time is recorded right
     * away. A failure here is only logged and leaves store null.
     */
    public void init() {
        try {
            store = new PrefStore(AppContext.getContext(), "ad", Context.MODE_PRIVATE);

            getInstallTime();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 获取首次安装时间
     *
     * @return 首次安装时间
     */
    private long getInstallTime() {
        long installTime;
        // Locking on the manager prevents two first calls from each storing a different time. A
        // stored value of zero or less counts as absent and is replaced by the current time, which
        // every later call then returns.
        synchronized (this) {
            installTime = store.getLong("it", 0L);
            if (installTime <= 0) {
                installTime = System.currentTimeMillis();
                store.putLong("it", installTime);
            }

            Logger.debug("out: " + StringUtil.formatTime(installTime));
            return installTime;
        }
    }

    public static ConfigManager getInstance() {
        // The instance is created lazily under LOCK. Its construction runs init, which in
        // DefaultConfigManager registers the provider and the slots.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new DefaultConfigManager();
            }
        }

        return instance;
    }

    /**
     * 允许查询时在后台线程拉取配置, 并在一分钟后再次检查
     */
    private void scheduleCheck() {
        Logger.debug("in");
        try {
            if (shouldQuery()) {
                // The fetch thread is started and not waited for; this check continues straight to
                // posting the next one.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runFetchTask(ConfigManager.this);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }).start();
            }

            // The next check is posted whether or not a fetch started, so once begun the check
            // repeats every minute. Actual fetches stay rarer because of the stored times tested
            // by shouldQuery.
            scheduleFetch(60 * 1000L);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 获取广告槽是否开启
     *
     * @param slot 广告槽
     * @return 是否开启
     */
    public boolean isEnabled(final String slot) {
        // With -1 as the default, a slot that has no "on" value at any level, including slot "0",
        // counts as enabled. Only an exact 0 turns it off, and setEnabled stores 1 or 0.
        int value = getInt(slot, ConfigSlot.KEY_ENABLED,
                true,
                -1);
        Logger.debug("value: " + value);
        return value != 0;
    }

    /**
     * 注册广告提供者
     *
     * @param provider 广告提供者
     */
    public void registerProvider(final @NonNull ConfigProvider provider) {
        // Providers are keyed by getName(); registering another provider with the same name
        // replaces the earlier one.
        providers.put(provider.getName(), provider);
    }

    /**
     * 注册广告槽
     *
     * @param slot ID
     * @param config 配置
     */
    public void registerSlot(final @NonNull String slot,
                             final @NonNull ConfigSlot config) {
        // Registering the same id again replaces the earlier config. These local configs form the
        // second level of every lookup.
        slots.put(slot, config);
    }

    /**
     * 读取广告槽配置
     *
     * @param slot 广告槽ID
     * @return 配置
     */
    public <T extends ConfigSlot> T loadSlot(final String slot, final @NonNull SlotFactory<T> factory) {
        // The saved JSON is read and parsed again on every call, so a new save takes effect on the
        // next read. An empty id, missing or empty data, or unparsable JSON all leave json null,
        // and the factory is still called with that null. Such failures are logged only at debug
        // level.
        JSONObject json = null;
        try {
            if (!StringUtil.isNotEmpty(slot)) {
                throw new AppException("bad slot");
            }

            String data = store.getString("cfg." + slot, null);
            if (StringUtil.isNotEmpty(data)) {
                json = new JSONObject(data);
            } else {
                Logger.debug("no data: " + slot);
            }

            Logger.debug("out: " + json);
        } catch (Throwable e) {
            Logger.debug(e);
        }

        return factory.create(json);
    }

    /**
     * 创建广告
     *
     * @param slot 广告槽ID
     * @param context 上下文
     * @return 广告
     */
    public ExpressAd createExpressAd(final String slot, Context context) {
        try {
            ConfigProvider provider = getProvider(slot);
            if (provider == null) {
                Logger.error("can NOT get provider: " + slot);
                return null;
            }

            // The slot id, not its channel, is passed on; the provider can read the channel itself
            // through getChannel.
            return provider.createExpressAd(context, slot);
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * 创建广告
     *
     * @param slot 广告槽ID
     * @param context 上下文
     * @return 广告
     */
    public NativeAd createNativeAd(final String slot, Context context) {
        try {
            ConfigProvider provider = getProvider(slot);
            if (provider == null) {
                Logger.error("can NOT get provider: " + slot);
                return null;
            }

            // Like createExpressAd, this returns null when the slot has no usable provider or
            // creation throws.
            return provider.createNativeAd(context, slot);
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * 创建广告控制器
     *
     * @param slot 广告槽ID
     * @param context 上下文
     * @return 广告控制器
     */
    public AdController createRewardAd(final String slot, Context context) {
        try {
            ConfigProvider provider = getProvider(slot);
            if (provider == null) {
                Logger.error("can NOT get provider: " + slot);
                return null;
            }

            // Same null contract as the other create methods; callers must check the result.
            return provider.createRewardAd(context, slot);
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    public void saveSlot(final String slot, final JSONObject cfg) {
        try {
            if (!StringUtil.isNotEmpty(slot)) {
                Logger.error("bad slot");
                return;
            }

            // A null cfg is stored as an empty string, which loadSlot reads as no data. An empty
            // slot id is rejected before anything is written.
            String data = "";
            if (cfg != null) {
                data = cfg.toString();
            }
            store.putString("cfg." + slot, data);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 获取随机间隔最大值
     *
     * @param slotId 广告槽ID
     * @param defaultValue 默认值
     * @return 随机间隔最大值
     */
    public long getSimMax(final String slotId, final long defaultValue) {
        return getLong(slotId, ConfigSlot.KEY_SIM_MAX, false, defaultValue);
    }

    public ConfigSlot getDefaultSlot() {
        // This returns slot "0"'s saved server config, not the defaultSlot field. It is the third
        // lookup level and is used only when a getter's def flag is true.
        return getSlot(ConfigManager.SLOT_0);
    }

    /**
     * 获取广告槽配置
     *
     * @param slot 广告槽ID
     * @return 广告槽配置
     */
    public ConfigSlot getSlot(final String slot) {
        return loadSlot(slot, new SlotFactory<ConfigSlot>() {
            @Override
            public ConfigSlot create(JSONObject json) {
                // Built from freshly read store data on each call, with null JSON when nothing is
                // saved.
                return new ConfigSlot(json);
            }
        });
    }

    /**
     * 获取广告槽配置(找不到时返回默认槽)
     *
     * @param slot 广告槽ID
     * @return 广告槽配置
     */
    public ConfigSlot getSlotOrDefault(final String slot) {
        // Falls back to the shared empty defaultSlot when the id is empty or not registered.
        ConfigSlot config = defaultSlot;
        try {
            if (!StringUtil.isNotEmpty(slot)) {
                Logger.error("bad slot");
                return config;
            }

            ConfigSlot registered = slots.get(slot);
            if (registered != null) {
                config = registered;
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        return config;
    }

    public long getUserGapOrDefault(final String slotId, final long defaultValue) {
        // Uses slot "0" as a fallback and 0 as the not-found default. Any result of 0 or less,
        // whether found or not, is replaced by defaultValue.
        long value = getLong(slotId, ConfigSlot.KEY_USER_AD_GAP, true, 0);
        Logger.debug("value: " + value);

        long result = value;
        if (result <= 0) {
            result = defaultValue;
            Logger.debug(String.format("out[%s].def: %s",
                    slotId,
                    result));
        } else {
            Logger.debug(String.format("out[%s].cfg: %s",
                    slotId,
                    result));
        }

        return result;
    }

    /**
     * 获取下一次展示的间隔(毫秒)<br>
     * 优先使用服务端配置<br>
     * 优先读取服务端随机（最小和最大之间随机）<br>
     * 如果最大不合法使用默认值的最小和最大之间随机<br>
     * @param slotId 广告槽ID
     * @param defaultMin 默认最小值
     * @param defaultMax 默认最大值
     * @return 间隔
     */
    public long getRandomDelay(final String slotId, final long defaultMin, final long defaultMax) {
        try {
            // The -1 default means a missing simn sends the call to the caller's range, while a
            // configured minimum of 0 is accepted.
            long min = getSimMin(slotId, -1);
            if (min < 0) {
                Logger.debug(String.format("[%s]no min", slotId));
            } else {
                // max must be positive and at least min. Equal bounds return that value; otherwise
                // the result is uniform in [min, max). Example: min 1000 and max 5000 give size
                // 4000, nextInt(4000) yields 0..3999, and the delay is 1000..4999.
                long max = getSimMax(slotId, 0);
                if (max <= 0 || max < min) {
                    Logger.debug(String.format("[%s]bad max: %s/%s",
                            slotId,
                            max,
                            min));
                } else if (max == min) {
                    Logger.debug(String.format("out[%s].cfg: %s",
                            slotId,
                            max));
                    return max;
                } else {
                    SecureRandom random = new SecureRandom();
                    long size = max - min;
                    long value = random.nextInt((int) size) + min;
                    if (value >= min && value < max) {
                        Logger.debug(String.format("out[%s].cfg: %s - %s/%s",
                                slotId,
                                value,
                                min,
                                max));
                        return value;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        // The caller's range is used when the configured one is missing or invalid. Equal bounds
        // return directly, and reversed bounds are swapped. Example: defaultMin 5000 and
        // defaultMax 2000 become min 2000 and max 5000, so the result lies in 2000..4999.
        long min = defaultMin;
        long max = defaultMax;
        if (min == max) {
            Logger.debug(String.format("out[%s].def: %s",
                    slotId,
                    max));
            return min;
        }

        if (max < min) {
            min = defaultMax;
            max = defaultMin;
        }

        SecureRandom random = new SecureRandom();
        long size = max - min;
        long value = random.nextInt((int) size) + min;
        Logger.debug(String.format("out[%s].def: %s - %s/%s",
                slotId,
                value,
                min,
                max));

        return value;
    }

    /**
     * 获取随机间隔最小值
     *
     * @param slotId 广告槽ID
     * @param defaultValue 默认值
     * @return 随机间隔最小值
     */
    public long getSimMin(final String slotId, final long defaultValue) {
        return getLong(slotId, ConfigSlot.KEY_SIM_MIN, false, defaultValue);
    }

    public void scheduleFetchNow() {
        // Starts the check loop with an immediate first check. Each call starts its own loop,
        // because every check posts the next one.
        scheduleFetch(0);
    }

    /**
     * 配置读取器
     */
    public class ConfigBridge implements ConfigProvider.ConfigReader {

        /**
         * Each method forwards to the enclosing manager, so a provider built with this bridge gets
         * the same layered lookup as the manager itself.
         */
        @Override
        public int getInt(String slotId, String key, boolean isDefault, int defaultValue) {
            return ConfigManager.this.getInt(slotId, key, isDefault, defaultValue);
        }

        @Override
        public long getLong(String slotId, String key, boolean isDefault, long defaultValue) {
            return ConfigManager.this.getLong(slotId, key, isDefault, defaultValue);
        }

        @Override
        public String getString(String slotId, String key, boolean isDefault, String defaultValue) {
            return ConfigManager.this.getString(slotId, key, isDefault, defaultValue);
        }
    }
}
