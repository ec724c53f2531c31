/*
 * Holds build and runtime settings as static final constants: package and version identifiers, a
 * combined feature-flag string with each of its flag tokens also given on its own, ad unit
 * identifiers, and timing, retry and sizing limits. Callers read the values straight from the
 * class, and none of them change at runtime.
 */
package app.ui.core;

public final class AppConfig {

    public static final String packageName = "com.telritra.quickbrowser";

    public static final String buildType = "release";

    public static final int versionCode = 11;

    public static final String versionName = "0.1.1";

    public static final boolean debug = false;

    /**
     * Each flag constant below is a substring of this combined string, so a check such as
     * featureFlags.contains(csjFlag) is true for all five.
     */
    public static final String featureFlags = "_regionCn__bookCn__ttsXf__adCn__csjOn_";

    public static final String regionFlag = "_regionCn_";

    public static final String bookFlag = "_bookCn_";

    public static final String ttsFlag = "_ttsXf_";

    public static final String adFlag = "_adCn_";

    public static final String csjFlag = "_csjOn_";

    public static final String appCode = "quickbr";

    public static final String appName = "\u5feb\u8da3\u6d4f\u89c8\u5668";

    public static final String adAppId = "YOUR_AD_APP_ID";

    public static final String adSlotSplash = "YOUR_AD_SLOT_SPLASH";

    public static final String adSlotReward = "YOUR_AD_SLOT_REWARD";

    public static final String adSlotFeed = "YOUR_AD_SLOT_FEED";

    public static final String adSlotBanner = "YOUR_AD_SLOT_BANNER";

    public static final String adSlotInterstitial = "YOUR_AD_SLOT_INTERSTITIAL";

    public static final String adSlotIcon = "YOUR_AD_SLOT_ICON";

    /**
     * Read as milliseconds, 32400000 is 9 hours, 10800000 below is 3 hours and 172800000 is 48
     * hours.
     */
    public static final long sessionMillis = 32400000L;

    public static final long retentionMillis = 10800000L;

    public static final long refreshMillis = 172800000L;

    public static final int maxRetries = 5;

    public static final long pollIntervalMillis = 30000L;

    public static final long connectTimeout = 600000L;

    public static final long requestTimeout = 60000L;

    public static final long cacheExpiryMillis = 60000L;

    public static final int maxItems = 25;

    public static final int gridSpan = 12;

}
