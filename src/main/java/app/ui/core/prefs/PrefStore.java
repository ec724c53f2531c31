/*
 * Wraps SharedPreferences in two ways. The static getPreferences opens the app-wide private file.
 * An instance opens a named file and adds time-stamp helpers and grouped writes. Each put either
 * joins the open batch or is applied at once.
 */
package app.ui.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own preferences file. */
public final class PrefStore {

    private PrefStore() {
    }

    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs;
    private SharedPreferences.Editor batch;

    /** A named preferences file, with time stamps and grouped writes. */
    public PrefStore(Context ctx, String name, int mode) {
        prefs = ctx.getSharedPreferences(name, mode);
    }

    /** True once ms have passed since the time stored under key; nothing stored is long ago. */
    public boolean hasElapsed(String key, long ms) {
        // A missing key reads as 0, so the answer is true; after putDelay(key, 60000),
        // hasElapsed(key, 0) stays false for a minute.
        return System.currentTimeMillis() >= prefs.getLong(key, 0L) + ms;
    }

    /** Stores the current time under key. */
    public void reset(String key) {
        putLong(key, System.currentTimeMillis());
    }

    /** Stores the time ms from now under key. */
    public void putDelay(String key, long ms) {
        putLong(key, System.currentTimeMillis() + ms);
    }

    /** Writes until endBatch are applied together. */
    public void beginBatch() {
        batch = prefs.edit();
    }

    public void endBatch() {
        if (batch != null) {
            batch.apply();
            batch = null;
        }
    }

    private SharedPreferences.Editor editor() {
        // Outside a batch every put gets its own editor and is applied on the spot. Inside one,
        // puts wait for endBatch, and reads still return the earlier values.
        return batch != null ? batch : prefs.edit();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor e = editor();
        e.putString(key, value);
        if (e != batch) e.apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor e = editor();
        e.putLong(key, value);
        if (e != batch) e.apply();
    }
}
