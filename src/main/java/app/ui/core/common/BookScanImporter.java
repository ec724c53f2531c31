/*
 * Walks external storage recursively from its root in sorted name order and collects every file
 * the listener accepts into one flat list for ImportItem to render. A directory is descended only
 * when the listener accepts it too.
 */
package app.ui.core.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers every accepted book file found under the storage, a few directory levels deep.
 */
public class BookScanImporter extends ImportItem {

    private static final int MAX_DEPTH = 5;

    public BookScanImporter(Context context, ImportListener listener) {
        super(context, listener);
    }

    @Override
    protected List<File> listFiles() {
        List<File> result = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), 0, result);
        return result;
    }

    private void scan(File dir, int depth, List<File> result) {
        File[] files = dir.listFiles();
        // An unreadable directory yields null and ends that branch. The root is depth 0, so files
        // are collected down to directories five levels below it; a directory reached at depth 6
        // returns without listing.
        if (files == null || depth > MAX_DEPTH) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            // A rejected directory is skipped together with everything beneath it.
            if (!listener.accept(file)) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, depth + 1, result);
            } else {
                result.add(file);
            }
        }
    }
}
