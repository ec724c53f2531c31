/*
 * Builds the shelf page once in loadContent. It inflates the layout, links the import button to
 * BookImportPage and adds one grid section whose taps open the book. onShow reloads the recent
 * books from AppSettings each time, so the grid reflects the shelf as stored at that moment.
 */
package app.home;

import androidx.annotation.NonNull;

import android.view.View;

import app.ui.core.ClickListener;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.reading.BookGridView;

/**
 * The shelf channel: the books opened or imported lately, most recent first, and the entry to
 * the import page.
 */
public class RecentBooksTab extends BasePage {

    /**
     * Null until loadContent runs. An onShow before that fails inside the try, and the error is
     * only logged.
     */
    private BookGridView.Section shelf;

    public RecentBooksTab(@NonNull PageHost host) {
        super(host);
    }

    @Override
    public String title() {
        return getString(R.string.tab_recent_books);
    }

    @Override
    public void loadContent() {
        inflateLayout(R.layout.recent_books);
        findView(R.id.recent_import).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                startPage(BookImportPage.class, null, 0);
            }
        });
        BookGridView grid = findView(R.id.recent_grid);
        shelf = grid.addSection(title(), book -> openBook(book));
        // Fills the section right away instead of waiting for the first onShow.
        onShow();
    }

    @Override
    public void onShow() {
        try {
            shelf.setBooks(AppSettings.getInstance().getRecentBooks());
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onHide() {
    }
}
