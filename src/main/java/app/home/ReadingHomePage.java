/*
 * Reading home screen that hosts two BasePage channels, recent books and novels, in a
 * LocalViewPager with an index tab bar. channels, the index bar children and the pager positions
 * share one order, so index 0 is recent books and index 1 is novels. ReadingHost is handed to each
 * channel and routes their context, navigation and book-opening requests back to this screen and
 * its TabController. On a page change, ChannelPageListener hides the old channel, shows the new
 * one, updates the tab highlights and refreshes the tab. Pause, resume and back presses go to the
 * current channel first.
 */
package app.home;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.core.ClickListener;
import app.ui.core.util.Logger;
import app.ui.core.common.page.PageArgs;
import app.ui.core.common.page.PageScreen;
import app.ui.core.home.model.Book;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.IndexView;
import com.telritra.quickbrowser.views.LocalViewPager;

import java.util.ArrayList;
import java.util.List;

public class ReadingHomePage extends TabPage {

    public ReadingHost host;
    public LocalViewPager          pager;
    public ChannelPagerAdapter pagerAdapter;
    public ChannelPageListener     pageListener;

    /**
     * Channel pages in tab order; addChannel keeps this list and the index bar in step.
     */
    public List<BasePage> channels = new ArrayList<>();

    private void addChannel(BasePage channel) {
        channels.add(channel);
        addIndexTab(channel.title());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.reading_home);

        this.init();
    }

    /**
     * The current channel gets the first chance at a back press. Only when it declines, or the
     * lookup throws, does the screen's own back handling run.
     */
    @Override
    public void onBack() {
        try {
            BasePage page = this.currentChannel();
            if (page != null) {
                if (page.handleBack()) {
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        super.onBack();
    }

    private void init() {
        this.setupViews();
    }

    private LinearLayout indexBar() {
        return (LinearLayout) findPageView(R.id.reading_channel_index_bar);
    }

    private void setupViews() {
        try {
            findPageView(R.id.btn_back).setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        onBack();
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            pager = (LocalViewPager) findPageView(R.id.reading_channel_pager);

            pageListener = new ChannelPageListener();
            pager.addOnPageChangeListener(pageListener);

            pagerAdapter = new ChannelPagerAdapter();
            pager.setAdapter(pagerAdapter);

            // The host must exist before the channels are built, because each BasePage constructor
            // reads its context and loads content through it.
            host = new ReadingHost();

            this.addChannel(new RecentBooksTab(host));
            this.addChannel(new NovelsTab(host));

            // Notified after both channels are added, so the pager sees a count of 2 before the
            // current item is set.
            pagerAdapter.notifyDataSetChanged();

            // The "channel" argument picks the start page. Any value outside 0..1, including the
            // default of -1 when it is missing, falls back to 1, the novels channel.
            int channel = this.getArgs().getInt("channel", -1);

            if (channel < 0 || channel > 1) {
                channel = 1;
            }

            // Set without animation. When the pager reports this selection, lastIndex is still -1,
            // so only the new channel receives onShow.
            pager.setCurrentItem(channel, false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Builds a centered, equal-weight tab in the index bar; on click, the tab's child index
     * selects the channel at the same position.
     */
    private void addIndexTab(String title) {
        IndexView indexView = new IndexView(getPageContext());

        indexView.setText(title);

        RelativeLayout layout = new RelativeLayout(getPageContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(indexView, lp);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.weight = 1;
        indexBar().addView(layout, llp);

        layout.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    int position = indexBar().indexOfChild(v);
                    if (position < 0 || position >= ReadingHomePage.this.channels.size()) {
                        Logger.warn("bad position: " + position);
                        return;
                    }

                    pager.setCurrentItem(position);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Returns null for any index outside the list, including the -1 used before the first
     * selection.
     */
    private BasePage channelAt(int position) {
        if (position >= 0 && position < this.channels.size()) {
            return this.channels.get(position);
        }

        return null;
    }

    private BasePage currentChannel() {
        return channelAt(this.pager.getCurrentItem());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the visible channel is told that the screen is pausing or resuming.
        BasePage page = this.currentChannel();
        if (page != null) {
            page.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BasePage page = this.currentChannel();
        if (page != null) {
            page.onShow();
        }
    }

    /**
     * For example, moving from 1 to 0 calls NovelsTab.onHide, then RecentBooksTab.onShow, then
     * marks only tab 0 as selected. Equal indices return early without touching the tabs.
     */
    private void onChannelChanged(int oldIndex, int newIndex) {

        try {
            if (oldIndex == newIndex) {
                Logger.info("no change: " + oldIndex);
                return;
            }

            BasePage oldChannel = channelAt(oldIndex);
            if (oldChannel != null) {
                oldChannel.onHide();
            }

            BasePage newChannel = channelAt(newIndex);
            if (newChannel != null) {
                newChannel.onShow();
            } else {
                Logger.warn("bad dst: " + newIndex);
            }

            LinearLayout indexBar = this.indexBar();

            for (int i = 0; i < indexBar.getChildCount(); ++i) {
                indexBar.getChildAt(i).setSelected(i == newIndex);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns -1 when the pager cannot be read, for example if setupViews failed before assigning
     * it.
     */
    public int currentIndex() {
        try {
            return this.pager.getCurrentItem();
        } catch (Throwable e) {
            Logger.error(e);
            return -1;
        }
    }

    /**
     * Each BasePage is its own page key and keeps one view, attached on instantiate and detached
     * on destroy, so a channel's content survives being paged out.
     */
    public class ChannelPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BasePage page = channels.get(position);

            container.addView(page.getView());

            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            BasePage page = (BasePage) object;
            container.removeView(page.getView());
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            if (object instanceof BasePage) {
                return ((BasePage) object).getView() == view;
            }

            return false;
        }
    }

    public class ChannelPageListener implements ViewPager.OnPageChangeListener {

        /**
         * Stays -1 until the first selection, so the first onChannelChanged has no old channel to
         * hide.
         */
        public int lastIndex = -1;

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            try {
                Logger.info(String.format("in: %s -> %s", lastIndex, position));

                int oldIndex = lastIndex;

                lastIndex = position;

                onChannelChanged(oldIndex, position);

                // The TabController is refreshed after every page change.
                getTab().refresh();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Routes channel requests. showPage jumps to the novels channel at index 1 with animation, and
     * the context comes from this screen. startPage opens a screen from here. Book opening goes to
     * the TabController, and openBookTop calls openBookAt with position 0.
     */
    public class ReadingHost implements BasePage.PageHost {
        @Override
        public void showPage() {
            pager.setCurrentItem(1, true);
        }

        @Override
        public Context getContext() {
            return getPageContext();
        }

        @Override
        public void openBook(Book book) {
            getTab().openBook(book);
        }

        @Override
        public void startPage(Class<? extends PageScreen> screenClz, PageArgs args, int requestCode) {
            ReadingHomePage.this.openPage(screenClz, args, requestCode);
        }

        @Override
        public void openBookTop(Book book) {
            try {
                getTab().openBookAt(book, 0);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }
}
