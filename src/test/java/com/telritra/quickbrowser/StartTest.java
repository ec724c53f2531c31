/*
 * Runs the first launch end to end. The splash sends a user without the agreement to
 * ProtocolActivity; accepting stores the flag and restarts the splash, which then starts
 * MainActivity with its home tab. The ad config is fetched from the local server that
 * CityChannelManagerTest starts, and the bottom banner appears once the install time is moved a
 * day back. The finished screen is drawn with native graphics into a PNG file. The other tests
 * cover refusing the agreement and opening on a page other than zero.
 */
package com.telritra.quickbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.AdTestBase;
import ads.core.ConfigManager;
import app.city.CityChannelManagerTest;
import app.city.HomeTab;
import app.ui.core.book.TabController;
import app.ui.core.prefs.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/**
 * The app's start as its users run it, against the local stand-in server: the launcher, the
 * agreement, the splash, then the main screen with its home tab and bottom banner, drawn to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Only the first test starts the server; JUnit makes a new instance for each test, so it stays
     * null in the others.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void firstStartAsksAgreementThenShowsHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = CityChannelManagerTest.startServer(app);
        // Statics outlive each test's app in this JVM: the ad config starts afresh, as at the app's start.
        ConfigManager.instance = null;
        ConfigManager.getInstance().scheduleFetchNow();
        shadowOf(app).grantPermissions(MainMenuTest.PERMISSIONS);

        // Built with no intent and no agreement, the splash forwards to the agreement screen and
        // finishes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, next).setup().get();
        protocol.findViewById(R.id.bt_accept).performClick();
        assertTrue(PrefStore.getPreferences(app).getBoolean("agreement", false));
        next = shadowOf(protocol).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // Runs the posted hand-off from the restarted splash to MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentTab() instanceof HomeTab);
        FrameLayout container = main.findViewById(R.id.home_tab_container);
        assertEquals(main.getCurrentTab().getView(), container.getChildAt(0));

        // the banner shows once the install gap (here: installed a day ago) and its first delay have passed
        AdTestBase.installedAgo(app, 24 * 3600 * 1000L);
        ViewGroup banner = main.findViewById(R.id.web_bottom_banner_frame);
        // Polls at most 100 times. Each short real sleep gives the config fetch on the server
        // thread time to finish, and each idleFor moves the looper clock 10 seconds so the
        // banner's delayed task can come due. That is about 2 seconds of real time and 1000
        // seconds of looper clock at most.
        for (int i = 0; i < 100 && banner.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertEquals(1, banner.getChildCount());

        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout; in NATIVE graphics mode, draw
        // paints real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Path relative to the working directory; FileOutputStream throws if the target folder
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void refusingTheAgreementEndsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // No agreement was accepted in this test, so the agreement screen shows as at first start.
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        protocol.findViewById(R.id.bt_refuse).performClick();
        assertTrue(protocol.isFinishing());
        // Refusing starts nothing and leaves the flag unset.
        assertNull(shadowOf(protocol).getNextStartedActivity());
        assertFalse(PrefStore.getPreferences(app).getBoolean("agreement", false));
    }

    @Test
    public void defaultPageOtherThanZeroOpensTheBookTabFirst() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainMenuTest.PERMISSIONS);
        // The agreement flag is never set in this test, so MainActivity opens its tabs without
        // checking it. A default_page of 1 makes the first tab a TabController.
        app.getSharedPreferences("app_config", 0).edit().putInt("default_page", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentTab() instanceof TabController);
    }
}
