/*
 * Shows the tabs of an ItemData in a full-screen Dialog and acts on them. refresh builds one row
 * per tab and marks the current one as selected, and it runs again after each close. Choosing or
 * creating a tab goes through the tab's tabHost and then dismisses the dialog, so every switch
 * closes the switcher.
 */
package app.ui.core.tab;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.core.util.Size;

import com.telritra.quickbrowser.R;

/**
 * The tab switcher: a full-screen list of the open tabs with their pictures. A tab is shown by a
 * tap, closed by its close button; the new tab button adds one made by the factory.
 */
public class ChannelData extends Dialog {

    public interface TabFactory {
        Tab createTab(ChannelData channelData);
    }

    public final ItemData tabs;
    public final Size size;
    public final TabFactory factory;
    public final ViewGroup list;

    /**
     * size: the size of the tab container, or null before it was laid out.
     */
    public ChannelData(Context context, ItemData tabs, Size size, TabFactory factory) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        this.tabs = tabs;
        this.size = size;
        this.factory = factory;
        setContentView(R.layout.tab_switcher);
        list = findViewById(R.id.tab_switcher_list);
        findViewById(R.id.tab_switcher_new).setOnClickListener(v -> newTab());
        refresh();
    }

    public void refresh() {
        // Rebuilds every row from scratch from a copy of the list, so it can run after any change
        // to the tabs.
        list.removeAllViews();
        for (Tab tab : tabs.getTabs()) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.tab_switcher_item, list, false);
            item.setSelected(tab == tabs.getCurrent());
            ((TextView) item.findViewById(R.id.tab_switcher_item_title)).setText(tab.getTitle());
            ImageView picture = item.findViewById(R.id.tab_switcher_item_picture);
            picture.setImageBitmap(tab.background);
            if (size != null) {
                // half the size of the tab on screen
                picture.getLayoutParams().width = size.getWidth() / 2;
                picture.getLayoutParams().height = size.getHeight() / 2;
            }
            item.setOnClickListener(v -> switchTo(tab));
            item.findViewById(R.id.tab_switcher_item_close).setOnClickListener(v -> {
                tab.close();
                refresh();
            });
            list.addView(item);
        }
    }

    public void switchTo(Tab tab) {
        tab.tabHost.switchToTab(tab);
        dismiss();
    }

    public void newTab() {
        // A null from the factory leaves everything unchanged; otherwise the tab is appended, made
        // current and shown.
        Tab tab = factory.createTab(this);
        if (tab != null) {
            tabs.add(tab, true);
            switchTo(tab);
        }
    }
}
