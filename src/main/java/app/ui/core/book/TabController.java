/*
 * Book tab holding a stack of PageScreens layered in one FrameLayout, with ReadingHomePage always
 * at index 0. openPage pauses and stops the current top before it pushes and starts the new
 * screen; closePage does the reverse and brings the screen below back to the front. A screen that
 * finishes while it is being created is caught through creatingFinished and never pushed. Back
 * goes to the top screen while more than one is stacked. Reader screens open above a chosen level
 * once the screens above that level are closed.
 */
package app.ui.core.book;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.home.ReadingHomePage;
import app.reader.page.ReaderActivity;
import app.reader.speaker.SpeakerController;
import app.ui.core.common.page.PageArgs;
import app.ui.core.common.page.PageScreen;
import app.ui.core.home.model.Book;
import app.ui.core.home.model.BookSource;
import app.ui.core.tab.ChannelInfo;
import app.ui.core.tab.Tab;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.BookSpeakerIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * The book tab: a stack of page screens, the reading home at the bottom.
 */
public class TabController extends Tab implements PageScreen.Host {

    /**
     * Record type; the record carries no other state, so a restored tab starts at the reading
     * home.
     */
    public static final int TYPE = 3;

    private final FrameLayout view;
    private final List<PageScreen> pages = new ArrayList<>();
    /**
     * openPage clears it before PageScreen.create and reads it right after, and closePage sets it
     * for a page that is not in the stack.
     */
    private boolean creatingFinished;

    public TabController(TabHost host, TabOptions options) {
        super(host, options);
        view = new FrameLayout(getContext());
        // The home screen is pushed first and becomes index 0; closing it closes the whole tab.
        openPage(ReadingHomePage.class, null, 0);
    }

    private PageScreen top() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /**
     * Builds the screen with the args "tab" (this) and pushes it; a screen that finishes while it
     * is created is dropped.
     */
    @Override
    public void openPage(Class<? extends PageScreen> clz, PageArgs args, int requestCode) {
        try {
            if (args == null) {
                args = new PageArgs();
            }
            // Every screen receives this tab under the key "tab".
            args.put("tab", this);
            creatingFinished = false;
            PageScreen page = PageScreen.create(clz, this, args);
            if (creatingFinished) {
                return;
            }
            // The old top is paused and stopped before the new screen is added, so only one screen
            // is resumed at a time.
            PageScreen top = top();
            if (top != null) {
                top.onPause();
                top.onStop();
            }
            pages.add(page);
            // Added last to the FrameLayout, so it draws over the screens below.
            view.addView(page.getRootView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            page.onStart();
            page.onResume();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The screen leaves the stack and the one below comes back; when the reading home itself
     * finishes, the tab closes.
     */
    @Override
    public void closePage(PageScreen page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            // not pushed yet: it finished while it was created
            creatingFinished = true;
            return;
        }
        if (index == 0) {
            close();
            return;
        }
        // A screen below the top is removed without pause or stop, since covering it already
        // stopped it.
        boolean wasTop = page == top();
        if (wasTop) {
            page.onPause();
            page.onStop();
        }
        pages.remove(index);
        view.removeView(page.getRootView());
        page.onDestroy();
        // Example: with [home, list, reader], closing the reader pauses, stops, removes and
        // destroys it, then list starts and resumes.
        if (wasTop) {
            top().onStart();
            top().onResume();
        }
    }

    /**
     * Opens the reader for a book or an open book source above the screen at the given level;
     * the screens above that level are closed first.
     */
    private void openReader(Object book, SpeakerController speaker, int level) {
        // Example: with 4 screens and level 1, two screens are closed, leaving indexes 0 and 1,
        // and the reader becomes index 2.
        while (pages.size() > level + 1) {
            closePage(top());
        }
        openPage(ReaderActivity.class, new PageArgs().put("book", book).put("speaker", speaker), 0);
    }

    public void openBook(Book book) {
        // The level of the current top, so nothing is closed and the reader opens above it.
        openReader(book, null, pages.size() - 1);
    }

    public void openBookAt(Book book, int level) {
        openReader(book, null, level);
    }

    public void openBook(BookSource book, SpeakerController speaker, int level) {
        openReader(book, speaker, level);
    }

    /**
     * The host's floating layer, where a read-aloud speaker shows its icon and panels above the
     * tabs.
     */
    public RelativeLayout getFloatLayer() {
        return tabHost.getHomeFloatLayer();
    }

    /**
     * True while a speaker shows its icon.
     */
    public boolean isReading() {
        RelativeLayout layer = getFloatLayer();
        // A missing float layer counts as not reading.
        for (int i = 0; layer != null && i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof BookSpeakerIcon) {
                return true;
            }
        }
        return false;
    }

    public void onSpeakerStart() {
        refresh();
    }

    /**
     * The browser's banner shows while no reader page is in front.
     */
    public void setActive(boolean active) {
        tabHost.onBannerEnabledChanged(active);
    }

    public void setToolbarHeight(int toolbarHeight, boolean anim) {
        tabHost.setToolbarHeight(toolbarHeight, anim);
    }

    public void start() {
        refresh();
    }

    /**
     * Has the host show the tab anew, once the tab is in its list.
     */
    public void refresh() {
        if (manager != null) {
            tabHost.onTabRefresh(this);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_books);
    }

    @Override
    public ChannelInfo getRecord() {
        return new ChannelInfo(TYPE);
    }

    @Override
    public boolean loadRecord(ChannelInfo record) {
        return record != null && record.getType() == TYPE;
    }

    @Override
    public boolean canGoBack() {
        // While screens are stacked, back always stays inside this tab.
        return pages.size() > 1 || super.canGoBack();
    }

    /**
     * Back goes down the stack of screens, then as for any tab.
     */
    @Override
    public void goBack() {
        if (pages.size() > 1) {
            top().onBackPressed();
        } else {
            super.goBack();
        }
    }
}
