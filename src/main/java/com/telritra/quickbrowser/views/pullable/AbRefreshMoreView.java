/*
 * A footer holding one content view built by the subclass. PullRecyclerView calls onNormal when
 * the footer is set and onLoading when a load starts. It calls onLoadSucceeded or onLoadFailed
 * when the owner reports back, and onReset when a refresh starts.
 */
package com.telritra.quickbrowser.views.pullable;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The footer PullRecyclerView keeps below its items; subclasses give its content and show the
 * load-more states.
 */
public abstract class AbRefreshMoreView extends FrameLayout {
    private final View content;

    public AbRefreshMoreView(Context context) {
        super(context);
        // Runs from the constructor, before the subclass's field initialisers.
        content = createContentView(context);
        addView(content);
    }

    public View findView(int id) {
        return content.findViewById(id);
    }

    public abstract View createContentView(Context context);

    public abstract void onNormal();

    public abstract void onLoading();

    /** The list was refreshed: what was loaded before is gone. */
    public abstract void onReset();

    public abstract void onLoadFailed();

    public abstract void onLoadSucceeded();
}
