package app.ui.core.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One tab of the import page: a list of folders and .txt files, the files checked to import.
 * reload() fills it on a worker thread through entries(); the listener decides which files are
 * offered and hears of every change.
 */
public abstract class ImportItem {

    public interface ImportListener {
        void onChanged(ImportItem sender);

        boolean accept(File file);
    }

    protected final Context context;
    protected final ImportListener listener;
    private final List<File> files = new ArrayList<>();
    private final Set<File> selected = new LinkedHashSet<>();
    private final ArrayAdapter<File> adapter;
    private final ListView view;
    private int generation;

    public ImportItem(Context context, ImportListener listener) {
        this.context = context;
        this.listener = listener;
        adapter = new ArrayAdapter<File>(context, android.R.layout.simple_list_item_multiple_choice,
                files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                row.setText(label(file));
                row.setChecked(selected.contains(file));
                return row;
            }
        };
        view = new ListView(context);
        view.setAdapter(adapter);
        view.setOnItemClickListener((parent, row, position, id) -> onClick(files.get(position)));
    }

    public View getView() {
        return view;
    }

    /**
     * The entries to show; runs on a worker thread.
     */
    protected abstract List<File> entries();

    protected String label(File file) {
        return file.isDirectory() ? file.getName() + "/" : file.getName();
    }

    protected void onClick(File file) {
        if (file.isDirectory()) {
            return;
        }
        if (!selected.remove(file)) {
            selected.add(file);
        }
        changed();
    }

    public void reload() {
        int current = ++generation;
        new Thread(() -> {
            List<File> list;
            try {
                list = entries();
            } catch (Throwable e) {
                Logger.error(e);
                list = new ArrayList<>();
            }
            List<File> found = list;
            AppContext.post(() -> {
                if (current != generation) {
                    return;
                }
                files.clear();
                files.addAll(found);
                selected.retainAll(found);
                changed();
            });
        }, "book-import").start();
    }

    /**
     * True when the list holds files to check.
     */
    public boolean isSelectable() {
        for (File file : files) {
            if (!file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllSelected() {
        for (File file : files) {
            if (!file.isDirectory() && !selected.contains(file)) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (File file : files) {
            if (!file.isDirectory()) {
                selected.add(file);
            }
        }
        changed();
    }

    public void unselectAll() {
        selected.clear();
        changed();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<File> getSelectedFiles() {
        return new ArrayList<>(selected);
    }

    private void changed() {
        adapter.notifyDataSetChanged();
        listener.onChanged(this);
    }
}
