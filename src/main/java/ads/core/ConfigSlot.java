package ads.core;

import app.ui.core.util.JsonBase;

import org.json.JSONObject;

/**
 * 广告槽配置
 */
public class ConfigSlot extends JsonBase {

    /**
     * 未设置整型
     */
    static public final int NOT_SET_INT = -876321123;

    /**
     * 未设置长整型
     */
    static public final long NOT_SET_LONG = -876321123;

    /**
     * 首次启动后开始展示前的等待时间 key(毫秒)
     */
    static public final String KEY_AD_GAP = "fad";

    /**
     * 用户广告间隔 key(毫秒)
     */
    static public final String KEY_USER_AD_GAP = "fuad";

    /**
     * 是否开启 key
     */
    static public final String KEY_ENABLED = "on";

    /**
     * 展示延迟 key(毫秒)
     */
    static public final String KEY_SPLASH_DELAY = "sd";

    /**
     * 展示间隔 key(毫秒)
     */
    static public final String KEY_INTERVAL = "si";

    /**
     * 随机间隔最小值 key
     */
    static public final String KEY_SIM_MIN = "simn";

    /**
     * 随机间隔最大值 key
     */
    static public final String KEY_SIM_MAX = "simx";

    /**
     * 渠道 key
     */
    static public final String KEY_CHANNEL = "c";

    /**
     * 广告提供者 key
     */
    static public final String KEY_PROVIDER = "pvd";

    public ConfigSlot(final JSONObject json) {
        super(json);
    }

    /**
     * 设置渠道
     *
     * @param channel 渠道
     * @return 广告槽配置
     */
    public ConfigSlot setChannel(final String channel) {
        return put(KEY_CHANNEL, channel);
    }

    /**
     * 设置展示间隔
     *
     * @param si 展示间隔(毫秒)
     * @return 广告槽配置
     */
    public ConfigSlot setInterval(final long si) {
        return put(KEY_INTERVAL, si);
    }

    /**
     * 设置随机间隔最大值
     *
     * @param simx 随机间隔最大值
     * @return 广告槽配置
     */
    public ConfigSlot setSimMax(final String simx) {
        return put(KEY_SIM_MAX, simx);
    }

    /**
     * 设置随机间隔最小值
     *
     * @param simn 随机间隔最小值
     * @return 广告槽配置
     */
    public ConfigSlot setSimMin(final String simn) {
        return put(KEY_SIM_MIN, simn);
    }

    /**
     * 设置是否开启
     *
     * @param on 是否开启
     * @return 广告槽配置
     */
    public ConfigSlot setEnabled(final boolean on) {
        // Stored as 1 or 0, and ConfigManager.isEnabled treats only 0 as off.
        return put(KEY_ENABLED, on ? 1 : 0);
    }

    /**
     * 设置展示延迟
     *
     * @param sd 展示延迟(毫秒)
     * @return 广告槽配置
     */
    public ConfigSlot setSplashDelay(final long sd) {
        return put(KEY_SPLASH_DELAY, sd);
    }

    /**
     * 设置用户广告间隔
     *
     * @param fuad 用户广告间隔(毫秒)
     * @return 广告槽配置
     */
    public ConfigSlot setUserAdGap(final long fuad) {
        return put(KEY_USER_AD_GAP, fuad);
    }

    /**
     * 设置广告提供者
     *
     * @param provider 广告提供者
     * @return 广告槽配置
     */
    public ConfigSlot setProvider(final String provider) {
        return put(KEY_PROVIDER, provider);
    }

    /**
     * 设置首次启动后开始展示前的等待时间
     *
     * @param fad 等待时间(毫秒)
     * @return 广告槽配置
     */
    public ConfigSlot setAdGap(final long fad) {
        return put(KEY_AD_GAP, fad);
    }

    @Override
    public ConfigSlot put(String key, Object value) {
        // Overridden to return ConfigSlot so setters chain without losing the type.
        super.put(key, value);
        return this;
    }

    /**
     * 获取渠道
     *
     * @return 渠道
     */
    public String getChannel() {
        // Returns null when absent, matching the null-means-unset rule in ConfigManager.getString.
        return getString(KEY_CHANNEL, null);
    }

    /**
     * 获取首次启动后开始展示前的等待时间
     *
     * @return 等待时间(毫秒)
     */
    public long getAdGap() {
        // Returns NOT_SET_LONG when the key is absent. A real value equal to -876321123 cannot be
        // told apart from unset.
        return getLong(KEY_AD_GAP, NOT_SET_LONG);
    }

    /**
     * 获取用户广告间隔
     *
     * @return 用户广告间隔(毫秒)
     */
    public long getUserAdGap() {
        return getLong(KEY_USER_AD_GAP, NOT_SET_LONG);
    }

    public long getSimMax() {
        return getLong(KEY_SIM_MAX, NOT_SET_LONG);
    }

    public long getSimMin() {
        return getLong(KEY_SIM_MIN, NOT_SET_LONG);
    }

    /**
     * Returns NOT_SET_INT when absent. ConfigManager.isEnabled resolves the flag through getInt
     * with -1 as its default instead.
     */
    public int isEnabledFlag() {
        return getInt(KEY_ENABLED, NOT_SET_INT);
    }

    public String getProvider() {
        return getString(KEY_PROVIDER, null);
    }

    public long getSplashDelay() {
        return getLong(KEY_SPLASH_DELAY, NOT_SET_LONG);
    }

    public long getInterval() {
        return getLong(KEY_INTERVAL, NOT_SET_LONG);
    }
}
