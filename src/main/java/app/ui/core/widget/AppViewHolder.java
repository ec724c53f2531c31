/*
 * Base class for list rows: an adapter calls the final bind with a position, and each subclass
 * fills its views in bindData. LoadCallback carries a book's details first and then its cover.
 */
package app.ui.core.widget;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.core.home.model.Book;

/**
 * A list row that fills itself in bindData.
 */
public abstract class AppViewHolder extends RecyclerView.ViewHolder {

    /**
     * The answer of AppSettings.loadBook: the book's details, then its cover.
     */
    public interface LoadCallback {
        void onInfoLoaded(Book book);

        void onCoverLoaded(Book book, Bitmap bitmap);
    }

    public AppViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Final, so every row is filled through bindData alone.
     */
    public final void bind(int position) {
        bindData(position);
    }

    public abstract void bindData(int position);

    public View findItemView(int id) {
        return itemView.findViewById(id);
    }

    /**
     * This is RecyclerView's adapter position, which is NO_POSITION while the row has no settled
     * place.
     */
    public int getItemPosition() {
        return getAdapterPosition();
    }
}
