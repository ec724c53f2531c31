/*
 * Runs the main screen's content against the StubServer that CityChannelManagerTest starts: the
 * home feed and an article click, the bottom banner, the splash and feed ads, and the book tab's
 * reader and speaker. setUp clears the ConfigManager and TtsEngine singletons and reruns the
 * application's onCreate, so each test gets fresh instances pointed at this server. Helpers reach
 * into the home channel list and, through BookTabFixture, into the reader. Tests move time by
 * idling the main looper for set durations and use await or waitFor for work done off the looper.
 */
package com.telritra.quickbrowser;

import static app.city.CityChannelManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ads.AdTestBase;
import ads.core.ConfigManager;
import ads.pangle.AdSdk;
import app.city.CityChannelManagerTest;
import app.city.HomeTab;
import app.speech.tts.TtsEngine;
import app.ui.core.WebTab;
import app.ui.core.book.BookTabFixture;
import app.ui.core.book.TabController;
import app.ui.core.prefs.PrefStore;
import app.ui.core.util.ViewUtils;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** J15, J17-J20 through the app's own screens: the main screen's tabs on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainContentTest {

    private Application app;
    /**
     * Started in setUp before the app's start runs again, and stopped after each test.
     */
    private StubServer server;
    /**
     * Set by startMain, or in the splash test from the intent the splash starts.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainMenuTest.PERMISSIONS);
        // The server must be up before app.onCreate below, so that the config fetch reaches it.
        server = CityChannelManagerTest.startServer(app);
        // The singletons outlive the app of an earlier test: the app's start runs again, on fresh
        // ones and with the server set (context, ad SDK and speech engine, ad config fetch).
        ConfigManager.instance = null;
        TtsEngine.instance = null;
        app.onCreate();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startMain() {
        // Built with no intent, so MainActivity opens on its default page.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Waits until the app's start has fetched the ad config from the server. */
    private void awaitConfig() throws Exception {
        // The config counts as fetched once the "ad" preferences hold the key cfg.2.
        await(() -> app.getSharedPreferences("ad", Context.MODE_PRIVATE).contains("cfg.2"));
    }

    private RecyclerView articles() {
        ViewGroup channels = main.findViewById(R.id.home_channel_container);
        // Only the first child of the channel container is searched; this is null until a channel
        // page has been added.
        return channels.getChildCount() == 0 ? null : channels.getChildAt(0).findViewById(R.id.cc_recycler);
    }

    private View row(String title) {
        RecyclerView list = articles();
        // Looks only at rows the RecyclerView has bound as children, so an article scrolled out of
        // view is not found.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.uc_article_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The last position in the list of an item of the given view type (1 article, 2 ad), or -1. */
    private static int position(RecyclerView list, int type) {
        int found = -1;
        // Walks every adapter position, not just bound rows, and overwrites found at each match.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == type) {
                found = i;
            }
        }
        return found;
    }

    private CharSequence pageText() {
        return BookTabFixture.pageText(main.getWindow().getDecorView());
    }

    /** Taps the page at x (a fraction of its width) and lets the page turn settle. */
    private void tap(float x) {
        View root = main.getWindow().getDecorView();
        // The fraction times the slot container's width gives the tap's x in pixels; for example
        // 0.9 of a 1080-pixel container is 972.
        BookTabFixture.tap(root, BookTabFixture.slot(root).container.getWidth() * x);
    }

    private void leaveReader() {
        // Lets 3 s pass first; after the first back the reader's page text is still there, and
        // only the second back closes it.
        BookTabFixture.idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        idle();
        assertNotNull(pageText());
        main.onBackPressed();
        idle();
        assertNull(pageText());
    }

    private boolean highlighted() {
        return BookTabFixture.highlight(main.getWindow().getDecorView()).length() > 0;
    }

    private void openNovelFromBookTab() throws Exception {
        // default_page 1, committed before the start, makes the main screen open on the book tab
        // at page 1 of the reading pager.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt("default_page", 1).commit();
        startMain();
        assertTrue(main.getCurrentTab() instanceof TabController);
        View tab = main.getCurrentTab().getView();
        assertEquals(1, main.<ViewPager>findViewById(R.id.reading_channel_pager).getCurrentItem());
        BookTabFixture.waitFor(() -> BookTabFixture.findText(tab, "The River Knows") != null);
        assertNotNull(BookTabFixture.findText(tab, "Night Train to Arden"));
        // The book tab has nothing to go back to, and its record loads into a new TabController.
        assertTrue(!main.getCurrentTab().canGoBack());
        assertTrue(new TabController(main.tabHost, null).loadRecord(main.getCurrentTab().getRecord()));
        ((View) BookTabFixture.findText(tab, "The River Knows").getParent()).performClick();
        // The reader counts as open once a page of text can be found.
        BookTabFixture.waitFor(() -> pageText() != null);
    }

    /** J15: the home tab shows the channels and articles of the feed; a tapped article opens a web tab. */
    @Test
    public void homeShowsTheFeedAndOpensAnArticle() throws Exception {
        startMain();
        assertTrue(main.getCurrentTab() instanceof HomeTab);
        ViewGroup strip = main.findViewById(R.id.home_channel_strip);
        // Both the six channels in the strip and the article row are loaded asynchronously, so the
        // check waits for both together.
        await(() -> strip.getChildCount() == 6 && row("智能音箱限时优惠") != null);

        row("智能音箱限时优惠").performClick();
        await(() -> main.getCurrentTab() instanceof WebTab);
        assertTrue(((WebTab) main.getCurrentTab()).webView.getUrl().endsWith("/article/a3"));
        // The server must count exactly one click on article a3.
        await(() -> server.hits("click", "a3") == 1);
    }

    /** J17: the app's start fetches the config; the bottom banner waits for the install gap, then shows and closes. */
    @Test
    public void bottomBannerShowsOnceTheGatesAllowAndCloses() throws Exception {
        awaitConfig();
        // a device up for a while: the reshow interval (5 min) counts from uptime 0 for the first banner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        startMain();
        FrameLayout banner = main.getBannerFrame();
        // past the first delay (30 s after the start), but the install is not a minute old yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, banner.getChildCount());
        // Backdates the install by 61 s, just past the one-minute gap.
        AdTestBase.installedAgo(app, 61 * 1000L);
        // the first request gets no ad (the SDK is not ready); the next check asks again
        TTAdSdk.init(app, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, banner.getChildCount());
        // With the SDK now set up through AdSdk, the check 30 s later fills the banner.
        AdSdk.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, banner.getChildCount());

        ViewGroup ad = (ViewGroup) banner.getChildAt(0);
        assertEquals(ViewUtils.dp(640.0F), ad.getLayoutParams().width); // a wide, short strip
        ad.getChildAt(1).performClick(); // its Close
        // Two seconds after the close, the banner has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, banner.getChildCount());
    }

    /** J17: the splash shows its ad (slot 1), then the main screen opens; the feed gets its ad (slot 3). */
    @Test
    public void splashAdThenFeedAd() throws Exception {
        awaitConfig();
        // The install is backdated a full day, past any install gap.
        AdTestBase.installedAgo(app, 24 * 3600 * 1000L);
        // Marks the agreement as accepted before the splash starts.
        PrefStore.getPreferences(app).edit().putBoolean("agreement", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        FrameLayout container = splash.findViewById(R.id.splash_container);
        assertEquals(1, container.getChildCount());
        // No screen is started while the ad shows; after 5 s the splash starts MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the first page of articles holds one ad card
        await(() -> articles() != null && position(articles(), 1) >= 0);
        RecyclerView list = articles();
        // View type 2 is the ad card; the assertion needs one somewhere in the adapter.
        int ad = position(list, 2);
        assertTrue(ad >= 0);
        // Scrolling binds the ad's view holder, and the wait then lasts until the card has been
        // added into its flow_feed_frame.
        list.scrollToPosition(ad);
        final int at = ad;
        await(() -> list.findViewHolderForAdapterPosition(at) != null
                && ((ViewGroup) list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.flow_feed_frame)).getChildCount() > 0);
        View card = ((ViewGroup) list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.flow_feed_frame)).getChildAt(0);
        assertTrue(card.getLayoutParams().width > card.getLayoutParams().height); // 4:3, as wide as the item
    }

    /** J18, J19: with default_page set, the main screen opens the book tab; a novel from it reads. */
    @Test
    public void bookTabOpensANovelInTheReader() throws Exception {
        openNovelFromBookTab();
        String first = pageText().toString();
        assertTrue(first.startsWith("Chapter 1"));
        // a tap on the right turns the page
        tap(0.9f);
        // The page text after the tap must differ from the first page.
        assertTrue(!first.equals(pageText().toString()));

        // back, twice within 2 s, returns to the reading home, with the book among the recent ones
        leaveReader();
        assertEquals(main.getString(R.string.exit_warning), ShadowToast.getTextOfLatestToast());
        ViewPager channels = main.findViewById(R.id.reading_channel_pager);
        // Page 0 of the reading pager holds the grid of recent books.
        channels.setCurrentItem(0, false);
        idle();
        assertNotNull(BookTabFixture.findText(channels.findViewById(R.id.recent_grid), "The River Knows"));
    }

    /** J20: the speaker goes on after the reader closes; its text mode reopens the reader through the browser. */
    @Test
    public void speakerTextModeReopensTheReader() throws Exception {
        openNovelFromBookTab();
        // A tap in the middle of the page, then the tool bar's speaker button; the speaker is
        // running once the reader shows a highlight.
        tap(0.5f);
        main.findViewById(R.id.tool_btn_speaker).performClick();
        BookTabFixture.waitFor(this::highlighted);

        leaveReader();
        // After leaving the reader, the speaker's icon is in the home float layer; tapping it
        // shows its panel, whose text button reopens the reader as a TabController tab, with the
        // highlight still moving.
        ViewGroup floats = main.tabHost.getHomeFloatLayer();
        BookTabFixture.icon(floats).performClick();
        idle();
        floats.findViewById(R.id.speaker_btn_text).performClick();
        BookTabFixture.waitFor(this::highlighted);
        assertTrue(main.getCurrentTab() instanceof TabController);
    }
}
