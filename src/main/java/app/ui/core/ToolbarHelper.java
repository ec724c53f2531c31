/*
 * Changes the toolbar's layout height, either at once or through a 300 ms ValueAnimator that
 * starts from the current measured height. A new request cancels any running animation first, so
 * only the latest target is applied.
 */
package app.ui.core;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sets the height of the toolbar under the tabs (TabHost.setToolbarHeight), at once or animated.
 */
public class ToolbarHelper {
    public final View toolbar;
    public ValueAnimator animator;

    public ToolbarHelper(View toolbar) {
        this.toolbar = toolbar;
    }

    public void setHeight(int height, boolean anim) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!anim) {
            applyHeight(height);
            return;
        }
        animator = ValueAnimator.ofInt(toolbar.getHeight(), height);
        animator.setDuration(300);
        // Each frame writes the animated value into the layout params and sets them again, so the
        // view is laid out anew.
        animator.addUpdateListener(animation -> applyHeight((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    private void applyHeight(int height) {
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = height;
        toolbar.setLayoutParams(lp);
    }
}
