package app.ui.core.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds every .txt book the listener accepts on the shared storage, a few folders deep.
 */
public class BookScanImporter extends ImportItem {

    private static final int DEPTH = 5;

    public BookScanImporter(Context context, ImportListener listener) {
        super(context, listener);
    }

    @Override
    protected List<File> entries() {
        List<File> found = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), DEPTH, found);
        return found;
    }

    private void scan(File dir, int depth, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (!listener.accept(file)) {
                continue;
            }
            if (!file.isDirectory()) {
                found.add(file);
            } else if (depth > 0) {
                scan(file, depth - 1, found);
            }
        }
    }
}
