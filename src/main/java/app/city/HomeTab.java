/*
 * Inflates the home layout and asks CityChannelManager for the user's channels. showChannels then
 * builds one strip item per channel, in the same order as the channels list. selectChannel marks
 * the active item and builds one content page per channel id the first time that channel is
 * chosen. It then caches the page, swaps it into the container and refreshes it. channelId is the
 * only state kept in the tab record, and it decides which channel is selected whenever the strip
 * is rebuilt.
 */
package app.city;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.core.ClickListener;
import app.ui.core.WebTab;
import app.ui.core.tab.Tab;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.home.MyChannelItemView;
import com.telritra.quickbrowser.home.UCChannelContentsView;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The news home tab (record type 1): the strip of the user's channels over the article list of
 * the channel chosen in it. A tapped article opens in a new web tab; the record keeps the channel.
 */
public class HomeTab extends Tab {
    private final View view;
    private final LinearLayout strip;
    private final FrameLayout container;
    /**
     * Parallel to the strip's children: index i here is the item view at child i. selectChannel
     * and PageListener both depend on this.
     */
    private final List<ChannelInfo> channels = new ArrayList<>();
    /**
     * Content pages keyed by channel id, so returning to a channel reuses its page. The shown code
     * never removes an entry.
     */
    private final Map<Integer, UCChannelContentsView> pages = new HashMap<>();
    /**
     * Id of the selected channel. It stays 0 until a channel is selected or a record is loaded,
     * and showChannels reads it to restore that choice.
     */
    private int channelId;
    private List<ToolButton> toolButtons;

    public HomeTab(TabHost tabHost, TabOptions options) {
        super(tabHost, options);
        view = LayoutInflater.from(getContext()).inflate(R.layout.home_tab, null);
        strip = view.findViewById(R.id.home_channel_strip);
        container = view.findViewById(R.id.home_channel_container);

        CityChannelManager.getInstance().getMyChannels(new CityChannelManager.ChannelListCallback() {
            @Override
            public void onChannelList(List<ChannelInfo> list) {
                showChannels(list);
            }
        }, false);
    }

    private void showChannels(List<ChannelInfo> list) {
        // A null or empty reply leaves the previous strip and selection untouched.
        if (list == null || list.isEmpty()) {
            Logger.error("no channels");
            return;
        }
        channels.clear();
        channels.addAll(list);
        strip.removeAllViews();

        // Defaults to the first channel, and the loop switches to the one whose id equals
        // channelId. For example, a record holding channel 7 selects channel 7 if the list still
        // has it, and otherwise selects the first channel.
        ChannelInfo selected = list.get(0);
        for (final ChannelInfo channel : list) {
            MyChannelItemView item = new MyChannelItemView(getContext());
            item.setTitle(channel.getName());
            item.titleButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    selectChannel(channel);
                }
            });
            strip.addView(item);
            if (channel.getId() == channelId) {
                selected = channel;
            }
        }
        selectChannel(selected);
    }

    private void selectChannel(ChannelInfo channel) {
        channelId = channel.getId();
        // Marks only the item whose ChannelInfo is this exact instance. This works because strip
        // children were added in the same order as the channels list.
        for (int i = 0; i < channels.size(); i++) {
            ((MyChannelItemView) strip.getChildAt(i)).setActive(channels.get(i) == channel);
        }

        UCChannelContentsView page = pages.get(channelId);
        // The first visit to a channel builds its page. The listener gets the channel's position
        // in the list and uses it to find the channel's strip item.
        if (page == null) {
            page = new UCChannelContentsView(getContext());
            page.setChannel(channel);
            page.setClient(new PageListener(channels.indexOf(channel)));
            pages.put(channelId, page);
        }
        container.removeAllViews();
        container.addView(page);
        // Runs on every selection, including when the page came from the cache.
        page.refresh();
    }

    private class PageListener implements UCChannelContentsView.ContentsListener {
        /**
         * Index into both channels and the strip's children, fixed when the page is created.
         */
        private final int index;

        PageListener(int index) {
            this.index = index;
        }

        @Override
        public void onRefresh() {
            Logger.info("pulled: " + channels.get(index));
        }

        @Override
        public void onItemChanged(ItemData.Article article) {
            // Same action as onItemPosted: the article's url opens in a new web tab.
            openUrlInTab(article.getUrl());
        }

        @Override
        public void onItemPosted(ItemData.Article article) {
            openUrlInTab(article.getUrl());
        }

        // the local channel is named after the city it shows
        @Override
        public void onCityChanged(String city) {
            ((MyChannelItemView) strip.getChildAt(index)).setTitle(city);
        }

        /**
         * Same as onCityChanged: this channel's strip item is retitled with the city.
         */
        @Override
        public void onCityPosted(String city) {
            ((MyChannelItemView) strip.getChildAt(index)).setTitle(city);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public List<ToolButton> getToolButtons() {
        // Built on the first call and reused on later calls.
        if (toolButtons == null) {
            toolButtons = new ArrayList<>();
            toolButtons.add(tabHost.createTabsButton());
            toolButtons.add(WebTab.menuButton(this));
        }
        return toolButtons;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.home_title);
    }

    @Override
    public app.ui.core.tab.ChannelInfo getRecord() {
        // Only the channel id goes into the record; cached pages are not part of it.
        return new app.ui.core.tab.ChannelInfo(1).put("channel", channelId);
    }

    @Override
    public boolean loadRecord(app.ui.core.tab.ChannelInfo record) {
        // A missing key gives 0. The id takes effect the next time showChannels runs, which
        // selects that channel if it is present; the method always returns true.
        channelId = record.data.optInt("channel");
        return true;
    }
}
