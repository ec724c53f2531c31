package com.telritra.quickbrowser.settings;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.core.config.Preferences;

import com.telritra.quickbrowser.BaseActivity;
import com.telritra.quickbrowser.R;

/**
 * The settings screen: one switch per Preferences key, saved as it is toggled. Like
 * AboutActivity, it takes its theme from the "theme" extra (light when absent).
 */
public class SettingsActivity extends BaseActivity {

    private static final int[] SWITCH_IDS = {R.id.settings_accept_cookies, R.id.settings_confirm_exit,
            R.id.settings_clear_cookies, R.id.settings_clear_web_storage, R.id.settings_clear_history,
            R.id.settings_clear_cache};
    private static final String[] KEYS = {Preferences.ACCEPT_COOKIES, Preferences.CONFIRM_EXIT,
            Preferences.CLEAR_COOKIES, Preferences.CLEAR_WEB_STORAGE, Preferences.CLEAR_HISTORY,
            Preferences.CLEAR_CACHE};

    @Override
    public boolean isDarkTheme() {
        return getIntent().getIntExtra("theme", 0) == R.style.Theme_DarkTheme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int themeId = getIntent().getIntExtra("theme", 0);
        setTheme(themeId == 0 ? R.style.Theme_LightTheme : themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        ((TextView) findViewById(R.id.settings_title)).setText(R.string.settings);
        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
        findViewById(R.id.settings_btn_back).setOnClickListener(v -> finish());

        ViewGroup container = findViewById(R.id.settings_container);
        getLayoutInflater().inflate(R.layout.settings_content, container);
        final Preferences prefs = Preferences.getInstance();
        for (int i = 0; i < SWITCH_IDS.length; i++) {
            final String key = KEYS[i];
            CompoundButton button = findViewById(SWITCH_IDS[i]);
            button.setChecked(prefs.get(key));
            button.setOnCheckedChangeListener((b, checked) -> {
                prefs.set(key, checked);
                if (Preferences.ACCEPT_COOKIES.equals(key)) {
                    CookieManager.getInstance().setAcceptCookie(checked);
                }
            });
        }
    }
}
