/*
 * An ImageView that starts with a placeholder drawable and swaps in a cover through setCover.
 */
package com.telritra.quickbrowser.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A book cover; shows the placeholder cover until a real one is set.
 */
public class BookCoverView extends ImageView {

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills the whole view and crops whatever overflows.
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(com.telritra.quickbrowser.R.drawable.book_cover_default);
    }

    public void setCover(Drawable cover) {
        // Null clears the image rather than bringing the placeholder back.
        setImageDrawable(cover);
    }
}
