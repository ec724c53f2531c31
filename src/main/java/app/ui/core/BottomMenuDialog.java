/*
 * Shows menu items in a four-column grid anchored to the bottom of the window, full width and as
 * tall as its content, and dismissed by a touch outside. Each item added is given this dialog
 * first, and then its view is moved into the grid.
 */
package app.ui.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridLayout;

import app.ui.core.util.ViewUtils;

/**
 * The bottom menu: a grid of BottomMenuItems at the bottom of the screen. addItem hands the item
 * this dialog, so an item's click handler finds its dialog through BottomMenuItem.getDialog().
 */
public class BottomMenuDialog extends Dialog {

    private static final int COLUMNS = 4;

    private final GridLayout grid;

    public BottomMenuDialog(Context context, int themeResId) {
        super(context, themeResId);
        grid = new GridLayout(getContext());
        grid.setColumnCount(COLUMNS);
        setContentView(grid);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
    }

    public void addItem(BottomMenuItem item) {
        item.setDialog(this);
        // The item's root view may still have a parent, and adding a view that already has one
        // throws, so it is detached first.
        ViewUtils.detachFromParent(item.getRootView());
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        // Width 0 with column weight 1 makes the four columns share the row width equally.
        params.width = 0;
        grid.addView(item.getRootView(), params);
    }
}
