/*
 * Runs the browser screen. A tab manager holds the tabs, and one tab at a time has its view in the
 * home container. The bottom toolbar is rebuilt from the buttons of whichever tab is shown. Tabs
 * call back into the activity through the TabHostCallbacks object, which opens new tabs, menus,
 * the file chooser and the code scanner; TabStoreCallbacks restores tabs from records and reads
 * and writes the record file. Dialogs and the activity lifecycle pause and resume the tabs through
 * a shared counter. A repeating handler task loads a bottom banner ad when its timing rules allow,
 * animates it in and closes it after a delay.
 */
package com.telritra.quickbrowser;

import androidx.annotation.NonNull;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.ui.core.AppException;
import app.ui.core.BottomMenuDialog;
import app.ui.core.BottomMenuItem;
import app.ui.core.ClickListener;
import app.ui.core.DownloadTab;
import app.ui.core.HistoryTab;
import app.ui.core.Result;
import app.ui.core.ResultCallback;
import app.ui.core.StartTab;
import app.ui.core.ToolbarHelper;
import app.ui.core.WebTab;
import ads.core.ConfigManager;
import ads.core.ExpressAd;
import app.ui.core.book.TabController;
import app.ui.core.home.model.BookSource;
import app.reader.speaker.SpeakerController;
import app.bookmark.BookmarkNode;
import app.ui.core.config.AppConfig;
import app.ui.core.channel.ChannelHelper;
import app.ui.core.config.Preferences;
import download.ipc.Downloader;
import app.ui.core.download.DownloaderProvider;
import app.city.HomeTab;
import app.ui.core.tab.ChannelData;
import app.ui.core.tab.ChannelInfo;
import app.ui.core.tab.ItemData;
import app.ui.core.tab.Tab;
import app.ui.core.tab.Tab.TabHost.ScanCallback;
import app.ui.core.tab.Tab.TabOptions;
import app.ui.core.util.AppContext;
import app.ui.core.util.BrowserData;
import app.ui.core.util.Logger;
import app.ui.core.util.Size;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;
import app.ui.core.widget.dialog.BaseDialog;
import app.ui.core.widget.dialog.ConfirmDialog;
import app.ui.core.widget.sheet.ActionSheet;

