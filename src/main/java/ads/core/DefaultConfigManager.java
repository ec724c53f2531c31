/*
 * Concrete manager that getInstance creates. It supplies the fetch address, and during
 * construction it registers one provider and local configs for slots "1" to "5".
 */
package ads.core;

import ads.pangle.AdFactory;

/**
 * 配置管理器
 */
public class DefaultConfigManager extends ConfigManager {

    /**
     * 初始化
     */
    @Override
    public void init() {
        // super.init runs first so the preference store exists and the install time is recorded
        // before anything is registered.
        super.init();

        registerProvider(new AdFactory(new ConfigBridge()));

        // Each local config holds only a provider id and a channel; every other key falls through
        // to slot "0"'s saved config or the caller's default. Slot "0" is not registered, so its
        // local level is the empty defaultSlot.
        registerSlot(SLOT_1, new ConfigSlot(null)
                .setProvider(ConfigProvider.PROVIDER_ID)
                .setChannel("AD_SLOT_ID_1")
                );
        registerSlot(SLOT_2, new ConfigSlot(null)
                .setProvider(ConfigProvider.PROVIDER_ID)
                .setChannel("AD_SLOT_ID_2")
                );
        registerSlot(SLOT_3, new ConfigSlot(null)
                .setProvider(ConfigProvider.PROVIDER_ID)
                .setChannel("AD_SLOT_ID_3")
                );
        registerSlot(SLOT_4, new ConfigSlot(null)
                .setProvider(ConfigProvider.PROVIDER_ID)
                .setChannel("AD_SLOT_ID_4")
                );
        registerSlot(SLOT_5, new ConfigSlot(null)
                .setProvider(ConfigProvider.PROVIDER_ID)
                .setChannel("AD_SLOT_ID_5")
                );
    }

    /**
     * 获取拉取广告配置的网址<br>
     *
     * @return 网址
     */
    @Override
    public String getFetchUrl() {
        return "http://p.adconfig.example/configs/qbrowser/a";
    }
}
