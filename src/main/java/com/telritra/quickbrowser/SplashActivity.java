/*
 * The launch activity. onCreate either hands off to the agreement screen or decides whether a
 * splash ad runs. Every way out goes through openMain: no ad, the ad closing, expiring, failing or
 * being destroyed, or the timeout. openMain starts the browser only once.
 */
package com.telritra.quickbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import ads.core.AdController;
import ads.core.ConfigManager;
import app.ui.core.config.AppConfig;
import app.ui.core.prefs.PrefStore;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

/**
 * The launcher: the user agreement until it is accepted, then the splash ad (slot "1"), then the
 * browser.
 */
public class SplashActivity extends BaseActivity implements AdController.AdListener {

    /** The browser opens after this long even when the ad doesn't close by itself. */
    private static final long AD_TIMEOUT = 5000L;

    /**
     * Null when no ad was created; in that case the browser opens at once.
     */
    private AdController splashAd;
    /**
     * Set by the first openMain call, so later callbacks or the timeout start nothing.
     */
    private boolean mainOpened;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing agreement flag counts as not accepted. Finishing here keeps the splash screen
        // out of the back stack.
        if (!PrefStore.getPreferences(this).getBoolean("agreement", false)) {
            startActivity(new Intent(this, ProtocolActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.splash);
        prepareWindow();
        // The same gates as the other slots: ads_enable 0 asks for no slot at all.
        String slot = AppConfig.getInt("ads_enable") == 0 ? null : "1";
        if (slot != null && ConfigManager.getInstance().isAdAllowed(slot)) {
            splashAd = ConfigManager.getInstance().createRewardAd(slot, this);
        }
        if (splashAd == null) {
            openMain();
            return;
        }
        splashAd.start(this);
        // If no callback ends the ad, the browser still opens 5000 ms after onCreate. The ad
        // callbacks and this timer race, and mainOpened lets only the first one through.
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                openMain();
            }
        }, AD_TIMEOUT);
    }

    private void openMain() {
        // isFinishing also blocks a start after the screen has already been closed some other way.
        if (mainOpened || isFinishing()) {
            return;
        }
        mainOpened = true;
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that going back from the browser does not return to the splash screen.
        finish();
    }

    @Override
    public void onDestroy() {
        if (splashAd != null) {
            // Releases the ad whichever way the screen closes.
            splashAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onViewReady(AdController ad, View view) {
        FrameLayout container = findViewById(R.id.splash_container);
        // A view can have only one parent, so it leaves any old parent before joining the
        // container.
        ViewUtils.detachFromParent(view);
        container.addView(view);
    }

    @Override
    public void onDestroyed(AdController ad) {
        openMain();
    }

    @Override
    public void onExpired(AdController ad) {
        openMain();
    }

    @Override
    public void onFailed(AdController ad) {
        Logger.info("splash ad failed");
        openMain();
    }

    @Override
    public void onClosed(AdController ad) {
        openMain();
    }

    @Override
    public void onLoaded(AdController ad) {
        // isLoaded hands the loaded view to onViewReady.
        ad.isLoaded();
    }

    /**
     * Shown and clicked need no action; only the ending callbacks move on to the browser.
     */
    @Override
    public void onShown(AdController ad) {
    }

    @Override
    public void onClicked(AdController ad) {
    }
}
