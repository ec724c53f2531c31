/*
 * Stand-in for the Pangle ad SDK's TTAdNative (not the real SDK): no ad server; every valid
 * request gets placeholder ads at the requested size, delivered on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {

    public interface NativeExpressAdListener {

        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface SplashAdListener {

        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    private final Context context;
    private final TTAdManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context, TTAdManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    /**
     * No network request and no timeout: onTimeout is never called, and only a missing init or
     * code id fails.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener) {
        handler.post(() -> {
            String error = check(slot);
            if (error != null) {
                // Both failures report code -1 here, unlike the SDK's own error codes.
                listener.onError(-1, error);
                return;
            }
            listener.onSplashAdLoad(new TTSplashAd(context, slot.imageWidth, slot.imageHeight));
        });
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener listener) {
        handler.post(() -> {
            String error = check(slot);
            if (error != null) {
                listener.onError(-1, error);
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            // An adCount of zero or less still yields one ad, each at the requested size.
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new TTNativeExpressAd(context, slot.expressWidth, slot.expressHeight));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    /** Returns why the request can't be served, or null. */
    private String check(AdSlot slot) {
        if (manager.config == null) {
            return "sdk not initialised";
        }
        if (slot == null || TextUtils.isEmpty(slot.codeId)) {
            return "no code id";
        }
        return null;
    }
}
