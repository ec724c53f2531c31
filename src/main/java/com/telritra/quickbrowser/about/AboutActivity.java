/*
 * Hosts the About fragment inside the settings layout, using a theme the caller passes in the
 * "theme" int extra, or the light theme when the extra is absent. The back button, the toolbar
 * home item and system back all share one path: it pops a fragment from the back stack if there is
 * one and otherwise finishes. While the activity is resumed, a lifecycle listener logs each
 * fragment that resumes.
 */
package com.telritra.quickbrowser.about;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ui.core.ClickListener;
import app.about.AboutFragment;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.BaseActivity;
import com.telritra.quickbrowser.R;

public class AboutActivity extends BaseActivity {

    public TextView titleView;

    /**
     * Registered in onResume and unregistered in onPause, so it logs only while this activity is
     * in the foreground.
     */
    public FragmentManager.FragmentLifecycleCallbacks fragmentListener = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            super.onFragmentResumed(fm, f);
            // Logs the class of each resumed fragment.
            Logger.debug("fragment resumed: " + f.getClass());
        }
    };

    /**
     * Compares the same "theme" extra that onCreate applies. A missing extra reads as 0, which is
     * not the dark style, so the result is false; any exception while reading the intent also
     * yields false.
     */
    @Override
    public boolean isDarkTheme() {
        try {
            Intent intent = getIntent();
            int themeId = intent.getIntExtra("theme", 0);
            return (themeId == R.style.Theme_DarkTheme);
        } catch (Throwable ignore) {}

        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        int themeId = getIntent().getIntExtra("theme", 0);
        Logger.debug("theme id: " + themeId);
        // 0 is the default from getIntExtra, meaning the caller passed no theme.
        if (themeId == 0) {
            Logger.warn("no theme id");
            themeId = R.style.Theme_LightTheme;
        }
        // setTheme runs before super.onCreate and setContentView so that the inflated views pick
        // up the chosen style.
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setupContentView();

        titleView = findViewById(R.id.settings_title);
        titleView.setText(getString(R.string.about));

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // replace() puts a new AboutFragment in the container on every onCreate, recreation
        // included, and does not add it to the back stack.
        fm.beginTransaction().replace(R.id.settings_container, new AboutFragment()).commit();
        findViewById(R.id.settings_btn_back).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                goBack(AboutActivity.this);
            }
        });
    }

    /**
     * Static entry point used by the back button's listener; it forwards to the shared back
     * handling.
     */
    public static void goBack(AboutActivity activity) {
        activity.finishIfNoFragments();
    }

    @Override
    public void onBackPressed() {
        finishIfNoFragments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishIfNoFragments();
        }
        // Even after handling home, the item is still passed to the superclass, and that result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the back button, toolbar home and system back. When popBackStackImmediate() is true the activity
     * stays open. Any error is logged instead of thrown.
     */
    private void finishIfNoFragments() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.popBackStackImmediate()) {
                return;
            }
            finish();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onPause() {
        FragmentManager fm = getSupportFragmentManager();
        fm.unregisterFragmentLifecycleCallbacks(fragmentListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentManager fm = getSupportFragmentManager();
        // Passing false limits the callback to fragments of this manager and leaves out nested
        // child fragments.
        fm.registerFragmentLifecycleCallbacks(fragmentListener, false);
    }
}
