/*
 * Stand-in for the Pangle ad SDK's TTSplashAd (not the real SDK): the splash is a plain view, a
 * solid placeholder with the word "Ad" at the requested size and a "Skip" button. It reports show
 * when the view is attached to a window, click when clicked, skip when Skip is clicked, and time
 * over 3 s after it was shown.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTSplashAd {

    public interface AdInteractionListener {

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    /** How long a shown splash stays before it reports time over. */
    static final long SHOW_TIME = 3000L;

    private final View view;
    private AdInteractionListener listener;
    private boolean ended;

    TTSplashAd(Context context, int width, int height) {
        view = TTNativeExpressAd.placeholder(context, width, height, "Skip", v -> {
            if (end()) listener.onAdSkip();
        });
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(v, TTNativeExpressAd.TYPE_LANDING_PAGE);
        });
        TTNativeExpressAd.onFirstAttach(view, () -> {
            if (listener != null) listener.onAdShow(view, TTNativeExpressAd.TYPE_LANDING_PAGE);
            view.postDelayed(() -> {
                if (end()) listener.onAdTimeOver();
            }, SHOW_TIME);
        });
    }

    /** Marks the splash ended; true only the first time and when someone listens. */
    private boolean end() {
        boolean first = !ended;
        ended = true;
        return first && listener != null;
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }
}
