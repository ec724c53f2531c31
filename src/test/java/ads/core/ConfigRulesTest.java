/*
 * Checks the ConfigManager rules that decide whether and how often a slot shows an ad, before and
 * after the served config is fetched from the local server. Each test starts from the fresh
 * ConfigManager that AdTestBase sets up, so values read before fetchConfig come from built-in
 * defaults or the caller's arguments. Covered are when the next config query falls due, the gap
 * after install, slots turned off by the served or app config, and intervals and page delays.
 */
package ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ads.AdTestBase;
import app.reader.page.BannerAdPool;
import app.ui.core.config.AppConfig;

import org.json.JSONObject;
import org.junit.Test;

/** The gates and paces the ad slots rest on. */
public class ConfigRulesTest extends AdTestBase {

    /**
     * Looked up on each use, so every test reaches the instance built after AdTestBase cleared the
     * old one.
     */
    private static ConfigManager config() {
        return ConfigManager.getInstance();
    }

    /** The app's start fetches the served config and stores it; the next query waits 3 hours. */
    @Test
    public void startFetchesAndStoresConfig() throws Exception {
        // Nothing fetched yet, so a query is due.
        assertTrue(config().shouldQuery());
        fetchConfig();
        assertEquals(300000L, config().getSlot("2").getInterval());
        assertFalse(config().shouldQuery());
        long next = app.getSharedPreferences("ad", Context.MODE_PRIVATE).getLong("nqt", 0);
        // "nqt" is the next query time: now plus 3 h (10,800,000 ms), with one minute of slack for
        // the time the test takes.
        assertTrue(Math.abs(next - System.currentTimeMillis() - 3 * 3600 * 1000L) < 60 * 1000L);
    }

    /** No ad before the install gap: 2 days by default, the served fad (1 min) once fetched. */
    @Test
    public void installGap() throws Exception {
        // No install time has been stored yet, and slot 2 is refused.
        assertFalse(config().isAdAllowed("2"));
        installedAgo(app, DAY);
        // One day is inside the default 2-day gap; 3 days is past it.
        assertFalse(config().isAdAllowed("2"));
        installedAgo(app, 3 * DAY);
        assertTrue(config().isAdAllowed("2"));

        fetchConfig();
        // With the served gap of 1 minute, 30 s after install is refused and 2 minutes is allowed.
        installedAgo(app, 30 * 1000L);
        assertFalse(config().isAdAllowed("2"));
        installedAgo(app, 2 * 60 * 1000L);
        assertTrue(config().isAdAllowed("2"));
    }

    /** A slot the served config turns off, or ads_enable 0 in the app's config, gives no ad. */
    @Test
    public void disabledSlotGivesNoAd() throws Exception {
        installedAgo(app, 3 * DAY);
        fetchConfig();
        // Turns off slot 5 alone; slot 4 keeps its served setting and stays allowed.
        config().saveSlot("5", new JSONObject("{\"on\": 0}"));
        assertFalse(config().isAdAllowed("5"));
        assertTrue(config().isAdAllowed("4"));

        BannerAdPool pool = new BannerAdPool(app, "5");
        pool.loadAd();
        idle();
        // Ten page turns, more than the served 3 to 5 page delay, still give no ad from the
        // disabled slot.
        for (int i = 0; i < 10; i++) {
            pool.acquire();
            assertNull(pool.takeAd());
            idle();
        }

        // With ads_enable 0 the screens ask for their ad with no slot id.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putInt("ads_enable", 0).commit();
        // AppConfig reads the same "app_config" prefs written just above.
        assertEquals(0, AppConfig.getInt("ads_enable"));
        // A null slot id with ads_enable 0 yields null for all three ad kinds.
        assertNull(config().createExpressAd(null, app));
        assertNull(config().createNativeAd(null, app));
        assertNull(config().createRewardAd(null, app));
    }

    /** Intervals come from the served config, else from the caller's defaults. */
    @Test
    public void intervals() throws Exception {
        // Before any fetch, the caller's defaults come back as given; a random delay whose bounds
        // are both 4 can only be 4.
        assertEquals(600000L, config().getInterval("2", 600000L));
        assertEquals(60000L, config().getUserGapOrDefault("2", 60000L));
        assertEquals(4L, config().getRandomDelay("5", 4, 4));

        fetchConfig();
        assertEquals(300000L, config().getInterval("2", 600000L));
        assertEquals(30000L, config().getUserGapOrDefault("2", 60000L));
        // After the fetch the delay is drawn from the served range; 20 draws each fall in 3 to 5.
        for (int i = 0; i < 20; i++) {
            long pages = config().getRandomDelay("5", 4, 4);
            assertTrue("pages: " + pages, pages >= 3 && pages < 6);
        }
    }
}
