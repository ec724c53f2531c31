/*
 * Shows one channel's articles in a pull-to-refresh, load-more list, and can insert one native ad
 * at a random position in each loaded batch. A pull on the list, refresh(), or applyCity starts
 * the pull view's refresh, which calls loadChannelContents; CityChannelManager answers
 * asynchronously, and onContentsLoaded either replaces or appends to the shared items list before
 * ending the pull state through finishRefresh. ContentsAdapter reads that same list and picks an
 * article, ad or empty row holder by each entry's class. Each holder bumps a requestId on every
 * bind, and image and ad callbacks drop results whose id no longer matches. Host callbacks go out
 * through AppContext.post, and setChannel must be called before any load can succeed.
 */
package com.telritra.quickbrowser.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.core.AppException;
import app.ui.core.ClickListener;
import ads.core.ConfigManager;
import ads.core.NativeAd;
import app.city.ChannelInfo;
import app.city.CityChannelManager;
import app.city.CityData;
import app.ui.core.city.CityPickerDialog;
import app.city.ItemData;
import app.ui.core.config.AppConfig;
import app.ui.core.util.AppContext;
import app.ui.core.util.ImageLoader;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;
import app.ui.core.widget.pull.PullListener;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.pullable.AbRefreshHeadView;
import com.telritra.quickbrowser.views.pullable.AbRefreshMoreView;
import com.telritra.quickbrowser.views.pullable.PullRecyclerView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * FrameLayout that hosts the inflated channel_contents layout. Every constructor runs initViews,
 * so the recycler, adapter and top bar exist before any public method is called.
 */
public class UCChannelContentsView extends FrameLayout {
    /**
     * getItemViewType returns these by entry class: an Article gets the article type, a NativeAd
     * gets the ad type, and anything else (including a missing entry) gets the empty placeholder.
     */
    private static final int VIEW_TYPE_PLACEHOLDER = 0;
    private static final int VIEW_TYPE_ARTICLE = 1;
    private static final int VIEW_TYPE_AD = 2;

    /**
     * Host callbacks. Each one is reached only through a helper that wraps it in AppContext.post,
     * so it runs later and not inside the click or load callback that caused it.
     */
    public interface ContentsListener {
        /**
         * Sent only when the header saw both a pull start and a pull release before the refresh
         * began.
         */
        void onRefresh();
        /**
         * Sent when the whole article row is clicked, after a tracked article's click has been
         * reported.
         */
        void onItemChanged(ItemData.Article article);
        /**
         * Sent by applyCity once a new, different city has been written into a local channel.
         */
        void onCityChanged(String city);

        /**
         * Sent when an article's action button is clicked, in both the body layouts and the bottom
         * bar.
         */
        void onItemPosted(ItemData.Article article);
        /**
         * Sent when loaded data for the channel with id 200 carries a non-empty city.
         */
        void onCityPosted(String city);
    }

    /**
     * May stay null. Each posted runnable reads it when it runs, so clearing it also stops
     * runnables that are already queued.
     */
    private ContentsListener listener = null;

    private LinearLayoutManager layoutManager;
    private PullRecyclerView recyclerView;
    private ContentsAdapter adapter;

    /**
     * Null until setChannel. loadChannelContents fails without it, and applyCity dereferences it.
     */
    private ChannelInfo channel;

    /**
     * Set only after a load that added at least one entry, and cleared by setChannel when the
     * channel id changes. refresh() uses it to skip a second automatic refresh.
     */
    private boolean refreshed = false;
    /**
     * Backing list of the adapter, holding Article and NativeAd entries in display order. Each
     * change here is followed by a notify call on the adapter so the RecyclerView's view of the
     * list stays in step.
     */
    private final List<Object> items = new ArrayList<>();

    /**
     * Shown only while the current channel reports isLocal. The switch-city button inside it opens
     * the picker.
     */
    private View cityTopBar;
    /**
     * Written only by onContentsLoaded from the loaded data. applyCity compares against it, but
     * stores the chosen city in the channel instead.
     */
    private String city;

    /**
     * Header row for pull-to-refresh. It shows state labels and decides whether the refresh that
     * is starting came from a user pull and should be reported to the listener.
     */
    private class RefreshHeadView extends AbRefreshHeadView {
        // bit 1: pull started, bit 2: pull released; both set means a user-triggered refresh
        private int pullState = 0;

        public RefreshHeadView(Context context) {
            super(context);
            // Full width with wrapped height, using RecyclerView layout params.
            setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        private void showLabel(final int resId) {
            // R.id.label lives in the channel_loading_item content that createContentView
            // inflates. The footer uses the same layout.
            TextView text = (TextView) findView(R.id.label);
            text.setText(resId);
        }

        @Override
        public View createContentView(Context context) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root's XML layout params are dropped. The header's
            // own params come from the constructor.
            return inflater.inflate(R.layout.channel_loading_item, null);
        }

        @Override
        public int getRefreshDistance() {
            return 100;
        }

        @Override
        public void onNormal() {
            showLabel(R.string.label_pull_refresh);
        }

        @Override
        public void onPullStart() {
            Logger.info("in");

            // Assigning rather than OR-ing clears any release bit left over from an earlier pull.
            pullState = 1;
            onNormal();
        }

