/*
 * Keeps the browsing history as a JSON array in files/history.json and lists it as rows showing
 * the title (or the URL when the title is blank), the URL and the cached favicon. addVisit
 * rewrites the whole file with the new visit first. readHistory returns an empty array when the
 * file cannot be read, is empty or does not parse. The static methods share the class lock, so one
 * read-modify-write is never interleaved with another.
 */
package app.ui.core;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.telritra.quickbrowser.R;

import favicon.cache.FaviconCache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The visited pages, newest first; a page opens in a web tab. The history is the file
 * files/history.json that WebTab adds to: [{"url", "title", "time"}].
 */
public class HistoryTab extends ListTab {

    public HistoryTab(TabHost tabHost, TabOptions options) {
        super(tabHost, options, R.string.tab_history);
        refresh();
    }

    public void refresh() {
        // Rows are rebuilt from scratch in file order, which is newest first.
        list.removeAllViews();
        JSONArray visits = readHistory();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            String url = visit.optString("url");
            String title = visit.optString("title");
            View row = addRow(StringUtil.isNotBlank(title) ? title : url, url);
            ((ImageView) row.findViewById(R.id.tab_list_item_icon)).setImageBitmap(FaviconCache.getInstance().getBitmap(url));
            row.setOnClickListener(v -> openUrlInTab(url));
        }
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
        // Reading again on resume shows visits that web tabs added while this tab was in the
        // background.
        refresh();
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
            // readHistory is synchronized on the same class, so this nested call simply reenters
            // the lock already held.
            JSONArray old = readHistory();
            JSONArray visits = new JSONArray();
            visits.put(new JSONObject().put("url", url).put("title", title).put("time", System.currentTimeMillis()));
            for (int i = 0; i < old.length(); i++) {
                // Example: old [b, a, b] plus a new visit of a gives [a, b, b]; only entries equal
                // to the new URL are dropped.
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
        historyFile().delete();
    }
}
