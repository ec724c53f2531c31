package com.telritra.quickbrowser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.CompoundButton;

import org.robolectric.RuntimeEnvironment;

import app.ui.core.config.Preferences;
import app.ui.core.util.AppContext;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private SettingsActivity open(int theme) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("theme", theme);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void switchesAreSavedAndReadByPreferences() {
        Preferences prefs = Preferences.getInstance();
        assertTrue(prefs.isAcceptCookies());
        assertFalse(prefs.isConfirmExit());

        SettingsActivity activity = open(R.style.Theme_LightTheme);
        CompoundButton cookies = activity.findViewById(R.id.settings_accept_cookies);
        assertTrue(cookies.isChecked());
        cookies.performClick();
        for (int id : new int[]{R.id.settings_confirm_exit, R.id.settings_clear_cookies,
                R.id.settings_clear_web_storage, R.id.settings_clear_history, R.id.settings_clear_cache}) {
            activity.findViewById(id).performClick();
        }

        assertFalse(prefs.isAcceptCookies());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertTrue(prefs.isConfirmExit());
        assertTrue(prefs.isClearCookies());
        assertTrue(prefs.isClearWebStorage());
        assertTrue(prefs.isClearHistory());
        assertTrue(prefs.isClearCache());

        SettingsActivity again = open(R.style.Theme_LightTheme);
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_accept_cookies)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.settings_clear_history)).isChecked());
    }

    @Test
    public void themeExtraSelectsTheDarkTheme() {
        SettingsActivity dark = open(R.style.Theme_DarkTheme);
        assertTrue(dark.isDarkTheme());
        assertEquals(dark.getColor(R.color.dark_background),
                ViewUtils.getAttrColor(dark.getTheme(), R.attr.windowBackground, 0));
        assertEquals(R.style.BottomMenuDialog_Dark,
                ViewUtils.resolveThemeAttribute(dark.getTheme(), R.attr.bottomMenuDialogStyle, 0));

        SettingsActivity light = open(0);
        assertFalse(light.isDarkTheme());
        assertEquals(light.getColor(R.color.light_background),
                ViewUtils.getAttrColor(light.getTheme(), R.attr.windowBackground, 0));
    }
}
