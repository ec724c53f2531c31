/*
 * Stand-in for the Pangle (CSJ) ad SDK, not the real SDK: the app's code runs against it with no
 * ad server. A loaded ad is a plain placeholder view with the word "Ad" at the requested size.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    /** Records the config; ads load only after this. */
    public static TTAdManager init(Context context, TTAdConfig config) {
        // Only stores the config, and a second call replaces it. The SDK's init also starts the
        // SDK itself.
        MANAGER.config = config;
        return MANAGER;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
