package app.ui.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.bookmark.BookmarkManager;
import app.bookmark.BookmarkNode;
import app.ui.core.tab.Tab;

import com.telritra.quickbrowser.BrowserActivity;
import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import java.util.List;

/**
 * The start page: the bookmarks, one folder at a time. A site opens in a web tab; back leaves a
 * folder for its parent.
 */
public class StartTab extends Tab {
    public View view;
    public TextView titleView;
    public ViewGroup list;
    public BookmarkNode folder;
    public List<ToolButton> toolButtons;

    public StartTab(TabHost tabHost, TabOptions options) {
        super(tabHost, options);
        view = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_page, null);
        titleView = view.findViewById(R.id.tab_list_title);
        list = view.findViewById(R.id.tab_list_items);
        showFolder(null);
    }

    /**
     * Lists the children of folder, or the top bookmarks for null.
     */
    public void showFolder(BookmarkNode folder) {
        this.folder = folder;
        titleView.setText(folder == null ? getContext().getString(R.string.tab_bookmarks) : folder.getName());
        list.removeAllViews();
        for (BookmarkNode node : BookmarkManager.getInstance().getChildren(folder == null ? 0 : folder.getId())) {
            View row = HistoryTab.addRow(list, node.getName(), node.isFolder() ? "" : node.getUrl());
            ((ImageView) row.findViewById(R.id.tab_list_item_icon)).setImageDrawable(node.getIcon());
            row.setOnClickListener(v -> {
                if (node.isFolder()) {
                    showFolder(node);
                } else if (node.isSite()) {
                    ((BrowserActivity) getContext()).openBookmark(node);
                }
            });
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_bookmarks);
    }

    /**
     * The site opens in a new web tab, which takes this tab's place.
     */
    @Override
    public void openUrlInTab(String url) {
        super.openUrlInTab(url);
        close();
    }

    @Override
    public boolean canGoBack() {
        return folder != null || super.canGoBack();
    }

    @Override
    public void onReset() {
        if (folder != null) {
            showFolder(folder.getParentNode());
        } else {
            super.onReset();
        }
    }

    @Override
    public List<ToolButton> getToolButtons() {
        if (toolButtons == null) {
            toolButtons = HistoryTab.listButtons(this);
        }
        return toolButtons;
    }
}
