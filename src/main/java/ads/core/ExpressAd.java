/*
 * Base class for an ad that renders into a View. Subclasses implement loading, showing and sizing,
 * and report progress through the notify methods, which post each event to the current listener
 * through AppContext.post. load and show store the listener first and then call the abstract step.
 * Exceptions thrown by a listener are logged rather than passed on.
 */
package ads.core;

import android.content.Context;
import android.view.View;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

/**
 * 广告
 */
abstract public class ExpressAd {

    /**
     * 广告事件监听器
     */
    public interface ExpressAdListener {

        /**
         * 加载成功
         *
         * @param ad 广告
         */
        void onLoaded(ExpressAd ad);

        /**
         * 展示
         *
         * @param ad 广告
         */
        void onShown(ExpressAd ad);

        /**
         * 点击
         *
         * @param ad 广告
         */
        void onClicked(ExpressAd ad);

        /**
         * 关闭
         *
         * @param ad 广告
         */
        void onClosed(ExpressAd ad);

        /**
         * 加载失败
         *
         * @param ad 广告
         */
        void onError(ExpressAd ad);
    }

    /**
     * 上下文
     */
    public Context context;

    /**
     * 事件监听器
     */
    public ExpressAdListener listener;

    /**
     * 构造函数<br>
     *
     * @param context 上下文
     */
    public ExpressAd(final Context context) {
        // The context may be null; getContext then supplies the application context instead.
        this.context = context;
    }

    /**
     * 加载广告<br>
     */
    abstract public void loadAd();

    /**
     * 加载广告<br>
     *
     * @param listener 事件监听器
     */
    public void load(final ExpressAdListener listener) {
        // The listener is set before loadAd, so even an event raised synchronously inside loadAd
        // is delivered to it.
        setListener(listener);
        loadAd();
    }

    /**
     * 展示广告<br>
     */
    abstract public void showAd();

    /**
     * 展示广告<br>
     *
     * @param listener 事件监听器
     */
    public void show(final ExpressAdListener listener) {
        // As with load, the listener is replaced before showAd starts, so a show call redirects
        // all later events to this listener.
        setListener(listener);
        showAd();
    }

    abstract public View getView();

    abstract public void setWidth(int width);

    abstract public void setHeight(int height);

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public Context getContext() {
        // A null stored context falls back to the application context held by AppContext.
        Context context = this.context;
        if (context == null) {
            context = AppContext.getContext();
        }

        return context;
    }

    /**
     * 设置事件监听器<br>
     *
     * @param listener 事件监听器
     */
    public void setListener(ExpressAdListener listener) {
        // This replaces rather than adds: only one listener receives events, and null silences
        // later notifications.
        this.listener = listener;
    }

    /**
     * 通知加载成功
     */
    public void notifyLoaded() {
        // The listener is copied before posting, so the event reaches the listener present when
        // notify was called, even if setListener changes it before the Runnable runs. With no
        // listener the event is dropped.
        final ExpressAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onLoaded(ExpressAd.this);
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
        // Delivered the same way as notifyLoaded; onError is the load-failure callback.
        final ExpressAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onError(ExpressAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * 通知展示广告
     */
    public void notifyShown() {
        // The same copy-then-post delivery is used for the shown, closed and clicked events.
        final ExpressAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onShown(ExpressAd.this);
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
        final ExpressAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onClosed(ExpressAd.this);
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
        final ExpressAdListener current = listener;
        if (current != null) {
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        current.onClicked(ExpressAd.this);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }
}
