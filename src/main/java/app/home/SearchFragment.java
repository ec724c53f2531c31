/*
 * Runs a search screen: a query typed in the field or picked from suggested keywords or history is
 * saved to the AppSettings history, and AppSettings.search returns books through a
 * SearchBookCallback into resultItems, which ResultAdapter shows with native ads mixed in. Three
 * RecyclerViews read the outer class's lists directly: keywords (a 12-span grid filled through
 * addKeywords), historyKeywords (reloaded from AppSettings) and resultItems (books and ads). The
 * static searchCount tags each search so events from older searches are dropped. Ads are placed at
 * intervals while books arrive, and one is added at the end when a search finishes if none was
 * placed.
 */
package app.home;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.core.ClickListener;
import ads.core.ConfigManager;
import ads.core.NativeAd;
import app.ui.core.config.AppConfig;
import app.ui.core.home.model.Book;
import app.ui.core.home.model.Keyword;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;
import app.ui.core.widget.AppViewHolder;
import app.ui.core.widget.SpaceDecoration;

import com.telritra.quickbrowser.MenuButton;
import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.BookCoverView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself with AppSettings as the keyword callback in initViews, so suggested keywords
 * reach the grid through addKeywords.
 */
public class SearchFragment extends TabPage
        implements AppSettings.KeywordCallback {

    /**
     * Type for result items that are neither a Book nor a NativeAd; ResultAdapter gives them an
     * empty FrameLayout.
     */
    public static final int VIEW_TYPE_OTHER = 0;

    /**
     * Returned by getItemViewType for Book items, which are inflated from book_search_item.
     */
    public static final int VIEW_TYPE_BOOK = 1;

    /**
     * Returned for NativeAd items; their holder treats the root of book_search_item_ad as a
     * FrameLayout container.
     */
    public static final int VIEW_TYPE_AD = 2;

    /**
     * Passed as the duration of every fade of the hint bar and the result message.
     */
    public static final long ANIMATION_DURATION = 200L;

    /**
     * Static, so it is shared by all instances of this page; performSearch raises it and each
     * SearchBookCallback keeps the value it saw, which is how results of a replaced search are
     * recognised and dropped.
     */
    public static int searchCount = 0;

    /**
     * Assigned in initViews after the text and focus listeners are added; those listeners read it
     * only when they fire.
     */
    public MenuButton cleanButton;

    public EditText searchInput;

    public RecyclerView keywordRecycler;

    public KeywordAdapter keywordAdapter;

    public GridLayoutManager keywordLayoutManager;

    /**
     * Only grows, through addKeywords; KeywordAdapter and SpanSizeLookup read it by position.
     */
    public List<Keyword> keywords = new ArrayList<>();

    public RecyclerView historyRecycler;

    public HistoryAdapter historyAdapter;

    public LinearLayoutManager historyLayoutManager;

    /**
     * A copy of the AppSettings history, replaced as a whole by refreshHistory.
     */
    public List<String> historyKeywords = new ArrayList<>();

    public RecyclerView resultRecycler;

    public ResultAdapter resultAdapter;

    public LinearLayoutManager resultLayoutManager;

    /**
     * Holds Book and NativeAd objects in display order; ResultAdapter reads its size and item
     * classes directly, so each change needs a matching notify call.
     */
    public List<Object> resultItems = new ArrayList<>();

    /**
     * Keys of books already added in the current search; a book whose key is present is skipped,
     * so a book repeated within or across batches shows once.
     */
    public Set<String> seenKeys = new HashSet<>();

    /**
     * List size at which the next ad goes in while books arrive; 0 means nothing is planned yet.
     */
    public int nextAdPosition;

    /**
     * Ads added in the current search; while it is above zero, refreshResults adds no ad at the
     * end.
     */
    public int adCount = 0;

    public TextView resultMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must be set before initViews, whose findView calls look up views inside it.
        setContentLayout(R.layout.book_search);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is reloaded on each resume so entries added or cleared elsewhere show here.
        refreshHistory();
    }

    private void initViews() {
        final Context context = getPageContext();
        findView(R.id.btn_back).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                goBack();
            }
        });

        searchInput = (EditText) findView(R.id.search_input);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever its actionId, hides the keyboard and searches;
                // returning true marks the action as handled.
                ViewUtils.hideKeyboard(getPageContext(), v);
                performSearch();
                return true;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The clear button shows only while the field has focus and holds text;
                    // INVISIBLE keeps its space in the layout.
                    if (searchInput.hasFocus() && s.length() > 0) {
                        cleanButton.setVisibility(View.VISIBLE);
                    } else {
                        cleanButton.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        });
        // Same visibility rule as afterTextChanged, checked again on focus changes because the
        // text does not change then.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    Editable s = searchInput.getText();
                    if (hasFocus && s.length() > 0) {
                        cleanButton.setVisibility(View.VISIBLE);
                    } else {
                        cleanButton.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        });

        cleanButton = (MenuButton) findView(R.id.btn_clean_search);
        cleanButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Setting empty text fires afterTextChanged, which hides the button again.
                    searchInput.setText("");
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        });

        findView(R.id.search_button)
                .setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        performSearch();
                    }
                });
        AppSettings.getInstance().setKeywordCallback(this);

        keywordRecycler = (RecyclerView) findView(R.id.search_keywords_recycler);
        // Each row has 12 spans; SpanSizeLookup gives each keyword 1 to 12 of them by its length,
        // so short words share a row.
        keywordLayoutManager = new GridLayoutManager(context, 12);
        keywordLayoutManager.setSpanSizeLookup(new SpanSizeLookup());
        keywordRecycler.setLayoutManager(keywordLayoutManager);
        keywordRecycler.addItemDecoration(new SpaceDecoration(
                ViewUtils.dpToPx(5.0F)));
        keywordAdapter = new KeywordAdapter();
        keywordRecycler.setAdapter(keywordAdapter);

        historyRecycler = (RecyclerView) findView(R.id.search_history_recycler);
        historyLayoutManager = new LinearLayoutManager(getPageContext(),
                LinearLayoutManager.VERTICAL, false);
        historyRecycler.setLayoutManager(historyLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getPageContext(),
                LinearLayoutManager.VERTICAL);
        // The divider drawable is transparent, so no line shows between rows.
        divider.setDrawable(context.getResources().getDrawable(
                R.drawable.transparent_divider));
        historyRecycler.addItemDecoration(divider);
        historyAdapter = new HistoryAdapter();
        historyRecycler.setAdapter(historyAdapter);

        resultRecycler = (RecyclerView) findView(R.id.search_result_recycler);
        resultLayoutManager = new LinearLayoutManager(getPageContext(),
                LinearLayoutManager.VERTICAL, false);
        resultRecycler.setLayoutManager(resultLayoutManager);
        divider = new DividerItemDecoration(getPageContext(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(context.getResources().getDrawable(
                R.drawable.transparent_divider));
        resultRecycler.addItemDecoration(divider);
        resultAdapter = new ResultAdapter();
        resultRecycler.setAdapter(resultAdapter);

        findView(R.id.search_history_clean).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    Logger.debug("in");
                    // The history is cleared and then reloaded so the list and its bar update at
                    // once; with no entries the bar becomes GONE.
                    AppSettings.getInstance().clearHistory();
                    refreshHistory();
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        });
        resultMessage = (TextView) findView(R.id.search_result_message);
    }

    @Override
    public void addKeywords(List<Keyword> data) {
        try {
            Logger.debug("in");
            if (data == null || data.isEmpty()) {
                Logger.debug("no data");
                return;
            }

            int pos = keywords.size();
            keywords.addAll(data);
            keywordAdapter.notifyItemRangeInserted(pos, data.size());
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    /**
     * Order matters: searchCount is raised before the SearchBookCallback is built, so the new
     * callback takes the new id and callbacks from earlier searches stop matching. Empty input
     * returns before any state changes. The query goes into history and the history list is
     * refreshed before results are cleared and the request is sent.
     */
    private void performSearch() {
        try {
            String title = searchInput.getText().toString();
            if (!StringUtil.isNotEmpty(title)) {
                Logger.debug("no input");
                return;
            }
            searchCount++;
            showProgress();
            AppSettings.getInstance().addHistory(title);
            refreshHistory();
            beginSearch();
            AppSettings.getInstance().search(title,
                    new SearchBookCallback());
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    /**
     * Resets the result area for a new search: results cleared, list hidden until a batch with new
     * books arrives, spinner shown, message and hint bar hidden.
     */
    private void beginSearch() {
        try {
            clearResults();
            hideResultRecycler();
            showProgress();
            hideResultMessage();
            hideSearchHint();
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    /**
     * Runs when the current search finishes. With no results it shows the no-result message and
     * the hint bar. If no ad was placed among the books, one is added at the end; loadNativeAd may
     * add nothing, so the size is compared before and after. Example: 3 books with a planned
     * interval of 6 leave adCount at 0, so an ad is added at position 3.
     */
    private void refreshResults() {
        hideProgress();

        if (resultItems.isEmpty()) {
            showNoResult();
            showSearchHint();
            return;
        }

        if (adCount > 0) {
            return;
        }

        int pos = resultItems.size();
        loadNativeAd();
        int end = resultItems.size();
        if (end > pos) {
            resultAdapter.notifyItemInserted(pos);
        }
    }

    /**
     * Replaces the list with the current AppSettings history, tolerating a null list.
     */
    private void refreshHistory() {
        try {
            historyKeywords.clear();
            List<String> data = AppSettings.getInstance().getHistory();
            if (data != null) {
                historyKeywords.addAll(data);
            }
            historyAdapter.notifyDataSetChanged();
            findView(R.id.search_history_bar).setVisibility(historyKeywords.isEmpty() ? View.GONE
                    : View.VISIBLE);
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    /**
     * Also resets the ad plan: nextAdPosition 0 makes the first book of the next search plan an
     * ad, and adCount 0 lets refreshResults add one at the end.
     */
    private void clearResults() {
        try {
            resultItems.clear();
            seenKeys.clear();
            nextAdPosition = 0;
            resultAdapter.notifyDataSetChanged();
            adCount = 0;
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    private void showProgress() {
        View progressIcon = findView(R.id.search_progress_icon);
        progressIcon.setVisibility(View.VISIBLE);
        // Spins the icon with a period of 800; hideProgress clears that animation before hiding
        // the icon.
        ViewUtils.startRotation(progressIcon, 800L);
    }

    private void hideProgress() {
        View progressIcon = findView(R.id.search_progress_icon);
        progressIcon.clearAnimation();
        progressIcon.setVisibility(View.GONE);
    }

    /**
     * The hint bar is shown again only when a search ends with no results.
     */
    private void showSearchHint() {
        ViewUtils.fadeIn(
                findView(R.id.search_hint_bar),
                ANIMATION_DURATION, null);
    }

    private void hideSearchHint() {
        ViewUtils.fadeOut(
                findView(R.id.search_hint_bar),
                ANIMATION_DURATION, null);
    }

    private void showResultRecycler() {
        resultRecycler.setVisibility(View.VISIBLE);
    }

    private void hideResultRecycler() {
        resultRecycler.setVisibility(View.GONE);
    }

    private void showNoResult() {
        try {
            Context context = getPageContext();
            hideProgress();
            // The placeholder in this format string is filled with the current text of the field.
            String format = context.getString(R.string.warning_no_result_for);
            String title = searchInput.getText().toString();
            String message = String.format(format, title);

            showResultMessage(message);
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    private void showResultMessage(String message) {
        try {
            hideProgress();
            resultMessage.setText(message);
            // Fades in only when not yet visible, so a later message just replaces the text.
            if (resultMessage.getVisibility() != View.VISIBLE) {
                ViewUtils.fadeIn(resultMessage, ANIMATION_DURATION, null);
            }
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    private void hideResultMessage() {
        // Hidden at once: a fade-out still running would hide the message that the search shows.
        resultMessage.setVisibility(View.GONE);
    }

    /**
     * Returns null when the item is not an ad or the position is outside the list, for example -1;
     * the exception from get is caught and logged.
     */
    private NativeAd findAdAt(int position) {
        try {
            Object item = resultItems.get(position);
            if (item instanceof NativeAd) {
                return (NativeAd) item;
            }
            return null;
        } catch (Throwable e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * Same rule as findAdAt for Book items; BookViewHolder relies on the null to ignore clicks and
     * binds at positions without a book.
     */
    private Book findBookAt(int position) {
        try {
            Object item = resultItems.get(position);
            if (item instanceof Book) {
                return (Book) item;
            }
            return null;
        } catch (Throwable e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * Adds an ad to the end of resultItems and counts it, but does not notify the adapter; callers
     * do that. When ads are not allowed, creation fails or an exception is thrown, nothing is
     * added, and callers detect this by comparing the list size.
     */
    private void loadNativeAd() {
        try {
            if (!ConfigManager.getInstance()
                    .isAdAllowed("4")) {
                Logger.debug("not enabled, bye");
                return;
            }
            NativeAd ad;
            if (AppConfig.getValue("ads_enable") == 0) {
                ad = ConfigManager.getInstance().createNativeAd(null, getPageContext());
            } else {
                ad = ConfigManager.getInstance().createNativeAd(
                        "4", getPageContext());
            }
            if (ad == null) {
                Logger.error("new native ad failed");
                return;
            }
            // The width is the screen width less a 10 dp margin, and the height is three
            // quarters of it. On a 1080 px screen at density 3 this gives 1080 - 30 = 1050 and
            // 1050 * 3 / 4 = 787, with integer division.
            int w = ViewUtils.getScreenWidth(getPageContext()) - ViewUtils.dpToPx(10f);
            int h = w * 3 / 4;
            // The ad object carries its size; the view itself comes later, from load in
            // AdViewHolder.
            ad.setHeight(h);
            ad.setWidth(w);

            resultItems.add(ad);
            adCount++;
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    /**
     * Suggestion grid over the outer keywords list; each cell is a plain TextView built in code,
     * not inflated.
     */
    public class KeywordAdapter extends
            RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {

        @Override
        public int getItemCount() {
            return keywords.size();
        }

        @Override
        public void onBindViewHolder(
                @NonNull KeywordViewHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public KeywordViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            Context context = getPageContext();
            TextView label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            ViewUtils.setTextColor(context, label,
                    ViewUtils.getAttrColor(context.getTheme(),
                            R.attr.colorText, 0));
            label.setGravity(Gravity.CENTER);
            label.setPadding(ViewUtils.dpToPx(10f),
                    ViewUtils.dpToPx(5f),
                    ViewUtils.dpToPx(10f),
                    ViewUtils.dpToPx(5f));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.TRANSPARENT);
            // The outline is 1 pixel wide, since GradientDrawable stroke widths are in pixels, and
            // uses the theme text color around a transparent fill.
            background.setStroke(1, ViewUtils.resolveAttrColor(context, context.getTheme(),
                    R.attr.colorText, 0));
            background.setCornerRadius(ViewUtils.dpToPx(5f));
            label.setBackground(background);
            // MATCH_PARENT width lets the label fill all the cells its span size gives it.
            label.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new KeywordViewHolder(label);
        }

        public class KeywordViewHolder
                extends AppViewHolder {

            public KeywordViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        onKeywordClicked();
                    }
                });
            }

            private TextView getLabel() {
                return (TextView) itemView;
            }

            private void onKeywordClicked() {
                try {
                    // The position is read at click time, so the keyword matches the current list;
                    // at -1, when the holder is detached, get throws and the catch logs it. An
                    // empty word is ignored; otherwise the word is put in the field so
                    // performSearch reads it.
                    Keyword keyword = keywords.get(getAdapterPosition());
                    String title = keyword.getWord();
                    if (!StringUtil.isNotEmpty(title)) {
                        return;
                    }
                    searchInput.setText(title);
                    performSearch();
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }

            @Override
            public void bindData(int position) {
                try {
                    Keyword keyword = keywords.get(position);
                    getLabel().setText(keyword.getWord());
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        }
    }

    /**
     * History list backed by historyKeywords, which refreshHistory reloads as a whole with
     * notifyDataSetChanged.
     */
    public class HistoryAdapter extends
            RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        @Override
        public int getItemCount() {
            return historyKeywords.size();
        }

        @Override
        public void onBindViewHolder(
                @NonNull HistoryViewHolder holder, int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType) {
            return new HistoryViewHolder(
                    LayoutInflater.from(getPageContext()).inflate(
                            R.layout.book_search_history_item, parent, false));
        }

        public class HistoryViewHolder
                extends AppViewHolder {

            public TextView titleView;

            public HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = (TextView) findItemView(R.id.item_title);
                itemView.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The shown text is copied into the field and searched; performSearch then
                        // adds it to history again and refreshes this list.
                        searchInput.setText(titleView.getText());
                        performSearch();
                    }
                });
            }

            @Override
            public void bindData(int position) {
                try {
                    titleView.setText(
                            historyKeywords.get(position));
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        }
    }

    /**
     * Shows resultItems, picking a holder for each item by its class through getItemViewType.
     */
    public class ResultAdapter extends
            RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

        @Override
        public int getItemCount() {
            return resultItems.size();
        }

        @Override
        public void onBindViewHolder(
                @NonNull ResultViewHolder holder,
                int position) {
            holder.bind(position);
        }

        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_BOOK) {
                return new BookViewHolder(
                        LayoutInflater.from(getPageContext()).inflate(
                                R.layout.book_search_item, parent, false));
            } else if (viewType == VIEW_TYPE_AD) {
                return new AdViewHolder(
                        LayoutInflater.from(getPageContext()).inflate(
                                R.layout.book_search_item_ad, parent, false));
            }
            // Any type other than book or ad, VIEW_TYPE_OTHER included, gets an empty FrameLayout
            // whose holder binds nothing.
            FrameLayout view = new FrameLayout(getPageContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new EmptyViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Decides by runtime class; a position outside the list logs and falls through to
                // VIEW_TYPE_OTHER.
                Object item = resultItems.get(position);
                if (item instanceof Book) {
                    return VIEW_TYPE_BOOK;
                }
                if (item instanceof NativeAd) {
                    return VIEW_TYPE_AD;
                }
                return VIEW_TYPE_OTHER;
            } catch (Throwable e) {
                Logger.exception(e);
            }
            return VIEW_TYPE_OTHER;
        }

        public abstract class ResultViewHolder
                extends AppViewHolder {

            public ResultViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class AdViewHolder
                extends ResultViewHolder {

            public FrameLayout adContainer;

            public AdViewHolder(@NonNull View itemView) {
                super(itemView);
                adContainer = (FrameLayout) itemView;
            }

            @Override
            public void bindData(int position) {
                NativeAd ad = findAdAt(position);
                if (ad == null) {
                    return;
                }
                // The container is emptied first so a recycled holder stops showing the previous
                // ad's view; load runs on each bind, and the view is attached later in
                // AdLoadListener.onLoaded.
                adContainer.removeAllViews();
                ad.load(new AdLoadListener());
            }

            /**
             * Created inside bindData, so it records the position at bind time; each event
             * compares it with the holder's current position.
             */
            public class AdLoadListener implements NativeAd.NativeAdListener {

                // position the holder had when the ad was bound; events for a recycled holder are ignored
                public int position;

                public AdLoadListener() {
                    position = getItemPosition();
                }

                @Override
                public void onLoaded(NativeAd ad) {
                    try {
                        int pos = getItemPosition();
                        Logger.debug(String.format("in: %s/%s", pos, this.position));
                        // If the holder has since moved to another position, the loaded view
                        // belongs elsewhere and is not attached. Example: bound at 7 and now at 2,
                        // so 2 != 7 and it returns.
                        if (pos != this.position) {
                            return;
                        }

                        View adView = ad.getView();
                        if (adView == null) {
                            Logger.error("no view");
                            return;
                        }
                        adContainer.removeAllViews();
                        adContainer.addView(adView);
                    } catch (Throwable e) {
                        Logger.exception(e);
                    }
                }

                @Override
                public void onClicked(NativeAd ad) {
                    // Only logs the current and recorded positions, as onShown and onError also
                    // do.
                    int pos = getItemPosition();
                    Logger.debug(String.format("in: %s/%s", pos, this.position));
                }

                @Override
                public void onShown(NativeAd ad) {
                    int pos = getItemPosition();
                    Logger.debug(String.format("in: %s/%s", pos, this.position));
                }

                @Override
                public void onClosed(NativeAd ad) {
                    // Removes the shown view but leaves the NativeAd in resultItems, so its row
                    // stays as an empty container.
                    try {
                        int pos = getItemPosition();
                        Logger.debug(String.format("in: %s/%s", pos, this.position));
                        if (pos != this.position) {
                            return;
                        }

                        Logger.debug("remove disliked ad view");
                        adContainer.removeAllViews();
                    } catch (Throwable e) {
                        Logger.exception(e);
                    }
                }

                @Override
                public void onError(NativeAd ad) {
                    int pos = getItemPosition();
                    Logger.debug(String.format("in: %s/%s", pos, this.position));
                }
            }
        }

        public class EmptyViewHolder
                extends ResultViewHolder {

            public EmptyViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            @Override
            public void bindData(int position) {

            }
        }

        public class BookViewHolder
                extends ResultViewHolder {

            public BookCoverView coverView;

            public TextView authorView;

            public TextView titleView;

            public TextView summaryView;

            public BookViewHolder(@NonNull View itemView) {
                super(itemView);
                coverView = (BookCoverView) findItemView(R.id.item_cover);
                titleView = (TextView) findItemView(R.id.item_title);
                authorView = (TextView) findItemView(R.id.item_author);
                summaryView = (TextView) findItemView(R.id.item_summary);

                itemView.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        openBookDetail();
                    }
                });
            }

            private void openBookDetail() {
                try {
                    // Uses the position at click time; a position without a book gives null and
                    // the click is ignored.
                    Book book = findBookAt(getAdapterPosition());
                    if (book == null) {
                        return;
                    }
                    getTab().openBook(book);
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }

            @Override
            public void bindData(int position) {
                // Texts are set from the book at once, and AppSettings.loadBook may call back with
                // loaded info and a cover; orEmpty shows null fields as empty text. A null bitmap
                // leaves the current cover unchanged.
                try {
                    Book book = findBookAt(position);
                    if (book == null) {
                        return;
                    }
                    AppSettings.getInstance().loadBook(book, new AppViewHolder.LoadCallback() {
                        @Override
                        public void onInfoLoaded(Book book) {
                            try {
                                titleView.setText(
                                        StringUtil.orEmpty(book.getTitle()));
                                authorView.setText(
                                        StringUtil.orEmpty(book.getAuthor()));
                                summaryView.setText(
                                        StringUtil.orEmpty(book.getSummary()));
                            } catch (Throwable e) {
                                Logger.exception(e);
                            }
                        }

                        @Override
                        public void onCoverLoaded(Book book, Bitmap bitmap) {
                            if (bitmap != null) {
                                try {
                                    coverView.setCover(new BitmapDrawable(
                                            getPageContext().getResources(), bitmap));
                                } catch (Throwable e) {
                                    Logger.exception(e);
                                }
                            }
                        }
                    });
                    titleView.setText(
                            StringUtil.orEmpty(book.getTitle()));
                    authorView.setText(
                            StringUtil.orEmpty(book.getAuthor()));
                    summaryView.setText(
                            StringUtil.orEmpty(book.getSummary()));
                } catch (Throwable e) {
                    Logger.exception(e);
                }
            }
        }
    }

    /**
     * One instance per search; every event first checks its searchId against the static
     * searchCount.
     */
    public class SearchBookCallback
            implements AppSettings.SearchResultCallback {

        public int searchId;

        public SearchBookCallback() {
            // performSearch has already raised searchCount, so this is the new search's id.
            // Example: searches A and B get ids 1 and 2; when a late batch for A arrives, 1 != 2
            // and it is dropped.
            searchId = searchCount;
        }

        @Override
        public void onSearchFinished() {
            if (searchId != searchCount) {
                return;
            }
            refreshResults();
        }

        @Override
        public void onBooksLoaded(List<Book> data) {
            try {
                if (searchId != searchCount) {
                    return;
                }

                if (data != null && !data.isEmpty()) {
                    int pos = resultItems.size();
                    int count = 0;
                    for (Book book : data) {
                        if (book == null) {
                            continue;
                        }
                        // an ad goes in once the list reaches the planned position, then the next one is planned
                        boolean planNextAd = true;
                        // Example with an interval of 6: the first book finds nextAdPosition 0 and
                        // plans 0 + 6 = 6; books that find sizes 1 to 5 plan nothing; when the
                        // list holds 6 items an ad goes in (size 7), the next plan is 7 + 6 = 13,
                        // and the book follows the ad. If loadNativeAd adds nothing, the new plan
                        // starts from 6.
                        if (nextAdPosition > 0) {
                            if (resultItems.size() != nextAdPosition) {
                                planNextAd = false;
                            } else {
                                loadNativeAd();
                            }
                        }
                        if (planNextAd) {
                            int space = getAdInterval();
                            if (space <= 0) {
                                Logger.error("bad space: " + space);
                                space = 8;
                            }
                            nextAdPosition = resultItems.size() + space;
                            Logger.debug(String.format("next ad position: %s <- %s",
                                    nextAdPosition, space));
                        }
                        // The ad check above runs before this duplicate check, so a skipped
                        // duplicate can still add an ad or set a new plan.
                        String key = book.getKey();
                        if (seenKeys.contains(key)) {
                            continue;
                        }
                        resultItems.add(book);
                        seenKeys.add(key);
                        count++;
                    }
                    if (count > 0) {
                        // pos is the size before this batch; the range holds the books and any
                        // ad added here.
                        resultAdapter.notifyItemRangeInserted(pos, resultItems.size() - pos);
                        showResultRecycler();
                    }
                }
            } catch (Throwable e) {
                Logger.exception(e);
            }
        }

        private int getAdInterval() {
            // Asks ConfigManager for a value with the bounds 5 and 10 under the same key as the
            // ads; the caller replaces a result of 0 or less with 8.
            int interval = (int) ConfigManager.getInstance().getRandomDelay(
                    "4", 5L, 10L);
            Logger.debug("out: " + interval);
            return interval;
        }
    }

    /**
     * Maps a keyword's text length to its share of the 12-span grid.
     */
    public class SpanSizeLookup
            extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int position) {
            try {
                String label = keywords.get(position).getWord();
                // An empty word, like any exception below, gets one span.
                if (!StringUtil.isNotEmpty(label)) {
                    return 1;
                }
                // non-ASCII characters count as three units; a third of the units gives the span, kept within 1..12
                int len = 0;
                for (int i = 0; i < label.length(); i++) {
                    char ch = label.charAt(i);
                    if (ch >= 128) {
                        len += 3;
                    } else {
                        len += 1;
                    }
                }
                // Examples: "news" is 4 units, and ceil(4 / 3.0) = 2 spans; four non-ASCII
                // characters are 12 units, giving 4 spans; 13 non-ASCII characters are 39 units,
                // giving 13 spans, which are capped to 12.
                int span = (int) Math.ceil(len / 3.0);
                if (span > 12) {
                    span = 12;
                }
                return span < 1 ? 1 : span;
            } catch (Throwable e) {
                Logger.exception(e);
            }
            return 1;
        }
    }

}
