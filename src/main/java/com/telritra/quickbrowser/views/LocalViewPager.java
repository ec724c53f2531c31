/*
 * A plain ViewPager subclass that adds no behaviour of its own.
 */
package com.telritra.quickbrowser.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of in-page channels.
 */
public class LocalViewPager extends ViewPager {

    public LocalViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the pager is inflated from layout XML.
     */
    public LocalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
