package app.ui.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.core.tab.Tab;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import favicon.cache.FaviconCache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The visited pages, newest first; a page opens in a web tab. The history is the file
 * files/history.json that WebTab adds to: [{"url", "title", "time"}].
 */
public class HistoryTab extends Tab {
    public View view;
    public ViewGroup list;
    public List<ToolButton> toolButtons;

    public HistoryTab(TabHost tabHost, TabOptions options) {
        super(tabHost, options);
        view = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_page, null);
        ((TextView) view.findViewById(R.id.tab_list_title)).setText(R.string.tab_history);
        list = view.findViewById(R.id.tab_list_items);
        refresh();
    }

    public void refresh() {
        list.removeAllViews();
        JSONArray visits = readHistory();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            String url = visit.optString("url");
            String title = visit.optString("title");
            View row = addRow(list, StringUtil.isNotBlank(title) ? title : url, url);
            ((ImageView) row.findViewById(R.id.tab_list_item_icon)).setImageBitmap(FaviconCache.getInstance().getBitmap(url));
            row.setOnClickListener(v -> openUrlInTab(url));
        }
    }

    /**
     * A row of tab_list_item under list: the title and the line below it.
     */
    public static View addRow(ViewGroup list, String title, String subtitle) {
        View row = LayoutInflater.from(list.getContext()).inflate(R.layout.tab_list_item, list, false);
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
        return getContext().getString(R.string.tab_history);
    }

    /**
     * The page opens in a new web tab, which takes this tab's place.
     */
    @Override
    public void openUrlInTab(String url) {
        super.openUrlInTab(url);
        close();
    }

    @Override
    public void onResume() {
        refresh();
    }

    @Override
    public List<ToolButton> getToolButtons() {
        if (toolButtons == null) {
            toolButtons = listButtons(this);
        }
        return toolButtons;
    }

    /**
     * Close, tabs and menu: the buttons of a tab that shows a list.
     */
    public static List<ToolButton> listButtons(Tab tab) {
        List<ToolButton> buttons = new ArrayList<>();
        ToolButton close = new ToolButton(tab.getContext(), R.string.tab_close);
        close.setOnClickListener(v -> tab.close());
        buttons.add(close);
        buttons.add(tab.tabHost.createTabsButton());
        buttons.add(WebTab.menuButton(tab));
        return buttons;
    }

    public static File historyFile() {
        return new File(AppContext.getContext().getFilesDir(), "history.json");
    }

    public static synchronized JSONArray readHistory() {
        try {
            byte[] data = AppContext.readBytes(historyFile());
            if (data != null && data.length > 0) {
                return new JSONArray(new String(data, StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return new JSONArray();
    }

    /**
     * Puts the page first; an earlier visit of the same URL is dropped.
     */
    public static synchronized void addVisit(String url, String title) {
        try {
            JSONArray old = readHistory();
            JSONArray visits = new JSONArray();
            visits.put(new JSONObject().put("url", url).put("title", title).put("time", System.currentTimeMillis()));
            for (int i = 0; i < old.length(); i++) {
                if (!url.equals(old.getJSONObject(i).optString("url"))) {
                    visits.put(old.get(i));
                }
            }
            AppContext.writeBytes(historyFile(), visits.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Empties the history (BrowserData.clearHistory).
     */
    public static synchronized void clearHistory(Context context) {
        new File(context.getFilesDir(), "history.json").delete();
    }
}
