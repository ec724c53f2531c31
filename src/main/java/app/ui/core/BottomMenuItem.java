/*
 * Builds one bottom-menu entry by inflating a layout that holds a MenuButton and a NoticeTag, and
 * can also hold a BottomMenuDialog reference. The item stores itself as the button's view tag, so
 * a click handler can recover it from the clicked view through fromView. The setters pass calls on
 * to the button or the notice tag and return this for chaining. Errors during inflation are only
 * logged, which leaves the fields null, and the setters then throw NullPointerException.
 */
package app.ui.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.core.util.Logger;

import com.telritra.quickbrowser.MenuButton;
import com.telritra.quickbrowser.NoticeTag;
import com.telritra.quickbrowser.R;

public class BottomMenuItem {
    public MenuButton button;
    public RelativeLayout rootView;

    public NoticeTag noticeTag;

    public BottomMenuDialog dialog;

    public BottomMenuItem(Context context) {
        try {
            initViews(context);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    private void initViews(Context context) {
        try {
            // The layout is inflated with a null parent, so the root is detached until a caller
            // adds getRootView() to a container.
            rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bottom_menu_item, null);
            button = rootView.findViewById(R.id.menu_button);
            // This tag is what fromView reads to map the button back to this item.
            button.setTag(this);
            noticeTag = rootView.findViewById(R.id.menu_item_notice_tag);
            Logger.debug("notice tag: " + noticeTag);
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public BottomMenuDialog getDialog() {
        return dialog;
    }

    public BottomMenuItem setIcon(int icon) {
        button.setIcon(icon);
        return this;
    }

    public BottomMenuItem setOnClickListener(View.OnClickListener onClickListener) {
        button.setOnClickListener(onClickListener);
        return this;
    }

    public BottomMenuItem setNoticePath(String path) {
        noticeTag.setNoticePath(path);
        return this;
    }

    public BottomMenuItem setActive(boolean active) {
        button.setActive(active);
        return this;
    }

    public boolean isActive() {
        return button.isActive();
    }

    public boolean isEnabled() {
        return button.isEnabled();
    }

    /**
     * Returns null for a null view and for any view whose tag is not a BottomMenuItem, such as the
     * root layout, which gets no tag here.
     */
    public static BottomMenuItem fromView(View v) {
        if (v == null) return null;
        Object tag = v.getTag();
        if (tag instanceof BottomMenuItem) return (BottomMenuItem) tag;
        return null;
    }

    public void setDialog(BottomMenuDialog dialog) {
        this.dialog = dialog;
    }

    public View getRootView() {
        return rootView;
    }

    public BottomMenuItem setLabel(int label) {
        button.setLabel(label);
        return this;
    }

    public BottomMenuItem setEnabled(boolean enabled) {
        button.setEnabled(enabled);
        return this;
    }
}
