/*
 * Static helpers for views: density conversion, screen and status-bar sizes, theme attribute
 * lookups, layout params, the keyboard, window brightness and property animations. Many methods
 * are aliases of one implementation, so a change belongs in the method they call. The fade helpers
 * share the fadeOuts map: fadeOut records its running animator there, and a fadeIn of the same
 * view cancels it first, so a quick hide-then-show ends visible. Brightness reaches the window
 * through the activity found behind the view's context.
 */
package app.ui.core.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

/** View, theme, size and animation helpers shared by the screens. */
public final class ViewUtils {

    /** Told when an animation of a view has ended. */
    public abstract static class AnimationEndListener {
        public abstract void onAnimationEnd(View view);
    }

    private ViewUtils() {
    }

    public static int dpToPx(float dp) {
        // Uses the system resources' density, so no context is needed; e.g. 16 dp at density 2.75
        // gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenWidth(Context ctx) {
        return getScreenWidth(ctx);
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static int statusBarHeight(Context ctx) {
        // status_bar_height is the framework's own dimen, looked up by name; the result is 0 when
        // the system lacks it.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showToast(Context ctx, int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context ctx, CharSequence text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /** The resource id that a theme attribute points at, or def. */
    public static int resolveThemeAttribute(Resources.Theme theme, int attr, int def) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, references are followed to the end. A result without a resource
        // id, such as a literal color, gives def.
        return theme.resolveAttribute(attr, tv, true) && tv.resourceId != 0 ? tv.resourceId : def;
    }

    public static int getAttrColor(Resources.Theme theme, int attr, int def) {
        TypedValue tv = new TypedValue();
        if (!theme.resolveAttribute(attr, tv, true)) {
            return def;
        }
        // A literal color in the theme is returned as it is. Otherwise the attribute must point at
        // a color resource, which is read with the theme so that theme-dependent colors resolve.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        return tv.resourceId != 0 ? theme.getResources().getColor(tv.resourceId, theme) : def;
    }

    public static int getAttrColor(Context ctx, Resources.Theme theme, int attr, int def) {
        return getAttrColor(theme, attr, def);
    }

    public static int getThemeColor(Context ctx, Resources.Theme theme, int attr, int def) {
        return getAttrColor(theme, attr, def);
    }

    public static int resolveAttrColor(Context ctx, Resources.Theme theme, int attr, int def) {
        return getAttrColor(theme, attr, def);
    }

    public static void setTextColor(Context ctx, TextView view, int color) {
        view.setTextColor(color);
    }

    public static void applyTextColor(Context ctx, TextView view, int color) {
        view.setTextColor(color);
    }

    public static void detachFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            // Only a ViewGroup parent can release the child; a view without a parent is left as it
            // is.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    public static void removeFromParent(View view) {
        detachFromParent(view);
    }

    public static void removeChild(ViewGroup parent, View child) {
        if (parent != null && child != null) {
            parent.removeView(child);
        }
    }

    /** Readies a view that came from elsewhere to be added to another parent. */
    public static void prepareView(View view) {
        // addView throws while the view still has a parent, so detaching is all that is needed.
        detachFromParent(view);
    }

