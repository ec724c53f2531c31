/*
 * Shows the chapter titles in a ListView through an ArrayAdapter, reading chapters from the host
 * with getItemCount and getItemAt. A tap passes the row's position to onChapterSelected. The list
 * is filled on attach and again when the drawer opens if it is still empty, and opening also
 * checks and scrolls to the host's current chapter.
 */
package app.reader.page;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.home.PageConfig;
import app.ui.core.home.model.Chapter;

import com.telritra.quickbrowser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents in the reader's drawer: one row a chapter; a tap jumps there.
 */
public class TocView extends PageItem {

    public interface TocViewHost extends Host {
        void onChapterSelected(int chapter);
    }

    /**
     * The same object as the host passed to PageItem, kept with its narrower type for the chapter
     * callback.
     */
    private final TocViewHost tocHost;
    private final ListView list;
    private final ArrayAdapter<String> adapter;

    public TocView(View view, TocViewHost host) {
        super(view, host);
        tocHost = host;
        list = findView(R.id.book_toc_list);
        // Reuses the search history row layout and puts each title into its item_title view.
        adapter = new ArrayAdapter<>(getContext(), R.layout.book_search_history_item, R.id.item_title, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position is used as the chapter index. Rows and chapters match one to
                // one because refreshList adds a row for every index.
                tocHost.onChapterSelected(position);
            }
        });
    }

    public void refreshList() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            Chapter chapter = getItemAt(i);
            // A null chapter still gets an empty row, so positions stay aligned.
            titles.add(chapter == null ? "" : chapter.getTitle());
        }
        // Clears the adapter and then refills it, replacing any earlier titles.
        adapter.clear();
        adapter.addAll(titles);
    }

    /**
     * Brings the current chapter into view.
     */
    public void onDrawerOpened() {
        // Refills only when empty, so a list filled earlier is not rebuilt each time the drawer
        // opens.
        if (adapter.isEmpty()) {
            refreshList();
        }
        int index = getHostIndex();
        // An index outside the rows, such as -1, leaves the selection and scroll as they were.
        if (index >= 0 && index < adapter.getCount()) {
            list.setItemChecked(index, true);
            list.setSelection(index);
        }
    }

    @Override
    public void applyConfig(PageConfig config) {
        getView().setBackgroundColor(config.getBackgroundColor(getContext()));
    }

    @Override
    public void onAttach() {
        refreshList();
    }

    @Override
    public void onBookStarted() {
    }
}
