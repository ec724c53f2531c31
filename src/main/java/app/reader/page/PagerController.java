/*
 * Shows book pages in a ViewPager that has three fixed slots, moving the one live PageView between
 * slot 0, 1 and 2 so that the pager can be swiped only toward pages that exist. The host creates
 * PageViews and gets callbacks when a page is ready, when the pager settles, when the page changes
 * and when the middle of a page is tapped. While a drag is in progress, PageChangeListener works
 * out its direction and preloads the neighbouring slot. When scrolling goes idle, syncPages moves
 * the current page into the right slot, applies the host's request, saves progress and reports how
 * far the pager moved. Taps on a slot are split into left, middle and right zones for previous
 * page, centre action and next page.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.home.PageConfig;
import app.ui.core.home.model.Cursor;
import app.ui.core.ClickListener;
import app.ui.core.util.Logger;
import app.ui.core.util.Point;
import app.ui.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>翻页视图的控制器</p>
 */
public class PagerController {

    /**
     * Supplies the context, creates PageViews and receives the callbacks. It must be set before
     * init() runs, because the slot and ViewPager constructors read its context.
     */
    public PagerHost host;
    /** 翻页的视图 */
    public ViewPager pager;
    /** 翻页时的回调 */
    public PageChangeListener pageListener;
    /** 翻页的适配器 */
    public PageAdapter adapter;
    /** 是否是单页模式 */
    public boolean singlePage = true;
    /** 所有的页面槽位 */
    public List<PageSlot> pages = new ArrayList<>();
    /** 当前滚动到的位置 */
    public int currentPosition = 0;

    /**
     * <p>创建实例</p>
     * <pre>
     *   PagerController c = new PagerController(host);
     * </pre>
     */
    public PagerController(@NonNull PagerHost host) {
        // Assigned before init(), because hostContext() in init and in each PageSlot constructor
        // dereferences host.
        this.host = host;
        init();
    }