        @Override
        public void onRefreshing() {
            Logger.info("in");

            showLabel(R.string.loading);

            // The state is read and reset before the check, so each refresh can notify at most
            // once. A pull start (1) followed by a release (|2) gives 3 and notifies. A refresh
            // with no pull callbacks leaves 0, and a release with no start gives 2; neither
            // notifies.
            final int state = pullState;
            pullState = 0;

            if (state == 3) {
                notifyListenerRefresh();
            }
        }

        @Override
        public void onPullRelease() {
            Logger.info("in");

            // OR keeps the start bit set by onPullStart, which the state == 3 check in
            // onRefreshing needs.
            pullState |= 2;
            onNormal();
        }

        @Override
        public void onRefreshFailed() {
            showLabel(R.string.label_load_fail);
        }

        @Override
        public void onRefreshSucceeded() {
            showLabel(R.string.label_load_success);
        }
    }

    /**
     * Footer row for load-more. It reuses the loading layout and blanks its label in the normal
     * and reset states, so no text shows when nothing is loading.
     */
    private class LoadMoreView extends AbRefreshMoreView {
        public LoadMoreView(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        private void showLabel(final int resId) {
            TextView text = (TextView) findView(R.id.label);
            text.setText(resId);
        }

        private void clearLabel() {
            TextView text = (TextView) findView(R.id.label);
            text.setText("");
        }

        @Override
        public View createContentView(Context context) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.channel_loading_item, null);
        }

        @Override
        public void onNormal() {
            clearLabel();
        }

        @Override
        public void onLoading() {
            showLabel(R.string.loading);
        }

        @Override
        public void onReset() {
            clearLabel();
        }

        @Override
        public void onLoadFailed() {
            showLabel(R.string.label_load_fail);
        }

