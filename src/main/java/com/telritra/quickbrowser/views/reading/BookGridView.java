/*
 * Stacks titled sections of books top to bottom, each added by addSection with a title line and a
 * body that follows whatever the grid already holds. The returned Section fills its body in one of
 * two ways: setBooks lays covers three to a row, and setTopBooks puts one numbered row per book.
 * Both rebuild the body from scratch on each call. Every item is built by the shared inflate
 * helper, whose click handler passes that item's Book to the listener given for its section.
 */
package com.telritra.quickbrowser.views.reading;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.core.home.model.Book;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.BookCoverView;

import java.util.List;

/**
 * Titled sections of books: a grid of covers (setBooks) or a ranked list (setTopBooks).
 */
public class BookGridView extends LinearLayout {

    /**
     * Called with the Book of the tapped item; each section holds its own listener, so sections
     * can route clicks differently.
     */
    public interface EventListener {
        void onBookClicked(Book book);
    }

    /**
     * Inner, not static: the constructor calls the enclosing view's addView, so the title and body
     * are appended below any sections added before.
     */
    public class Section {
        private final LinearLayout body;
        private final EventListener listener;

        Section(String title, EventListener listener) {
            this.listener = listener;
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            // 10 dp in pixels, truncated, e.g. 30 px at density 3; the bottom padding is half of
            // that, 15 px, to keep the title close to its body.
            int p = (int) (10 * getResources().getDisplayMetrics().density);
            titleView.setPadding(p, p, p, p / 2);
            addView(titleView);
            body = new LinearLayout(getContext());
            body.setOrientation(VERTICAL);
            addView(body);
        }

        /** Covers three to a row. */
        public void setBooks(List<Book> books) {
            // Clearing first makes a repeated call replace the books rather than add to them.
            body.removeAllViews();
            LinearLayout row = null;
            for (int i = 0; i < books.size(); i++) {
                // A new row starts at indices 0, 3, 6 and so on; index 0 always makes one, so row
                // is never null on the next line. For 7 books the rows hold 3, 3 and 1, and the
                // last book keeps one third of the width because the weight sum stays 3.
                if (i % 3 == 0) {
                    row = new LinearLayout(getContext());
                    row.setWeightSum(3);
                    body.addView(row);
                }
                // The row is passed only so the inflated root gets matching layout params; inflate
                // does not attach it, so the next line adds it.
                View item = inflate(R.layout.book_grid_item, row, books.get(i));
                // Width 0 with weight 1 of the row's 3 gives each cover an equal third, whatever
                // its content.
                row.addView(item, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }

        /** One numbered row a book. */
        public void setTopBooks(List<Book> books) {
            body.removeAllViews();
            for (int i = 0; i < books.size(); i++) {
                // The rank shown is i + 1, so the first book reads 1.
                View item = inflate(R.layout.book_top_item, body, books.get(i));
                ((TextView) item.findViewById(R.id.item_rank)).setText(String.valueOf(i + 1));
                ((TextView) item.findViewById(R.id.item_author)).setText(books.get(i).getAuthor());
                body.addView(item);
            }
        }

        /**
         * Builds one item from the given layout: sets the title, paints the cover as a plain
         * colour, and wires the click. The book is final so the click handler captures this item's
         * book, not the loop's last one.
         */
        private View inflate(int layout, ViewGroup parent, final Book book) {
            View item = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            ((TextView) item.findViewById(R.id.item_title)).setText(book.getTitle());
            BookCoverView cover = item.findViewById(R.id.item_cover);
            // A layout with no item_cover view gets no cover and does not fail.
            if (cover != null) {
                cover.setCover(new ColorDrawable(book.getCoverColor()));
            }
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBookClicked(book);
                }
            });
            return item;
        }
    }

    public BookGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical, so each section's title and body sit under the earlier ones.
        setOrientation(VERTICAL);
    }

    /**
     * Keep the returned Section to fill it; its views are already in the grid, still empty, when
     * this returns.
     */
    public Section addSection(String title, EventListener listener) {
        return new Section(title, listener);
    }
}
