/*
 * Shows one directory of external storage at a time. listFiles puts the parent first (except at
 * the root), then the accepted children in sorted order, and labelOf shows that parent as "..". A
 * directory click moves current and calls reload, which asks listFiles again and rebuilds the
 * rows.
 */
package app.ui.core.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the storage one directory at a time; ".." goes up.
 */
public class DirectoryImporter extends ImportItem {

    private final File root = Environment.getExternalStorageDirectory();
    private File current = root;

    public DirectoryImporter(Context context, ImportListener listener) {
        super(context, listener);
    }

    @Override
    protected List<File> listFiles() {
        List<File> result = new ArrayList<>();
        // No parent entry is added at the root, so browsing never goes above it.
        if (!current.equals(root)) {
            result.add(current.getParentFile());
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (listener.accept(file)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    @Override
    protected String labelOf(File file) {
        // Only the parent entry added by listFiles matches. ImportItem appends "/" to directory
        // labels, so it shows as "../".
        return file.equals(current.getParentFile()) ? ".." : file.getName();
    }

    @Override
    protected void onDirectoryClicked(File dir) {
        current = dir;
        reload();
    }
}
