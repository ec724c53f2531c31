/*
 * Thin wrappers over android.util.Log under one fixed tag. Any object is logged through
 * String.valueOf, so null prints as "null".
 */
package app.ui.core.util;

import android.util.Log;

/** The app's log, under the one tag of the app. */
public final class Logger {

    private static final String TAG = "QuickBrowser";

    private Logger() {
    }

    public static void debug(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(Object msg) {
        if (msg instanceof Throwable) {
            // A Throwable is logged together with its stack trace, not just its text.
            Log.w(TAG, (Throwable) msg);
        } else {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            Log.e(TAG, "error", (Throwable) msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void exception(Throwable e) {
        Log.e(TAG, "exception", e);
    }
}
