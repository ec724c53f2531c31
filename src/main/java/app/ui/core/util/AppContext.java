/*
 * Keeps the application context and a main-thread handler in static fields that init fills, so the
 * helpers below can run without a context being passed in. Most helpers read that context directly
 * and need init to have run first; only the handler is created lazily when init was skipped. The
 * other helpers rewrite server URLs from a preference, keep a random id, report the network kind
 * and process name, and read and write whole files. The file helpers log failures and return null
 * or false instead of throwing.
 */
package app.ui.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.ui.core.prefs.PrefStore;

/** The application context, the main thread and small file helpers shared by every part. */
public final class AppContext {

    /**
     * Holds the application context when one exists, so a static reference does not keep an
     * activity alive.
     */
    private static Context context;
    private static Handler handler;

    private AppContext() {
    }

    public static void init(Context ctx) {
        // Falls back to the given context when it reports no application context.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        handler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return context;
    }

    private static Handler handler() {
        // Created lazily so that post works even before init; the main looper is always available.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable r) {
        handler().post(r);
    }

    public static void postDelayed(Runnable r, long delay) {
        handler().postDelayed(r, delay);
    }

    public static void runOnUiThread(Runnable r) {
        // On the main thread the runnable runs at once, before this returns. From any other thread
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    /**
     * The code's server URLs stay the defaults; the preference "server_url" (scheme://host[:port]),
     * or else the system property of that name, points them at another server, such as a local one.
     */
    public static String resolveUrl(String url) {
        // Without init there are no preferences to read, and a null URL has nothing to rewrite.
        if (context == null || url == null) {
            return url;
        }
        // The preference wins, and the system property serves only as its default when the
        // preference is missing.
        String base = PrefStore.getPreferences(context).getString("server_url", System.getProperty("server_url"));
        if (base == null || base.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String rest = url.substring(url.indexOf(uri.getAuthority()) + uri.getAuthority().length());
        return base + rest;
    }

    public static String getVersionName() {
        try {
            // Any failure, including a null context before init, gives the empty string.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    /** There is no device id to read; the app keeps a random one of its own. */
    public static String getImei() {
        SharedPreferences prefs = PrefStore.getPreferences(context);
        String id = prefs.getString("device_id", null);
        // The id is created on the first call and kept under device_id, so later calls and later
        // starts return the same value: the hex of a random double's bits, at most 16 characters.
        if (id == null) {
            id = Long.toHexString(Double.doubleToLongBits(Math.random()));
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** 0: none, 1: wifi, 2: mobile. */
    public static int getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            // Every connected network that is not Wi-Fi counts as 2, Ethernet and Bluetooth
            // included.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isDownloadProcess(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        // Finds this process by pid and checks whether its name ends with the :download suffix of
        // a separate process. The result is false when the list is unavailable or the pid is not
        // in it.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName != null && info.processName.endsWith(":download");
            }
        }
        return false;
    }

    public static Activity getActivity(Context ctx) {
        // Activity is itself a ContextWrapper, so the check inside the loop catches it before
        // unwrapping. Wrappers such as a theme wrapper around an activity are peeled off one by
        // one, and a plain context ends the walk with null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    public static File getCacheDir() {
        return context.getCacheDir();
    }

    public static Uri getUri(File file) {
        // The authority is the package name plus .fileprovider. It has to match a provider
        // declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void openFile(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file).replace(".", ""));
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(getUri(file), type != null ? type : "*/*");
        // NEW_TASK is required when starting an activity from a non-activity context such as the
        // stored one. The read grant lets the chosen app open the content URI.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(it);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /** The extension with its dot, or "" when the name has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: archive.tar.gz gives .gz, and a leading dot, as in .nomedia,
        // makes the whole name the extension.
        return dot < 0 ? "" : name.substring(dot);
    }

    /** Hidden files and the system's own folders are left out of a scan. */
    public static boolean isExcluded(File file) {
        String name = file.getName();
        // Names compare exactly and case-sensitively.
        return name.startsWith(".") || name.equals("Android") || name.equals("LOST.DIR");
    }

    public static byte[] readBytes(File file) {
        // A missing file gives null without a log entry; a read error is logged and also gives
        // null.
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** One of the app's assets, read whole. */
    public static byte[] readAsset(String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read reports no more bytes.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readFile(File file) {
        return readBytes(file);
    }

    public static boolean writeBytes(File file, byte[] data) {
        if (file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File dir = file.getParentFile();
            // Missing parent folders are created first. A folder that cannot be created surfaces
            // as the stream failing to open, which returns false.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Opening without append replaces any existing content.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean writeFile(File file, byte[] data) {
        return writeBytes(file, data);
    }

    /**
     * Errors while closing are swallowed, so the finally blocks above keep the result they already
     * chose.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
