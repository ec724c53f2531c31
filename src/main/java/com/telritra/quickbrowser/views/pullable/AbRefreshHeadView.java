/*
 * The header's single content view has a layout height that serves as its visible height. Only
 * PullRecyclerView, in the same package, changes it, through setVisibleHeight. getContentHeight
 * gives the full height that startRefresh opens to. pull start and pull release surround each
 * drag, refreshing marks a running refresh, succeeded or failed mark its end, and normal follows
 * once the header folds.
 */
package com.telritra.quickbrowser.views.pullable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The header PullRecyclerView keeps above its items. It is hidden (height 0) at rest, grows while
 * the list is pulled down, and shows its whole content while refreshing. Subclasses give the
 * content and show the states.
 */
public abstract class AbRefreshHeadView extends FrameLayout {
    private final View content;

    public AbRefreshHeadView(Context context) {
        super(context);
        // Called from the constructor, before the subclass's own field initialisers have run, so
        // it must not rely on them.
        content = createContentView(context);
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    public View findView(int id) {
        return content.findViewById(id);
    }

    int getVisibleHeight() {
        return content.getLayoutParams().height;
    }

    void setVisibleHeight(int height) {
        // Negative heights become 0, and requestLayout makes the new height take effect.
        content.getLayoutParams().height = Math.max(0, height);
        content.requestLayout();
    }

    int getContentHeight() {
        // Measured with no limits, so the result is the full natural height whatever the visible
        // height is.
        content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return content.getMeasuredHeight();
    }

    public abstract View createContentView(Context context);

    /** How far (px) the header must be pulled for a release to refresh. */
    public abstract int getRefreshDistance();

    public abstract void onNormal();

    public abstract void onPullStart();

    public abstract void onPullRelease();

    public abstract void onRefreshing();

    public abstract void onRefreshFailed();

    public abstract void onRefreshSucceeded();
}
