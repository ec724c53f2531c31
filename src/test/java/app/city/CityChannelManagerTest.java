/*
 * Runs CityChannelManager's news feed against a local StubServer that serves files from
 * stubs/server/data. The manager answers through callbacks; the helpers store each answer in an
 * AtomicReference and use await to run the main looper until it arrives. The tests cover the
 * token, the channel list and its saved order, paging, the local channel's city, the city cache,
 * and click and show reports for tracked articles. startServer and await are static and are also
 * used by AdTestBase and HomeTabTest.
 */
package app.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.ui.core.prefs.PrefStore;
import app.ui.core.util.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The news feed fetched through CityChannelManager from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CityChannelManagerTest {
    private StubServer server;
    private Context context;

    /** Starts the stand-in on a free port and points the app at it; a fresh manager each time. */
    public static StubServer startServer(Context context) throws Exception {
        // Port 0 lets the system pick a free port; the data path is relative to the working
        // directory.
        StubServer server = StubServer.start(0, new File("stubs/server/data"));
        AppContext.init(context);
        // commit writes synchronously, so server_url is in place before the manager is next
        // created.
        PrefStore.getPreferences(context).edit().putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();
        // Drops the manager cached from an earlier test so no instance carries over.
        CityChannelManager.instance = null;
        return server;
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds of 20 ms, about 30 s; each round first runs the main looper's due
        // tasks so callbacks posted there can fire. The last check fails with "timed out".
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<ChannelInfo> myChannels() throws Exception {
        // Null means no answer yet; the holder lets await's lambda read a value set by the
        // callback.
        final AtomicReference<List<ChannelInfo>> got = new AtomicReference<>();
        CityChannelManager.getInstance().getMyChannels(new CityChannelManager.ChannelListCallback() {
            @Override
            public void onChannelList(List<ChannelInfo> channels) {
                got.set(channels);
            }
        }, false);
        await(() -> got.get() != null);
        return got.get();
    }

    private ChannelInfo channel(int id) throws Exception {
        // Loads my channels first so getChannels holds the list the feed gave.
        myChannels();
        for (ChannelInfo c : CityChannelManager.getInstance().getChannels()) {
            if (c.getId() == id) {
                return c;
            }
        }
        throw new AssertionError("no channel " + id);
    }

    /** The ids of one page of the channel's articles; null when the fetch failed. */
    private List<String> articles(ChannelInfo channel, List<ItemData> pages) throws Exception {
        final AtomicReference<Object> got = new AtomicReference<>();
        CityChannelManager.getInstance().fetchChannelInfoAsync(channel, new CityChannelManager.ItemCallback() {
            @Override
            public void onItem(ItemData item) {
                // A failed fetch hands null, stored here as the string "null" so await still sees
                // a value and the method can return null.
                got.set(item == null ? "null" : item);
            }
        });
        await(() -> got.get() != null);
        if (!(got.get() instanceof ItemData)) {
            return null;
        }
        ItemData item = (ItemData) got.get();
        pages.add(item);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < item.getCount(); i++) {
            // Strips everything up to the last slash, e.g. ".../article/a3" becomes "a3".
            ids.add(item.getArticle(i).getUrl().replaceAll(".*/", ""));
        }
        return ids;
    }

    @Test
    public void feedWithTokenChannelsArticlesAndLoadMore() throws Exception {
        // a token the server never issued is answered with status -1: the manager fetches a new one
        context.getSharedPreferences("ucif", 0).edit().putString("token", "stale").commit();

        List<ChannelInfo> mine = myChannels();
        // no saved selection: the default ids, in their order, among the channels the feed lists
        assertEquals(6, mine.size());
        assertEquals(100, mine.get(0).getId());
        assertEquals("推荐", mine.get(0).getName());
        assertEquals(200, mine.get(5).getId());
        // The channel list is also written to the files dir.
        assertTrue(new File(context.getFilesDir(), "ucif_channels").length() > 0);

        List<ItemData> pages = new ArrayList<>();
        // Each fetch of the same channel gives its next page: 4 articles, then 2, then the first 4
        // again.
        assertEquals(List.of("a1", "a2", "a3", "a4"), articles(mine.get(0), pages));
        // load more: the next page, then the feed starts over
        assertEquals(List.of("a5", "a6"), articles(mine.get(0), pages));
        assertEquals(List.of("a1", "a2", "a3", "a4"), articles(mine.get(0), pages));
        // another channel shows its own articles
        assertEquals(List.of("a1", "a7", "a8"), articles(channel(179223212), pages));

        ItemData.Article first = pages.get(0).getArticle(0);
        assertEquals("新款折叠屏手机今日发布", first.getTitle());
        // The fields of the first article as the feed sends them: its style, first image size,
        // label and a time in the past.
        assertEquals(1, first.getStyle());
        assertEquals("600x400", first.getImages().get(0).getSizeText());
        assertEquals("热点", first.getLabel().getText());
        assertTrue(first.getTime() < System.currentTimeMillis());

        // a saved selection of channels comes back in its order
        CityChannelManager.getInstance().saveMyChannels(List.of(channel(51830095), channel(100)));
        CityChannelManager.instance = null;
        List<ChannelInfo> saved = myChannels();
        assertEquals(2, saved.size());
        assertEquals(51830095, saved.get(0).getId());
    }

    @Test
    public void localChannelFollowsTheUsersCityAndThePickedOne() throws Exception {
        ChannelInfo local = channel(200);
        // Channel 200 is the local one, whose articles depend on a city.
        assertTrue(local.needsCity());
        List<ItemData> pages = new ArrayList<>();
        // the token service tells the user's city ("杭州市", stored without 市)
        assertEquals(List.of("a12", "a13", "a14"), articles(local, pages));
        assertEquals("杭州", pages.get(0).getCity());

        // Picks a city by hand; the next fetch uses it instead of the user's city.
        local.setLocal("北京");
        assertEquals(List.of("a15", "a16"), articles(local, pages));
        assertEquals("北京", pages.get(1).getCity());

        // the picked city is kept: after a restart the channel, loaded from the cache, still shows it
        CityChannelManager.instance = null;
        // The cached channel keeps its own name, while the articles below follow the picked city.
        assertEquals("本地", channel(200).getCityName());
        articles(channel(200), pages);
        assertEquals("北京", pages.get(2).getCity());

        // a city the feed does not know fails the fetch
        local.setLocal("火星");
        // An unknown city makes the fetch hand null, so articles returns null.
        assertNull(articles(local, pages));
    }

    @Test
    public void citiesAreFetchedThenServedFromTheCache() throws Exception {
        final List<CityData> got = new ArrayList<>();
        CityChannelManager.CityCallback callback = new CityChannelManager.CityCallback() {
            @Override
            public void onCities(CityData cities) {
                got.add(cities);
            }
        };
        // The first load goes to the server; after it stops, the second load must come from the
        // cache with the same six cities.
        CityChannelManager.getInstance().loadCities(callback);
        await(() -> got.size() == 1);
        assertEquals(6, got.get(0).getCity().size());
        assertTrue(got.get(0).getCity().contains("杭州"));

        server.stop();
        CityChannelManager.getInstance().loadCities(callback);
        await(() -> got.size() == 2);
        assertEquals(got.get(0).getCity(), got.get(1).getCity());
    }

    @Test
    public void trackedArticleReportsItsClickAndShow() throws Exception {
        List<ItemData> pages = new ArrayList<>();
        articles(channel(100), pages);
        // Article 2 of the first page (a3) is tracked; article 0 (a1) is not.
        ItemData.Article ad = pages.get(0).getArticle(2);
        ItemData.Article plain = pages.get(0).getArticle(0);
        assertTrue(ad.isTracked());
        assertTrue(!plain.isTracked());

        CityChannelManager.getInstance().reportClick(ad);
        CityChannelManager.getInstance().reportShow(ad);
        // One click and one show must give exactly one "click" hit and one each of "show" and
        // "impression" for a3.
        await(() -> server.hits("click", "a3") == 1 && server.hits("show", "a3") == 1 && server.hits("impression", "a3") == 1);
    }
}
