/*
 * Static helpers over the PrefStore preferences: they read and write long values, record a time
 * under a key, test whether a period has passed since that time, and return a fixed channel code.
 */
package app.ui.core.channel;

import android.content.Context;

import app.ui.core.prefs.PrefStore;

/** Stored times and numbers, and the app's distribution channel. */
public final class ChannelHelper {

    private ChannelHelper() {
    }

    public static long getLong(Context ctx, String key, long def) {
        return PrefStore.getPreferences(ctx).getLong(key, def);
    }

    public static void putLong(Context ctx, String key, long value) {
        PrefStore.getPreferences(ctx).edit().putLong(key, value).apply();
    }

    public static void saveTime(Context ctx, String key, long time) {
        putLong(ctx, key, time);
    }

    /** Whether more than period ms have passed since the time saved under key (true when none is). */
    public static boolean isExpired(Context ctx, String key, long period) {
        // An unsaved key reads as 0. For a saved time of 1000, now 5000 and period 3000, the
        // difference is 4000, which is more than 3000, so the result is expired.
        return System.currentTimeMillis() - getLong(ctx, key, 0L) > period;
    }

    /** The channel the app was distributed through; this build has a single one. */
    public static String getChannelCode(Context ctx) {
        return "default";
    }
}
