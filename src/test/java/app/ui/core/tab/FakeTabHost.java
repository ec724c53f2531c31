/*
 * Gives ItemData tests a host that is also ItemData's tab store. openTab inserts a tab next to its
 * parent and, for background tabs, makes the parent current again. switchToTab sets the current
 * tab directly. saveRecord and loadRecord keep the saved bytes in the public record field, so a
 * test can hand them to another host. onTabRefresh counts its calls in refreshes. The remaining
 * callbacks do nothing or return empty lists, null or false.
 */
package app.ui.core.tab;

import android.content.Context;
import android.net.Uri;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import app.ui.core.BottomMenuItem;
import app.ui.core.WebTab;
import app.ui.core.util.AppContext;

import com.telritra.quickbrowser.download.Download;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton_Tabs;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab host for the tests: it opens tabs into its ItemData the way BrowserActivity does and
 * keeps their record.
 */
public class FakeTabHost implements Tab.TabHost, ItemData.TabStore {
    public final Context context;
    /**
     * Passes this host as the store, so the list saves and restores through saveRecord, loadRecord
     * and restoreTab here. As a field initializer it runs before the constructor body.
     */
    public final ItemData tabs = new ItemData(this);
    public byte[] record;
    public int refreshes;

    public FakeTabHost(Context context) {
        this.context = context;
        // Runs after tabs is already built by its field initializer.
        AppContext.init(context);
    }

    @Override public Context getContext() { return context; }
    @Override public void setToolbarHeight(int height, boolean anim) { }
    @Override public boolean onShowFileChooser(Tab tab, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) { return false; }
    @Override public void onTabActivated(Tab tab) { }
    @Override public RelativeLayout getHomeFloatLayer() { return null; }
    @Override public List<BottomMenuItem> buildMenuItems() { return new ArrayList<>(); }
    @Override public void showMenu(List<BottomMenuItem> items) { }
    @Override public void startScanForCallback(ScanCallback callback) { }
    @Override public void onHomeRequested() { }
    /**
     * A real tabs button bound to this host's list.
     */
    @Override public ToolButton createTabsButton() { return new ToolButton_Tabs(context, tabs); }
    @Override public boolean isPrivateModeActive() { return false; }
    @Override public Window getWindow() { return null; }
    @Override public void onTabRefresh(Tab tab) { refreshes++; }
    @Override public void onBannerEnabledChanged(boolean enabled) { }
    @Override public void switchToTab(Tab tab) { tabs.setCurrent(tab); }
    @Override public void openNewHomeTab(Tab parent, Tab.TabOptions options) { }
    @Override public void onDownloadRequested(Tab tab, Download download) { }

    @Override
    public void openTab(Tab parent, Tab tab) {
        // Places the tab beside its parent as its options say.
        tabs.insert(parent, tab, tab.getOptions().adjacent);
        // A tab opened in the background gives the current place back to its parent.
        if (tab.getOptions().background) {
            tabs.setCurrent(parent);
        }
    }

    @Override
    public void openNewWebTab(Tab parent, String url, Tab.TabOptions options) {
        WebTab tab = new WebTab(this, options);
        tab.openUrlInTab(url);
        openTab(parent, tab);
    }

    @Override
    public Tab restoreTab(ChannelInfo info) {
        // Only type 2 becomes a WebTab. Any other type, or a WebTab whose loadRecord fails, gives
        // null, so that entry is not restored.
        Tab tab = info.getType() == 2 ? new WebTab(this, null) : null;
        return tab != null && tab.loadRecord(info) ? tab : null;
    }

    /**
     * Keeps the array itself, so a second host can be given the same bytes.
     */
    @Override public void saveRecord(byte[] data) { record = data; }
    @Override public byte[] loadRecord() { return record; }
}
