package com.telritra.quickbrowser;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.speaker.SpeakerController;
import app.ui.core.home.model.BookSource;
import app.ui.core.util.ViewUtils;

/** The app's screens: a light or dark theme and a window coloured to match. */
public class BaseActivity extends AppCompatActivity {

    public boolean isDarkTheme() {
        return false;
    }

    /** Colours the status bar like the window, with dark icons on the light theme. */
    public void prepareWindow() {
        getWindow().setStatusBarColor(ViewUtils.getAttrColor(getTheme(), R.attr.windowBackground, 0));
        if (!isDarkTheme()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** Keeps the content clear of the status bar. */
    public void setupContentView() {
        prepareWindow();
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(true);
        }
    }

    /** Opens the book in a book tab, handing it the speaker that reads it (BrowserActivity). */
    public void openBook(BookSource book, SpeakerController controller) {
    }
}
