package com.telritra.quickbrowser.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.ui.core.util.AppContext;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.ProtocolActivity;
import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private AboutActivity open(int theme) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class).putExtra("theme", theme);
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheVersionAndOpensThePrivacyAgreement() {
        AboutActivity activity = open(R.style.Theme_LightTheme);
        assertEquals(activity.getString(R.string.about), activity.titleView.getText().toString());
        assertEquals("v0.1.1", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        activity.findViewById(R.id.rl_privacy).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("about", started.getStringExtra("type"));
    }

    @Test
    public void themeExtraSelectsTheDarkTheme() {
        AboutActivity dark = open(R.style.Theme_DarkTheme);
        assertTrue(dark.isDarkTheme());
        assertEquals(dark.getColor(R.color.dark_background),
                ViewUtils.getAttrColor(dark.getTheme(), R.attr.windowBackground, 0));
        assertFalse(open(0).isDarkTheme());
    }

    @Test
    public void backButtonFinishesTheScreen() {
        AboutActivity activity = open(R.style.Theme_LightTheme);
        activity.findViewById(R.id.settings_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
