/*
 * Process-wide startup, run once before any activity is created.
 */
package com.telritra.quickbrowser;

import android.app.Application;

import ads.core.ConfigManager;
import ads.pangle.AdSdk;
import app.ui.core.util.AppContext;

/** Sets up the shared context, the ad SDK (which starts the speech engine) and the ad config. */
public class QuickBrowserApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        // PangleSdk.init leaves the download process out by itself.
        AdSdk.getInstance().init(this);
        // Asks for a config fetch straight away; the splash screen consults ConfigManager soon
        // after.
        ConfigManager.getInstance().scheduleFetchNow();
    }
}
