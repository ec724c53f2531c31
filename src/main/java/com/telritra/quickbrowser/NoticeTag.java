/*
 * A badge view, inflated from XML, that hides itself on creation.
 */
package com.telritra.quickbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The badge on a bottom menu item, given the notice path of its item (such as "/more/download");
 * nothing posts a notice, so it stays hidden.
 */
public class NoticeTag extends View {

    public NoticeTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * Ignores the path, so the view keeps the GONE visibility set in its constructor.
     */
    public void setNoticePath(String path) {
    }
}
