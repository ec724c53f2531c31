/*
 * Draws the reader's page area: a PagerController of PageView pages under a status bar with
 * chapter title, percent progress, clock and battery state. The pager pulls pages through
 * PageSource. PageSource reuses pages from PageCache, or builds a page from the speech cursor, the
 * saved progress or the book start, and hands a banner from BannerAdPool to pages whose cursor
 * needs one. PageHostImpl gives each page the book, the font size, the measurer and the banner
 * geometry. Battery updates come from a broadcast receiver that is registered while the view is
 * attached to a window, and the pager starts only when onBookStarted is called.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;

import ads.core.ExpressAd;

import app.home.AppSettings;
import app.home.PageConfig;
import app.ui.core.config.AppConfig;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;
import app.ui.core.home.model.Cursor;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.MenuButton;
import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.BatteryProgressView;

import java.util.Locale;

public class StatusPage extends PageItem
{
    /**
     * Callbacks into the owning screen: center taps, speaker toggling, and the current speech
     * cursor, which is null when nothing is speaking.
     */
    public interface StatusHost extends Host
    {
        void onCenterTap();
        void onToggleSpeaker();

        Cursor getCurrentCursor();
    }

    private class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("in: " + intent);

            // Missing extras read as 0, and a scale of 0 sends updateBattery to query
            // BatteryManager directly.
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // The view update is posted through AppContext.post rather than done inside onReceive.
            AppContext.post(new Runnable() {
                @Override
                public void run() {
                    StatusPage.this.updateBattery(level, scale, status);
                }
            });
        }
    }

    private FrameLayout pageFrame;
    private PageCache cache;
    private BannerAdPool bannerPool;
    private PagerController pager;
    private PageHostImpl pageHost;
    private StatusHost caller;
    private PageMeasurer measurer;
    private TextView titleView;
    private TextView progressView;
    private TextClock clockView;
    private TextView batteryLabel;
    private BatteryProgressView batteryProgress;
    private MenuButton batteryFrame;
    private BatteryReceiver batteryReceiver;

    public StatusPage(@NonNull View pad, @NonNull StatusHost host)
    {
        super(pad, host);

        caller = host;

        setupViews();
    }

    @Override
    public void applyConfig(PageConfig config)
    {
        try {
            Context context = getContext();

            // Background and text styles go to the status bar first; the small style is used for
            // the battery label and the clock, and the pager takes the same config last.
            getView().setBackgroundColor(config.getBackgroundColor(context));

            config.applyStyle(context, titleView);

            config.applyStyle(context, progressView);

            config.applyStyle(context, batteryFrame);

            config.applySmallStyle(context, batteryLabel);

            config.applySmallStyle(context, clockView);

            pager.applyConfig(config);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onBookStarted()
    {
        try {
            pager.start();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public void onCursorChanged(Cursor request)
    {
        Logger.info("in: " + request);

        // Speech cursor changes go to the pager, which loads the page for that position.
        pager.loadRequest(request);
    }

    public void jumpToPage(int index)
    {
        // Resetting the pool restarts the gap to the next banner at the jumped-to page, as a
        // closed banner does.
        bannerPool.reset();
        pager.scrollToPage(index);
    }

    public void clearHighlight()
    {
        pager.clearHighlight();
    }

    public void refreshPagerView()
    {
        pager.showCurrentPage();
    }

    /**
     * The size is stored first, since applyFontSize reads it back through fontSize().
     */
    public void setFontSize(int fontSize)
    {
        AppSettings.getInstance().setFontSize(fontSize);

        applyFontSize();
    }

    public int fontSize()
    {
        return AppSettings.getInstance().getFontSize();
    }

    public void updateProgress()
    {
        try {
            float progress = pager.getCurrentOffset();

            // A negative offset means the progress is unknown and blanks the label; an offset of
            // 0.4567 shows "45.7%".
            if (progress >= 0.0f)
            {
                progressView.setText(String.format(Locale.US, "%.1f%%", progress * 100.0f));
            }
            else
            {
                progressView.setText("");
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void setupViews()
    {
        titleView = findView(R.id.book_page_title);

        progressView = findView(R.id.book_page_progress);

        pageFrame = findView(R.id.book_page_frame);

        clockView = findView(R.id.book_page_time);

        batteryLabel = findView(R.id.book_page_battery_label);

        batteryProgress = findView(R.id.book_page_battery_progress);

        batteryFrame = findView(R.id.book_page_battery_frame);

        int statusBarHeight = ViewUtils.statusBarHeight(getContext());
        // The top bar is made at least as tall as the status bar, but only when a positive height
        // is reported.
        if (statusBarHeight > 0)
        {
            Logger.info("status bar height: " + statusBarHeight);
            findView(R.id.book_page_top_bar).setMinimumHeight(statusBarHeight);
        }

        measurer = new PageMeasurer(getContext());

        // The banner offset is half the page width; on a 1080-wide screen pageWidth is 1078 and
        // the offset is 539.
        measurer.setBannerOffset(pageWidthHalf());

        measurer.setTextSize(fontSize());

        // With ads_enable at 0 the pool gets a null id; otherwise it gets the fixed id string.
        if (AppConfig.getInt("ads_enable") == 0)
        {
            bannerPool = new BannerAdPool(getContext(), null);
        }
        else
        {
            bannerPool = new BannerAdPool(getContext(), "5");
        }

        bannerPool.setSize(pageWidth(), pageWidthHalf());

        bannerPool.loadAd();

        cache = new PageCache(100);

        pageHost = new PageHostImpl();

        // The pager is created last because PageSource uses cache, bannerPool and pageHost, and
        // pageHost in turn uses measurer.
        pager = new PagerController(new PageSource());

        pageFrame.addView(pager.getView());

        getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                StatusPage.this.registerBattery();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                StatusPage.this.unregisterBatteryOnDetach();
            }
        });

        // A view that is already attached gets no onViewAttachedToWindow for the listener just
        // added, so registration is done here directly.
        if (getView().isAttachedToWindow())
        {
            registerBattery();
        }
    }

    private void registerBattery() {
        Logger.info("in");

        registerBatteryReceiver();

        // The -1 scale makes updateBattery read the battery directly, so the label fills in
        // without waiting for a broadcast.
        updateBattery(-1, -1, 0);
    }

    private void unregisterBatteryOnDetach() {
        Logger.info("in");

        unregisterBatteryReceiver();
    }

    private void applyFontSize()
    {
        try {
            measurer.setTextSize(fontSize());
            bannerPool.reset();
            // Cached pages were laid out at the old text size, so the cache is emptied and the
            // banner gap restarted before the pager refreshes.
            cache.clear();

            pager.refresh();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    // Without a scale from the broadcast the level is read directly from BatteryManager.
    private void updateBattery(int level, int scale, int status) {
        Logger.info(String.format("in: %s/%s, %s", level, scale, status));

        int percentage;
        // With a scale, integer division gives the percentage: level 45 of scale 100 is 45, and
        // level 2 of scale 3 truncates to 66.
        if (scale <= 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                percentage = -1;
                try {
                    BatteryManager manager = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);

                    percentage = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

                    // Before O the status passed in is kept, so registerBattery's 0 shows the
                    // non-charging frame.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        status = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    }

                    Logger.info(String.format("instant check: %s, %s", percentage, status));
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
            else
            {
                // Below Lollipop there is no direct query, so the label and bar keep their
                // previous values.
                percentage = -1;
            }
        }
        else
        {
            percentage = level * 100 / scale;
        }

        // A negative percentage leaves the label and bar unchanged; only the frame icon below is
        // updated.
        if (percentage >= 0)
        {
            batteryLabel.setText(String.format(Locale.US, "%d%%", percentage));

            batteryProgress.setPercent(percentage);
        }

        if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL)
        {
            batteryFrame.setIcon(R.drawable.ic_battery_frame_charging);
        }
        else
        {
            batteryFrame.setIcon(R.drawable.ic_battery_frame);
        }
    }

    private void registerBatteryReceiver()
    {
        try {
            // Unregistering first means repeated attach events never leave two receivers
            // registered.
            unregisterBatteryReceiver();

            BatteryReceiver receiver = new BatteryReceiver();

            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_BATTERY_CHANGED);

            getContext().registerReceiver(receiver, filter);

            batteryReceiver = receiver;

            Logger.info("done");
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void unregisterBatteryReceiver()
    {
        try {
            BatteryReceiver receiver = batteryReceiver;

            // The field is cleared before unregistering, so it never keeps a receiver whose
            // unregister call failed; a second call just logs that nothing was registered.
            batteryReceiver = null;

            String status;
            if (receiver != null)
            {
                Logger.info("unregistering...");

                getContext().unregisterReceiver(receiver);

                status = "done";
            }
            else
            {
                status = "NOT registered yet";
            }

            Logger.info(status);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void updateTitle() {
        try {
            // The title follows the pager's current chapter index; a missing chapter blanks it.
            Chapter chapter = getItemAt(getHostIndex());

            if (chapter == null)
            {
                Logger.error("bad chapter");
                titleView.setText("");
                return;
            }

            titleView.setText(chapter.getTitle());
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public int getHostIndex()
    {
        return pager.getCurrentChapterIndex();
    }

    @Override
    public void onAttach()
    {
    }

    private int pageWidth() {
        return ViewUtils.screenWidth(getContext()) - 2;
    }

    private int pageWidthHalf() {
        return pageWidth() / 2;
    }

    /**
     * The banner height and Y position match the size given to bannerPool and the offset given to
     * measurer in setupViews.
     */
    private class PageHostImpl implements PageView.PageHost
    {
        @Override
        @NonNull
        public Context getContext()
        {
            return StatusPage.this.getContext();
        }

        @Override
        @NonNull
        public BookSource getBookStore()
        {
            return getDataSource();
        }

        @Override
        public Cursor getPage()
        {
            // Pages read the same speech cursor that PageSource.getRequest returns.
            return caller.getCurrentCursor();
        }

        @Override
        public int getFontSize()
        {
            return StatusPage.this.fontSize();
        }

        @Override
        public void releaseBanner()
        {
            try {
                // A closed banner starts the gap to the next one afresh.
                bannerPool.reset();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        @NonNull
        public PageMeasurer getTextLayouter()
        {
            return measurer;
        }

        @Override
        public int getBannerHeight()
        {
            return pageWidth();
        }

        @Override
        public int getBannerY()
        {
            return pageWidthHalf();
        }
    }

    private class PageSource implements PagerController.PagerHost
    {
        @Override
        @NonNull
        public Context getContext()
        {
            return StatusPage.this.getContext();
        }

        @Override
        public PageView createPage(int index, Cursor request)
        {
            Cursor cursor = request;

            // A cached page is returned before the index-0 remap, so a lookup uses the index the
            // pager asked for.
            PageView cachedPage = cache.findPage(index);
            if (cachedPage != null)
            {
                Logger.info("got cached page: " + index);
                return cachedPage;
            }

            // Index 0 drops the cached pages and restarts from a large base index.
            if (index == 0)
            {
                cache.clear();
                index = 100000000;
            }

            // The cursor comes from the request first, then from the book's saved progress, then
            // from a NEXT cursor with zero fields.
            if (cursor == null)
            {
                cursor = getDataSource().getProgress();
                if (cursor != null)
                {
                    Logger.info("loaded progress: " + cursor);
                }
            }

            if (cursor == null)
            {
                cursor = new Cursor(Cursor.NEXT, 0, 0L, 0L, null);
            }

            ExpressAd ad;
            // A banner is taken from the pool only for cursors that report needing one; other
            // pages get null.
            if (cursor.needsAd())
            {
                ad = bannerPool.takeAd();
            }
            else
            {
                ad = null;
            }

            return new PageView(
                    pageHost,
                    index,
                    cursor,
                    ad);
        }

        @Override
        public void onPageChanged(int direction) {
            try {
                // A positive direction acquires a banner, a negative one releases one, and 0 does
                // neither; title and progress refresh in every case.
                if (direction > 0)
                {
                    bannerPool.acquire();
                }
                else if (direction < 0)
                {
                    bannerPool.release();
                }

                onIdle();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void onPageReady(PageView page)
        {
            // Every ready page is added to the cache, which createPage checks first.
            cache.addPage(page);
        }

        @Override
        public Cursor getRequest()
        {
            return caller.getCurrentCursor();
        }

        @Override
        public void onCenterTap()
        {
            caller.onCenterTap();
        }

        @Override
        public void onIdle() {
            try {
                // Both refreshes run on every page change and whenever the pager reports idle.
                updateTitle();
                updateProgress();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }
}