    /**
     * <p>按滑动方向预加载相邻的页面</p>
     * <pre>
     *   preloadAdjacent(position, direction);
     * </pre>
     * @param position    当前位置
     * @param direction   预加载的方向
     */
    private void preloadAdjacent(int position, int direction) {
        // Only loads the slot next to the current one. It works from the slot's own position, so
        // slot 0 cannot preload to the left and slot 2 cannot preload to the right.
        try {
            PageSlot slot = pages.get(position);
            // A page that is not ready has no previous or next index to derive, so nothing is
            // preloaded.
            if (slot.isPageReady())
                if (direction < 0) {
                    if (slot.position < 1) {
                        Logger.info("can NOT scroll left");
                        return;
                    }
                    PageSlot target = pages.get(slot.position - 1);
                    int index = slot.page.getPrevIndex();
                    Cursor request = slot.page.getPrevPage();
                    Logger.info("preload previous page: " + index);
                    // Passes syncPages=false, so preloading during a drag never re-seats pages
                    // while the pager is moving.
                    target.loadAt(index, request, false);
                } else {
                    if (slot.position > 1) {
                        Logger.info("can NOT scroll right");
                        return;
                    }
                    PageSlot target = pages.get(slot.position + 1);
                    int index = slot.page.getNextIndex();
                    Cursor request = slot.page.getNextPage();
                    Logger.info("preload next page: " + index);
                    target.loadAt(index, request, false);
                }
            else {
                Logger.error("not ready: " + position);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * <p>更新翻页器的单页模式</p>
     * <pre>
     *   updateSinglePage(single);
     * </pre>
     */
    private void updateSinglePage(boolean single) {
        // Notifies the adapter only on a real change, since notifyDataSetChanged makes the
        // ViewPager re-query getCount and re-lay its items.
        if (single != singlePage) {
            singlePage = single;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * <p>控制特定页面跳转</p>
     * <pre>
     *   gotoPage(position);
     * </pre>
     */
    private void gotoPage(int position) {
        pager.setCurrentItem(position, true);
    }

    /**
     * <p>同步当前页</p>
     * <pre>
     *   syncPages();
     * </pre>
     */
    private void syncPages() {
        try {
            // Re-seating slots during a drag or settle would fight the ViewPager, so syncing
            // happens only at rest.
            if (!pageListener.isIdle()) {
                Logger.info("NOT idle, bye");
                return;
            }
            Logger.info("in");
            int count = 0;
            // Loading a page that was not ready can change its neighbour flags, so the slot choice
            // is made again. The counter allows at most two such re-evaluations.
            while (count < 2) {
                PageSlot slot = currentPage();
                boolean single = false;
                PageSlot target = null;
                // 根据当前页的标志位决定页面应处于的槽位
                switch (slot.neighbourFlags() & 3) {
                    // neighbourFlags() sets bit 0 when there is a previous page and bit 1 when there is a
                    // next one. 0 means single-page mode in slot 0, 1 means slot 2, 2 means slot 0,
                    // and 3 means the middle slot 1. An empty slot reports 0.
                    case 0:
                        single = true;
                        target = pages.get(0);
                        break;
                    case 1:
                        single = false;
                        target = pages.get(2);
                        break;
                    case 2:
                        single = false;
                        target = pages.get(0);
                        break;
                    case 3:
                        single = false;
                        target = pages.get(1);
                        break;
                }
                // The single-page flag is updated before setCurrentItem, so the adapter count
                // already matches the target index. In single mode that index is always slot 0.
                updateSinglePage(single);
                Logger.info("single: " + single);
                if (target != slot) {
                    Logger.info(String.format("translate %s --> %s", slot.position, target.position));
                    // detach() hands over the PageView and empties the old slot, and attach()
                    // first clears whatever the target slot held. The page object is moved, not
                    // copied.
                    target.attach(slot.detach());
                    // Jumps without animation, so the visible content stays in place while its
                    // slot index changes.
                    pager.setCurrentItem(target.position, false);
                    slot = target;
                }
                // prepareFor is called with syncPages=false to avoid re-entering this method. Only
                // a transition from not-ready to ready loops again. An already-ready page, or a
                // load that fails, goes on to finish.
                if (!slot.isPageReady() && slot.prepareFor(false, false)) {
                    Logger.info("ready status changed");
                    count++;
                } else {
                    try {
                        // Applies the host's current request to the settled page, which in
                        // practice highlights it when the page is ready.
                        slot.seekTo(host.getRequest());
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                    // Records the settled slot so that the next drag preloads from the right place
                    // and the next delta is measured from it.
                    currentPosition = pager.getCurrentItem();
                    slot.saveProgress();
                    host.onIdle();
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private Context hostContext(){
        return host.getContext();
    }

    /**
     * The pager's current item index equals the PageSlot position, because the adapter
     * instantiates pages.get(position).
     */
    private PageSlot currentPage() {
        return pages.get(pager.getCurrentItem());
    }

    /**
     * <p>跳转至下一页</p>
     * <pre>
     *   goNext();
     * </pre>
     */
    private void goNext() {
        // Only starts an animated move. The re-seating happens later in syncPages, once the scroll
        // state returns to idle.
        try {
            if (!pageListener.isIdle()) {
                Logger.info("not idle, bye");
                return;
            }
            if (singlePage) {
                Logger.info("single page, bye");
                return;
            }
            PageSlot slot = currentPage();
            // Slot 2 is the last slot. Even with a next page available, the pager cannot advance
            // until syncPages moves the page back to slot 1 or 0.
            if (slot.position >= pages.size() - 1) {
                Logger.info("no next: position");
                return;
            }
            // hasNextPage is false for an empty or unready slot, as well as on the last page.
            if (!slot.hasNextPage()) {
                Logger.info("no next");
                return;
            }
            gotoPage(slot.position + 1);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * <p>跳转至上一页</p>
     * <pre>
     *   goPrevious();
     * </pre>
     */
    private void goPrevious() {
        try {
            if (!pageListener.isIdle()) {
                Logger.info("not idle, bye");
                return;
            }
            if (singlePage) {
                Logger.info("single page, bye");
                return;
            }
            PageSlot slot = currentPage();
            if (slot.position <= 0) {
                Logger.info("no previous: position");
                return;
            }
            if (!slot.hasPrevPage()) {
                Logger.info("no previous");
                return;
            }
            gotoPage(slot.position - 1);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Order matters here: the slots exist before the adapter is set, because setAdapter
     * immediately asks for getCount and instantiateItem.
     */
    private void init(){
        pages.add(new PageSlot(0));
        pages.add(new PageSlot(1));
        pages.add(new PageSlot(2));
        pager = new ViewPager(hostContext());
        onSetup();
        pageListener = new PageChangeListener();
        pager.addOnPageChangeListener(pageListener);
        // With reverse drawing order, a page to the right (position > 0) is shifted back by its
        // own offset and appears fixed while the current page slides off above it. For example, at
        // position 0.5 on a 1000 px pager the translation is -500 px, which cancels the pager's
        // +500 px.
        pager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                try {
                    if (position <= 0f)
                        page.setTranslationX(0f);
                    else
                        page.setTranslationX(-page.getWidth() * position);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
        adapter = new PageAdapter();
        pager.setAdapter(adapter);
    }

    /**
     * <p>初始化设置</p>
     */
    private void onSetup() {
    }

    /**
     * <p>清除当前页面的高亮</p>
     * <pre>
     *   clearHighlight();
     * </pre>
     */
    public void clearHighlight() {
        try {
            currentPage().clearHighlight();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * <p>滚到指定页</p>
     * <pre>
     *   scrollToPage(count);
     * </pre>
     * @param page  指定页面的数字序号
     */
    public void scrollToPage(int page) {
        // Every slot is emptied first, so loadAt below always asks the host for a fresh page with
        // index 0 positioned at the given page number.
        for (PageSlot slot : pages) {
            slot.detach();
        }
        // The fresh page is created in whatever slot is current and is moved to its proper slot by
        // the syncPages call that follows.
        currentPage().loadAt(0, new Cursor(Cursor.NEXT, page, 0L, 0L, null), false);
        syncPages();
    }

    /**
     * <p>应用指定的配置到所有页面</p>
     * <pre>
     *   applyConfig(config);
     * </pre>
     * @param config  自定义的参数配置
     */
    public void applyConfig(final PageConfig config) {
        for (PageSlot pageSlot : pages) {
            pageSlot.applyPageConfig(config);
        }
    }

    /**
     * <p>定位到指定的位置</p>
     * <pre>
     *   loadRequest(request);
     * </pre>
     * @param request  位置
     */
    public void loadRequest(Cursor request) {
        try {
            Logger.info("in");
            // Searches outward from the current page and only highlights. A match found on another
            // page replaces the current one and triggers a sync.
            currentPage().seekPage(request);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public View getView() {
        return pager;
    }

    /**
     * <p>获取当前页面的章节序号</p>
     * <pre>
     *   int index = getCurrentChapterIndex();
     * </pre>
     * @return 获取当前页面的章节序号
     */
    public int getCurrentChapterIndex() {
        // Returns -1 when the current slot has no page.
        return currentPage().chapterIndex();
    }

    /**
     * <p>获取当前页的偏移量</p>
     * <pre>
     *   float offset = getCurrentOffset();
     * </pre>
     * @return 获取当前页的偏移量
     */
    public float getCurrentOffset() {
        // Returns -1 when the current slot has no page. Otherwise it returns the page's own
        // progress value.
        return currentPage().pageOffset();
    }

    /**
     * <p>展示当前的页面</p>
     * <pre>
     *   showCurrentPage();
     * </pre>
     */
    public void showCurrentPage() {
        try {
            Logger.info("in");
            // syncPages=true: once the page loads, the slots are re-seated right away.
            currentPage().prepareFor(true, false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * <p>刷新当前的页面</p>
     * <pre>
     *   refresh();
     * </pre>
     */
    public void refresh() {
        try {
            // Only the visible slot is force-reloaded. The others are cleared, so neighbours are
            // rebuilt from the refreshed page by later preloads and syncs.
            int position = pager.getCurrentItem();
            for (PageSlot slot : pages) {
                if (position == slot.position) {
                    slot.prepareFor(false, true);
                } else {
                    slot.detach();
                }
            }
            syncPages();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * <p>开始展示当前页面</p>
     * <pre>
     *   start();
     * </pre>
     */
    public void start() {
        Logger.info("started");
        showCurrentPage();
    }

    /**
     * <p>[页面切换回调类]</p>
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * state mirrors the ViewPager scroll state. direction is -1, 0 or 1 and resets to 0 at
         * idle, and offset is the previous onPageScrolled fraction.
         */
        public int state;
        public int direction;
        public float offset = 0.f;

        public PageChangeListener() {
            direction = 0;
        }

        private boolean isIdle() {
            return state == ViewPager.SCROLL_STATE_IDLE;
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // The first callback of a drag only records the offset, because there is no earlier
            // value to compare with. A falling offset counts as -1 (toward the previous slot) and
            // a rising one as +1.
            if (this.offset != 0) {
                int direction = offset < this.offset ? -1 : 1;
                // Preloading fires once per change of direction, not on every scroll frame.
                if (direction != this.direction) {
                    Logger.info(String.format("direction changed: %s -> %s", this.direction, direction));
                    this.direction = direction;
                    preloadAdjacent(currentPosition, direction);
                }
            }
            this.offset = offset;
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.state = state;
            if (isIdle()) {
                // Resetting offset and direction lets the next drag start a fresh direction check
                // and preload.
                offset = 0;
                direction = 0;
                // The delta is taken before syncPages, which may call setCurrentItem and overwrite
                // currentPosition. For example, swiping from slot 1 to slot 2 gives delta 1 even
                // if the page is then moved back to slot 1.
                int delta = pager.getCurrentItem() - currentPosition;
                syncPages();
                currentPosition = pager.getCurrentItem();
                if (delta != 0) {
                    Logger.info("page changed: " + delta);
                    host.onPageChanged(delta);
                }
            }
        }
    }

    /**
     * <p>[自定义适配器]</p>
     */
    public class PageAdapter extends PagerAdapter {

        /**
         * Serves the PageSlot containers as pager items. The slot object is the item key, and each
         * container's tag points back to its slot.
         */
        public PageAdapter() {
        }

        @Override
        public int getCount() {
            // In single-page mode the count is 1, which exposes only slot 0 and blocks swiping.
            if (pages.isEmpty())
                return 0;
            if (singlePage)
                return 1;
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            // Works because each PageSlot constructor tags its container with itself.
            return view.getTag() == obj;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PageSlot slot = pages.get(position);
            // A view may have only one parent, so the container is removed from any earlier pager
            // parent before it is re-added.
            ViewUtils.detachFromParent(slot.container);
            container.addView(slot.container);
            return slot;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            try {
                container.removeView(((PageSlot) object).container);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * <p>[页面实体类]</p>
     */
    public class PageSlot {

        /**
         * Each slot keeps a FrameLayout that stays in the pager plus an optional PageView that can
         * be moved between slots. position is fixed and equals the slot's index in pages. touch
         * holds the last ACTION_DOWN point in raw screen coordinates.
         */
        public FrameLayout container;
        public int position;
        public PageView page;
        public Point touch = new Point();

        @SuppressLint("ClickableViewAccessibility")
        public PageSlot(int position) {
            this.position = position;
            container = new FrameLayout(hostContext());
            container.setTag(this);
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // Raw coordinates are kept for handleClick, which
                        // runs after the click is recognised.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touch.x = event.getRawX();
                            touch.y = event.getRawY();
                        }
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // receives the tap.
                    return false;
                }
            });
            container.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View view) {
                    handleClick();
                }
            });
        }

        /**
         * Returns the page now held. That is null if null was passed, and the given page even if
         * adding its view threw, since the assignment comes first.
         */
        private PageView attach(PageView page) {
            try {
                detach();
                this.page = page;
                if (page != null) {
                    View view = page.getView();
                    ViewUtils.detachFromParent(view);
                    container.addView(view);
                    page.applyConfig(null);
                }
            } catch (Throwable t) {
                Logger.error(t);
            }
            return this.page;
        }

        /**
         * Leaves the container empty and returns the PageView, so the caller can move it into
         * another slot.
         */
        private PageView detach() {
            PageView page = this.page;
            container.removeAllViews();
            this.page = null;
            return page;
        }

        private void clearHighlight() {
            // showText is also used by seekPage to clear earlier highlighting before a search.
            if (page != null)
                page.showText();
        }

        private void applyPageConfig(PageConfig config) {
            try {
                if (page != null)
                    page.applyConfig(config);
            } catch (Throwable t) {
                Logger.error(t);
            }
        }

        private void handleClick() {
            try {
                if (!pageListener.isIdle()) {
                    Logger.info("NOT idle, bye");
                    return;
                }
                Logger.info("in: " + touch);
                int rawX = touch.getX();
                float width = ViewUtils.getBounds(container).width();
                int[] location = new int[]{0, 0};
                container.getLocationInWindow(location);
                // Turns the raw screen X into an offset from the container's left edge in the
                // window. Taps that land outside the container's width are ignored.
                float touchX = (float) rawX - location[0];
                if (touchX < 0f || touchX >= width) {
                    Logger.info(String.format("out of bound: %s / %s / %s", rawX, touchX, width));
                    return;
                }
                Logger.info(String.format("x: %s, w: %s", touchX, width));
                // 中间占宽度的四分之一，两侧各占剩余的一半
                float edge = (width - width * 0.25f) / 2f;
                if (touchX < edge) {
                    Logger.info("left");
                    goPrevious();
                } else if (touchX >= width - edge) {
                    Logger.info("right");
                    goNext();
                } else {
                    Logger.info("middle");
                    host.onCenterTap();
                }
            } catch (Throwable t) {
                Logger.error(t);
            }
        }

        private int chapterIndex() {
            PageView page = this.page;
            if (page == null) {
                return -1;
            } else {
                return page.getChapterIndex();
            }
        }

        private float pageOffset() {
            PageView page = this.page;
            if (page != null)
                return page.getProgress();
            return -1;
        }

        private boolean hasNextPage() {
            return page != null && page.isReady() && !page.isLastPage();
        }

        private boolean hasPrevPage() {
            return page != null && page.isReady() && !page.isFirstPage();
        }

        private boolean loadAt(int pageNum, Cursor request, boolean syncPages) {
            // Keeps the existing PageView when it already shows the requested index. Otherwise it
            // replaces the PageView with a new one from the host.
            if (page == null || page.getIndex() != pageNum) {
                PageView page = host.createPage(pageNum, request);
                attach(page);
            }
            return prepareFor(syncPages, false);
        }

        private boolean isPageReady() {
            return page != null && page.isReady();
        }

        private void saveProgress() {
            if (page != null)
                page.saveProgress();
        }

        /**
         * Creates a default page (index 0, no request) when the slot is empty. force is passed to
         * load, and syncPages re-seats slots after a successful load. A null page from the host
         * ends in the catch block and returns false.
         */
        private boolean prepareFor(boolean syncPages, boolean force) {
            try {
                Logger.info(tag() + "in");
                if (page == null) {
                    page = attach(host.createPage(0, null));
                }
                if (page.load(force)) {
                    Logger.info(tag() + "ready");
                    host.onPageReady(page);
                    if (syncPages)
                        PagerController.this.syncPages();
                    return true;
                } else {
                    Logger.info(tag() + "NOT ready");
                    return false;
                }
            } catch (Throwable t) {
                Logger.error(t);
                return false;
            }
        }

        /**
         * Any exception, like an empty slot, yields 0, which syncPages treats as single-page mode
         * in slot 0.
         */
        private int neighbourFlags() {
            try {
                if (page == null) {
                    Logger.error(tag() + "no page");
                    return 0;
                } else {
                    int flags = 0;
                    if (hasPrevPage())
                        flags = 1;
                    if (hasNextPage())
                        flags |= 2;
                    Logger.info(tag() + "out: " + flags);
                    return flags;
                }
            } catch (Throwable t) {
                Logger.error(t);
                return 0;
            }
        }

        private void seekPage(final Cursor request) {
            Logger.info("in");
            if (request == null)
                return;
            if (page == null || !page.isReady()) {
                Logger.info("current page not ready, bye");
                return;
            }
            page.showText();
            PageView page = this.page;
            int i = 0;
            // 最多向前或向后尝试10页，直到找到包含该位置的页面
            while (page != null && page.isReady() && i < 10) {
                // locate returns 0 when the request falls on this page. A negative result steps to
                // the previous page and a positive one to the next.
                int ret = page.getPage().locate(request);
                if (ret == 0) {
                    Logger.info("current page");
                    page.highlight(request);
                    // A match on a neighbour page replaces the slot's current page, and syncPages
                    // then moves it into its proper slot.
                    if (page != this.page) {
                        attach(page);
                        syncPages();
                    }
                    return;
                } else if (ret < 0) {
                    Logger.info("try previous page");
                    page = host.createPage(page.getPrevIndex(), page.getPrevPage());
                } else {
                    Logger.info("try next page");
                    page = host.createPage(page.getNextIndex(), page.getNextPage());
                }
                // Each candidate is loaded with force=false. The loop stops on a null candidate or
                // one that does not become ready.
                if (page != null)
                    page.load(false);
                Logger.info("p: " + (page == null ? "null" : page.getPage()));
                i ++ ;
            }
        }

        /**
         * Unlike seekPage, this never leaves the current page. It only highlights the request on
         * it.
         */
        private void seekTo(final Cursor request) {
            if (page == null || !page.isReady()) {
                Logger.info("current page not ready, bye");
            } else {
                page.highlight(request);
            }
        }

        /**
         * Prefix for log lines, for example "[1]" for the middle slot.
         */
        private String tag() {
            return String.format("[%s]", position);
        }
    }

    /**
     * <p>将600毫秒的滚动时长延长为1200毫秒的滚动器</p>
     */
    public class PageScroller extends Scroller {

        /**
         * Passes every constructor straight to Scroller. Only the five-argument startScroll
         * changes timing.
         */
        public PageScroller(Context context) {
            super(context);
        }

        public PageScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public PageScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Only an exact duration of 600 is doubled to 1200. Any other value passes through
            // unchanged.
            super.startScroll(startX, startY, dx, dy, duration == 600 ? 1200 : duration);
        }
    }

    /**
     * <p>[翻页处理事件]</p>
     */
    public interface PagerHost {

        @NonNull
        Context getContext();

        /**
         * Builds the PageView for a page index and cursor. Null is tolerated by seekPage's search
         * and caught in prepareFor.
         */
        PageView createPage(int index, Cursor request);

        Cursor getRequest();

        void onPageReady(PageView page);

        /**
         * Receives the change in slot index measured when scrolling becomes idle, for example +1
         * after one forward swipe.
         */
        void onPageChanged(int direction);

        /**
         * Called only from syncPages' final branch, after seeking and saving progress.
         */
        void onIdle();

        /**
         * Fired when a tap lands in the middle quarter of the slot's width and the pager is idle.
         */
        void onCenterTap();
    }
}
