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

    public g.b_2 fragmentListener = new g.b_2() {
        @Override
        public void d(@NonNull g fm, @NonNull Fragment f) {
            super.d(fm, f);
            // Logs the class of each fragment passed to d.
            Logger.debug("fragment resumed: " + f.getClass());
        }
    };

    /**
     * With no "theme" extra the id is 0, which never matches the dark theme, so the result is
     * false.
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
        // Read before super.onCreate, because setTheme must be called before the views are
        // created.
        int themeId = getIntent().getIntExtra("theme", 0);
        Logger.debug("theme id: " + themeId);
        if (themeId == 0) {
            Logger.warn("no theme id");
            // A missing or zero theme extra falls back to the light theme.
            themeId = R.style.Theme_LightTheme;
        }
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setupContentView();

        titleView = findViewById(R.id.settings_title);
        titleView.setText(getString(R.string.about));

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        a(toolbar);

        g fm = i();
        fm.a().b(R.id.settings_container, new AboutFragment()).g();
        findViewById(R.id.settings_btn_back).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                goBack(AboutActivity.this);
            }
        });
    }

    public static void goBack(AboutActivity a) {
        a.finishIfNoFragments();
    }

    /**
     * Back does not call super. The activity only finishes when finishIfNoFragments decides so.
     */
    @Override
    public void onBackPressed() {
        finishIfNoFragments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home still falls through to super after the check.
        if (item.getItemId() == android.R.id.home) {
            finishIfNoFragments();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the back button, toolbar home and system back. When fm.k() is true the activity
     * stays open. Any error is logged instead of thrown.
     */
    private void finishIfNoFragments() {
        try {
            g fm = i();
            if (fm.k()) {
                return;
            }
            finish();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onPause() {
        // The same fragmentListener instance is passed here and in onResume.
        g fm = i();
        fm.a(fragmentListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        g fm = i();
        fm.a(fragmentListener, false);
    }
}
