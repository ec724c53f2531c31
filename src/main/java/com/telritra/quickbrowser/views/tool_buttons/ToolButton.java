/*
 * A square-minimum, centred, clickable text button for the toolbar under a tab; subclasses
 * override reset() to redraw their state, and the host calls it each time the button goes back on
 * the toolbar.
 */
package com.telritra.quickbrowser.views.tool_buttons;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import app.ui.core.util.ViewUtils;

/**
 * A button of the toolbar under a tab. reset() shows its current state again; the host calls it
 * each time the button is put on the toolbar.
 */
public class ToolButton extends TextView {

    public ToolButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // At least 48 dp in both directions, so even a short label keeps a full touch target.
        setMinWidth(ViewUtils.dp(48));
        setMinHeight(ViewUtils.dp(48));
        setClickable(true);
    }

    public ToolButton(Context context, int label) {
        this(context);
        setText(label);
    }

    public void reset() {
        // Drops a pressed look left from before the button was taken off the toolbar.
        setPressed(false);
    }
}
