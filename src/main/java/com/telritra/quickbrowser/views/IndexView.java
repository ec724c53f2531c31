/*
 * A centred 16sp TextView whose setSelected override also restyles the text.
 */
package com.telritra.quickbrowser.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.telritra.quickbrowser.R;

/**
 * A tab label of an index bar: bold and in the accent colour while its tab is selected.
 */
public class IndexView extends TextView {

    public IndexView(Context context) {
        this(context, null);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setGravity(Gravity.CENTER);
        // Converts 8dp to pixels: at density 2 the padding is 16 px on each side.
        int p = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(p, p, p, p);
        // Goes through the override so the normal style applies from the start.
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // The selected state and the text style always change together, whoever calls setSelected.
        super.setSelected(selected);
        setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        setTextColor(getResources().getColor(selected ? R.color.index_selected : R.color.index_normal));
    }
}
