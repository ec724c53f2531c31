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
}
