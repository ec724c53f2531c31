/*
 * Novels channel page that inflates the novels layout during construction and wires a search entry
 * that opens SearchFragment through the host. It shows a BookGridView with a recommended section
 * and a top section, both filled from BookRepository. Tapping a book in either section opens it
 * through openBookTop. A config flag can hide the grid and show a text view instead; the sections
 * are still created and loaded in that case.
 */
package app.home;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.core.ClickListener;
import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;
import app.ui.core.config.AppConfig;
import app.ui.core.home.model.Book;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.reading.BookGridView;

import java.util.List;

public class NovelsTab extends BasePage {

    public TextView hotText;
    public BookGridView grid;

    public BookGridView.Section recommendSection, topSection;

    public NovelsTab(@NonNull PageHost host) {
        super(host);
    }

    @Override
    public String title() {
        return getString(R.string.tab_novels);
    }

    @Override
    public void loadContent() {
        // Called from the BasePage constructor; the layout must be inflated before initViews looks
        // up its views.
        inflateLayout(R.layout.novels);

        initViews();
    }

    /**
     * Builds a centered, equal-width text tab with a rounded transparent background and a theme
     * stroke color, appends it to the novels index bar and returns it. Any failure is logged and
     * null is returned.
     */
    private View addTab(String title) {
        try {
            Context context = getContext();
            Resources.Theme theme = context.getTheme();

            TextView indexItem = new TextView(getContext());

            indexItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            int textColor = ViewUtils.getAttrColor(theme, R.attr.colorText, 0);
            ViewUtils.applyTextColor(context, indexItem, textColor);

            // 10 dp of top and bottom padding, converted to pixels for the current display.
            int padding = ViewUtils.dpToPx(10);

            indexItem.setPadding(0, padding, 0, padding);
            indexItem.setGravity(Gravity.CENTER);

            GradientDrawable gd = new GradientDrawable();

            // The stroke width is 2 raw pixels, not dp.
            gd.setStroke(2, ViewUtils.getThemeColor(context, theme, R.attr.colorStroke, 0));
            gd.setColor(Color.TRANSPARENT);
            gd.setCornerRadius(ViewUtils.dpToPx(5));

            indexItem.setBackground(gd);

            indexItem.setText(title);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.weight = 1;
            llp.setMarginStart(ViewUtils.dpToPx(5));
            llp.setMarginEnd(ViewUtils.dpToPx(5));

            LinearLayout layout = (LinearLayout) findView(R.id.novels_index_bar);

            layout.addView(indexItem, llp);

            return indexItem;
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    private void initViews() {
        findView(R.id.novels_search).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                Logger.info("in");
                // No arguments and request code 0; the host forwards this to its own page-opening
                // call.
                startPage(SearchFragment.class, null, 0);
            }
        });

        grid = (BookGridView) findView(R.id.novels_grid);

        hotText = (TextView) findView(R.id.tv_novel);

        /*
        表示隐藏热书内容
         */
        if (0 == AppConfig.getInt("hot_enable")) {
            // A hot_enable value of 0 hides the grid and shows hotText in its place.
            grid.setVisibility(View.GONE);
            hotText.setVisibility(View.VISIBLE);
        }

        // Null items are ignored, and errors while opening a book are logged rather than passed
        // back to the grid.
        BookGridView.EventListener eventListener = item -> {
            if (item != null) {
                try {
                    openBookTop(item);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        };

        // Sections appear in call order: recommended first, then top.
        recommendSection = grid.addSection(getString(R.string.recommended_novels), eventListener);
        topSection = grid.addSection(getString(R.string.top_novels), eventListener);

        BookRepository.getInstance().loadRecommended(new BookRepository.RecommendListener() {
            @Override
            public void onRecommendedLoaded(List<Book> list) {
                try {
                    Logger.info("recommended result: " + (list == null ? "null" : list.size()));
                    // A null or empty result leaves the section unchanged.
                    if (list != null && !list.isEmpty()) {
                        recommendSection.setBooks(list);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        BookRepository.getInstance().loadTop(new BookRepository.TopListener() {
            @Override
            public void onTopLoaded(List<Book> list) {
                Logger.info("top result: " + (list == null ? "null" : list.size()));
                if (list != null && !list.isEmpty()) {
                    // Top books go through setTopBooks rather than setBooks.
                    topSection.setTopBooks(list);
                }
            }
        });
    }
}
