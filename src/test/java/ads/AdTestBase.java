/*
 * Base for the ad tests under Robolectric. Before each test, startApp binds the app context, drops
 * the ConfigManager kept from an earlier test, initializes the ad SDK, and starts a local
 * StubServer that the app's server_url then points at. stopServer shuts that server down after
 * each test. The helpers record an install time, trigger the config fetch and wait until it is
 * stored, and run the tasks queued on the main looper.
 */
package ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import ads.core.ConfigManager;
import ads.pangle.AdSdk;
import app.city.CityChannelManagerTest;
import app.ui.core.util.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * A fresh app for each test, with its context and the ad SDK as the app's start sets them, and
 * the local stand-in server (stubs/server) in place of the ad-config service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    /**
     * One day in ms, 86,400,000; the L suffix keeps the product in long arithmetic.
     */
    protected static final long DAY = 24 * 3600 * 1000L;

    protected Application app;
    private StubServer server;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // The static instance otherwise survives between tests in the same run, with the config of
        // the previous app.
        ConfigManager.instance = null;
        AdSdk.getInstance().init(app);
        // Besides starting the server, this writes server_url to the app's prefs and clears
        // CityChannelManager's instance.
        server = CityChannelManagerTest.startServer(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Records the install time as the app's first start would have, ago ms before now. */
    public static void installedAgo(Context context, long ago) {
        // Key "it" in the "ad" prefs holds the install time. For example, ago = DAY stores now
        // minus 86,400,000. commit writes synchronously, so the next read sees the value.
        context.getSharedPreferences("ad", Context.MODE_PRIVATE).edit()
                .putLong("it", System.currentTimeMillis() - ago).commit();
    }

    /** Starts the config fetch as the app's start does, and waits until the config is stored. */
    protected void fetchConfig() throws Exception {
        ConfigManager.getInstance().scheduleFetchNow();
        // The fetch is scheduled on the main looper, so idle runs it; the store then happens off
        // that thread, hence the polling below.
        idle();
        // Polls for at most 250 × 20 ms = 5 s until "cfg.2" is stored, and ends early once it is;
        // running out of time does not fail here.
        for (int i = 0; i < 250 && !app.getSharedPreferences("ad", Context.MODE_PRIVATE).contains("cfg.2"); i++) {
            Thread.sleep(20);
        }
        // The app's own start fetch may still be storing: a late one would undo a test's slot.
        for (int i = 0; i < 250 && fetching(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Scans the stack of every live thread for a frame named runFetchTask, so a fetch still
     * running on any thread counts as in progress.
     */
    private static boolean fetching() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getMethodName().equals("runFetchTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void idle() {
        // Runs only the main-looper tasks already due; delayed ones stay queued until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
