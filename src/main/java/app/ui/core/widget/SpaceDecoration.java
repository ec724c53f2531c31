/*
 * Gives every list item the same margin on all four sides.
 */
package app.ui.core.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the given space, in pixels, between list items.
 */
public class SpaceDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Half of the space goes on each side, so neighbours together make the whole gap: space 16
        // gives 8 per side, 16 between items and 8 at the list's edges.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }
}
