/*
 * Base class for an ad whose View a subclass builds and sizes. Events reach a single listener
 * through the notify methods, which post each callback through AppContext.post and log any
 * exception the listener throws. Unlike ExpressAd, it has no show step: load stores the listener
 * and starts loading, and the subclass reports shown, clicked and closed itself.
 */
package ads.core;

import android.content.Context;
import android.view.View;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

/**
 * 广告
 */
abstract public class NativeAd {

    /**
     * 广告事件监听器
     */
    public interface NativeAdListener {

        /**
         * 加载成功
         *
         * @param ad 广告
         */
        void onLoaded(NativeAd ad);

        /**
         * 展示
         *
         * @param ad 广告
         */
        void onShown(NativeAd ad);

        /**
         * 点击
         *
         * @param ad 广告
         */
        void onClicked(NativeAd ad);

        /**
         * 关闭
         *
         * @param ad 广告
         */
        void onClosed(NativeAd ad);

        /**
         * 加载失败
         *
         * @param ad 广告
         */
        void onError(NativeAd ad);
    }

    /**
     * 上下文
     */
    public Context context;

    /**
     * 事件监听器
     */
    public NativeAdListener listener;

    /**
     * 构造函数<br>
     *
     * @param context 上下文
     */
    public NativeAd(final Context context) {
        // The context may be null; getContext then falls back to the application context.
        this.context = context;
    }

    /**
     * 加载广告<br>
     */
    abstract public void loadAd();

    abstract public View getView();

    /**
     * 加载广告<br>
     *
     * @param listener 事件监听器
     */
    public void load(final NativeAdListener listener) {
        // Setting the listener before loadAd means an event raised during loadAd still finds it.
        setListener(listener);
        loadAd();
    }

    abstract public void setWidth(int width);

    abstract public void setHeight(int height);

    /**
     * 设置事件监听器<br>
     *
     * @param listener 事件监听器
     */
    public void setListener(NativeAdListener listener) {
        // Only one listener is kept; a new one or null replaces the previous one for all later
        // events.
        this.listener = listener;
    }

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public Context getContext() {
        // When no context was given, the application context from AppContext is used instead.
        Context context = this.context;
        if (context == null) {
            context = AppContext.getContext();
        }

        return context;
    }

    /**
     * 通知展示广告
     */
    public void notifyShown() {
        // The listener is captured before posting, so a later setListener call does not redirect
        // an event that is already queued. A null listener means the event is dropped.
        final NativeAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onShown(NativeAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * 通知加载失败
     */
    public void notifyError() {
        // Same capture-and-post delivery; onError is the load-failure callback.
        final NativeAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onError(NativeAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * 通知加载成功
     */
    public void notifyLoaded() {
        final NativeAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onLoaded(NativeAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * 通知点击
     */
    public void notifyClicked() {
        final NativeAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onClicked(NativeAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * 通知关闭广告
     */
    public void notifyClosed() {
        final NativeAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onClosed(NativeAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }
}
