/*
 * Base class for an import source. Subclasses supply the entries through listFiles, and reload
 * rebuilds a scrolling vertical list with a clickable row for each directory and a check box for
 * each file. Checked files are tracked in selected, which the select-all helpers and the counts
 * read. Every selection change, and every reload, is reported to the listener's onChanged.
 * Subclasses can override labelOf and onDirectoryClicked to navigate and then call reload.
 */
package app.ui.core.common;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One import source of the import page: a list of the files it offers, each with a check box;
 * directories are rows that open them.
 */
public abstract class ImportItem {

    public interface ImportListener {
        void onChanged(ImportItem sender);

        boolean accept(File file);
    }

    protected final Context context;
    protected final ImportListener listener;
    private final ScrollView view;
    private final LinearLayout list;
    /**
     * Only file rows get boxes, so the size of this list is the number of selectable entries.
     */
    private final List<CheckBox> boxes = new ArrayList<>();
    /**
     * The boxes' change listeners keep this list in step with them, and each file appears at most
     * once.
     */
    private final List<File> selected = new ArrayList<>();

    public ImportItem(Context context, ImportListener listener) {
        this.context = context;
        this.listener = listener;
        view = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        view.addView(list);
    }

    /**
     * The entries to show, already passed through the listener's accept.
     */
    protected abstract List<File> listFiles();

    protected String labelOf(File file) {
        return file.getName();
    }

    protected void onDirectoryClicked(File dir) {
    }

    public void reload() {
        list.removeAllViews();
        // Rows, boxes and selection are all reset, so a reload drops any earlier choices.
        boxes.clear();
        selected.clear();
        // 12dp converted to pixels; at a density of 2.0 this gives 24px of padding.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final File file : listFiles()) {
            TextView row;
            if (file.isDirectory()) {
                row = new TextView(context);
                row.setText(labelOf(file) + "/");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDirectoryClicked(file);
                    }
                });
            } else {
                CheckBox box = new CheckBox(context);
                box.setText(labelOf(file));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        // Removing before adding keeps each file listed once, whatever its
                        // previous state.
                        selected.remove(file);
                        if (checked) {
                            selected.add(file);
                        }
                        // setChecked reports only real changes, so selectAll over 5 boxes with 2
                        // already checked notifies 3 times.
                        listener.onChanged(ImportItem.this);
                    }
                });
                boxes.add(box);
                row = box;
            }
            row.setPadding(padding, padding, padding, padding);
            list.addView(row);
        }
        // Sent even when nothing is selected, so the listener sees the cleared selection.
        listener.onChanged(this);
    }

    public List<File> getSelectedFiles() {
        // Returns a copy, so callers cannot alter the tracked selection.
        return new ArrayList<>(selected);
    }

    public boolean isSelectable() {
        return !boxes.isEmpty();
    }

    public boolean isAllSelected() {
        // False when there are no boxes, so an empty or directory-only list never counts as all
        // selected.
        return isSelectable() && selected.size() == boxes.size();
    }

    public void selectAll() {
        for (CheckBox box : boxes) {
            box.setChecked(true);
        }
    }

    public void unselectAll() {
        for (CheckBox box : boxes) {
            box.setChecked(false);
        }
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public View getView() {
        return view;
    }
}
