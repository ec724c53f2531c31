/*
 * Base class for screens shown inside a tab. create builds a subclass through its no-arg
 * constructor, wires in the host, the arguments and an empty FrameLayout root, stamps the creation
 * time and calls onCreate. Content is inflated into that root and looked up there, while
 * navigation goes to the host through openPage and finish. Back handling runs onBackPressed, then
 * onBack, then finish, so overriding any step changes every entry point above it. The remaining
 * pairs are aliases that forward to one another.
 */
package app.ui.core.common.page;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A screen inside a tab. The host keeps a stack of screens and drives the hooks in Android order:
 * onCreate, onStart, onResume when a screen comes on top, onPause, onStop when it leaves it.
 */
public abstract class PageScreen {

    public interface Host {
        Context getContext();

        void openPage(Class<? extends PageScreen> clz, PageArgs args, int requestCode);

        void closePage(PageScreen page);
    }

    private Host host;
    private PageArgs args;
    private FrameLayout rootView;
    private long createTime;

    /**
     * Builds the screen for the host and runs onCreate.
     */
    public static PageScreen create(Class<? extends PageScreen> clz, Host host, PageArgs args)
            throws Exception {
        // Subclasses need a no-argument constructor; any reflection error reaches the caller
        // through the throws clause.
        PageScreen page = clz.getDeclaredConstructor().newInstance();
        page.host = host;
        page.args = args;
        page.rootView = new FrameLayout(host.getContext());
        // Set before onCreate so getSaveElapsed already works inside it; uptimeMillis does not
        // jump when the wall clock is changed.
        page.createTime = SystemClock.uptimeMillis();
        // Runs after every field is set, so onCreate can call setContentView, getArgs and
        // getContext.
        page.onCreate();
        return page;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void setContentView(int layoutId) {
        // Clears the previous content, so repeated calls replace the layout instead of stacking
        // layouts.
        rootView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, rootView, true);
    }

    public void setContentLayout(int layoutId) {
        setContentView(layoutId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller, and an
        // id that is not found gives null.
        return (T) rootView.findViewById(id);
    }

    public <T extends View> T findPageView(int id) {
        return findView(id);
    }

    public View getRootView() {
        return rootView;
    }

    public PageArgs getArgs() {
        return args;
    }

    public PageArgs getArguments() {
        return getArgs();
    }

    public Context getContext() {
        return host.getContext();
    }

    public Context getPageContext() {
        return getContext();
    }

    /**
     * Milliseconds since the screen was created.
     */
    public long getSaveElapsed() {
        return SystemClock.uptimeMillis() - createTime;
    }

    public void openPage(Class<? extends PageScreen> clz, PageArgs args, int requestCode) {
        host.openPage(clz, args, requestCode);
    }

    /**
     * Back pressed: by default the screen leaves.
     */
    public void onBackPressed() {
        onBack();
    }

    public void onBack() {
        finish();
    }

    public void goBack() {
        onBackPressed();
    }

    public void finish() {
        // Only asks the host to close this screen; the host decides what closing does.
        host.closePage(this);
    }
}