        @Override
        public void onLoadSucceeded() {
            showLabel(R.string.label_load_success);
        }
    }

    /**
     * Returns a slot in 0..max inclusive, with max capped at 6, or -1 for an empty list or a
     * random-source failure. For a batch of 3 the result is 0..3, and 3 makes List.add append
     * after the last article. For a batch of 10 the result is 0..6, so the ad lands within the
     * first seven slots.
     */
    private int pickRandomIndex(int max) {
        int ret = -1;

        if (max <= 0) {
            return ret;
        }

        if (max > 6) {
            max = 6;
        }

        try {
            final SecureRandom random = new SecureRandom();
            // nextInt is exclusive of its bound, hence max + 1 so the position just after the last
            // candidate can also be chosen.
            ret = random.nextInt(max + 1);
        } catch (Throwable e) {
            Logger.error(e);
        }

        return ret;
    }

    /**
     * Bounds-checked read shared by the adapter and all holders. An out-of-range position is
     * logged and gives null, which callers treat as "no item".
     */
    private Object getItem(final int position) {
        try {
            if (position < 0 || position >= items.size()) {
                Logger.error(String.format("bad position: %s/%s", position, items.size()));
                return null;
            }

            return items.get(position);
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Returns null when the entry is missing or of another class, so callers only need a null
     * check. The unchecked cast runs only after isInstance succeeds.
     */
    private <T> T getItemOfType(final int position, final Class<T> cls) {
        T item = null;

        try {
            final Object raw = getItem(position);
            if (raw == null) {
                return null;
            }

            if (cls.isInstance(raw)) {
                item = (T) raw;
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        return item;
    }

    private int getItemWidth() {
        // Screen width minus 10dp, used only to size inserted ads. Article rows measure the
        // RecyclerView instead.
        return ViewUtils.getScreenWidth(getContext()) - ViewUtils.dp(10.0F);
    }

    private void notifyListenerRefresh() {
        // Deferred through AppContext.post. The article is captured by the runnable, and the
        // listener field is read only when the runnable runs.
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
    }

    private void notifyItemChanged(final ItemData.Article article) {
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onItemChanged(article);
                }
            }
        });
    }

    private void notifyListenerCity(final String city) {
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCityChanged(city);
                }
            }
        });
    }

    /**
     * Ends whichever pull state is active, refresh, load-more or both, and does nothing when
     * neither is active. It is called on both the success and the failure path of every load.
     */
    private void finishRefresh(boolean success) {
        if (recyclerView.isRefreshing()) {
            if (success) {
                recyclerView.refreshSucceeded();
            } else {
                recyclerView.refreshFailed();
            }
        }

        if (recyclerView.isLoadingMore()) {
            if (success) {
                recyclerView.loadMoreSucceeded();
            } else {
                recyclerView.loadMoreFailed();
            }
        }
    }

    /**
     * Handles one fetch result. more=true appends the batch after the current items, and
     * more=false replaces them. A null result goes to the catch and finishRefresh(false). An empty
     * batch leaves items and refreshed unchanged but still ends the pull as a success.
     */
    private void onContentsLoaded(final boolean more, final ItemData itemData) {
        try {
            Logger.info(String.format("in[%s]: %s", more, itemData));

            if (itemData == null) {
                throw new AppException("failed");
            }

            // check city changed
            if (channel != null && channel.getId() == 200) {
                // Only the channel with id 200 is checked. A non-empty city replaces the stored
                // one and is posted to the listener even when it is unchanged.
                final String city = itemData.getCity();
                if (StringUtil.isNotEmpty(city)) {
                    this.city = city;
                    postCityToListener(city);
                }
            }

            final int count = itemData.getCount();
            Logger.info("item count: " + count);

            final List<Object> list = new ArrayList<>();

            // getCount sets how many indices are read. Null articles are skipped, so the list can
            // be shorter than count.
            for (int i = 0; i < count; ++i) {
                final ItemData.Article article = itemData.getArticle(i);
                if (article != null) {
                    list.add(article);
                }
            }

            if (!list.isEmpty()) {
                Logger.info("added items: " + list.size());

                if (canInsertRewardAd()) {
                    // The position is drawn from the article count before the ad is added. The
                    // list itself is one entry longer afterwards.
                    final int pos = pickRandomIndex(list.size());
                    if (pos >= 0) {
                        Logger.info(String.format("insert reward video ad into %s/%s", pos, list.size()));
                        final NativeAd ad;

                        // The config value only chooses which id is passed to createNativeAd: null
                        // when it is 0, otherwise "3".
                        if (AppConfig.getInt("ads_enable") == 0) {
                            ad = ConfigManager.getInstance().createNativeAd(null, getContext());
                        } else {
                            ad = ConfigManager.getInstance().createNativeAd("3", getContext());
                        }

                        if (ad != null) {
                            // Ads use a 4:3 box. If dp(10) is 30 px on a 1080 px screen, the width
                            // is 1050 and the height is 1050 * 3 / 4 = 787 after integer division.
                            final int itemWidth = getItemWidth();
                            final int itemHeight = itemWidth * 3 / 4;
                            ad.setWidth(itemWidth);
                            ad.setHeight(itemHeight);
                            // No listener is attached here. RewardAdViewHolder hands its own
                            // listener to load each time the row binds.
                            ad.setListener(null);

                            list.add(pos, ad);

                        } else {
                            Logger.error("new native ad failed");
                        }
                    } else {
                        Logger.info("get reward video ad insert position failed");
                    }
                } else {
                    Logger.info("do NOT insert reward video ad");
                }

                if (more) {
                    // begin is read before addAll, so the range notification starts at the first
                    // new entry. For example, 10 old items plus 5 new ones gives
                    // notifyItemRangeInserted(10, 5).
                    final int begin = items.size();
                    items.addAll(list);
                    adapter.notifyItemRangeInserted(begin, list.size());
                } else {
                    // A refresh drops everything, including ads from earlier batches, and needs a
                    // full notify because old positions are no longer valid.
                    items.clear();
                    items.addAll(list);
                    adapter.notifyDataSetChanged();
                }

                refreshed = true;
            } else {
                Logger.error("no item added");
            }

            // Also reached when no item was added, so an empty batch still shows the success
            // label.
            finishRefresh(true);
        } catch (Throwable e) {
            // Any failure above, including the null check, ends here, so the pull view never stays
            // stuck in its loading state.
            Logger.info(e);
            finishRefresh(false);
        }
    }

    /**
     * Adapter over the outer items list. Its holders read entries back through getItem, so every
     * position lookup shares the same bounds check.
     */
    private class ContentsAdapter extends RecyclerView.Adapter<ContentsAdapter.ContentsViewHolder> {
        /**
         * Base holder. requestId counts binds; asynchronous image and ad callbacks capture it and
         * ignore their result once it has moved on. position is kept so click handlers can look up
         * the entry that is bound at click time.
         */
        public abstract class ContentsViewHolder extends RecyclerView.ViewHolder {
            protected int requestId = 0;
            protected int position = -1;

            public ContentsViewHolder(@NonNull View view) {
                super(view);
            }

            protected <T extends View> T findView(final int resId) {
                return (T) itemView.findViewById(resId);
            }

            protected abstract void bindItem(final int position);

            /**
             * requestId is bumped before bindItem, so every load started during this bind carries
             * the new id. Anything still pending from the previous bind carries the old id and is
             * dropped.
             */
            public void bindPosition(final int position) {
                ++requestId;
                this.position = position;
                bindItem(position);
            }
        }

        /**
         * Article row from uc_article. The header, time, source and bottom button are fixed views
         * that are reset on each bind. The body is rebuilt inside bodyFrame for every bind,
         * according to the article's style.
         */
        public class ArticleViewHolder extends ContentsViewHolder {
            private ViewGroup labelMark;
            private ImageView labelMarkIcon;
            private TextView labelMarkText;
            private TextView timeText;
            private TextView sourceText;

            private View bottomPad;
            private ColorStateList labelTextColors;
            private int defaultTextColor;
            private FrameLayout bodyFrame;

            public ArticleViewHolder(@NonNull View v) {
                super(v);

                bindViews();
            }

            /**
             * Based on the RecyclerView's current width, so the sizes derived from it need the
             * list to have been laid out.
             */
            private int contentWidth() {
                return recyclerView.getWidth() - ViewUtils.dp(10.0F);
            }

            private void bindViews() {
                labelMark = (ViewGroup) itemView.findViewById(R.id.uc_lb_mark);
                labelMarkIcon = (ImageView) itemView.findViewById(R.id.uc_lb_mark_icon);
                labelMarkText = (TextView) itemView.findViewById(R.id.uc_lb_mark_label);
                timeText = (TextView) itemView.findViewById(R.id.uc_lb_time);
                sourceText = (TextView) itemView.findViewById(R.id.uc_lb_src);

                bottomPad = itemView.findViewById(R.id.uc_article_bottom_pad);
                // Saved once so bindHeader can restore the layout's own colors after a label with
                // an explicit color has been shown in this recycled row.
                labelTextColors = labelMarkText.getTextColors();

                if (labelTextColors == null) {
                    // Used only when no color list was available, as the single fallback color.
                    defaultTextColor = labelMarkText.getCurrentTextColor();
                }

                bodyFrame = (FrameLayout) itemView.findViewById(R.id.uc_article_body_frame);

                itemView.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // A click on the whole row goes to onArticleClicked. Body buttons have
                        // their own handler, bound in bindButtonClick.
                        onArticleClicked();
                    }
                });
            }

            private void onArticleButtonClicked() {
                try {
                    // position is the last bound position, so the entry is looked up when the
                    // click happens. A missing or non-article entry just logs.
                    final int pos = position;
                    Logger.info("in: " + pos);

                    final ItemData.Article article = getItemOfType(pos, ItemData.Article.class);
                    if (article == null) {
                        Logger.error("no item");
                        return;
                    }

                    // Tracked articles report the click first; every article is posted to the
                    // listener.
                    if (article.isTracked()) {
                        CityChannelManager.getInstance().reportClick(article);
                    }
                    postItemToListener(article);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            private void onArticleClicked() {
                try {
                    // Same lookup as the button path. The difference is that this path sends
                    // onItemChanged instead of onItemPosted.
                    final int pos = position;

                    final ItemData.Article article = getItemOfType(pos, ItemData.Article.class);
                    if (article == null) {
                        Logger.error("no item");
                        return;
                    }

                    if (article.isTracked()) {
                        CityChannelManager.getInstance().reportClick(article);
                    }

                    // Qualified because the adapter inherits notifyItemChanged(int). An
                    // unqualified call would resolve against the adapter and not compile with an
                    // Article argument.
                    UCChannelContentsView.this.notifyItemChanged(article);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            /**
             * Null views are ignored. Each call replaces any click listener left on the view from
             * an earlier bind.
             */
            private void bindButtonClick(final View view) {
                if (view != null) {
                    view.setOnClickListener(new ClickListener() {
                        @Override
                        public void onClicked(View view) {
                            onArticleButtonClicked();
                        }
                    });
                }
            }

            /**
             * Shows the placeholder at once, then loads the bitmap asynchronously. ImageView
             * targets receive the image as their drawable, and other views as their background.
             * All loads started in one bind share one requestId, so every image of a multi-image
             * row is accepted.
             */
            private void loadImage(final String url, final View target, final Drawable placeHolder) {
                if (placeHolder != null) {
                    if (target instanceof ImageView) {
                        ((ImageView) target).setImageDrawable(placeHolder);
                    } else {
                        target.setBackground(placeHolder);
                    }
                }

                // The current requestId is handed to the loader, and onLoaded compares the token
                // it receives against the holder's latest id.
                ImageLoader.getInstance().load(url, new ImageLoader.Callback(requestId) {
                    @Override
                    public void onLoaded(Bitmap bitmap, int token) {
                        try {
                            // ignore results that arrive after the holder was rebound
                            if (bitmap != null && token == ArticleViewHolder.this.requestId) {
                                final BitmapDrawable image = new BitmapDrawable(
                                        UCChannelContentsView.this.getContext().getResources(), bitmap);

                                if (target instanceof ImageView) {
                                    ((ImageView) target).setImageDrawable(image);
                                } else {
                                    target.setBackground(image);
                                }
                            }
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                });
            }

            /**
             * Body for style 1: the first image as a thumbnail beside the title, subtitle and an
             * optional button. With contentWidth 1000, height = 250 and width = 250 * 4 / 3 = 333.
             * An empty image list returns false, which makes bindItem hide the row.
             */
            private boolean bindSingleImageBody(final ItemData.Article article) {
                try {
                    final int height = contentWidth() / 4;
                    final int width = height * 4 / 3;

                    // Inflated without a parent. Its size comes from the params given when it is
                    // added to bodyFrame at the thumbnail height.
                    final View content = LayoutInflater.from(getContext()).inflate(R.layout.uc_article_body_1, null);

                    final List<ItemData.Image> imageList = article.getImages();
                    if (imageList.isEmpty()) {
                        Logger.error("no thumbnail");
                        return false;
                    }

                    final ItemData.Image image = imageList.get(0);
                    Logger.info("thumbnail size: " + image.getSizeText());
                    final String url = image.getUrl(width, height);

                    final ImageView imageView = (ImageView) content.findViewById(R.id.uc_article_image);
                    ViewUtils.setSize(imageView, width, height);
                    loadImage(url, imageView, new ColorDrawable(Color.TRANSPARENT));

                    ((TextView) content.findViewById(R.id.uc_article_title)).setText(article.getTitle());
                    ((TextView) content.findViewById(R.id.uc_article_subtitle)).setText(article.getSubtitle());

                    final TextView buttonView = (TextView) content.findViewById(R.id.uc_article_button);
                    final String buttonText = article.getButtonText();
                    // The button shows only when the text is non-empty, and only then gets a click
                    // handler.
                    if (StringUtil.isNotEmpty(buttonText)) {
                        buttonView.setVisibility(View.VISIBLE);

                        buttonView.setText(buttonText);
                        bindButtonClick(buttonView);

                    } else {
                        buttonView.setVisibility(View.GONE);
                    }

                    bodyFrame.addView(content, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height
                    ));

                    return true;
                } catch (Throwable e) {
                    Logger.error(e);
                }

                return false;
            }

            /**
             * Full-width body with the first image as the background of the whole content view. A
             * sized 600x400 image at width 1000 gives height 400 * 1000 / 600 = 666. An unsized
             * image uses 2/3 of the width, also 666. An empty image list returns false.
             */
            private boolean bindLargeImageBody(final ItemData.Article article) {
                try {
                    final View content = LayoutInflater.from(getContext()).inflate(R.layout.uc_article_body_20, null);

                    final List<ItemData.Image> imageList = article.getImages();
                    if (imageList.isEmpty()) {
                        Logger.error("no thumbnail");
                        return false;
                    }

                    final ItemData.Image image = imageList.get(0);
                    final int width = contentWidth();
                    final int height;

                    if (image.isSized()) {
                        // Multiplying before dividing keeps integer precision for the aspect-ratio
                        // scale.
                        height = image.getHeight() * width / image.getWidth();
                    } else {
                        height = width * 2 / 3;
                    }

                    final String url = image.getUrl(width, height);

                    loadImage(url, content, new ColorDrawable(Color.TRANSPARENT));

                    ((TextView) content.findViewById(R.id.uc_article_title)).setText(article.getTitle());

                    bodyFrame.addView(content, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height
                    ));

                    return true;
                } catch (Throwable e) {
                    Logger.error(e);
                }

                return false;
            }

            /**
             * Default body: title, optional subtitle and button, then a row of images. Unlike the
             * other bodies, a missing image list does not fail; the row is simply left empty.
             */
            private boolean bindMultiImageBody(final ItemData.Article article) {
                try {
                    final View content = LayoutInflater.from(getContext()).inflate(R.layout.uc_article_body_3, null);

                    ((TextView) content.findViewById(R.id.uc_article_title)).setText(article.getTitle());

                    TextView subtitleView = (TextView) content.findViewById(R.id.uc_article_subtitle);
                    final String subtitle = article.getSubtitle();
                    subtitleView.setText(subtitle);

                    TextView buttonView = (TextView) content.findViewById(R.id.uc_article_button);
                    final String buttonText = article.getButtonText();
                    if (StringUtil.isNotEmpty(buttonText)) {
                        buttonView.setVisibility(View.VISIBLE);
                        buttonView.setText(buttonText);
                        bindButtonClick(buttonView);
                    } else {
                        buttonView.setVisibility(View.GONE);
                    }

                    final View subtitlePad = content.findViewById(R.id.uc_article_subtitle_pad);
                    // The pad under the subtitle is kept whenever either the subtitle or the
                    // button has text to show.
                    if (StringUtil.isNotEmpty(subtitle) || StringUtil.isNotEmpty(buttonText)) {
                        subtitlePad.setVisibility(View.VISIBLE);
                    } else {
                        subtitlePad.setVisibility(View.GONE);
                    }

                    final List<ItemData.Image> imageList = article.getImages();
                    if (!imageList.isEmpty()) {
                        // sized images share one row height so that their widths fill the content width;
                        // if any image has no size, all images get the same fixed width
                        int orgHeight = 0;
                        int totalWidth = 0;
                        int fixedWidth = 0;

                        for (ItemData.Image image : imageList) {
                            if (!image.isSized()) {
                                // At the first unsized image the loop stops and every image gets
                                // an equal share, minus 2 px for its margins. For 3 images and
                                // contentWidth 1000 that is 1000 / 3 - 2 = 331.
                                fixedWidth = contentWidth() / imageList.size() - 2;
                                break;
                            }

                            if (orgHeight <= 0) {
                                // The first image's height becomes the reference, and every
                                // image's width is scaled to that height before being summed.
                                orgHeight = image.getHeight();
                            }

                            totalWidth += image.getWidth() * orgHeight / image.getHeight();
                        }

                        final int rowHeight;
                        if (fixedWidth > 0) {
                            // An equal-width row uses a fixed height of 2/3 of the content width.
                            rowHeight = contentWidth() * 2 / 3;
                        } else {
                            // Chosen so the scaled widths add up to the content width. For 300x200
                            // and 200x200 images, orgHeight = 200 and totalWidth = 500; with
                            // contentWidth 1000, rowHeight = 1000 * 200 / 500 = 400.
                            rowHeight = contentWidth() * orgHeight / totalWidth;
                        }

                        final int maxHeight = contentWidth() * 2 / 3;
                        final ViewGroup imagePad = (ViewGroup) content.findViewById(R.id.uc_article_image_pad);

                        for (ItemData.Image iminfo : imageList) {
                            final int width;

                            if (fixedWidth > 0) {
                                width = fixedWidth;
                            } else {
                                // Each sized image keeps its own aspect ratio at rowHeight.
                                // Continuing the example: 300 * 400 / 200 - 2 = 598 and 200 * 400
                                // / 200 - 2 = 398, and with the margins the row is 1000 px wide.
                                width = iminfo.getWidth() * rowHeight / iminfo.getHeight() - 2;
                            }

                            // The height is capped at 2/3 of the content width, while the width
                            // still comes from rowHeight. FIT_XY then stretches each image to
                            // exactly width x height.
                            final int height = rowHeight < maxHeight ? rowHeight : maxHeight;

                            final ImageView imageView = new ImageView(getContext());
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                            final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
                            // Together these 1 px margins account for the 2 px subtracted from
                            // each width above.
                            llp.leftMargin = 1;
                            llp.rightMargin = 1;
                            imagePad.addView(imageView, llp);

                            // The URL is requested at the displayed size, so the server side can
                            // size the image to fit.
                            final String url = iminfo.getUrl(width, height);

                            loadImage(url, imageView, new ColorDrawable(Color.TRANSPARENT));
                        }
                    }

                    bodyFrame.addView(content);

                    return true;
                } catch (Throwable e) {
                    Logger.error(e);
                }

                return false;
            }

            private boolean bindBody(final ItemData.Article article) {
                try {
                    // Cleared first, so a recycled holder never keeps the previous article's body,
                    // even when this bind then fails.
                    bodyFrame.removeAllViews();

                    if (article == null) {
                        Logger.error("bad item");
                        return false;
                    }

                    // Styles 20, 27 and 88 share the full-width layout, style 1 uses the thumbnail
                    // layout, and every other value falls through to the multi-image layout.
                    switch (article.getStyle()) {
                        case 1:
                            return bindSingleImageBody(article);

                        case 20:
                        case 27:
                        case 88:
                            return bindLargeImageBody(article);

                        default:
                            return bindMultiImageBody(article);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }

                return false;
            }

            /**
             * Fills the fixed header and the bottom bar. A label's icon and color are optional.
             * The bottom button is shown only for styles 20, 27 and 88, because the other body
             * layouts carry their own button.
             */
            private void bindHeader(final ItemData.Article article) {
                try {
                    if (article == null) {
                        Logger.error("bad item");
                        return;
                    }

                    final ItemData.Label label = article.getLabel();
                    if (!label.isVisible()) {
                        labelMark.setVisibility(View.GONE);
                    } else {
                        labelMark.setVisibility(View.VISIBLE);

                        final String icon = label.getIconUrl();
                        // An empty icon URL hides the icon view rather than loading nothing into
                        // it.
                        if (!StringUtil.isNotEmpty(icon)) {
                            labelMarkIcon.setVisibility(View.GONE);
                        } else {
                            labelMarkIcon.setVisibility(View.VISIBLE);

                            loadImage(icon, labelMarkIcon, new ColorDrawable(Color.TRANSPARENT));
                        }

                        labelMarkText.setText(label.getText());

                        final int color = label.getColor();
                        if (color != 0) {
                            // Forcing the alpha byte makes a bare RGB value opaque. For example,
                            // 0x336699 becomes 0xff336699. A color of 0 is taken to mean "no
                            // color" and restores the saved colors.
                            labelMarkText.setTextColor(0xff000000 | color);
                        } else {
                            if (labelTextColors != null) {
                                labelMarkText.setTextColor(labelTextColors);
                            } else {
                                labelMarkText.setTextColor(defaultTextColor);
                            }
                        }
                    }

                    // The time text is hidden entirely when formatting yields nothing, instead of
                    // leaving an empty gap.
                    final String time = StringUtil.formatTime(article.getTime());
                    if (StringUtil.isNotEmpty(time)) {
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(time);
                    } else {
                        timeText.setVisibility(View.GONE);
                    }

                    sourceText.setText(article.getSource());

                    // This button sits in the row's bottom pad, separate from the button inside
                    // the body layouts.
                    final TextView buttonView = (TextView) bottomPad.findViewById(R.id.uc_article_button);

                    switch (article.getStyle()) {
                        case 20:
                        case 27:
                        case 88:{
                            final String buttonText = article.getButtonText();
                            if (StringUtil.isNotEmpty(buttonText)) {
                                buttonView.setVisibility(View.VISIBLE);
                                buttonView.setText(buttonText);
                                bindButtonClick(buttonView);
                            } else {
                                buttonView.setVisibility(View.GONE);
                            }
                            }
                            break;

                        default:
                            buttonView.setVisibility(View.GONE);
                            break;
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            @Override
            protected void bindItem(int position) {
                try {
                    Logger.info(String.format("in[%s]: %s", position, recyclerView.getWidth()));

                    final ItemData.Article article = getItemOfType(position, ItemData.Article.class);

                    if (article == null) {
                        Logger.error("no item at " + position);
                        itemView.setVisibility(View.GONE);
                        return;
                    }

                    if (!bindBody(article)) {
                        Logger.error("show updateView body failed");
                        itemView.setVisibility(View.GONE);
                        return;
                    }

                    // a recycled holder may have been hidden for an earlier bad item
                    itemView.setVisibility(View.VISIBLE);

                    bindHeader(article);

                    if (article.isTracked()) {
                        CityChannelManager.getInstance().reportShow(article);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }

        /**
         * Ad row from flow_feed_item. The view of the NativeAd stored in items is added into
         * feedFrame once that ad reports it has loaded.
         */
        public class RewardAdViewHolder extends ContentsViewHolder {
            private FrameLayout feedFrame;

            public RewardAdViewHolder(@NonNull View view) {
                super(view);

                feedFrame = findView(R.id.flow_feed_frame);
            }

            private class RewardAdListener implements NativeAd.NativeAdListener {
                /**
                 * Captured when the listener is built inside bindItem, that is, after bindPosition
                 * has bumped the holder's id for this bind.
                 */
                private int requestId = RewardAdViewHolder.this.requestId;

                public RewardAdListener() {
                }

                @Override
                public void onLoaded(NativeAd ad) {
                    try {
                        Logger.info(String.format("in: %s/%s", RewardAdViewHolder.this.requestId, requestId));

                        // Drops a load that finishes after the holder was rebound, so an ad never
                        // appears in a row now showing another entry.
                        if (RewardAdViewHolder.this.requestId != requestId) {
                            return;
                        }

                        final View view = ad.getView();
                        if (view == null) {
                            Logger.error("no view");
                            return;
                        }

                        Logger.info("add view");
                        ViewUtils.prepareView(view);
                        // Added without removing anything first. bindItem has already cleared the
                        // frame for this bind.
                        feedFrame.addView(view);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }

                @Override
                public void onShown(NativeAd ad) {
                    Logger.info(String.format("in: %s/%s", RewardAdViewHolder.this.requestId, requestId));
                }

                @Override
                public void onClicked(NativeAd ad) {
                    Logger.info(String.format("in: %s/%s", RewardAdViewHolder.this.requestId, requestId));
                }

                @Override
                public void onClosed(NativeAd ad) {
                    try {
                        Logger.info(String.format("in: %s/%s", RewardAdViewHolder.this.requestId, requestId));

                        // Only a close for the current bind clears the frame. A stale close must
                        // not remove a newer ad's view.
                        if (requestId != RewardAdViewHolder.this.requestId) {
                            return;
                        }

                        Logger.info("remove disliked ad view");
                        feedFrame.removeAllViews();

                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }

                @Override
                public void onError(NativeAd ad) {
                    Logger.info(String.format("in: %s/%s", RewardAdViewHolder.this.requestId, requestId));
                }
            }

            @Override
            protected void bindItem(int position) {
                try {
                    // Cleared before the lookup, so a failed lookup still leaves the row empty
                    // instead of showing the previous ad.
                    feedFrame.removeAllViews();

                    final NativeAd ad = getItemOfType(position, NativeAd.class);

                    if (ad == null) {
                        Logger.error("get simple reward item failed at " + position);
                        return;
                    }

                    Logger.info("loading ad");
                    // load runs on every bind with a fresh listener, so scrolling an ad row back
                    // into view requests it again.
                    ad.load(new RewardAdListener());

                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }

        /**
         * Empty row for entries that are neither articles nor ads. Binding it only bumps the base
         * counters.
         */
        public class PlaceholderViewHolder extends ContentsViewHolder {

            public PlaceholderViewHolder(@NonNull View view) {
                super(view);
            }

            @Override
            protected void bindItem(int position) {

            }
        }

        ContentsAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull ContentsViewHolder holder, final int position) {
            holder.bindPosition(position);
        }

        @Override
        public int getItemViewType(int position) {
            // An out-of-range position makes getItem return null, which falls through to the
            // placeholder type.
            final Object item = getItem(position);

            if (item instanceof ItemData.Article) {
                return VIEW_TYPE_ARTICLE;
            }

            if (item instanceof NativeAd) {
                return VIEW_TYPE_AD;
            }

            return VIEW_TYPE_PLACEHOLDER;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public ContentsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflated with the parent and attachToRoot false, so the layout params in each row's
            // XML root are applied without adding the view twice.
            switch (viewType) {
                case VIEW_TYPE_ARTICLE:
                    return new ArticleViewHolder(LayoutInflater
                            .from(getContext())
                            .inflate(R.layout.uc_article, viewGroup, false));

                case VIEW_TYPE_AD:
                    return new RewardAdViewHolder(LayoutInflater
                            .from(getContext())
                            .inflate(R.layout.flow_feed_item, viewGroup, false));

                default:
                    return new PlaceholderViewHolder(new FrameLayout(getContext()));
            }
        }
    }

    /**
     * Refresh and load-more issue the same fetch for the current channel; only the more flag
     * passed on to onContentsLoaded decides whether the result replaces or extends the list. A
     * missing channel ends the pull as a failure straight away.
     */
    private void loadChannelContents(final boolean more) {
        try {
            if (channel == null) {
                throw new AppException("no channel info");
            }

            CityChannelManager.getInstance().fetchChannelInfoAsync(channel, new CityChannelManager.ItemCallback() {
                @Override
                public void onItem(ItemData itemData) {
                    // Captures more from the call that started the fetch, so each result is merged
                    // the way its own request asked.
                    onContentsLoaded(more, itemData);
                }
            });

            Logger.info("invoked...");
        } catch (Throwable e) {
            Logger.info(e);
            finishRefresh(false);
        }
    }

    /**
     * Opens the picker with the loaded city data and the stored city. A selection goes to
     * applyCity, which does its own checks. A null data result just logs.
     */
    private void showCityPicker(final CityData data) {
        try {
            if (data == null) {
                Logger.error("no data");
                return;
            }

            final CityPickerDialog dialog = new CityPickerDialog(getContext());
            dialog.setData(data, city);

            dialog.setListener(new CityPickerDialog.CitySelectListener() {
                @Override
                public void onCitySelected(String city) {
                    applyCity(city);
                }
            });

            dialog.show();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Reached from the switch-city button. The city list is loaded asynchronously, and the picker
     * opens only from that callback.
     */
    private void loadChannelInfo() {
        Logger.info("in");

        CityChannelManager.getInstance().loadCities(new CityChannelManager.CityCallback() {
            @Override
            public void onCities(CityData data) {
                Logger.info("out: " + data);

                showCityPicker(data);
            }
        });
    }

    /**
     * Ignores an empty city, one equal to the stored city, and any channel that does not report
     * isLocal. Otherwise it stores the city in the channel, tells the listener, empties the list
     * and starts a refresh.
     */
    private void applyCity(final String city) {
        try {
            if (!StringUtil.isNotEmpty(city)) {
                Logger.error("bad city");
                return;
            }

            if (city.equals(this.city)) {
                Logger.error("NOT changed: " + this.city);
                return;
            }

            if (!channel.isLocal()) {
                Logger.error("NOT locality: " + channel);
                return;
            }

            channel.setLocal(city);

            notifyListenerCity(city);

            // Cleared before the refresh starts, so the old city's articles are not shown while
            // the new fetch is in flight.
            items.clear();
            adapter.notifyDataSetChanged();

            recyclerView.startRefresh();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void updateTopBarVisibility() {
        try {
            // Also hides the bar when no channel is set yet, which is the case right after
            // construction.
            if (channel != null && channel.isLocal()) {
                cityTopBar.setVisibility(View.VISIBLE);
            } else {
                cityTopBar.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private boolean canInsertRewardAd() {
        // The only gate is the ad configuration for slot "3". The position and the ad itself are
        // chosen later in onContentsLoaded.
        if (!ConfigManager.getInstance().isAdAllowed("3")) {
            Logger.info("false: not enabled");
            return false;
        }

        Logger.info("true");
        return true;
    }

    /**
     * Public entry for the host. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, so that case still refreshes. A value of 3 means the user has scrolled, and
     * the call returns without refreshing.
     */
    public void refresh() {
        try {
            Logger.info("in");

            // An empty list always starts a refresh. A non-empty list refreshes only while not yet
            // refreshed and only while the list is at its top (no first completely visible item below 0).
            if (!items.isEmpty()) {
                if (refreshed) {
                    Logger.error("already refreshed");
                    return;
                }

                final int firstCompleted = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstCompleted > 0) {
                    Logger.info("scrolled, do NOT refresh");
                    return;
                }
            }

            Logger.info("invoke refresh!");
            recyclerView.startRefresh();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void postItemToListener(final ItemData.Article article) {
        // Like the other helpers, it defers the callback through AppContext.post and skips it if
        // no listener is set by then.
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onItemPosted(article);
                }
            }
        });
    }

    private void postCityToListener(final String city) {
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCityPosted(city);
                }
            }
        });
    }

    /**
     * Order matters: the recycler must be found before the layout manager, adapter and pull views
     * are attached, and cityTopBar must be found before updateTopBarVisibility reads it.
     */
    private void initViews(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.channel_contents, null));

        recyclerView = findViewById(R.id.cc_recycler);

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ContentsAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setRefreshEnabled(true);
        recyclerView.setLoadMoreEnabled(true);

        // Both gestures go through loadChannelContents. Only the flag differs: false for a
        // pull-down, true for the footer.
        recyclerView.setPullListener(new PullListener() {
            @Override
            public void onRefresh() {
                loadChannelContents(false);
            }

            @Override
            public void onLoadMore() {
                Logger.info("in");
                loadChannelContents(true);
            }
        });

        final DividerItemDecoration decor = new DividerItemDecoration(getContext(),
                layoutManager.getOrientation());
        // Rows are separated by a drawable divider between items rather than by margins inside the
        // row layouts.
        decor.setDrawable(context.getResources().getDrawable(R.drawable.transparent_divider));
        recyclerView.addItemDecoration(decor);

        // The pull view takes these custom header and footer views for its refresh and load-more
        // states.
        recyclerView.setRefreshHeadView(new RefreshHeadView(context));
        recyclerView.setRefreshMoreView(new LoadMoreView(context));

        cityTopBar = findViewById(R.id.cc_city_top_bar);
        findViewById(R.id.cc_switch_city).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View view) {
                loadChannelInfo();
            }
        });

        updateTopBarVisibility();
    }

    public UCChannelContentsView(@NonNull Context context) {
        super(context);

        initViews(context);
    }

    public UCChannelContentsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public UCChannelContentsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public UCChannelContentsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews(context);
    }

    /**
     * A null channel is ignored. The same id only swaps the stored object and keeps the items,
     * refreshed flag and top bar. A new id clears the list, allows the next refresh() to load and
     * updates the top bar, but starts no load by itself.
     */
    public void setChannel(final ChannelInfo channel) {
        if (channel == null) {
            Logger.error("bad channel");
            return;
        }

        final ChannelInfo old = this.channel;
        this.channel = channel;

        if (old != null && old.getId() == channel.getId()) {
            Logger.info("no change");
        } else {
            Logger.info(String.format("id changed!! %s --> %s", old, channel));
            items.clear();
            adapter.notifyDataSetChanged();
            refreshed = false;

            // update channel top bar
            updateTopBarVisibility();
        }
    }

    /**
     * Replaces any earlier listener. Callbacks already posted will use whichever listener is set
     * when they run.
     */
    public void setClient(ContentsListener listener) {
        this.listener = listener;
    }
}
