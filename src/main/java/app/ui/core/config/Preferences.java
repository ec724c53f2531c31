/*
 * A singleton over the PrefStore preferences that exposes six boolean browser settings by key. get
 * applies the default for each key, and each isX accessor is shorthand for get with its constant.
 */
package app.ui.core.config;

import android.content.SharedPreferences;

import app.ui.core.prefs.PrefStore;
import app.ui.core.util.AppContext;

/**
 * The browser settings the settings screen edits, kept in the app's preferences: accept cookies,
 * confirm exit, and which data to clear on exit.
 */
public class Preferences {

    public static final String ACCEPT_COOKIES = "accept_cookies";
    public static final String CONFIRM_EXIT = "confirm_exit";
    public static final String CLEAR_COOKIES = "clear_cookies";
    public static final String CLEAR_WEB_STORAGE = "clear_web_storage";
    public static final String CLEAR_HISTORY = "clear_history";
    public static final String CLEAR_CACHE = "clear_cache";

    /**
     * Holds no state of its own; every call reads the preferences afresh, so a change takes effect
     * immediately.
     */
    private static final Preferences instance = new Preferences();

    public static Preferences getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Looked up on every call rather than cached.
        return PrefStore.getPreferences(AppContext.getContext());
    }

    /** The value of a setting; cookies are accepted unless turned off, the rest is off. */
    public boolean get(String key) {
        // Any other key, including unknown ones, defaults to false.
        return prefs().getBoolean(key, ACCEPT_COOKIES.equals(key));
    }

    public void set(String key, boolean value) {
        // apply writes in the background, but a get right after it already sees the new value in
        // memory.
        prefs().edit().putBoolean(key, value).apply();
    }

    public boolean isAcceptCookies() {
        return get(ACCEPT_COOKIES);
    }

    public boolean isConfirmExit() {
        return get(CONFIRM_EXIT);
    }

    public boolean isClearCookies() {
        return get(CLEAR_COOKIES);
    }

    public boolean isClearWebStorage() {
        return get(CLEAR_WEB_STORAGE);
    }

    public boolean isClearHistory() {
        return get(CLEAR_HISTORY);
    }

    public boolean isClearCache() {
        return get(CLEAR_CACHE);
    }
}
