/*
 * Opens AboutActivity with a theme extra and checks that its back button finishes it.
 */
package com.telritra.quickbrowser.about;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.ui.core.util.AppContext;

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
        // Initialised again for each test, since each test gets a new application.
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private AboutActivity open(int theme) {
        // The theme extra carries a style resource id, the same kind of value the browsers put in
        // the intents MainMenuTest reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class).putExtra("theme", theme);
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    @Test
    public void backButtonFinishesTheScreen() {
        AboutActivity activity = open(R.style.Theme_LightTheme);
        activity.findViewById(R.id.settings_btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
