/*
 * Hosts a book reader on a tab page. onCreate takes the "book" argument either as a Book, opened
 * through AppSettings, or as an already open BookSource. It then builds the contents, tool pad and
 * status page views and opens the book behind a loading indicator. BookListener turns the book's
 * callbacks into view refreshes, and once the book starts it starts each PageItem in pageItems.
 * SpeakerCallback sends speech cursor changes to the page view, and the speaker field is shared by
 * that callback, the tool pad callback and the status host. onStart and onStop are paired around a
 * delayed progress save, a brightness override and the tab's active flag.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.home.AppSettings;
import app.home.PageConfig;
import app.home.TabPage;
import app.ui.core.home.model.Book;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;
import app.ui.core.home.model.Cursor;
import app.reader.speaker.SpeakerController;
import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

import java.util.ArrayList;
import java.util.List;

public class ReaderActivity extends TabPage
{
    /**
     * onClosed clears the field only when the closing controller is still the current one, so a
     * late onClosed from a controller that restartSpeaker replaced leaves its successor in place;
     * the highlight is cleared in either case.
     */
    private class SpeakerCallback implements SpeakerController.ReaderListener
    {
        @Override
        public void onCursorChanged(Cursor cursor)
        {
            pageView.onCursorChanged(cursor);
        }

        @Override
        public void onClosed(SpeakerController speaker)
        {
            if (ReaderActivity.this.speaker == speaker)
            {
                ReaderActivity.this.speaker = null;
            }
            pageView.clearHighlight();
        }
    }

    /**
     * onStarted and onError both remove the loading indicator that onCreate shows before
     * book.open(); onError also ends the reader.
     */
    private class BookListener implements BookSource.CursorListener
    {
        @Override
        public void onBookLoaded(BookSource book)
        {
           tocView.refreshList();
           pageView.updateProgress();
           toolPad.syncState();
        }

        @Override
        public void onChapterChanged(BookSource book, Chapter chapter) {
            pageView.refreshPagerView();
        }

        @Override
        public void onStarted(BookSource book) {
            // Throwable is caught so a failure in any page's start hook is logged instead of
            // propagating to whatever invoked the listener.
            try {
                Logger.info("started");
                hideLoading();

                // A chapter count of zero or less counts as an empty book: a toast is shown and
                // the reader finishes before any PageItem is started.
                if (ReaderActivity.this.book.getChapterCount() <= 0)
                {
                    ViewUtils.showToast(getContext(), R.string.warning_no_content);
                    finish();
                    return;
                }

                // StatusPage's onBookStarted starts its pager, so the pager begins only after the book
                // reports it has started and has chapters.
                for (PageItem page : pageItems)
                {
                    page.onBookStarted();
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void onError(BookSource book, String error) {
            try {
                hideLoading();

                ViewUtils.showToast(
                        getContext(), getContext().getString(R.string.warning_open_book_error));

                // The reader closes after a generic warning; the error text passed in is not
                // shown.
                finish();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    private BookSource book;
    private DrawerLayout drawer;
    private TocView tocView;
    private ToolPad toolPad;
    private StatusPage pageView;
    /**
     * Uptime in milliseconds of the last back press that showed the exit warning; it is 0 until
     * the first press.
     */
    private long lastBackTime;
    /**
     * Window brightness captured in onStart and restored in onStop; it is -1 until the first
     * onStart.
     */
    private int savedBrightness = -1;
    /**
     * Current speech controller, or null; restartSpeaker replaces it and SpeakerCallback.onClosed
     * clears it.
     */
    private SpeakerController speaker;
    private Handler handler;
    /**
     * Filled by setupViews in the order contents, tool pad, status page; refreshPages and
     * onStarted visit the items in that order.
     */
    private List<PageItem> pageItems = new ArrayList<>();

    private SpeakerCallback speakerListener = new SpeakerCallback();

    private BookSource.CursorListener bookListener = new BookListener();

    /**
     * Set once the save task runs; after that, scheduleSaveProgress posts nothing on later onStart
     * calls.
     */
    private boolean progressSaved = false;
    private Runnable saveProgressTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The flag is set before the book check, so a null book also stops any further
                // scheduling.
                progressSaved = true;

                if (book == null)
                {
                    Logger.error("bad book");
                    return;
                }

                AppSettings.getInstance().saveBookProgress(book.getBook());
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());
        // setupViews runs before the book is opened because BookListener's callbacks use tocView,
        // pageView and toolPad as soon as they fire.
        setContentView(R.layout.book_reader);

        setupViews();

        // Anything other than a Book or a BookSource, null included, fails both instanceof checks
        // and ends the reader with a warning.
        Object bookOrInfo = getArguments().get("book");

        if (bookOrInfo instanceof Book)
        {
            book = AppSettings.getInstance().openBook((Book)bookOrInfo, bookListener);

            if (book == null)
            {
                Logger.error("get book failed");
                finish();
                return;
            }
        }
        else if (bookOrInfo instanceof BookSource)
        {
            book = (BookSource)bookOrInfo;
            book.addListener(bookListener);
        }
        else
        {
            Logger.error("no book or info");

            ViewUtils.showToast(
                    getContext(), getContext().getString(R.string.warning_open_book_error));

            finish();
            return;
        }

        // An optional speaker passed in is adopted, and its listener is pointed at this activity's
        // callback.
        SpeakerController newSpeaker = getArguments().get("speaker", SpeakerController.class);

        if (newSpeaker != null)
        {
            Logger.info("binding speaker");

            speaker = newSpeaker;

            speaker.setListener(speakerListener);
        }

        AppSettings.getInstance().setCurrentBook(book.getBook());

        // The views attach only after book is set, because each host's getBookSource returns that
        // field.
        toolPad.onAttach();
        tocView.onAttach();
        pageView.onAttach();

        // The indicator stays up until BookListener.onStarted or onError calls hideLoading.
        showLoading();

        book.open();

        getTab().start();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A pending save is dropped while stopped; onStart schedules it again for the time still
        // remaining.
        cancelSaveProgress();

        setToolbarHeight(0, true);

        ViewUtils.setBrightness(getRootView(), savedBrightness);

        // This is the reverse of onStart, which marks the tab inactive while the reader is
        // showing.
        getTab().setActive(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        scheduleSaveProgress();

        // If the tool pad's speaker is active, only the toolbar is hidden; otherwise the tab is
        // asked to start speaking.
        toggleSpeaker();

        // Window brightness is captured before the reader's saved brightness overrides it, so
        // onStop can put it back.
        savedBrightness = ViewUtils.getWindowBrightness(getRootView());

        ViewUtils.setBrightness(getRootView(), AppSettings.getInstance().getSavedBrightness());

        getTab().setActive(false);
    }

    @Override
    public void onPause() {
        // Both listeners are removed here and are not added back anywhere in this class.
        Logger.info("in: " + speaker);

        if (speaker != null)
        {
            speaker.detachListener(speakerListener);
        }

        book.removeListener(bookListener);

        super.onPause();
    }

    // A second back press within two seconds leaves the reader.
    @Override
    public void onBackPressed() {
        long uptime = SystemClock.uptimeMillis();

        // With lastBackTime at 0, a first press at uptime 5000 is more than 2000 ms later, so it
        // only records 5000 and warns; a second press at 6500 is 1500 ms later and falls through
        // to leave.
        if (uptime - lastBackTime > 2000L)
        {
            lastBackTime = uptime;
            ViewUtils.showToast(getContext(), R.string.exit_warning);
            return;
        }

        super.onBackPressed();
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(Gravity.START);
    }

    private void setupViews()
    {
        drawer = ReaderActivity.this.findView(R.id.book_drawer);
        // Locked closed, the drawer does not open on a swipe; in this class it opens through
        // openDrawer, which is called from the tool pad's onStopAndClose.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            // This is the only drawer callback with logic: any state change seen while the drawer
            // is open refreshes the contents list.
            @Override
            public void onDrawerStateChanged(int newState) {
                try {
                    if (isDrawerOpen())
                    {
                        tocView.onDrawerOpened();
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        // Picking a chapter closes the drawer first and then makes the status page jump to that
        // position.
        tocView = new TocView(findView(R.id.book_toc), new TocView.TocViewHost() {
            @NonNull
            @Override
            public Context getContext() {
                return ReaderActivity.this.getContext();
            }

            @NonNull
            @Override
            public BookSource getBookSource() {
                return ReaderActivity.this.book;
            }

            @Override
            public int getCurrentPageIndex() {
                return ReaderActivity.this.currentPageIndex();
            }

            @Override
            public void onChapterSelected(int chapter)
            {
                ReaderActivity.this.closeDrawer();

                gotoPage(chapter);
            }
        });

        pageItems.add(tocView);

        toolPad = new ToolPad(findView(R.id.book_tool_pad), new ToolPad.ToolPadCallback() {
            @Override
            @NonNull
            public Context getContext()
            {
                return ReaderActivity.this.getContext();
            }

            @Override
            @NonNull
            public BookSource getBookSource()
            {
                return ReaderActivity.this.book;
            }

            @Override
            public void onClose() {
                finish();
            }

            @Override
            public void onStop()
            {
                ReaderActivity.this.stopReading();
            }

            @Override
            public void onStopAndClose() {
                ReaderActivity.this.stopReading();

                ReaderActivity.this.openDrawer();
            }

            @Override
            public boolean isReading() {
                return getTab().isReading();
            }

            @Override
            public int getCurrentPageIndex() {
                return ReaderActivity.this.currentPageIndex();
            }

            @Override
            public int getFontSize() {
                return ReaderActivity.this.pageView.fontSize();
            }

            @Override
            public void setFontSize(int size) {
                pageView.setFontSize(size);
            }

            // The field is set to null before the old controller is closed, so an onClosed it
            // raises fails the identity check in SpeakerCallback. A failure while closing is
            // logged and does not stop the new controller from being created and attached to the
            // tab's float layer.
            @Override
            public void restartSpeaker() {
                try {
                    ReaderActivity.this.pageView.clearHighlight();

                    try {
                        SpeakerController old = speaker;
                        speaker = null;

                        if (old != null)
                        {
                            old.close();
                        }
                    } catch (Throwable e) {
                        Logger.error(e);
                    }

                    speaker = new SpeakerController(getContext(), getBookSource(), speakerListener);
                    speaker.attach(getTab().getFloatLayer());
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            @Override
            public void gotoPage(int page) {
                ReaderActivity.this.gotoPage(page);
            }

            @Override
            public void setBrightness(int value) {
                ViewUtils.setBrightness(getRootView(), value);
            }

            @Override
            public int getBrightness() {
                return ViewUtils.getBrightness(getRootView());
            }

            @Override
            public void refreshPages(PageConfig config) {
                ReaderActivity.this.refreshPages(config);
            }
        });

        pageItems.add(toolPad);

        pageView = new StatusPage(findView(R.id.book_page), new StatusPage.StatusHost() {
            @Override
            @NonNull
            public Context getContext()
            {
                return ReaderActivity.this.getContext();
            }

            @Override
            @NonNull
            public BookSource getBookSource()
            {
                return ReaderActivity.this.book;
            }

            // The status page's own host returns -1; the activity's index comes from
            // pageView.getHostIndex through currentPageIndex.
            @Override
            public int getCurrentPageIndex()
            {
                return -1;
            }

            // Null when nothing is speaking; the pager and its pages receive this value through
            // PageSource.getRequest and PageHostImpl.getPage.
            @Override
            public Cursor getCurrentCursor() {
                if (speaker != null)
                {
                    return speaker.currentCursor();
                }
                else
                {
                    return null;
                }
            }

            @Override
            public void onCenterTap() {
                ReaderActivity.this.toggleToolPad();
            }

            @Override
            public void onToggleSpeaker() {
                ReaderActivity.this.toggleSpeaker();
            }
        });

        pageItems.add(pageView);

        // Applies the stored page config once all three items exist.
        refreshPages(null);
    }

    private void toggleToolPad() {
        try {
            hideToolbar();
            toolPad.refreshPanel();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void toggleSpeaker() {
        if (toolPad.isSpeakerActive())
        {
            hideToolbar();
        }
        else
        {
            startSpeaker();
        }
    }

    // Posts the progress save once five minutes (300000 ms) have elapsed.
    private void scheduleSaveProgress()
    {
        try {
            if (progressSaved)
            {
                return;
            }

            // If getSaveElapsed returns 120000, the delay is 180000 ms; at 300000 or more the
            // delay is zero or negative and the task is posted at once.
            long delay = 300000L - getSaveElapsed();

            if (delay <= 0)
            {
                handler.post(saveProgressTask);
            }
            else
            {
                handler.postDelayed(saveProgressTask, delay);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void cancelSaveProgress()
    {
        try {
            // Only the pending saveProgressTask on this handler is removed; a save that has
            // already run stays done.
            handler.removeCallbacks(saveProgressTask);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void hideToolbar()
    {
        // Hides the toolbar as onStop does, but without animation.
        setToolbarHeight(0, false);
    }

    /**
     * The controller is closed but the field is left as it is; only SpeakerCallback.onClosed or
     * restartSpeaker clears it.
     */
    private void stopReading()
    {
        try {
            if (speaker != null)
            {
                speaker.close();
            }
            toolPad.updateIcon();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void openDrawer() {
        drawer.openDrawer(Gravity.START);
    }

    private void closeDrawer() {
        drawer.closeDrawer(Gravity.START);
    }

    private void showLoading()
    {
        try {
            View pad = findView(R.id.book_loading_pad);
            pad.setVisibility(View.VISIBLE);
            View view = findView(R.id.book_loading_icon);
            // hideLoading undoes this by clearing the icon's animation and setting the pad to
            // GONE.
            ViewUtils.spin(view, 800L);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void hideLoading()
    {
        try {
            View view = findView(R.id.book_loading_icon);
            view.clearAnimation();
            View pad = findView(R.id.book_loading_pad);
            pad.setVisibility(View.GONE);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private int currentPageIndex()
    {
        // This is the status pager's current chapter index, shared with the TocView and ToolPad
        // hosts.
        return pageView.getHostIndex();
    }

    private void setToolbarHeight(int height, boolean animate)
    {
        try {
            getTab().setToolbarHeight(height, animate);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void gotoPage(int position)
    {
        pageView.jumpToPage(position);
    }

    private void startSpeaker()
    {
        try {
            getTab().onSpeakerStart();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void refreshPages(PageConfig config)
    {
        try {
            // A null config means the stored one from AppSettings, as on first setup; the tool pad
            // passes a new config directly.
            if (config == null)
            {
                config = AppSettings.getInstance().getPageConfig();
            }

            for (PageItem page : pageItems)
            {
                page.applyConfig(config);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
