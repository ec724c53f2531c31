/*
 * Builds a book tab inside a bare Robolectric activity and acts as the tab's host, answering most
 * host callbacks with a no-op, null or false. Only the context, the window and the float layer
 * come from real objects. Tests use the constructor to get a tab on screen and writeBook to put a
 * known three-chapter text file in external storage. The static helpers drive the paused main
 * looper, find views, read the visible reader page and its highlight, and tap pages. The instance
 * helpers apply the static ones to top(), so they always act on the screen the tab showed last.
 */
package app.ui.core.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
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
import com.telritra.quickbrowser.views.BookSpeakerIcon;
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
    /**
     * Sits above the tab in the same FrameLayout, and getHomeFloatLayer hands it to the tab, so
     * the tab's floating views, such as the speaker icon, are added here.
     */
    public final RelativeLayout floatLayer;
    public final TabController tab;

    public BookTabFixture() {
        // Initialised before anything else so the context is in place before any app code below
        // runs.
        AppContext.init(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so it has a window to
        // attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the tab is built so its views inflate with this theme.
        activity.setTheme(R.style.Theme_LightTheme);
        FrameLayout root = new FrameLayout(activity);
        floatLayer = new RelativeLayout(activity);
        tab = new TabController(this, null);
        // The tab goes in first and the float layer second, so the float layer draws above the
        // tab.
        root.addView(tab.getView());
        root.addView(floatLayer);
        activity.setContentView(root);
        // Runs the work the tab posted while starting, so its first screen is in place when the
        // constructor returns.
        idle();
    }

    /** A .txt book in the storage: three chapters of numbered lines. */
    public static File writeBook(String name) throws Exception {
        // Each chapter is a heading "Chapter c Part" followed by 60 numbered lines, so 3 × 61 =
        // 183 lines in all. The reader tests expect a chapter to take several page turns and the
        // contents list to hold three entries.
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("Chapter ").append(c).append(" Part\n");
            for (int i = 1; i <= 60; i++) {
                text.append("Line ").append(i).append(" of chapter ").append(c).append(" tells more of the tale.\n");
            }
        }
        // Written to the root of external storage, where the import screen in BookTabTest finds
        // it.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Runs every task already due on the main looper without moving its clock forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by d and runs the tasks that fall due, which delayed posts,
     * animations and speech progress need.
     */
    public static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idle plus a 10 ms sleep, about 3 seconds of real time. The sleep
        // gives worker threads time to post, because idle alone does not wait for other threads.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that first holds in the last round
        // still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The root view of the screen on top of the tab. */
    public View top() {
        // Relies on the tab's view being a ViewGroup whose last child is the screen shown most
        // recently.
        ViewGroup view = (ViewGroup) tab.getView();
        return view.getChildAt(view.getChildCount() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        // Returns null when the id is not on the top screen. A wrong type fails with a
        // ClassCastException at the caller's assignment.
        return (T) top().findViewById(id);
    }

    /**
     * Depth-first search for the first TextView, CheckBoxes included, whose whole text equals the
     * given string; null if there is none.
     */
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

    /** The slot of the page that the reader under root shows, once it is ready, or null. */
    public static PagerController.PageSlot slot(View root) {
        // Assumes the ViewPager is the first child of book_page_frame and that every pager child
        // carries its PageSlot as tag.
        FrameLayout frame = root.findViewById(R.id.book_page_frame);
        ViewPager pager = frame == null ? null : (ViewPager) frame.getChildAt(0);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            PagerController.PageSlot slot = (PagerController.PageSlot) pager.getChildAt(i).getTag();
            // The pager also keeps neighbouring pages as children, so only the slot at the current
            // item counts, and only once its page is ready. Otherwise the result is null, which
            // waitForPage polls on.
            if (slot.position == pager.getCurrentItem() && slot.page != null && slot.page.isReady()) {
                return slot;
            }
        }
        return null;
    }

    public static CharSequence pageText(View root) {
        PagerController.PageSlot slot = slot(root);
        return slot == null ? null : ((TextView) slot.page.getView().findViewById(R.id.page_text)).getText();
    }

    /** The highlighted part of the page's text, empty for none. */
    public static CharSequence highlight(View root) {
        CharSequence text = pageText(root);
        // Text without spans has no highlight, and a null page text also fails instanceof, so both
        // give the empty string.
        if (!(text instanceof Spanned)) {
            return "";
        }
        Spanned spanned = (Spanned) text;
        BackgroundColorSpan[] spans = spanned.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Only the first BackgroundColorSpan that getSpans returns is used.
        return spans.length == 0 ? "" : text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0]));
    }

    /** Taps the page at x (pixels from its left) and lets the page turn settle. */
    public static void tap(View root, float x) {
        // Throws a NullPointerException when no page is ready, so callers wait for a page first.
        View container = slot(root).container;
        // The down event at x tells the page where the touch fell. The tests rely on 0.9 of the
        // width turning forward, 0.1 turning back and 0.5 showing the tool pad. performClick then
        // delivers the tap.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
        container.performClick();
        // Thirty 40 ms steps advance 1.2 s of looper time. computeScroll is called by hand each
        // step because nothing draws in the test, and without it the pager's scroll would not move
        // on to the new page.
        for (int i = 0; i < 30; i++) {
            idleFor(Duration.ofMillis(40));
            ((ViewPager) ((FrameLayout) root.findViewById(R.id.book_page_frame)).getChildAt(0)).computeScroll();
        }
        idle();
    }

    /** The speaker's floating icon, shown once the reader closes while it speaks, or null. */
    public static BookSpeakerIcon icon(ViewGroup floatLayer) {
        // Returns the first BookSpeakerIcon child, or null when the layer holds none.
        for (int i = 0; i < floatLayer.getChildCount(); i++) {
            if (floatLayer.getChildAt(i) instanceof BookSpeakerIcon) {
                return (BookSpeakerIcon) floatLayer.getChildAt(i);
            }
        }
        return null;
    }

    public PagerController.PageSlot slot() {
        return slot(top());
    }

    public PageView page() {
        PagerController.PageSlot slot = slot();
        return slot == null ? null : slot.page;
    }

    /** Waits until the reader shows a page. */
    public void waitForPage() throws InterruptedException {
        // Fails with "timed out" if no page is ready after waitFor's roughly 3 seconds.
        waitFor(() -> page() != null);
    }

    public CharSequence pageText() {
        return pageText(top());
    }

    public void tap(float x) {
        tap(top(), x);
    }

    @Override
    public android.content.Context getContext() {
        return activity;
    }

    @Override
    public void setToolbarHeight(int height, boolean anim) {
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
        // Returns the real activity window, so brightness changes made by the reader show up in
        // its attributes.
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
