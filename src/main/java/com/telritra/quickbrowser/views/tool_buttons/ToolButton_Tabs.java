/*
 * A toolbar button that shows the tab count from the ItemData it is given; the number is read
 * again only when reset() runs.
 */
package com.telritra.quickbrowser.views.tool_buttons;

import android.content.Context;

import app.ui.core.tab.ItemData;

import com.telritra.quickbrowser.R;

/**
 * The tabs button: shows how many tabs are open.
 */
public class ToolButton_Tabs extends ToolButton {
    public final ItemData tabs;

    public ToolButton_Tabs(Context context, ItemData tabs) {
        super(context);
        this.tabs = tabs;
        setBackgroundResource(R.drawable.tab_count_box);
        setContentDescription(context.getString(R.string.tab_tabs));
        // Called here so the count shows as soon as the button is built, not only once the host
        // first calls reset.
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        // The count is read from tabs when reset runs, so a change in tabs shows only after the
        // next reset.
        setText(String.valueOf(tabs.getCount()));
    }
}
