/*
 * Owns the tab list, the current tab and each tab's manager and parent links. Every change goes
 * through changed(), which saves only while persistent is set. save turns each tab's ChannelInfo
 * into one byte array for the TabStore. loadDefault rebuilds tabs from that array through
 * restoreTab.
 */
package app.ui.core.tab;

import app.ui.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The open tabs, in the order the tab switcher shows them, and the current one. The list is
 * written to its TabStore as one record: {"current": index, "tabs": [tab records]}.
 */
public class ItemData {

    public interface TabStore {
        /**
         * A new tab loaded from the record, or null to drop it.
         */
        Tab restoreTab(ChannelInfo info);

        void saveRecord(byte[] data);

        byte[] loadRecord();
    }

    public final TabStore store;
    public final List<Tab> tabs = new ArrayList<>();
    public Tab current;
    /**
     * While set, every change and every pause writes the record.
     */
    public boolean persistent;

    public ItemData(TabStore store) {
        this.store = store;
    }

    public Tab getCurrent() {
        return current;
    }

    public void setCurrent(Tab tab) {
        if (tab != null && !tabs.contains(tab)) {
            Logger.error("not a tab of the list: " + tab);
            return;
        }
        current = tab;
        changed();
    }

    public int getCount() {
        return tabs.size();
    }

    public List<Tab> getTabs() {
        // A copy, so callers may close or add tabs while iterating it.
        return new ArrayList<>(tabs);
    }

    public void add(Tab tab, boolean makeCurrent) {
        insertAt(tabs.size(), tab, makeCurrent);
    }

    /**
     * The new tab becomes current; it goes right after its parent when adjacent, else at the end.
     */
    public void insert(Tab parent, Tab tab, boolean adjacent) {
        int index = tabs.indexOf(parent);
        tab.parent = parent;
        // Example: [A, B, C] with insert(A, D, true) gives [A, D, B, C]; adjacent false, or a
        // parent not in the list, puts D at the end.
        insertAt(adjacent && index >= 0 ? index + 1 : tabs.size(), tab, true);
    }

    private void insertAt(int index, Tab tab, boolean makeCurrent) {
        if (tab == null || tabs.contains(tab)) {
            return;
        }
        tabs.add(index, tab);
        tab.manager = this;
        // A list without a current tab takes the newly added one even when makeCurrent is false.
        if (makeCurrent || current == null) {
            current = tab;
        }
        changed();
    }

    /**
     * A closed current tab hands over to its parent when it was opened with keepCurrent, else to
     * the tab that takes its place (or the one before, when it was the last).
     */
    public void close(Tab tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) {
            return;
        }
        tabs.remove(index);
        tab.manager = null;
        if (tab == current) {
            if (tab.options.keepCurrent && tabs.contains(tab.parent)) {
                current = tab.parent;
            } else {
                // Example: closing current B of [A, B, C] makes C current; closing current C makes
                // B current, as index 2 is clamped to the new last index 1.
                current = tabs.isEmpty() ? null : tabs.get(Math.min(index, tabs.size() - 1));
            }
        }
        // Children of the closed tab move up to its parent, so no open tab keeps a closed one as
        // parent and a later keepCurrent hand-over finds an open tab.
        for (Tab t : tabs) {
            if (t.parent == tab) {
                t.parent = tab.parent;
            }
        }
        // Runs after the tab has left the list and lost its manager.
        tab.onClosed();
        changed();
    }

    public void pause() {
        for (Tab tab : tabs) {
            tab.onPause();
        }
        changed();
    }

    public void resume() {
        for (Tab tab : tabs) {
            tab.onResume();
        }
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    private void changed() {
        if (persistent) {
            save();
        }
    }

    /**
     * Writes the tabs that have a record.
     */
    public void save() {
        try {
            JSONArray list = new JSONArray();
            int currentIndex = -1;
            for (Tab tab : tabs) {
                ChannelInfo record = tab.getRecord();
                if (record == null) {
                    continue;
                }
                if (tab == current) {
                    // The index counts saved records, not tabs. With [A without record, B, C
                    // current], the list holds [B, C] and current is 1; a current tab without a
                    // record gives -1.
                    currentIndex = list.length();
                }
                list.put(record.data);
            }
            JSONObject root = new JSONObject();
            root.put("current", currentIndex);
            root.put("tabs", list);
            store.saveRecord(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Adds the tabs of the saved record.
     */
    public void loadDefault() {
        byte[] data = store.loadRecord();
        if (data == null || data.length == 0) {
            Logger.info("no record");
            return;
        }
        boolean wasPersistent = persistent;
        // Turned off while loading, so each add does not rewrite the record being read; finally
        // restores the earlier setting even on failure.
        persistent = false;
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray list = root.getJSONArray("tabs");
            int currentIndex = root.optInt("current", -1);
            for (int i = 0; i < list.length(); i++) {
                Tab tab = store.restoreTab(new ChannelInfo(list.getJSONObject(i)));
                if (tab != null) {
                    // Compared with the position in the saved list, so a dropped record does not
                    // move the current mark to another tab. If none matches and no tab was current
                    // before, the first restored tab becomes current.
                    add(tab, i == currentIndex);
                }
            }
        } catch (Throwable e) {
            // A broken record stops loading here; tabs added before it stay.
            Logger.error(e);
        } finally {
            persistent = wasPersistent;
        }
    }

    /**
     * Brings back the saved tabs when the list is empty.
     */
    public void restore() {
        // Checking emptiness first means a second call never adds the saved tabs again.
        if (tabs.isEmpty()) {
            loadDefault();
        }
    }
}
