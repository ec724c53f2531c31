package ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import ads.core.ConfigManager;
import app.ui.core.util.AppContext;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/** A fresh app for each test: its context, the ad SDK and the ad config, as the app's start sets them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    protected static final long DAY = 24 * 3600 * 1000L;

    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        ConfigManager.instance = null;
        TTAdSdk.init(app, new TTAdConfig.Builder().appId("test").build());
    }

    /** Records the install time as the app's first start would have, ago ms before now. */
    protected void installedAgo(long ago) {
        app.getSharedPreferences("ad", Context.MODE_PRIVATE).edit()
                .putLong("it", System.currentTimeMillis() - ago).commit();
    }

    /** The served ad config, stored as a fetch stores it. */
    protected void serveConfig() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/configs/qbrowser/a.json")), "UTF-8"));
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String slot = it.next();
            ConfigManager.getInstance().saveSlot(slot, json.getJSONObject(slot));
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