import com.telritra.quickbrowser.about.AboutActivity;
import com.telritra.quickbrowser.download.Download;
import com.telritra.quickbrowser.settings.SettingsActivity;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton_Tabs;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BrowserActivity extends BaseActivity
{
    /**
     * The single host instance given to every tab this activity creates or restores, so all tabs
     * share these callbacks.
     */
    public TabHostCallbacks tabHost = new TabHostCallbacks();
    /**
     * Implements the tab-to-browser interface. Most methods catch and log Throwable, so a failure
     * while serving one tab's request does not propagate back into that tab.
     */
    public class TabHostCallbacks implements Tab.TabHost
    {
        @NonNull
        @Override
        public Context getContext()
        {
            return BrowserActivity.this;
        }

        /**
         * Delegates to the activity's ToolbarHelper, which exists only after initViews has run;
         * any failure is logged.
         */
        @Override
        public void setToolbarHeight(int height, boolean anim)
        {
            try
            {
                BrowserActivity.this.setToolbarHeight(height, anim);
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
        }

        /**
         * Returns true only after the chooser has been posted, which means the activity now owns
         * filePathCallback. False is returned for missing params, an empty accept-type list or an
         * exception, and in those cases the callback is never stored.
         */
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(Tab tab, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
        {
            try
            {
                Logger.info("in");

                if(fileChooserParams == null)
                {
                    Logger.error("bad params");
                    return false;
                }

                final String[] typeList = fileChooserParams.getAcceptTypes();

                if(typeList == null || typeList.length == 0)
                {
                    Logger.error("no accept types");
                    return false;
                }

                // Only the MODE_OPEN_MULTIPLE bit of the mode is tested.
                final boolean allowMultiple = (fileChooserParams.getMode() & WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) != 0;

                // contains photo or video
                boolean containsPhoto = false;
                boolean containsVideo = false;
                for(String type : typeList)
                {
                    if(!StringUtil.isNotBlank(type))
                        continue;

                    Logger.info("[type]" + type);

                    if(type.contains("video"))
                    {
                        containsPhoto = true;
                        containsVideo = true;
                    }
                    else if(type.contains("image"))
                    {
                        containsPhoto = true;
                    }
                }

                final boolean showCamera = containsPhoto;
                final boolean showVideo = containsVideo;

                // The chooser is opened in a later posted run, not inside this WebView callback.
                // The final copies above exist so that the anonymous Runnable can capture them.
                AppContext.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openFileChooser(filePathCallback, typeList, showCamera, showVideo, allowMultiple);
                    }
                });

                return true;
            }
            catch(Throwable e)
            {
                Logger.info(e);
            }

            return false;
        }

        /**
         * Called when a tab becomes active; rebuilds the bottom toolbar from the tab the activity
         * is showing.
         */
        @Override
        public void onTabActivated(Tab tab)
        {
            BrowserActivity.this.refreshToolbar();
        }

        @Override
        public RelativeLayout getHomeFloatLayer()
        {
            return findViewById(R.id.home_float_layer);
        }

        /**
         * Builds the bottom menu entries in a fixed order: bookmarks, downloads, history, private
         * mode, settings, about, exit. Each handler returns true, so MenuItemAction dismisses the
         * menu dialog after the action. If building throws, the items added before the failure are
         * still returned.
         */
        @Override
        public List<BottomMenuItem> buildMenuItems()
        {
            List<BottomMenuItem> items = new ArrayList<>();

            try
            {
                final BrowserActivity browser = BrowserActivity.this;

                {   // bookmarks
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_bookmark)
                            .setLabel(R.string.bookmarks)
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    browser.openStartPage();
                                    return true;
                                }
                            }));
                }

                {   // download
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_download)
                            .setLabel(R.string.downloads)
                            .setNoticePath("/more/download")
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    // The download tab opens only after the downloader's
                                    // permission check reports code 0; any other code is logged
                                    // and nothing opens. The menu is dismissed at once, because
                                    // this handler returns true without waiting for the check.
                                    DownloaderProvider.permissions().checkPermission(browser, new ResultCallback()
                                    {
                                        @Override
                                        public void onResult(Result result)
                                        {
                                            try
                                            {
                                                if(result.code != 0)
                                                {
                                                    Logger.error("check downloads permissions failed: " + result);
                                                    return;
                                                }

                                                browser.openDownloadTab();
                                            }
                                            catch(Throwable e)
                                            {
                                                Logger.error(e);
                                            }
                                        }
                                    });

                                    return true;
                                }
                            }));
                }

                {   // history
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_history)
                            .setLabel(R.string.history)
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    browser.openHistoryTab();
                                    return true;
                                }
                            }));
                }

                {   // private mode
                    // The icon's active state is read once, when the menu is built, from the
                    // private-mode flag.
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_mask)
                            .setActive(isPrivateModeActive())
                            .setLabel(R.string.private_mode)
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    browser.togglePrivateMode();
                                    return true;
                                }
                            }));
                }

                {   // settings
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_settings)
                            .setLabel(R.string.settings)
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    // Settings and About both receive a "theme" extra chosen by
                                    // private mode: the dark theme when private, the light theme
                                    // otherwise.
                                    Intent it = new Intent(browser, SettingsActivity.class);
                                    it.putExtra("theme", isPrivateModeActive() ?
                                            R.style.Theme_DarkTheme :
                                            R.style.Theme_LightTheme);
                                    browser.startActivity(it);
                                    return true;
                                }
                            }));
                }

                {   // about
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_about)
                            .setLabel(R.string.about)
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    Intent it = new Intent(browser, AboutActivity.class);
                                    it.putExtra("theme", isPrivateModeActive() ?
                                            R.style.Theme_DarkTheme :
                                            R.style.Theme_LightTheme);
                                    browser.startActivity(it);
                                    return true;
                                }
                            }));
                }

                {   // exit
                    items.add(new BottomMenuItem(browser)
                            .setIcon(R.drawable.ic_exit)
                            .setLabel(R.string.exit)
                            .setOnClickListener(new MenuItemAction()
                            {
                                @Override
                                public boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem tag)
                                {
                                    browser.confirmExit();
                                    return true;
                                }
                            }));
                }
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }

            return items;
        }

        /**
         * The callback is stored before the scan starts, so handleScanResult can find it when the
         * result arrives. If starting the scan throws, deliverScanResult(null) takes the stored
         * callback back out and reports no result. A second request overwrites any callback still
         * pending.
         */
        @Override
        public void startScanForCallback(ScanCallback callback)
        {
            try
            {
                Logger.info("in");

                pendingScanCallback = callback;

                // The request code is set to REQUEST_SCAN_CODE so that onActivityResult can route
                // the result through its own switch; the capture screen is locked in portrait.
                IntentIntegrator integrator = new IntentIntegrator(BrowserActivity.this);
                integrator.setCaptureActivity(PortraitCaptureActivity.class);
                integrator.setRequestCode(REQUEST_SCAN_CODE);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            }
            catch(Throwable e)
            {
                Logger.error(e);
                deliverScanResult(null);
            }
        }

        @Override
        public void onHomeRequested()
        {
            try
            {
                BrowserActivity.this.openHome();
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
        }

        /**
         * Returns null when construction fails, so callers must cope with a missing tabs button.
         * Clicking the button opens the tab switcher.
         */
        @Override
        public ToolButton createTabsButton()
        {
            try
            {
                ToolButton_Tabs button = new ToolButton_Tabs(BrowserActivity.this, getTabManager());

                button.setOnClickListener(new ClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showTabSwitcher();
                    }
                });

                return button;
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }

            return null;
        }

        @Override
        public boolean isPrivateModeActive()
        {
            return BrowserActivity.this.isPrivateMode();
        }

        @Override
        public Window getWindow()
        {
            return BrowserActivity.this.getWindow();
        }

        @Override
        public void onTabRefresh(Tab tab)
        {
            BrowserActivity.this.refreshCurrentTab();
        }

        /**
         * Stores the flag that canShowBanner reads. Turning it off also animates away any banner
         * that is showing now. Turning it on only lets the next periodic check, up to 30 seconds
         * later, load a banner.
         */
        @Override
        public void onBannerEnabledChanged(boolean enabled)
        {
            try
            {
                bannerEnabled = enabled;
                if(!enabled) closeBannerAnimated();
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
        }

        /**
         * Makes the tab current in the tab manager, then swaps its view into the container and
         * rebuilds the toolbar.
         */
        @Override
        public void switchToTab(Tab tab)
        {
            BrowserActivity.this.getTabManager().setCurrent(tab);
            BrowserActivity.this.refreshCurrentTab();
        }

        /**
         * Creates a home tab with the given options and opens it under parent; if creation returns
         * null, nothing is opened.
         */
        @Override
        public void openNewHomeTab(Tab parent, TabOptions options)
        {
            try
            {
                Logger.info("in");

                Tab newTab = BrowserActivity.this.createHomeTab(options);
                if(newTab == null)
                {
                    Logger.error("new home tab failed");
                    return;
                }

                openTab(parent, newTab);
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
        }

        /**
         * Inserts tab under parent and decides which of the two is shown; a default TabOptions is
         * used when the tab has none. Before anything changes, captureBackground is called on the
         * shown tab if it is not parent. In the foreground case it is also called on parent.
         */
        @Override
        public void openTab(Tab parent, Tab tab)
        {
            TabOptions options = tab.getOptions();
            if(options == null)
            {
                options = new TabOptions();
            }

            Tab current = BrowserActivity.this.getCurrentTab();
            if(current != null && current != parent)
            {
                current.captureBackground();
            }

            // adjacent comes from the tab's options. When background is set, parent is made
            // current after the insert, so parent stays the tab on screen.
            BrowserActivity.this.getTabManager().insert(parent, tab, options.adjacent);

            if(options.background)
            {
                BrowserActivity.this.getTabManager().setCurrent(parent);
            }
            else
            {
                parent.captureBackground();
            }

            // Always ends by syncing the container and the toolbar with the tab manager's current
            // tab.
            BrowserActivity.this.refreshCurrentTab();
        }

        /**
         * Every download a tab requests goes through a confirmation dialog before anything starts.
         */
        @Override
        public void onDownloadRequested(Tab tab, Download download)
        {
            showDownloadWarning(download);
        }

        /**
         * Same flow as openNewHomeTab, but for a web tab. When url is blank, createWebTab returns
         * an empty web tab, and that tab is still opened.
         */
        @Override
        public void openNewWebTab(Tab parent, String url, TabOptions options)
        {
            try
            {
                Logger.info("in: " + options);

                Tab newTab = BrowserActivity.this.createWebTab(url, options);
                if(newTab == null)
                {
                    Logger.error("new web tab failed");
                    return;
                }

                openTab(parent, newTab);
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
        }

        /**
         * Shows items in a BottomMenuDialog styled by the theme's bottomMenuDialogStyle attribute.
         * Nothing is shown if the list is null or empty, if the attribute resolves to 0, or if
         * every item is null. Example: the list [null, bookmarks] gives count 1, so the dialog
         * shows one entry.
         */
        @Override
        public void showMenu(List<BottomMenuItem> items)
        {
            try
            {
                if(items == null || items.isEmpty())
                {
                    Logger.error("no item");
                    return;
                }

                Resources.Theme theme = BrowserActivity.this.getTheme();
                int count = 0;
                int themeId = ViewUtils.resolveThemeAttribute(theme, R.attr.bottomMenuDialogStyle, 0);
                if(themeId == 0)
                {
                    Logger.error("getSearcher dialog theme id failed");
                    return;
                }

                BottomMenuDialog dialog = new BottomMenuDialog(BrowserActivity.this, themeId);
                for(BottomMenuItem item : items)
                {
                    if(item == null)
                    {
                        continue;
                    }
                    dialog.addItem(item);
                    ++count;
                }

                if(count <= 0)
                {
                    Logger.error("no effective item");
                    return;
                }

                dialog.show();
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
        }
    }

    /**
     * Returns the tab whose view is in the container, which only refreshCurrentTab sets. After the
     * tab manager changes its current tab, this value lags behind until the next refresh.
     */
    public Tab getCurrentTab()
    {
        return currentTab;
    }

    /**
     * Opens an ACTION_VIEW intent's data string in a new web tab. Returns false for a null intent,
     * a blank or different action, blank data, or any exception. onCreate treats false as the
     * signal to load the saved default tabs instead.
     */
    public boolean handleViewIntent(Intent intent)
    {
        try
        {
            if(intent == null)
            {
                Logger.info("no intent");
                return false;
            }

            String action = intent.getAction();
            if(!StringUtil.isNotBlank(action))
            {
                Logger.info("no action");
                return false;
            }
            if(!action.equals(Intent.ACTION_VIEW))
            {
                Logger.info("unsupported action: " + action);
                return false;
            }

            String url = intent.getDataString();
            if(!StringUtil.isNotBlank(url))
            {
                Logger.info("no data string: " + intent);
                return false;
            }

            Logger.info("url: " + url);

            TabOptions options = new TabOptions();
            Tab tab = createWebTab(url, options);
            // The tab is added straight to the tab manager instead of going through openTab, so no
            // parent tab is involved and no background is captured.
            getTabManager().add(tab, true);

            return true;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }

        return false;
    }

    /**
     * Created lazily by getTabManager. Always go through the getter, because this field stays null
     * until the first access.
     */
    public ItemData tabManager;
    /**
     * Locks on the activity so two threads cannot each create a tab manager; saveRecord and
     * loadRecord take the same lock.
     */
    public ItemData getTabManager()
    {
        synchronized(this)
        {
            if(tabManager == null)
            {
                tabManager = new ItemData(new TabStoreCallbacks());
            }

            return tabManager;
        }
    }

    /**
     * Rebuilds tabs from stored records, and reads and writes the single record file the tab
     * manager persists to.
     */
    public class TabStoreCallbacks implements ItemData.TabStore
    {
        /**
         * Chooses the tab class from the record's type: type 1 gives a HomeTab, WebTab.RECORD_TYPE
         * a WebTab, and TabController.TYPE a TabController, each built with null options. A null
         * return means the record could not be restored. That happens for a null record, an
         * unknown type, a record the tab's loadRecord rejects, or an exception.
         */
        @Override
        public Tab restoreTab(ChannelInfo info)
        {
            if(info == null)
            {
                return null;
            }

            try
            {
                Tab tab;

                int type = info.getType();
                switch(type)
                {
                    case 1:
                    {
                        tab = new HomeTab(tabHost, null);
                        break;
                    }

                    case WebTab.RECORD_TYPE:
                    {
                        tab = new WebTab(tabHost, null);
                        break;
                    }

                    case TabController.TYPE:
                    {
                        tab = new TabController(tabHost, null);
                        break;
                    }

                    default:
                    {
                        Logger.error("unknown type: " + info);
                        return null;
                    }
                }

                if(!tab.loadRecord(info))
                {
                    Logger.error("load record failed");
                    return null;
                }

                return tab;
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }

            return null;
        }

        /**
         * In private mode this returns null, so no record path is given to the read and write
         * helpers. Otherwise the file is tab.rec in the app's private files directory.
         */
        private File getRecordFile()
        {
            if(isPrivateMode())
            {
                return null;
            }

            return new File(getFilesDir(), "tab.rec");
        }

        /**
         * Writes under the activity lock, so a save cannot interleave with a load or with the
         * creation of the tab manager.
         */
        @Override
        public void saveRecord(byte[] data)
        {
            synchronized(BrowserActivity.this)
            {
                AppContext.writeBytes(getRecordFile(), data);
            }
        }

        @Override
        public byte[] loadRecord()
        {
            synchronized(BrowserActivity.this)
            {
                return AppContext.readBytes(getRecordFile());
            }
        }
    }

    /**
     * Subclasses supply the private-mode state. It controls tab persistence, use of the record
     * file, the theme passed to settings and about, and the private-mode menu icon.
     */
    public abstract boolean isPrivateMode();
    public abstract void togglePrivateMode();

    /**
     * Uptime in milliseconds at onCreate; the first banner may not load until this time plus the
     * configured first delay.
     */
    public long startTime;
    /**
     * Main-looper handler that runs bannerChecker. It is created in onCreate, so banner scheduling
     * only works after that.
     */
    public Handler mainHandler;

    /**
     * These getters look up views in the layout set in onCreate on every call; before the layout
     * is set they find nothing.
     */
    public RelativeLayout getToolbar()
    {
        return findViewById(R.id.web_toolbar);
    }

    public LinearLayout getToolButtonBar()
    {
        return findViewById(R.id.toolbar_button_bar);
    }

    public FrameLayout getHomeTabContainer()
    {
        return findViewById(R.id.home_tab_container);
    }

    public FrameLayout getBannerFrame()
    {
        return findViewById(R.id.web_bottom_banner_frame);
    }

    /**
     * Opens the tab switcher as a dialog over the browser. The shown tab captures its background
     * first. The switcher is given the home container's size, or null when the container has not
     * been laid out yet and its width or height is still 0. Tabs created from inside the switcher
     * are home tabs with default options.
     */
    public void showTabSwitcher()
    {
        try
        {
            Tab current = getCurrentTab();
            if(current != null)
            {
                current.captureBackground();
            }

            FrameLayout homeTabContainer = getHomeTabContainer();
            int width = homeTabContainer.getWidth();
            int height = homeTabContainer.getHeight();
            Size size = width > 0 && height > 0 ? new Size(width, height) : null;

            ChannelData data = new ChannelData(this, getTabManager(), size, new ChannelData.TabFactory()
            {
                @Override
                public Tab createTab(ChannelData channelData)
                {
                    return createHomeTab(null);
                }
            });
            startChannel(data);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Must run before any toolbar height change, because setToolbarHeight relies on the helper
     * created here.
     */
    public void initViews()
    {
        setupContentView();
        toolbarHelper = new ToolbarHelper(getToolbar());
    }

    public void setToolbarHeight(int height, boolean anim)
    {
        toolbarHelper.setHeight(height, anim);
    }

    /** The tab switcher is a dialog; closing it refreshes the current tab. */
    public void startChannel(ChannelData data)
    {
        showDialog(data);
    }

    /**
     * Opens a new home tab with the shown tab as parent and default options.
     */
    public void openHome()
    {
        tabHost.openNewHomeTab(getCurrentTab(), new TabOptions());
    }

    /**
     * onPrepare runs first, and then the cookie preference is applied.
     */
    public void initSettings()
    {
        onPrepare();
        applyCookieSetting();
    }

    /**
     * Empty here; a subclass can override it to prepare settings before cookies are applied.
     */
    public void onPrepare()
    {

    }
    /**
     * Copies the accept-cookies preference into CookieManager, a process-wide singleton, so the
     * setting reaches every WebView in the app.
     */
    public void applyCookieSetting()
    {
        boolean accept = Preferences.getInstance().isAcceptCookies();
        Logger.info("accept cookie: " + accept);
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public static final String CSJ_CHECK_PERMISSION_TIME_KEY = "csj_chk_perm_time";
    public static final String MAIN_CHECK_PERMISSION_TIME_KEY = "main_chk_perm_time";
    /**
     * The tab whose view is attached to the home container. refreshCurrentTab compares against it
     * by reference so it does not re-add the same view.
     */
    public Tab currentTab;
    /**
     * Created in initViews from the toolbar view.
     */
    public ToolbarHelper toolbarHelper;
    /**
     * Syncs the screen with the tab manager's current tab. If there is none, a default tab is made
     * and added with true: a home tab when the default_page setting is 0, a book tab for any other
     * value. The view is swapped only when the tab differs from the one shown, but the toolbar is
     * rebuilt every time.
     */
    public void refreshCurrentTab()
    {
        try
        {
            Logger.info("in");

            Tab tab = getTabManager().getCurrent();
            if(tab == null)
            {
                if(AppConfig.getInt("default_page") == 0)
                {
                    tab = createHomeTab(null);
                }
                else
                {
                    tab = createBookTab(null);
                }
                getTabManager().add(tab, true);
            }

            if(tab != currentTab)
            {
                FrameLayout container = getHomeTabContainer();
                container.removeAllViews();
                currentTab = tab;

                View view = tab.getView();
                // A view can have only one parent, so the tab's view is removed from any previous
                // container before it is added here.
                ViewUtils.detachFromParent(view);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView(tab.getView(), lp);
            }

            refreshToolbar();
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Rebuilds the toolbar from the shown tab's buttons. No tab, a null list or an empty list
     * hides the toolbar. Otherwise the bar is cleared, and each non-null button is wrapped, added,
     * then reset. The toolbar is shown only if at least one button was added. Example: [null,
     * back, null] adds one button and shows the bar; [null] hides it.
     */
    public void refreshToolbar()
    {
        Tab current = getCurrentTab();
        List<ToolButton> buttons = current == null ? null : current.getToolButtons();

        if(buttons == null || buttons.isEmpty())
        {
            Logger.info("no button");
            hideToolbar();
            return;
        }

        clearToolbarButtons();

        int count = 0;
        for(ToolButton button : buttons)
        {
            if(button == null)
            {
                continue;
            }
            ++count;
            addToolButton(button);

            button.reset();
        }

        if(count > 0)
        {
            showToolbar();
        }
        else
        {
            hideToolbar();
        }
    }

    /**
     * Also empties the button bar, so a hidden toolbar never keeps buttons from an earlier tab.
     */
    private void hideToolbar()
    {
        Logger.info("in");
        RelativeLayout toolbar = getToolbar();
        getToolButtonBar().removeAllViews();
        toolbar.setVisibility(View.GONE);
    }

    private void showToolbar()
    {
        Logger.info("in");
        RelativeLayout toolbar = getToolbar();
        toolbar.setVisibility(View.VISIBLE);
    }

    private void clearToolbarButtons()
    {
        getToolButtonBar().removeAllViews();
    }

    /**
     * Loads url in the shown tab. With no shown tab, the request is logged and dropped.
     */
    public void openUrlInCurrentTab(String url)
    {
        try
        {
            Tab tab = getCurrentTab();
            if(tab == null)
            {
                Logger.error("no current tab");
                return;
            }

            tab.openUrlInTab(url);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Reuses the tab manager's current tab if it is already a TabController. Otherwise a new
     * TabController with keepCurrent set is added. The book is then opened with the given speaker
     * controller, and the screen is refreshed so the book tab's view and toolbar appear.
     */
    public void openBook(BookSource book, SpeakerController controller)
    {
        try
        {
            Logger.info(String.format("in: %s %s", book, controller));

            if(book == null)
            {
                Logger.error("bad book");
                return;
            }

            Tab current = getTabManager().getCurrent();
            TabController bookTab;
            if(current instanceof TabController)
            {
                bookTab = (TabController)current;
            }
            else
            {
                // open a new tab
                TabOptions options = new TabOptions().setKeepCurrent(true);
                bookTab = new TabController(tabHost, options);
                getTabManager().add(bookTab, true);
            }

            Logger.info("starting book fragment");
            bookTab.openBook(book, controller, 0);
            refreshCurrentTab();
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * These factories replace null options with a default TabOptions. They create tabs without
     * adding them to the tab manager.
     */
    public Tab createBookTab(TabOptions options)
    {
        if(options == null)
        {
            options = new TabOptions();
        }

        return new TabController(tabHost, options);
    }

    /**
     * The url is loaded only when it is not blank; a blank url gives an empty web tab.
     */
    public Tab createWebTab(String url, TabOptions options)
    {
        if(options == null)
        {
            options = new TabOptions();
        }

        Tab newTab = new WebTab(tabHost, options);

        if(StringUtil.isNotBlank(url))
        {
            newTab.openUrlInTab(url);
        }

        return newTab;
    }

    public Tab createHomeTab(TabOptions options)
    {
        if(options == null)
        {
            options = new TabOptions();
        }

        return new HomeTab(tabHost, options);
    }

    /**
     * Loads the bookmark's url in the shown tab. If no tab is shown, a new web tab is added for it
     * and the screen is refreshed. A null bookmark or a blank url is ignored.
     */
    public void openBookmark(BookmarkNode bookmark)
    {
        if(bookmark == null)
        {
            return;
        }

        try
        {
            String url = bookmark.getUrl();
            if(!StringUtil.isNotBlank(url))
            {
                Logger.error("bad url");
                return;
            }

            Tab tab = getCurrentTab();
            if(tab == null)
            {
                getTabManager().add(createWebTab(url, new TabOptions()), true);
                refreshCurrentTab();
            }
            else
            {
                tab.openUrlInTab(url);
            }
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Animates the banner frame's height from its current value down to 0 over 300 ms, then
     * removes the ad view and restores wrap-content height. The close time is stamped first, even
     * when no banner is present, so canShowBanner waits a full reshow interval from this call. A
     * frame that has children but a height of 0 is cleared at once without animation.
     */
    private void closeBannerAnimated()
    {
        try
        {
            bannerShowTime = SystemClock.uptimeMillis();

            final FrameLayout bannerFrame = getBannerFrame();
            int count = bannerFrame.getChildCount();
            if(count <= 0)
            {
                Logger.info("no ad, bye");
                return;
            }

            final int height = bannerFrame.getHeight();

            Logger.info("height: " + height);

            if(height <= 0)
            {
                Logger.info("bad height");
                adjustBannerLayout();
                bannerFrame.removeAllViews();
                return;
            }

            ValueAnimator animator = ValueAnimator.ofInt(height, 0);
            animator.setDuration(300);
            animator.setRepeatCount(0);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    Integer h = (Integer)animation.getAnimatedValue();
                    setBannerHeight(h);
                }
            });

            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    setBannerHeight(height);
                }

                // End and cancel both clear the frame and reset its layout, so a cancelled
                // animation cannot leave an empty frame at a partial height.
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    bannerFrame.removeAllViews();
                    adjustBannerLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    bannerFrame.removeAllViews();
                    adjustBannerLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });

            animator.start();
        }
        catch(Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Changes only the banner frame's height through ViewUtils.setLayout; the width argument is
     * the same one adjustBannerLayout passes.
     */
    private void setBannerHeight(int height)
    {
        ViewUtils.setLayout(getBannerFrame(), -200, height);
    }

    /**
     * Puts view in the banner frame, measures it, and grows the frame from 0 to the measured
     * height over 300 ms, then returns it to wrap-content. bannerLoadTime is stamped here, so the
     * next banner waits a reshow interval from this moment. If the measured height is 0 or less,
     * the view stays in the frame at wrap-content with no animation.
     */
    private void showBannerView(View view)
    {
        try
        {
            FrameLayout bannerFrame = getBannerFrame();
            bannerFrame.removeAllViews();
            bannerFrame.addView(view);

            adjustBannerLayout();

            bannerLoadTime = SystemClock.uptimeMillis();
            ViewUtils.measure(bannerFrame);
            final int height = bannerFrame.getMeasuredHeight();
            Logger.info("measured height: " + height);

            if(height <= 0)
            {
                Logger.info("bad height");
                return;
            }

            ValueAnimator animator = ValueAnimator.ofInt(0, height);
            animator.setDuration(300);
            animator.setRepeatCount(0);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    Integer h = (Integer)animation.getAnimatedValue();
                    setBannerHeight(h);
                }
            });

            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    setBannerHeight(0);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    adjustBannerLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    adjustBannerLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });

            animator.start();
        }
        catch(Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Returns the banner frame to wrap-content height after an animation or an immediate close.
     */
    private void adjustBannerLayout()
    {
        ViewUtils.setLayout(getBannerFrame(), -200, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Wraps each button in a RelativeLayout with width 0 and weight 1, so all buttons share the
     * bar's width equally and sit centered in their share; four buttons each get a quarter of the
     * bar. Each button is given the id TOOL_BUTTON_ID, so getToolButton can find it inside its
     * wrapper.
     */
    @SuppressLint("ResourceType")
    private void addToolButton(ToolButton button)
    {
        try
        {
            if(button == null)
            {
                Logger.error("bad button");
                return;
            }

            // The button may still be attached to a wrapper from an earlier toolbar build, and a
            // view can have only one parent.
            ViewUtils.detachFromParent(button);

            LinearLayout bar = getToolButtonBar();

            RelativeLayout rl = new RelativeLayout(this);
            LinearLayout.LayoutParams lpRl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpRl.weight = 1;
            bar.addView(rl, lpRl);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            button.setId(TOOL_BUTTON_ID);
            rl.addView(button, lp);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }
    private static final int TOOL_BUTTON_ID = 1002;
    /**
     * Index i counts wrappers in the button bar, in the order addToolButton added them. Returns
     * null for an index outside 0 to count minus 1, or when the wrapper holds no view with that
     * id.
     */
    private ToolButton getToolButton(int i)
    {
        try
        {
            LinearLayout bar = getToolButtonBar();

            int count = bar.getChildCount();
            if(i < 0 || i >= count)
            {
                Logger.error(String.format("bad index: %s/%s", i, count));
                return null;
            }

            View v = bar.getChildAt(i);
            if(v == null)
            {
                return null;
            }

            return v.findViewById(TOOL_BUTTON_ID);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Removes any pending bannerChecker run from the main handler. Errors, such as a handler that
     * has not been created yet, are only logged.
     */
    private void cancelBannerCheck()
    {
        try
        {
            mainHandler.removeCallbacks(bannerChecker);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Cancels first, so at most one check is pending at a time. A delay of 0 or less posts the
     * check to run as soon as the main looper reaches it.
     */
    private void scheduleBannerCheck(long delay)
    {
        try
        {
            cancelBannerCheck();

            if(delay > 0)
            {
                mainHandler.postDelayed(bannerChecker, delay);
            }
            else
            {
                mainHandler.post(bannerChecker);
            }
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Uptime of the last back press that showed the exit toast; 0 at start.
     */
    public long lastBackPressTime = 0;
    /**
     * Back first navigates inside the shown tab. When the tab cannot go back, the confirm-exit
     * preference picks between a dialog and a double press. With the preference off: a press at
     * uptime 10,000 ms shows the toast and records 10,000. A press at 11,500 is 1,500 ms later,
     * within 2,000, so the app exits. A press at 12,500 instead would show the toast again and
     * record 12,500.
     */
    @Override
    public void onBackPressed()
    {
        Tab tab = getCurrentTab();
        if(tab != null && tab.canGoBack())
        {
            tab.goBack();
            return;
        }

        if(Preferences.getInstance().isConfirmExit())
        {
            confirmExit();
        }
        else
        {
            long now = SystemClock.uptimeMillis();
            if(now - lastBackPressTime <= 2000L)
            {
                exitApp();
            }
            else
            {
                lastBackPressTime = now;

                Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(R.string.exit_warning);
                toast.show();
            }
        }
    }

    /**
     * Used by back press and by the exit menu item. The preference is checked again here, so with
     * confirm-exit off the menu item exits immediately. Otherwise the app exits only if the dialog
     * is confirmed.
     */
    public void confirmExit()
    {
        if(!Preferences.getInstance().isConfirmExit())
        {
            exitApp();
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(R.string.warning_exit);
        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener()
        {
            @Override
            public boolean onConfirm(BaseDialog dialog)
            {
                exitApp();
                return true;
            }
        });

        dialog.show();
    }

    /**
     * Clears private data and then finishes. onDestroy also calls clearPrivateData, so an exit
     * through here runs it twice.
     */
    private void exitApp()
    {
        clearPrivateData();
        finish();
    }

    /**
     * Turns tab persistence off before saving the tab manager. Then it clears cookies, web
     * storage, history and cache, each only when its own preference is set.
     */
    public void clearPrivateData()
    {
        Logger.info("in");

        getTabManager().setPersistent(false);
        getTabManager().save();

        if(Preferences.getInstance().isClearCookies())
        {
            Logger.info("clean cookies");
            BrowserData.clearCookies(this);
        }
        if(Preferences.getInstance().isClearWebStorage())
        {
            Logger.info("clean web storage");
            BrowserData.clearWebStorage();
        }
        if(Preferences.getInstance().isClearHistory())
        {
            Logger.info("clean histories");
            BrowserData.clearHistory(this);
        }
        if(Preferences.getInstance().isClearCache())
        {
            Logger.info("clean cache");
            BrowserData.clearCache(this);
        }

        Logger.info("out");
    }

    /**
     * The start, download and history pages each open as a new tab with keepCurrent set, with the
     * shown tab as parent.
     */
    private void openStartPage()
    {
        try
        {
            StartTab tab = new StartTab(tabHost, new TabOptions().setKeepCurrent(true));
            tabHost.openTab(getCurrentTab(), tab);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * The downloader arrives through a listener, possibly later. A null downloader means no tab is
     * opened.
     */
    private void openDownloadTab()
    {
        DownloaderProvider.getDownloader(new DownloaderProvider.DownloaderListener()
        {
            @Override
            public void onDownloader(Downloader downloader)
            {
                try
                {
                    Logger.info("got downloader: " + downloader);

                    if(downloader == null)
                    {
                        Logger.error("no downloader");
                        return;
                    }

                    DownloadTab tab = new DownloadTab(tabHost, downloader, new TabOptions().setKeepCurrent(true));
                    tabHost.openTab(getCurrentTab(), tab);
                }
                catch(Throwable e)
                {
                    Logger.error(e);
                }
            }
        });
    }

    private void openHistoryTab()
    {
        try
        {
            HistoryTab tab = new HistoryTab(tabHost, new TabOptions().setKeepCurrent(true));
            tabHost.openTab(getCurrentTab(), tab);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Order matters: the layout and views must exist before settings and tabs. Saved tabs are
     * loaded only when no view intent was handled and private mode is off; persistence is then
     * enabled outside private mode. The permission prompt is gated by ChannelHelper.isExpired with
     * 24 × 3600 × 1000 = 86,400,000 ms. The current time is saved under the key before prompting,
     * so the stamp is set whatever the prompt's outcome.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        startTime = SystemClock.uptimeMillis();
        mainHandler = new Handler(Looper.getMainLooper());

        setContentView(R.layout.browser);

        initViews();

        // Requests the downloader during startup with a null listener, so nothing is done with it
        // here.
        DownloaderProvider.getDownloader(null);

        initSettings();

        if(!handleViewIntent(getIntent()))
        {
            if(!isPrivateMode())
            {
                getTabManager().loadDefault();
            }
        }

        getTabManager().setPersistent(!isPrivateMode());

        if(ChannelHelper.isExpired(this, MAIN_CHECK_PERMISSION_TIME_KEY, 24 * 3600 * 1000L))
        {
            Logger.info("check permissions");
            ChannelHelper.saveTime(this, MAIN_CHECK_PERMISSION_TIME_KEY, System.currentTimeMillis());
            requestPermissions();
        }
        else
        {
            Logger.info("not check permissions now");
        }
    }

    /**
     * Clears private data according to the preferences whenever the activity is destroyed, not
     * only on an explicit exit.
     */
    @Override
    public void onDestroy()
    {
        clearPrivateData();
        super.onDestroy();
    }

    /**
     * Stops the banner checker and adds one pause to the tab counter; onResume removes that pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Logger.info("in");
        cancelBannerCheck();
        pauseTabs();
    }

    /**
     * Removes the pause added in onPause, schedules a banner check right away, and asks the tab
     * manager to restore.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.info("in: ");

        resumeTabs();
        scheduleBannerCheck(0);
        getTabManager().restore();
    }

    /**
     * Pauses tabs while the dialog is open and resumes them when it is dismissed. Setting the
     * listener here replaces any dismiss listener the dialog already had.
     */
    private void showDialog(Dialog dialog)
    {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                resumeTabs();
            }
        });
        dialog.show();
        pauseTabs();
    }

    /**
     * The counter lets several pausers overlap; only the first pause stops the tabs. Example: a
     * dialog raises the count to 1 and pauses the tabs. The activity pausing raises it to 2.
     * Resuming drops it to 1, so the tabs stay paused. Dismissing the dialog drops it to 0, and
     * the tabs resume.
     */
    private void pauseTabs()
    {
        ++pauseCount;
        if(pauseCount == 1)
        {
            getTabManager().pause();
            Logger.info("pause tabs");
        }
    }

    /**
     * The count stops at 0, so an extra resume leaves it at 0. At 0 the tabs resume. The shown tab
     * is then refreshed unless a permission check is in progress, in which case the permission
     * code does the refresh itself when it finishes.
     */
    private void resumeTabs()
    {
        int count = pauseCount;
        pauseCount = count > 0 ? count - 1 : 0;
        Logger.info(String.format("pauseCount: %s/%s", pauseCount, permissionChecking));

        if(pauseCount == 0)
        {
            Logger.info("resume tabs");
            getTabManager().resume();

            if(!permissionChecking)
            {
                Logger.info("updateView tabs");
                refreshCurrentTab();
            }
        }
    }

    /**
     * True during the startup permission prompt; while it is set, resumeTabs skips its refresh.
     */
    public boolean permissionChecking = false;
    /**
     * Requests storage, phone state and both location permissions through Dexter. Below Android
     * 6.0 (API 23) there are no runtime permissions, so the method returns before setting the flag
     * or scheduling the fallback.
     */
    private void requestPermissions()
    {
        try
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                Logger.info("low sdk version, no need to check: " + Build.VERSION.SDK_INT);
                return;
            }

            String[] perms = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            // This blocks the refresh in resumeTabs during the permission prompt. It is cleared, and
            // the tab refreshed, by the checked and error listeners, or else by the 5-second
            // fallback below.
            permissionChecking = true;

            Dexter.withActivity(this).withPermissions(perms).withListener(new MultiplePermissionsListener()
            {
                // The rationale step continues the request at once, without showing an
                // explanation.
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token)
                {
                    Logger.info("in");
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report)
                {
                    // Grants and denials are only logged here; neither changes what the browser
                    // does next.
                    try
                    {
                        for(PermissionGrantedResponse g : report.getGrantedPermissionResponses())
                        {
                            Logger.info("[GRANTED]" + g.getPermissionName());
                        }

                        for(PermissionDeniedResponse d : report.getDeniedPermissionResponses())
                        {
                            Logger.info("[DENIED]" + d.getPermissionName());
                        }

                        permissionChecking = false;
                        refreshCurrentTab();
                    }
                    catch(Throwable e)
                    {
                        Logger.error(e);
                    }
                }
            }).withErrorListener(new PermissionRequestErrorListener()
            {
                @Override
                public void onError(DexterError error)
                {
                    Logger.info("error: " + error);
                    permissionChecking = false;
                    refreshCurrentTab();
                }
            }).check();
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }

        // reset flag after 5 sec, and show the tab that the check held back
        AppContext.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(permissionChecking)
                    {
                        permissionChecking = false;
                        refreshCurrentTab();
                    }
                }
                catch(Throwable e){}
            }
        }, 5000L);
    }

    /**
     * Runs on the main handler. It loads a banner when canShowBanner allows, and its finally block
     * reschedules it 30,000 ms later, even after an error. The checks repeat every 30 seconds
     * until onPause cancels them.
     */
    public Runnable bannerChecker = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Logger.info("BANNER CHECKER");

                if(canShowBanner())
                {
                    loadBannerAd();
                }
            }
            catch(Throwable e)
            {
                Logger.error(e);
            }
            finally
            {
                scheduleBannerCheck(30 * 1000L);
            }
        }
    };

    /**
     * Returns false while a load is in progress, when banners are disabled, when one is showing,
     * when the ad config does not allow one, or when a timing rule blocks it. Any exception also
     * gives false.
     */
    private boolean canShowBanner()
    {
        try
        {
            if(bannerLoading)
            {
                Logger.info("false.loading");
                return false;
            }
            if(!bannerEnabled)
            {
                Logger.info("false.flag");
                return false;
            }
            if(isBannerShowing())
            {
                Logger.info("false.showing");
                return false;
            }
            if(!ConfigManager.getInstance().isAdAllowed("2"))
            {
                Logger.info("false.not enable");
                return false;
            }

            // Worked example with the fallback values (first delay 60,000 ms, reshow interval
            // 600,000 ms). The first banner may load 60,000 ms after startTime. If a banner then
            // closes at uptime 700,000, bannerShowTime blocks the next one until 1,300,000. Both
            // stamps start at 0, so before the first banner they block only while the uptime (time
            // since boot) is under the reshow interval.
            long now = SystemClock.uptimeMillis();

            long firstGap = getBannerFirstDelay();
            // Example: with startTime 5,000 and a first gap of 60,000, firstShow is 65,000, so a
            // check at uptime 40,000 is blocked for another 25,000 ms.
            long firstShow = startTime + firstGap;

            // first
            if(now < firstShow)
            {
                Logger.info("false.before first: " + (firstShow - now));
                return false;
            }

            // normal
            long showGap = getBannerReshowInterval();

            // bannerLoadTime is stamped when a banner is shown and bannerShowTime when one starts
            // closing; both must be at least one reshow interval in the past.
            long nextShow = bannerLoadTime + showGap;
            if(now < nextShow)
            {
                Logger.info("false.close.1: " + (nextShow - now));
                return false;
            }

            nextShow = bannerShowTime + showGap;
            if(now < nextShow)
            {
                Logger.info("false.close.2: " + (nextShow - now));
                return false;
            }

            Logger.info("true");
            return true;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }

        return false;
    }


    /**
     * Delay after startTime before the first banner, falling back to 60,000 ms.
     */
    private long getBannerFirstDelay()
    {
        return ConfigManager.getInstance().getUserGapOrDefault("2", 60 * 1000L);
    }


    /**
     * Minimum gap between banners, measured from both the last show and the last close, falling
     * back to 600,000 ms.
     */
    private long getBannerReshowInterval()
    {
        return ConfigManager.getInstance().getInterval("2", 10 * 60 * 1000L);
    }

    /**
     * How long a shown banner stays before the timer set in onBannerLoaded closes it, falling back
     * to 60,000 ms.
     */
    private long getBannerCloseDelay()
    {
        return ConfigManager.getInstance().getSplashDelay("2", 60 * 1000L);
    }

    /**
     * A banner counts as showing whenever the frame has any child, including during the close
     * animation.
     */
    private boolean isBannerShowing()
    {
        return getBannerFrame().getChildCount() > 0;
    }

    /**
     * Cleared by onBannerEnabledChanged(false); canShowBanner refuses while it is false.
     */
    public boolean bannerEnabled = true;

    public long bannerLoadTime = 0;
    public long bannerShowTime = 0;
    /**
     * True from the start of an ad load until onBannerLoaded runs for either success or error, so
     * the checker does not start a second load.
     */
    public boolean bannerLoading = false;
    /**
     * Incremented for each shown banner. A close timer acts only if the serial it captured is
     * still the current one.
     */
    public int bannerSerial = 0;
    /**
     * Creates an express ad, passing a null placement when the ads_enable setting is 0 and "2"
     * otherwise, sizes it, and starts loading. If creation returns null, the loading flag is never
     * set, so the next check can try again.
     */
    private void loadBannerAd()
    {
        try
        {
            Logger.info("in");

            ExpressAd ad;

            if(AppConfig.getInt("ads_enable") == 0)
            {
                ad = ConfigManager.getInstance().createExpressAd(null, this);
            }
            else
            {
                ad = ConfigManager.getInstance().createExpressAd("2", this);
            }

            if(ad == null)
            {
                Logger.info("new banner ad failed");
                return;
            }

            ad.setHeight(ViewUtils.dp(90.0F));
            ad.setWidth(ViewUtils.dp(640.0F));

            bannerLoading = true;
            ad.load(new BannerAdListener());
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Routes ad events: a load and an error both go to onBannerLoaded, with a null view for
     * errors. A click and a close both animate the banner away.
     */
    public class BannerAdListener implements ExpressAd.ExpressAdListener
    {
        @Override
        public void onLoaded(ExpressAd ad)
        {
            Logger.info("in");
            onBannerLoaded(ad, ad.getView());
        }

        @Override
        public void onClicked(ExpressAd ad)
        {
            Logger.info("clicked");
            closeBannerAnimated();
        }

        @Override
        public void onClosed(ExpressAd expressAd)
        {
            Logger.info("dislike");
            closeBannerAnimated();
        }

        @Override
        public void onShown(ExpressAd ad)
        {
        }

        @Override
        public void onError(ExpressAd ad)
        {
            onBannerLoaded(ad, null);
        }
    }

    /**
     * Clears the loading flag first, so both success and failure let the next check load again. On
     * success, the serial advances, the view moves into the frame and animates in, and a close is
     * scheduled after the close delay. Example: banner A takes serial 1 and is clicked away early.
     * Banner B later takes serial 2. When A's timer fires it sees 1 ≠ 2 and leaves B alone.
     */
    private void onBannerLoaded(ExpressAd ad, final View view)
    {
        try
        {
            bannerLoading = false;

            if(view == null)
            {
                Logger.error("load failed");
                return;
            }

            Logger.info("loaded: " + ad);

            ++bannerSerial;
            getBannerFrame().removeAllViews();
            ViewUtils.detachFromParent(view);
            getBannerFrame().addView(view);
            showBannerView(view);

            final int serial = bannerSerial;
            AppContext.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if(serial != bannerSerial)
                        {
                            Logger.info(String.format("bottom banner sn mismatch: %s/%s", serial, bannerSerial));
                            return;
                        }

                        Logger.info("time to close banner");
                        closeBannerAnimated();
                    }
                    catch(Throwable e)
                    {
                        Logger.error(e);
                    }
                }
            }, getBannerCloseDelay());
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * When the scan library's parser returns a result, its contents are only logged, and the
     * method returns before the switch and before super. Otherwise, file chooser and scan request
     * codes go to their handlers, and super sees every result that reaches the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        Logger.info("in: " + requestCode);

        IntentResult integratorResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(integratorResult != null)
        {
            Logger.info("integrator result: " + integratorResult.getContents());
            return;
        }

        switch(requestCode)
        {
            case REQUEST_FILE_CHOOSER:
            {
                handleFileChooserResult(resultCode, data);
                break;
            }

            case REQUEST_SCAN_CODE:
            {
                handleScanResult(resultCode, data);
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the scanned text to the stored callback. A non-OK result, a null intent or any
     * exception delivers null instead, so every call ends in exactly one deliverScanResult.
     */
    private void handleScanResult(int resultCode, Intent data)
    {
        try
        {
            Logger.info(String.format("in: %s %s", resultCode, data));

            if(resultCode != Activity.RESULT_OK)
            {
                throw new AppException("failed");
            }

            if(data == null)
            {
                throw new AppException("bad intent");
            }

            Logger.info("format: " + data.getStringExtra(Intents.Scan.RESULT_FORMAT));
            final String result = data.getStringExtra(Intents.Scan.RESULT);
            Logger.info("result: " + result);
            deliverScanResult(result);
        }
        catch(Throwable e)
        {
            Logger.info(e);
            deliverScanResult(null);
        }
    }

    /**
     * Takes the stored callback and clears the field before calling it, so each stored callback
     * runs at most once even if several paths report. A null result is passed on as an empty
     * array.
     */
    private void deliverFileChooserResult(Uri[] results)
    {
        try
        {
            ValueCallback<Uri[]> pendingCallback = fileChooserCallback;
            fileChooserCallback = null;

            if(pendingCallback != null)
            {
                if(results == null)
                {
                    results = new Uri[0];
                }
                Logger.info("result: " + results.length);
                pendingCallback.onReceiveValue(results);
            }
        }
        catch(Throwable e)
        {
            Logger.info("");
        }
    }

    /**
     * Reads the chosen files in this order. A null intent means the camera wrote to
     * cameraOutputFile, which must exist as a file. Otherwise a ClipData with items gives every
     * item's Uri. Failing that, the intent's single data Uri is used. Any other case, including a
     * non-OK result, delivers an empty array.
     */
    private void handleFileChooserResult(int resultCode, Intent data)
    {
        try
        {
            Logger.info(String.format("%s %s", resultCode, data));
            Uri[] results;

            if(resultCode != Activity.RESULT_OK)
            {
                throw new AppException("failed");
            }

            if(data == null)
            {
                Logger.info("no intent, trying output file");

                // The camera file is taken and cleared, so a later result cannot reuse an old
                // capture.
                File output = cameraOutputFile;
                cameraOutputFile = null;

                if(output == null)
                {
                    throw new AppException("no output file");
                }
                if(!output.isFile())
                {
                    throw new AppException("output file does NOT exist: " + output);
                }

                Logger.info("got result from output file: " + output.getAbsolutePath());
                results = new Uri[]{ AppContext.getUri(output) };
                deliverFileChooserResult(results);
                return;
            }

            ClipData clip = data.getClipData();
            if(clip != null && clip.getItemCount() > 0)
            {
                results = new Uri[clip.getItemCount()];
                for(int i = 0; i < clip.getItemCount(); ++i)
                {
                    results[i] = clip.getItemAt(i).getUri();
                    Logger.info(String.format("[clip][%s]%s", i, results[i]));
                }

                deliverFileChooserResult(results);
                Logger.info("got result from clip: " + results.length);
                return;
            }

            Uri dataUri = data.getData();
            if(dataUri == null)
            {
                throw new AppException("no data");
            }

            Logger.info("got result from data: " + dataUri);
            results = new Uri[]{ dataUri };
            deliverFileChooserResult(results);
        }
        catch(Throwable e)
        {
            Logger.info(e);
            deliverFileChooserResult(null);
        }
    }

    private void launchFileChooser(String[] types, boolean allowMultiple)
    {
        try
        {
            Intent it = new Intent();
            if(types.length > 1)
            {
                // multiple types
                it.setAction(Intent.ACTION_OPEN_DOCUMENT);
                it.setType("*/*");
                it.putExtra(Intent.EXTRA_MIME_TYPES, types);
            }
            else
            {
                it.setAction(Intent.ACTION_GET_CONTENT);
                it.setType(types[0]);
            }
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            startActivityForResult(it, REQUEST_FILE_CHOOSER);
        }
        catch(Throwable e)
        {
            Logger.error(e);
            deliverFileChooserResult(null);
        }
    }

    /**
     * Captures into a fixed cache file, deleting any earlier capture first so that the later
     * isFile check can only find a new one. The result comes back under REQUEST_FILE_CHOOSER, so
     * it reaches handleFileChooserResult just like a picked file.
     */
    private void launchCamera(boolean videoMode)
    {
        try
        {
            File output = createCameraOutputFile(videoMode);
            if(output.exists()) output.delete();

            cameraOutputFile = output;

            Intent it = new Intent(videoMode ?
                    MediaStore.ACTION_VIDEO_CAPTURE :
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app is given the Uri from AppContext.getUri, while the File itself is
            // kept in cameraOutputFile for the result handler.
            it.putExtra(MediaStore.EXTRA_OUTPUT, AppContext.getUri(output));
            it.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(it, REQUEST_FILE_CHOOSER);
        }
        catch(Throwable e)
        {
            Logger.error(e);
            deliverFileChooserResult(null);
        }
    }

    /**
     * Stores the WebView callback first. When no camera applies, it opens the picker directly;
     * otherwise it shows a sheet with gallery and camera choices. Cancelling the sheet reports an
     * empty result.
     */
    private void openFileChooser(final ValueCallback<Uri[]> filePathCallback, final String[] types, final boolean showCamera, final boolean showVideo, final boolean allowMultiple)
    {
        try
        {
            Logger.info("in");

            fileChooserCallback = filePathCallback;

            if(!showCamera)
            {
                Logger.info("no camera, just start activity");
                launchFileChooser(types, allowMultiple);
                return;
            }

            final ActionSheet sheet = new ActionSheet(this);
            sheet.addItem(R.string.action_open_gallery)
                    .setListener(new ActionSheet.ActionListener()
                    {
                        @Override
                        public boolean onAction(ActionSheet.ActionItem item)
                        {
                            try
                            {
                                launchFileChooser(types, allowMultiple);
                            }
                            catch(Throwable e)
                            {
                                Logger.error(e);
                                deliverFileChooserResult(null);
                            }

                            return true;
                        }
            });
            // The camera choice first asks for the CAMERA permission and returns false. The sheet
            // is dismissed only in the granted branch, which then starts the camera in video mode
            // if any accepted type mentioned video.
            sheet.addItem(R.string.action_open_camera)
                    .setListener(new ActionSheet.ActionListener()
                    {
                        @Override
                        public boolean onAction(ActionSheet.ActionItem actionItem)
                        {
                            try
                            {
                                Dexter.withActivity(BrowserActivity.this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener()
                                {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse)
                                    {
                                        try
                                        {
                                            Logger.info("granted!!");
                                            sheet.dismiss();
                                            launchCamera(showVideo);
                                        }
                                        catch(Throwable e)
                                        {
                                            Logger.error(e);
                                            deliverFileChooserResult(null);

                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse)
                                    {
                                        Logger.error("denied!!");
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken)
                                    {
                                        try
                                        {
                                            permissionToken.continuePermissionRequest();

                                        }
                                        catch(Throwable e)
                                        {
                                            Logger.error(e);
                                            sheet.cancel();
                                        }
                                    }
                                }).check();

                                return false;
                            }
                            catch(Throwable e)
                            {
                                Logger.error(e);
                                deliverFileChooserResult(null);
                            }

                            return true;
                        }
                    });
            sheet.setCancelListener(new ActionSheet.CancelListener()
            {
                @Override
                public void onCancel()
                {
                    try
                    {
                        Logger.info("in");
                        deliverFileChooserResult(null);
                    }
                    catch(Throwable e)
                    {
                        Logger.error(e);
                    }
                }
            });

            sheet.show();
        }
        catch(Throwable e)
        {
            Logger.info(e);
            deliverFileChooserResult(null);
        }
    }

    /**
     * Uses one fixed name per mode in the cache directory, so each capture overwrites the one
     * before it.
     */
    private File createCameraOutputFile(boolean videoMode)
    {
        return new File(AppContext.getCacheDir(), "fccamout" + (videoMode ? ".mp4" : ".jpg"));
    }

    /**
     * Takes and clears the stored callback, then calls it in a later posted run. With no stored
     * callback, the result is dropped.
     */
    private void deliverScanResult(final String result)
    {
        try
        {
            final ScanCallback callback = pendingScanCallback;
            pendingScanCallback = null;

            if(callback != null)
            {
                AppContext.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            callback.onScanned(result);
                        }
                        catch(Throwable e)
                        {
                            Logger.error(e);
                        }
                    }
                });
            }
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Base class for bottom menu actions. A click finds its BottomMenuItem and dialog from the
     * view, then calls onItemSelected. The dialog is dismissed when that returns true or throws. A
     * view with no item or no dialog is ignored after logging.
     */
    public abstract class MenuItemAction extends ClickListener
    {
        public abstract boolean onItemSelected(BottomMenuDialog dialog, BottomMenuItem item);

        @Override
        public void onClick(View v)
        {
            BottomMenuDialog dialog = null;

            try
            {
                BottomMenuItem item = BottomMenuItem.fromView(v);
                if(item == null)
                {
                    Logger.error("can NOT get menu item from button");
                    return;
                }

                dialog = item.getDialog();
                if(dialog == null)
                {
                    Logger.error("bad dialog");
                    return;
                }

                // The item passed on is the view's tag cast to BottomMenuItem, separate from the
                // item found by the lookup above.
                if(onItemSelected(dialog, (BottomMenuItem)v.getTag()))
                {
                    dismissDialog(dialog);
                }
            }
            catch(Throwable e)
            {
                Logger.error(e);
                dismissDialog(dialog);
            }
        }

        /**
         * A null dialog and any dismiss error are both ignored.
         */
        public void dismissDialog(BottomMenuDialog dialog)
        {
            if(dialog == null)
            {
                return;
            }

            try
            {
                dialog.dismiss();
            }
            catch(Throwable e)
            {

            }
        }
    }

    /**
     * Gets the downloader asynchronously and starts the download on it; a null downloader is only
     * logged.
     */
    private void startDownload(final Download download)
    {
        try
        {
            DownloaderProvider.getDownloader(new DownloaderProvider.DownloaderListener()
            {
                @Override
                public void onDownloader(Downloader downloader)
                {
                    try
                    {
                        if(downloader == null)
                        {
                            Logger.error("get downloader failed");
                            return;
                        }

                        downloader.start(download);
                    }
                    catch(Exception e)
                    {
                        Logger.error(e);
                    }
                }
            });
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Shows a confirm dialog naming the shortened file name; touching outside it does not cancel
     * it. Confirm returns false and leaves dismissal to the downloader permission check: code 0
     * starts the download and dismisses, code -2 only dismisses, and any other code leaves the
     * dialog open. The dialog is shown through showDialog, so the tabs stay paused until it
     * closes.
     */
    private void showDownloadWarning(final Download download)
    {
        try
        {
            if(download == null)
            {
                Logger.error("bad info");
                return;
            }

            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(String.format(getString(R.string.warning_download), StringUtil.shorten(download.getFilename())));
            dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener()
            {
                @Override
                public boolean onConfirm(final BaseDialog base)
                {
                    Logger.info("confirmed!");
                    DownloaderProvider.permissions().checkPermission(BrowserActivity.this, new ResultCallback()
                    {
                        @Override
                        public void onResult(Result result)
                        {
                            Logger.info("check result: " + result);

                            switch(result.code)
                            {
                                case 0:
                                {
                                    startDownload(download);
                                }
                                // fall through
                                case -2:
                                {
                                    base.dismiss();
                                    break;
                                }
                            }
                        }
                    });

                    return false;
                }
            });
            showDialog(dialog);
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * Set by launchCamera, and taken by handleFileChooserResult when the result arrives with no
     * intent.
     */
    public File cameraOutputFile;
    /**
     * The WebView callback waiting for chosen files; set by openFileChooser and cleared by
     * deliverFileChooserResult.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Set by startScanForCallback and cleared by deliverScanResult.
     */
    public ScanCallback pendingScanCallback;
    /**
     * Separate request codes let onActivityResult route results; the camera shares the file
     * chooser's code.
     */
    public static final int REQUEST_FILE_CHOOSER = 12001;
    public static final int REQUEST_SCAN_CODE = 12002;

    /**
     * Number of outstanding pauses from dialogs and onPause; the tabs run only when it is 0.
     */
    public int pauseCount = 0;
}
