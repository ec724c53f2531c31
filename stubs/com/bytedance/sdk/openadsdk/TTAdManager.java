/*
 * Stand-in for the Pangle ad SDK's TTAdManager (not the real SDK).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * A class in this stub, where the SDK declares TTAdManager as an interface.
 */
public class TTAdManager {

    /** Set by TTAdSdk.init; null until then. */
    TTAdConfig config;

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context, this);
    }
}
