/*
 * Browser tab made of an address bar, a scan button and a WebView with JavaScript, DOM storage and
 * multiple windows enabled. Entered or scanned text becomes a URL through toUrl and loads in this
 * view unless AdHostFilter blocks it. The same filter cancels navigations, empties subresource
 * requests and stops new tabs from links. PageClient keeps url, title and the address bar in step
 * with the page and adds each finished page to the history unless private mode is on. Downloads go
 * to the host as Download objects.
 */
package app.ui.core;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import app.adblock.AdHostFilter;
import app.ui.core.tab.ChannelInfo;
import app.ui.core.tab.Tab;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.download.Download;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import favicon.cache.FaviconCache;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A tab that shows web pages: an address bar with the scan button over a WebView.
 */
public class WebTab extends Tab {
    /**
     * Marks a saved record as this tab's; loadRecord refuses records of any other type.
     */
    public static final int RECORD_TYPE = 2;

    public View view;
    public WebView webView;
    public EditText urlInput;
    public List<ToolButton> toolButtons;
    public String url;
    public String title;

    public WebTab(TabHost tabHost, TabOptions options) {
        super(tabHost, options);
        initViews();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        view = LayoutInflater.from(getContext()).inflate(R.layout.web_tab, null);
        urlInput = view.findViewById(R.id.web_tab_url);
        webView = view.findViewById(R.id.web_tab_webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        // The file name is guessed from the URL, the Content-Disposition and the MIME type; the
        // host decides what to do with the request.
        webView.setDownloadListener((downloadUrl, userAgent, disposition, mimeType, size) -> {
            Download download = new Download();
            download.setUrl(downloadUrl);
            download.setUserAgent(userAgent);
            download.setDisposition(disposition);
            download.setMimeType(mimeType);
            download.setSize(size);
            download.setFilename(URLUtil.guessFileName(downloadUrl, disposition, mimeType));
            tabHost.onDownloadRequested(this, download);
        });

        urlInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Only the Go action is handled; returning false leaves other actions to their default
            // handling.
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            String text = v.getText().toString();
            if (StringUtil.isNotBlank(text)) {
                openUrlInTab(toUrl(text));
            }
            // Go is consumed even when the text is blank, in which case nothing loads.
            return true;
        });
        // The scan result comes back through a callback from the host; blank results are ignored.
        view.findViewById(R.id.web_tab_scan).setOnClickListener(v -> tabHost.startScanForCallback(result -> {
            if (StringUtil.isNotBlank(result)) {
                openUrlInTab(toUrl(result));
            }
        }));
    }

    /**
     * Typed or scanned text without a scheme, or a host:port address, is taken as an http address.
     */
    public static String toUrl(String text) {
        text = text.trim();
        return Uri.parse(text).getScheme() == null || text.matches("[\\w.-]+:\\d+([/?#].*)?") ? "http://" + text : text;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getTitle() {
        // Falls back to the URL while the page has no title.
        return StringUtil.isNotBlank(title) ? title : url;
    }

    /**
     * A URL on a host that AdHostFilter lists is refused.
     */
    @Override
    public void openUrlInTab(String url) {
        if (AdHostFilter.getInstance().isBlockedUrl(url)) {
            Logger.info("blocked: " + url);
            return;
        }
        // url and the address bar show the target at once; onPageStarted later overwrites both
        // with the address actually being loaded.
        this.url = url;
        urlInput.setText(url);
        webView.loadUrl(url);
    }

    @Override
    public ChannelInfo getRecord() {
        return new ChannelInfo(RECORD_TYPE).put("url", url).put("title", title);
    }

    @Override
    public boolean loadRecord(ChannelInfo record) {
        // A null record or one of another type is refused with false, and nothing changes.
        if (record == null || record.getType() != RECORD_TYPE) {
            return false;
        }
        // The saved title stays until the reloaded page reports its own.
        title = record.getString("title");
        String saved = record.getString("url");
        // A record without a URL still counts as loaded and leaves an empty page.
        if (StringUtil.isNotBlank(saved)) {
            openUrlInTab(saved);
        }
        return true;
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void onClosed() {
        // The WebView is destroyed here, so nothing may use webView after the tab has closed.
        webView.destroy();
    }

    /**
     * Back and forward, whose state follows the page, then home, tabs and menu.
     */
    @Override
    public List<ToolButton> getToolButtons() {
        // Built once; the back and forward buttons read canGoBack and canGoForward again every
        // time reset is called.
        if (toolButtons == null) {
            toolButtons = new ArrayList<>();
            ToolButton back = new ToolButton(getContext(), R.string.tab_back) {
                @Override
                public void reset() {
                    super.reset();
                    setEnabled(webView.canGoBack());
                }
            };
            back.setOnClickListener(v -> webView.goBack());
            toolButtons.add(back);
            ToolButton forward = new ToolButton(getContext(), R.string.tab_forward) {
                @Override
                public void reset() {
                    super.reset();
                    setEnabled(webView.canGoForward());
                }
            };
            forward.setOnClickListener(v -> webView.goForward());
            toolButtons.add(forward);
            ToolButton home = new ToolButton(getContext(), R.string.tab_home);
            home.setOnClickListener(v -> tabHost.onHomeRequested());
            toolButtons.add(home);
            toolButtons.add(tabHost.createTabsButton());
            toolButtons.add(menuButton(this));
        }
        return toolButtons;
    }

    /**
     * The button that shows the host's bottom menu.
     */
    public static ToolButton menuButton(Tab tab) {
        // Static so that ListTab uses it too; the menu items are built from the host on each
        // click.
        ToolButton menu = new ToolButton(tab.getContext(), R.string.tab_menu);
        menu.setOnClickListener(v -> tab.tabHost.showMenu(tab.tabHost.buildMenuItems()));
        return menu;
    }

    public class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels navigation to a blocked URL; any other URL loads in this
            // WebView.
            return AdHostFilter.getInstance().isBlockedUrl(request.getUrl().toString());
        }

        /**
         * Requests to listed hosts get an empty answer.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (AdHostFilter.getInstance().isBlockedUrl(request.getUrl().toString())) {
                // A blocked resource is answered with an empty text/plain body instead of being
                // fetched.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            // null lets the WebView fetch the resource itself.
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            url = pageUrl;
            urlInput.setText(pageUrl);
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            url = pageUrl;
            // A blank WebView title keeps the one from onReceivedTitle or from the saved record.
            if (StringUtil.isNotBlank(view.getTitle())) {
                title = view.getTitle();
            }
            // In private mode the history file is left untouched.
            if (!tabHost.isPrivateModeActive()) {
                HistoryTab.addVisit(pageUrl, title);
            }
            tabHost.onTabActivated(WebTab.this);
        }
    }

    public class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String pageTitle) {
            title = pageTitle;
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // Stored under the page's current URL, which is the key HistoryTab uses to look icons
            // up.
            FaviconCache.getInstance().putBitmap(view.getUrl(), icon);
        }

        /**
         * A link that asks for a new window (target=_blank) opens in a new tab after this one; a
         * link to a listed ad host opens none.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.HitTestResult hit = view.getHitTestResult();
            // The link comes from the last hit test; with no link there, no tab is opened.
            String link = hit == null ? null : hit.getExtra();
            if (!StringUtil.isNotBlank(link) || AdHostFilter.getInstance().isBlockedUrl(link)) {
                return false;
            }
            // as a tab without a page does it (this tab's own openUrlInTab loads in place)
            WebTab.super.openUrlInTab(link);
            // Returning false means resultMsg is never sent, so the WebView creates no window of
            // its own.
            return false;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The host answers whether it took the file chooser request.
            return tabHost.onShowFileChooser(WebTab.this, filePathCallback, fileChooserParams);
        }
    }
}
