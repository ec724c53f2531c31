/*
 * Base for an ad source that builds express, native and reward ads for a slot id. It reads
 * per-slot settings through a ConfigReader given at construction. The getters only forward to that
 * reader, so a subclass does not depend on the class that holds the configuration.
 */
package ads.core;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 广告提供者
 */
abstract public class ConfigProvider {

    /**
     * 配置读取器
     */
    public interface ConfigReader {

        /**
         * In ConfigBridge, isDefault is the manager's def flag: when it is true, a key missing
         * from the slot is looked up in slot "0" before defaultValue is returned.
         */
        int getInt(String slotId, String key, boolean isDefault, int defaultValue);

        long getLong(String slotId, String key, boolean isDefault, long defaultValue);

        String getString(String slotId, String key, boolean isDefault, String defaultValue);
    }

    /**
     * 配置读取器
     */
    public ConfigReader reader;

    public ConfigProvider(final @NonNull ConfigReader reader) {
        // Every getter on this class dereferences this reader.
        this.reader = reader;
    }

    /**
     * 广告提供者ID
     */
    static public final String PROVIDER_ID = "001";

    abstract public ExpressAd createExpressAd(Context context, String slot);

    abstract public NativeAd createNativeAd(Context context, String slot);

    /**
     * 获取广告提供者名字
     *
     * @return 广告提供者名字
     */
    @NonNull
    abstract public String getName();

    /**
     * 获取渠道ID<br>
     *
     * @param slot 广告槽ID
     * @return 渠道ID
     */
    public String getChannel(final String slot) {
        // isDefault is false, so the channel comes only from the slot's own saved or registered
        // config, never from slot "0".
        return getString(slot, ConfigSlot.KEY_CHANNEL, false, null);
    }

    public long getLong(String slotId, String key, boolean isDefault, long defaultValue) {
        return reader.getLong(slotId, key, isDefault, defaultValue);
    }

    public int getInt(String slotId, String key, boolean isDefault, int defaultValue) {
        return reader.getInt(slotId, key, isDefault, defaultValue);
    }

    public String getString(String slotId, String key, boolean isDefault, String defaultValue) {
        return reader.getString(slotId, key, isDefault, defaultValue);
    }

    abstract public AdController createRewardAd(Context context, String slot);
}
