package app.ui.core.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.reader.page.PageView;
import app.reader.page.PagerController;
import app.ui.core.BottomMenuItem;
import app.ui.core.tab.Tab;
import app.ui.core.util.AppContext;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.download.Download;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A book tab in a plain activity, with the host the browser would give it. */
public class BookTabFixture implements Tab.TabHost {

    public final Activity activity;
    public final RelativeLayout floatLayer;
    public final TabController tab;
    public int toolbarHeight = -1;

    public BookTabFixture() {
        AppContext.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_LightTheme);
        FrameLayout root = new FrameLayout(activity);
        floatLayer = new RelativeLayout(activity);
        tab = new TabController(this, null);
        root.addView(tab.getView());
        root.addView(floatLayer);
        activity.setContentView(root);
        idle();
    }

    /** A .txt book in the storage: three chapters of numbered lines. */
    public static File writeBook(String name) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("Chapter ").append(c).append(" Part\n");
            for (int i = 1; i <= 60; i++) {
                text.append("Line ").append(i).append(" of chapter ").append(c).append(" tells more of the tale.\n");
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The root view of the screen on top of the tab. */
    public View top() {
        ViewGroup view = (ViewGroup) tab.getView();
        return view.getChildAt(view.getChildCount() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        return (T) top().findViewById(id);
    }

    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public ViewPager pager() {
        return (ViewPager) this.<FrameLayout>find(R.id.book_page_frame).getChildAt(0);
    }

    public PagerController.PageSlot slot() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            PagerController.PageSlot slot = (PagerController.PageSlot) pager.getChildAt(i).getTag();
            if (slot.position == pager.getCurrentItem()) {
                return slot;
            }
        }
        return null;
    }

    public PageView page() {
        PagerController.PageSlot slot = slot();
        return slot == null ? null : slot.page;
    }

    /** Waits until the reader shows a page. */
    public void waitForPage() throws InterruptedException {
        waitFor(() -> find(R.id.book_page_frame) != null && page() != null && page().isReady());
    }

    public CharSequence pageText() {
        return ((TextView) page().getView().findViewById(R.id.page_text)).getText();
    }

    /** Taps the page at x (pixels from its left) and lets the page turn settle. */
    public void tap(float x) {
        View container = slot().container;
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        container.performClick();
        for (int i = 0; i < 30; i++) {
            idleFor(Duration.ofMillis(40));
            pager().computeScroll();
        }
        idle();
    }

    @Override
    public android.content.Context getContext() {
        return activity;
    }

    @Override
    public void setToolbarHeight(int height, boolean anim) {
        toolbarHeight = height;
    }

    @Override
    public boolean onShowFileChooser(Tab tab, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        return false;
    }

    @Override
    public void onTabActivated(Tab tab) {
    }

    @Override
    public RelativeLayout getHomeFloatLayer() {
        return floatLayer;
    }

    @Override
    public List<BottomMenuItem> buildMenuItems() {
        return null;
    }

    @Override
    public void showMenu(List<BottomMenuItem> items) {
    }

    @Override
    public void startScanForCallback(ScanCallback callback) {
    }

    @Override
    public void onHomeRequested() {
    }

    @Override
    public ToolButton createTabsButton() {
        return null;
    }

    @Override
    public boolean isPrivateModeActive() {
        return false;
    }

    @Override
    public Window getWindow() {
        return activity.getWindow();
    }

    @Override
    public void onTabRefresh(Tab tab) {
    }

    @Override
    public void onBannerEnabledChanged(boolean enabled) {
    }

    @Override
    public void switchToTab(Tab tab) {
    }

    @Override
    public void openNewHomeTab(Tab parent, Tab.TabOptions options) {
    }

    @Override
    public void openTab(Tab parent, Tab tab) {
    }

    @Override
    public void onDownloadRequested(Tab tab, Download download) {
    }

    @Override
    public void openNewWebTab(Tab parent, String url, Tab.TabOptions options) {
    }
}