    /** Layout params in pixels; -200 leaves that size as it is. */
    public static void setLayout(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view not yet placed in a layout has no params. It starts from MATCH_PARENT by
        // WRAP_CONTENT, so setLayout(v, -200, 100) gives such a view full width and 100 px height.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // -200 marks a size to keep; it cannot clash with the framework constants MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2), which stay passable.
        if (width != -200) {
            lp.width = width;
        }
        if (height != -200) {
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    public static void setSize(View view, int width, int height) {
        setLayout(view, width, height);
    }

    /** The banner's place below the page text: its width and height, -200 keeping one as it is. */
    public static void setPosition(View view, int width, int height) {
        setLayout(view, width, height);
    }

    public static void setBannerLayout(View view, int width, int height) {
        setLayout(view, width, height);
    }

    public static void measure(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measures with at most the screen width and an unbounded height, so afterwards
        // getMeasuredHeight tells how tall the view wants to be at that width. The view is
        // measured only, not laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(view.getContext()), View.MeasureSpec.AT_MOST), spec);
    }

    public static Rect getBounds(View view) {
        return new Rect(0, 0, view.getWidth(), view.getHeight());
    }

    public static void showKeyboard(View view) {
        // Focus comes first because showSoftInput targets the focused view; SHOW_IMPLICIT is a
        // request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Only the view's window token is used, so any view in the same window will do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static Window window(View view) {
        // Walks the context wrappers to the activity. A view from a non-activity context has no
        // window here, so setBrightness then does nothing and getWindowBrightness returns -1.
        Activity activity = view == null ? null : AppContext.getActivity(view.getContext());
        return activity == null ? null : activity.getWindow();
    }

    /** The window's brightness in percent, or -1 when it follows the system. */
    public static int getWindowBrightness(View view) {
        Window w = window(view);
        // A negative screenBrightness, as BRIGHTNESS_OVERRIDE_NONE is, means the system setting
        // applies.
        if (w == null || w.getAttributes().screenBrightness < 0) {
            return -1;
        }
        // The window stores brightness as 0 to 1; e.g. 0.5 reads as 50.
        return Math.round(w.getAttributes().screenBrightness * 100);
    }

    public static int getBrightness(View view) {
        return getWindowBrightness(view);
    }

    /** Sets the window's brightness in percent; -1 follows the system. */
    public static void setBrightness(View view, int percent) {
        Window w = window(view);
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            // E.g. 75 gives 0.75, and any negative percent restores the system setting.
            lp.screenBrightness = percent < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : percent / 100f;
            w.setAttributes(lp);
        }
    }

    /** The fade-outs still running, so that a fade-in of the same view can stop them. */
    private static final Map<View, Animator> fadeOuts = new WeakHashMap<>();

    private static Animator animate(final View view, long duration, String prop, float from, float to,
                                    final AnimationEndListener listener) {
        // The named property is set through the view's setter, such as setAlpha, setTranslationY
        // or setRotation. The end listener also fires when the animation is cancelled, because
        // onAnimationEnd follows onAnimationCancel.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, prop, from, to);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd(view);
                }
            }
        });
        anim.start();
        return anim;
    }

    public static void fadeIn(View view, long duration, AnimationEndListener listener) {
        Animator fadeOut = fadeOuts.remove(view);
        if (fadeOut != null) {
            // Listeners are removed before cancel because cancelling still fires onAnimationEnd,
            // which would hide and reset the view right after it was made visible here.
            fadeOut.removeAllListeners();
            fadeOut.cancel();
        }
        view.setVisibility(View.VISIBLE);
        // Starts from 0 whatever the current alpha, so a half-faded view first jumps to fully
        // clear.
        animate(view, duration, "alpha", 0f, 1f, listener);
    }

    public static void fadeOut(final View view, long duration, final AnimationEndListener listener) {
        fadeOuts.put(view, animate(view, duration, "alpha", 1f, 0f, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(View v) {
                // At the end the view is gone and its alpha is back at 1, so a later plain
                // setVisibility(VISIBLE) shows it fully. The map entry is dropped so that fadeIn
                // finds nothing to cancel.
                fadeOuts.remove(v);
                v.setVisibility(View.GONE);
                v.setAlpha(1f);
                if (listener != null) {
                    listener.onAnimationEnd(v);
                }
            }
        }));
    }

    /** Places a view at fromX and slides it from fromY to toY, given as fractions of its size. */
    public static void animateIn(View view, long duration, float fromX, float toX, float fromY, float toY,
                                 AnimationEndListener listener) {
        view.setVisibility(View.VISIBLE);
        // Only Y moves; X is set once, to fromX times the width. Fractions scale with the current
        // size, so fromY 1 on a 200 px view starts 200 px below its place, and a view that is not
        // yet laid out does not move.
        view.setTranslationX(fromX * view.getWidth());
        animate(view, duration, "translationY", fromY * view.getHeight(), toY * view.getHeight(), listener);
    }

    public static void animateOut(View view, long duration, float fromX, float toX, float fromY, float toY,
                                  AnimationEndListener listener) {
        // X is placed at toX before the slide, and visibility stays as it is, so hiding the view
        // is left to the listener.
        view.setTranslationX(toX * view.getWidth());
        animate(view, duration, "translationY", fromY * view.getHeight(), toY * view.getHeight(), listener);
    }

    /** Turns a view round and round, one turn per period ms. */
    public static void spin(View view, long period) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        anim.setDuration(period);
        // Infinite repeats with linear timing give an even, unbroken rotation.
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    public static void startRotation(View view, long period) {
        spin(view, period);
    }

    public static int pxToDp(float px) {
        // E.g. 44 px at density 2.75 gives 16 dp.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
