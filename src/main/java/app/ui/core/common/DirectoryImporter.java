package app.ui.core.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the shared storage folder by folder: folders first, then the .txt books the listener
 * accepts; ".." leads back up.
 */
public class DirectoryImporter extends ImportItem {

    private final File root = Environment.getExternalStorageDirectory();
    private volatile File directory = root;

    public DirectoryImporter(Context context, ImportListener listener) {
        super(context, listener);
    }

    @Override
    protected List<File> entries() {
        File dir = directory;
        List<File> list = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : children) {
                if (listener.accept(file)) {
                    list.add(file);
                }
            }
        }
        if (!dir.equals(root)) {
            list.add(0, dir.getParentFile());
        }
        return list;
    }

    @Override
    protected String label(File file) {
        return file.equals(directory.getParentFile()) ? "../" : super.label(file);
    }

    @Override
    protected void onClick(File file) {
        if (file.isDirectory()) {
            directory = file;
            reload();
        } else {
            super.onClick(file);
        }
    }
}
