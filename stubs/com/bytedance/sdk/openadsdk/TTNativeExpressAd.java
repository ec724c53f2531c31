/*
 * Stand-in for the Pangle ad SDK's TTNativeExpressAd (not the real SDK): the ad is a plain view,
 * a solid placeholder with the word "Ad" at the requested size and a "Close" button. It reports
 * render when asked, show when the view is attached to a window, click when the view is clicked,
 * and dislike when its Close button is clicked.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    /** Interaction type reported with click and show: a landing page. */
    static final int TYPE_LANDING_PAGE = 3;

    private final float width, height;
    private final LinearLayout view;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    TTNativeExpressAd(Context context, float width, float height) {
        this.width = width;
        this.height = height;
        float density = context.getResources().getDisplayMetrics().density;
        view = placeholder(context, Math.round(width * density), Math.round(height * density),
                "Close", v -> {
                    if (dislikeCallback != null) dislikeCallback.onSelected(0, "Close");
                });
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(v, TYPE_LANDING_PAGE);
        });
        // Show is reported on the first attach to a window, whether or not the view is visible.
        onFirstAttach(view, () -> {
            if (listener != null) listener.onAdShow(view, TYPE_LANDING_PAGE);
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the listener; the SDK reports download progress of app-install ads to it.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /**
     * The activity is ignored, since no dialog is shown.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    /** Reports the view and its size in dp on the main thread. */
    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (width <= 0 || height <= 0) {
                // Fails only on a size of zero or less, always with code 107; both render results
                // arrive on the next main-looper pass.
                listener.onRenderFail(view, "bad size: " + width + "x" + height, 107);
            } else {
                listener.onRenderSuccess(view, width, height);
            }
        });
    }

    /**
     * A solid block with the word "Ad", width x height px, and one worded button beside it, both
     * from its left edge, so that they show where a container narrower than the ad cuts it off.
     */
    static LinearLayout placeholder(Context context, int width, int height, String button,
                                    View.OnClickListener onButton) {
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        root.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0xB2));

        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextSize(20);
        label.setTextColor(Color.rgb(0x4E, 0x34, 0x2E));
        label.setPadding(16, 0, 16, 0);
        root.addView(label);

        TextView close = new TextView(context);
        close.setText(button);
        close.setTextColor(Color.WHITE);
        close.setPadding(16, 8, 16, 8);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0x3E, 0x27, 0x23)));
        states.addState(new int[0], new ColorDrawable(Color.rgb(0x8D, 0x6E, 0x63)));
        close.setBackground(states);
        close.setOnClickListener(onButton);
        root.addView(close);
        return root;
    }

    /** Runs action the first time view is attached to a window. */
    static void onFirstAttach(final View view, final Runnable action) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                view.removeOnAttachStateChangeListener(this);
                action.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
