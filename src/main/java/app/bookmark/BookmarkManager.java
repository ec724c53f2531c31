/*
 * Loads the bookmark tree once, when getInstance first runs, by parsing the asset's JSON array and
 * handing each entry to a BookmarkNode through a Bundle with fixed keys. Afterwards it answers
 * lookups by id from a map and lists children by scanning every node for a matching parent id.
 */
package app.bookmark;

import android.os.Bundle;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bookmark tree, read from the asset bookmarks.json: a list of
 * {"id", "parent" (0 at the top), "node_type" (1 site, 2 folder), "name", "url"}.
 */
public class BookmarkManager {
    public static BookmarkManager sInstance;

    public static synchronized BookmarkManager getInstance() {
        if (sInstance == null) {
            sInstance = new BookmarkManager();
        }
        return sInstance;
    }

    /**
     * Insertion-ordered, so getChildren returns children in file order. A repeated id replaces the
     * earlier node but keeps its first position.
     */
    public final Map<Long, BookmarkNode> nodes = new LinkedHashMap<>();

    public BookmarkManager() {
        try {
            JSONArray list = new JSONArray(new String(AppContext.readAsset("bookmarks.json"), "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Bundle values = new Bundle();
                values.putLong("id", item.getLong("id"));
                // A missing parent becomes 0, which puts the node at the top level. A missing url
                // is stored as null.
                values.putLong("parent", item.optLong("parent", 0));
                values.putInt("node_type", item.getInt("node_type"));
                values.putString("name", item.getString("name"));
                values.putString("url", item.optString("url", null));
                BookmarkNode node = new BookmarkNode();
                node.load(values);
                nodes.put(node.getId(), node);
            }
        } catch (Throwable e) {
            // Any failure, such as a missing asset, bad JSON or a missing required field, is
            // logged and stops the loop. Nodes parsed before the bad entry stay in the map, so the
            // tree can be partial.
            Logger.error(e);
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public BookmarkNode getNode(long id) {
        return nodes.get(id);
    }

    /**
     * The nodes whose parent is parentId, in file order.
     */
    public List<BookmarkNode> getChildren(long parentId) {
        // Scans every node on each call, so the cost grows with the whole tree. getChildren(0)
        // gives the top level.
        List<BookmarkNode> children = new ArrayList<>();
        for (BookmarkNode node : nodes.values()) {
            if (node.getParentId() == parentId) {
                children.add(node);
            }
        }
        return children;
    }
}
