/*
 * Defines the base of every tab and the two contracts around it: TabHost, through which a tab
 * reaches the screen that shows it (opening and switching tabs, menus, scans, downloads), and
 * TabOptions, which say where a new tab goes and what closing it does. Subclasses supply the view
 * and may override the toolbar buttons, the title and the saved record. The defaults here give no
 * buttons, an empty title and no record. Back navigation defaults to closing: canGoBack holds only
 * for a keepCurrent tab that sits in a list, and goBack then calls close, which asks the list to
 * drop the tab before the host refreshes.
 */
package app.ui.core.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import app.ui.core.BottomMenuItem;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.download.Download;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import java.util.List;

/**
 * One page of the browser: the host shows its view and its tool buttons, the tab list
 * (ItemData) keeps it and writes its record.
 */
public abstract class Tab {

    /**
     * What a tab asks of the screen that shows it (BrowserActivity.TabHostCallbacks).
     */
    public interface TabHost {

        /**
         * Handed to startScanForCallback, which reports the scan's outcome through it.
         */
        interface ScanCallback {
            /**
             * The scanned text, or null when the scan failed or was cancelled.
             */
            void onScanned(String result);
        }

        Context getContext();

        void setToolbarHeight(int height, boolean anim);

        boolean onShowFileChooser(Tab tab, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void onTabActivated(Tab tab);

        RelativeLayout getHomeFloatLayer();

        List<BottomMenuItem> buildMenuItems();

        void startScanForCallback(ScanCallback callback);

        void onHomeRequested();

        ToolButton createTabsButton();

        boolean isPrivateModeActive();

        Window getWindow();

        void onTabRefresh(Tab tab);

        void onBannerEnabledChanged(boolean enabled);

        void switchToTab(Tab tab);

        void openNewHomeTab(Tab parent, TabOptions options);

        void openTab(Tab parent, Tab tab);

        void onDownloadRequested(Tab tab, Download download);

        /**
         * openUrlInTab calls this with adjacent set, so the new web tab lands right after the
         * calling tab.
         */
        void openNewWebTab(Tab parent, String url, TabOptions options);

        void showMenu(List<BottomMenuItem> items);
    }

    /**
     * How a tab is opened. adjacent: placed right after its parent instead of at the end;
     * background: the parent stays current; keepCurrent: closing the tab returns to its parent.
     */
    public static class TabOptions {
        public boolean adjacent;
        public boolean background;
        public boolean keepCurrent;

        /**
         * Returns the same object so options can be built in one chain, e.g. new
         * TabOptions().setKeepCurrent(true).
         */
        public TabOptions setKeepCurrent(boolean keepCurrent) {
            this.keepCurrent = keepCurrent;
            return this;
        }

        @Override
        public String toString() {
            // Meant for logs; a tab opened in the background prints {adjacent:false,
            // background:true, keepCurrent:false}.
            return String.format("{adjacent:%s, background:%s, keepCurrent:%s}", adjacent, background, keepCurrent);
        }
    }

    public final TabHost tabHost;
    public final TabOptions options;
    /**
     * The tab that opened this one (ItemData.insert), or null.
     */
    public Tab parent;
    /**
     * The tab list that holds this tab (set by ItemData), or null.
     */
    public ItemData manager;
    /**
     * The tab's picture for the tab switcher, taken by captureBackground.
     */
    public Bitmap background;

    /**
     * options may be null (a tab restored from its record).
     */
    public Tab(TabHost tabHost, TabOptions options) {
        this.tabHost = tabHost;
        // options is never null after this, so canGoBack and other readers can use keepCurrent
        // without a check; a restored tab gets all three flags false.
        this.options = options == null ? new TabOptions() : options;
    }

    public Context getContext() {
        // The tab keeps no context of its own and asks the host on every call.
        return tabHost.getContext();
    }

    public TabOptions getOptions() {
        return options;
    }

    /**
     * captureBackground draws whatever this returns; a null view skips the capture.
     */
    public abstract View getView();

    /**
     * The buttons of the host's toolbar while this tab is current; none hides the toolbar.
     */
    public List<ToolButton> getToolButtons() {
        return null;
    }

    /**
     * The name the tab switcher shows.
     */
    public String getTitle() {
        return "";
    }

    /**
     * The record ItemData saves for this tab, or null for a tab that is not kept across starts.
     * Types: 1 home, 2 web, 3 book (BrowserActivity.TabStoreCallbacks.restoreTab).
     */
    public ChannelInfo getRecord() {
        return null;
    }

    /**
     * Loads a record written by getRecord into this new tab; false rejects it.
     */
    public boolean loadRecord(ChannelInfo record) {
        // The base reads nothing from the record and accepts any non-null one; subclasses that
        // keep state override it.
        return record != null;
    }

    /**
     * Draws the tab's view into its background picture. A view that is not laid out keeps the
     * last picture.
     */
    public void captureBackground() {
        try {
            View view = getView();
            // A width or height of zero (not yet laid out) would make createBitmap throw, so the
            // previous picture is kept instead.
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                return;
            }

            // RGB_565 takes two bytes per pixel and has no alpha, half of ARGB_8888; e.g. a
            // 1080x1920 view needs about 4 MB instead of 8 MB.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            view.draw(new Canvas(bitmap));
            // Assigned only after drawing succeeded, so any failure leaves the previous picture in
            // place.
            background = bitmap;
        } catch (Throwable e) {
            // Catching Throwable covers OutOfMemoryError too, so a picture that cannot be
            // allocated is only logged.
            Logger.error(e);
        }
    }

    /**
     * A tab that shows no web page opens the URL in a new web tab after itself.
     */
    public void openUrlInTab(String url) {
        TabOptions options = new TabOptions();
        options.adjacent = true;
        // This tab is passed as parent, so the host can place the new tab next to it.
        tabHost.openNewWebTab(this, url, options);
    }

    /**
     * A tab opened with keepCurrent goes back by closing, to its parent.
     */
    public boolean canGoBack() {
        // manager is checked because close only acts on a tab that sits in a list.
        return options.keepCurrent && manager != null;
    }

    /**
     * Goes one step back (called on the back key when canGoBack).
     */
    public void goBack() {
        close();
    }

    /**
     * Removes the tab from its list and shows the tab that is current then.
     */
    public void close() {
        // A tab outside any list is neither removed nor refreshed. The host is told only after the
        // list has dropped the tab, so the refresh sees the tab that is current afterwards.
        if (manager != null) {
            manager.close(this);
            tabHost.onTabRefresh(this);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * The tab was closed and will not be shown again.
     */
    public void onClosed() {
    }
}
