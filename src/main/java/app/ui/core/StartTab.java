/*
 * Browses the bookmark tree from BookmarkManager. Each row is a child of the current folder, and
 * the title shows the folder's name or, at the top, the bookmarks title. A folder row descends
 * into that folder, and a site row goes to BrowserActivity.openBookmark. Back climbs to the parent
 * folder until the top, then falls back to the base tab behaviour.
 */
package app.ui.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.bookmark.BookmarkManager;
import app.bookmark.BookmarkNode;

import com.telritra.quickbrowser.BrowserActivity;
import com.telritra.quickbrowser.R;


/**
 * The start page: the bookmarks, one folder at a time. A site opens in a web tab; back leaves a
 * folder for its parent.
 */
public class StartTab extends ListTab {
    public TextView titleView;
    public BookmarkNode folder;

    public StartTab(TabHost tabHost, TabOptions options) {
        super(tabHost, options, R.string.tab_bookmarks);
        titleView = view.findViewById(R.id.tab_list_title);
        showFolder(null);
    }

    /**
     * Lists the children of folder, or the top bookmarks for null.
     */
    public void showFolder(BookmarkNode folder) {
        this.folder = folder;
        titleView.setText(folder == null ? getContext().getString(R.string.tab_bookmarks) : folder.getName());
        list.removeAllViews();
        // With no folder, the children of id 0 are listed.
        for (BookmarkNode node : BookmarkManager.getInstance().getChildren(folder == null ? 0 : folder.getId())) {
            // Folders get an empty subtitle; sites show their URL.
            View row = addRow(node.getName(), node.isFolder() ? "" : node.getUrl());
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
        // Back is always available inside a folder, since it leads to the parent.
        return folder != null || super.canGoBack();
    }

    @Override
    public void goBack() {
        if (folder != null) {
            showFolder(folder.getParentNode());
        } else {
            super.goBack();
        }
    }
}
