/*
 * Base for bottom sheets shown over a RelativeLayout container supplied by the host. show() wraps
 * the subclass content view in a new full-size translucent backdrop added to that container, and
 * rootLayout holds the backdrop only while it is shown. Tapping the backdrop dismisses with
 * animation and then reports to the host through attachPanel; hide() and detach() dismiss without
 * that report. Subclasses supply the content view and may hook onShown and onAttached, and context
 * and container come from the host.
 */
package app.reader.speaker;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.core.ClickListener;
import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

abstract public class OverlayPanel<C extends OverlayPanel.Host> {
    /**
     * The backdrop currently shown, or null; removeRoot clears it before removal, so a second
     * dismiss during the exit animation finds null and returns.
     */
    public RelativeLayout rootLayout;
    /**
     * Set by the constructor and nulled by detach(); getContext and getRootLayout dereference it,
     * so both need a host.
     */
    public C host;

    public OverlayPanel(@NonNull C host){
        this.host = host;
    }

    /**
     * host is cleared first. hide(false) passes notifyHost=false, so attachPanel is never reached on
     * the cleared host.
     */
    public void detach(){
        host = null;
        hide(false);
    }

    public void applyBackground(View view){
        try {
            Context context = getContext();
            Resources.Theme theme = context.getTheme();
            GradientDrawable g = new GradientDrawable();
            g.setStroke(1, ViewUtils.getAttrColor(context, theme, R.attr.colorStroke, 0));
            g.setColor(ViewUtils.getAttrColor(context, theme, R.attr.colorPrimary, 0));
            final float round = ViewUtils.dpToPx(20.0F);
            final float f = 0.0f;
            // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so the four 20 dp values round only the top corners and the bottom
            // stays square where show() aligns the sheet to the container bottom.
            g.setCornerRadii(new float[]{round, round, round, round, f, f, f, f});
            view.setBackground(g);
        }
        catch(Throwable t){
            Logger.error(t);
        }
    }

    /**
     * Searches only the subclass content view, so a subclass must assign that view before calling
     * this.
     */
    public <T extends View> T findView(int id) {
        return getContentView().findViewById(id);
    }

    /**
     * Dismisses without notifying the host; show() also uses it to clear any earlier backdrop.
     */
    public void hide(boolean animate) {
        removeRoot(false, animate);
    }

    /**
     * notifyHost: call host.attachPanel after removal. animate: slide down over 200 ms first instead
     * of removing at once.
     */
    public void removeRoot(final boolean notifyHost, boolean animate) {
        try {
            final RelativeLayout root = rootLayout;
            // The field is cleared before any removal work, so the panel counts as hidden even
            // while the exit animation runs.
            rootLayout = null;

            if(root == null){
                Logger.debug("not shown, bye");
                return;
            }

            if (!animate) {
                attachRoot(root, notifyHost);
                return;
            }

            final ViewUtils.AnimationEndListener listener = new ViewUtils.AnimationEndListener() {
                @Override
                public void onAnimationEnd(View view) {
                    try {
                        attachRoot(root, notifyHost);
                    }
                    catch(Throwable t){
                        Logger.error(t);
                    }
                }
            };
            // Only the content is animated out; the backdrop stays in the container until the end
            // callback passes it to attachRoot.
            final View view = getContentView();
            ViewUtils.animateOut(view, 200L, 0.0f, 0.0f, 0.0f, 1.0f, listener);
        }
        catch(Throwable t){
            Logger.error(t);
        }
    }

    public Context getContext(){
        return host.getContext();
    }

    public RelativeLayout getRootLayout() {
        // Returns the host's container, which is the parent of the backdrop, not the backdrop held
        // in rootLayout.
        return (host).getContainer();
    }

    public C getHost(){
        return host;
    }

    /**
     * Hands the backdrop to ViewUtils.removeFromParent and the content to ViewUtils.removeChild,
     * then runs onAttached, and calls the host's attachPanel only when notifyHost is set; a null
     * layout logs and stops.
     */
    private void attachRoot(RelativeLayout layout, boolean notifyHost) {
        try {
            if (layout == null) {
                Logger.error("bad root");
                return;
            }

            ViewUtils.removeFromParent(layout);

            ViewUtils.removeChild(layout, getContentView());
            onAttached();
            if (!notifyHost) {
                return;
            }

            getHost().attachPanel(this);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    public void onShown(){
    }

    public void onAttached(){

    }

    public abstract View getContentView();

    public boolean show() {
        try {
            Logger.debug("in");
            // Any earlier backdrop goes through removal, without notifying the host, before a new
            // one is made.
            this.hide(false);
            View content = this.getContentView();
            if (content == null) {
                Logger.debug("no content view");
                return false;
            } else {
                // The content may still sit in an earlier backdrop, such as one whose exit
                // animation has not finished, and addView requires a view with no parent.
                ViewUtils.removeFromParent(content);

                final RelativeLayout l = new RelativeLayout(this.getContext());
                rootLayout = l;
                // Translucent dim. MATCH_PARENT both ways, so the backdrop covers the whole container.
                l.setBackgroundColor(0x22222222);
                getRootLayout().addView(rootLayout, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // Full width and wrapped height, aligned to the parent's bottom.
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rootLayout.addView(content, p);
                rootLayout.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // Backdrop taps dismiss with animation and then notify the host; taps on
                        // the content land here only if the content view does not consume them.
                        removeRoot(true, true);
                    }
                });
                // onShown runs once the content is in place, so subclasses refresh their views
                // before the entrance animation starts.
                onShown();
                content.setVisibility(View.INVISIBLE);
                ViewUtils.animateIn(content, 200L, 0.0F, 0.0F, 1.0F, 0.0F, null);
                Logger.debug("out");
                return true;
            }
        } catch (Throwable t) {
            Logger.error(t);
            return false;
        }
    }


    /**
     * attachPanel is called only by removeRoot with notifyHost true, which here happens only after
     * a backdrop tap.
     */
    public interface Host {
        void attachPanel(OverlayPanel panel);

        Context getContext();

        RelativeLayout getContainer();
    }
}
