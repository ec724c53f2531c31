/*
 * Base for tabs that show a title over a list of rows inflated from tab_list_page. Subclasses fill
 * list through addRow and wire each row's click. The title resource is kept to answer getTitle,
 * and the tool buttons are built once, on the first request: close, the host's tabs button and the
 * shared menu button.
 */
package app.ui.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.core.tab.Tab;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab that shows a titled list (tab_list_page): the history, the bookmarks or the downloads.
 */
public abstract class ListTab extends Tab {
    public View view;
    public ViewGroup list;
    public List<ToolButton> toolButtons;
    private final int title;

    public ListTab(TabHost tabHost, TabOptions options, int title) {
        super(tabHost, options);
        this.title = title;
        // Inflated with no parent; getView hands out this root.
        view = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_page, null);
        ((TextView) view.findViewById(R.id.tab_list_title)).setText(title);
        list = view.findViewById(R.id.tab_list_items);
    }

    /**
     * A row of tab_list_item under the list: the title and the line below it.
     */
    public View addRow(String title, String subtitle) {
        // Inflated against list so the row gets list's layout params, but not attached until the
        // explicit addView below.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_item, list, false);
        ((TextView) row.findViewById(R.id.tab_list_item_title)).setText(title);
        ((TextView) row.findViewById(R.id.tab_list_item_subtitle)).setText(subtitle);
        list.addView(row);
        return row;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(title);
    }

    /**
     * Close, tabs and menu.
     */
    @Override
    public List<ToolButton> getToolButtons() {
        // Built lazily and cached, so every call returns the same button objects.
        if (toolButtons == null) {
            toolButtons = new ArrayList<>();
            ToolButton close = new ToolButton(getContext(), R.string.tab_close);
            close.setOnClickListener(v -> close());
            toolButtons.add(close);
            toolButtons.add(tabHost.createTabsButton());
            toolButtons.add(WebTab.menuButton(this));
        }
        return toolButtons;
    }
}
