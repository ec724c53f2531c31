/*
 * Asks for each ad slot's ad the way its screen does, using the ad SDK set up by AdTestBase and
 * the config served locally. @Config xhdpi fixes the density at 2, so every dp size becomes twice
 * as many pixels, e.g. 90 dp is 180 px. Each test hands one Recorder to the ad and calls idle() so
 * the SDK's callbacks have run before the asserts. The last test opens a real book in the reader
 * and checks where the banner lands on the page.
 */
package ads.pangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import ads.AdTestBase;
import ads.Recorder;
import ads.core.AdController;
import ads.core.ConfigManager;
import ads.core.ExpressAd;
import ads.core.NativeAd;
import app.home.BookRepository;
import app.reader.page.BannerAdPool;
import app.ui.core.book.BookTabFixture;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Each ad slot gets its ad view from the SDK, as its screen asks for it, at the size asked in px. */
@Config(qualifiers = "xhdpi")
public class AdSlotsTest extends AdTestBase {

    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void installed() throws Exception {
        // One day after install is past the served 1-minute gap, so the slots are allowed.
        installedAgo(app, DAY);
        fetchConfig();
        // setup() takes the activity through create, start and resume, so ad views can be attached
        // to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Browser bottom banner, slot 2, as BrowserActivity.loadBannerAd asks for it. */
    @Test
    public void bannerLoadsAndReportsClickAndDislike() {
        ExpressAd ad = ConfigManager.getInstance().createExpressAd("2", activity);
        // 90 × 640 dp, that is 180 × 1280 px at xhdpi, the same size the bottom banner is asked to
        // be.
        ad.setHeight(ViewUtils.dp(90.0F));
        ad.setWidth(ViewUtils.dp(640.0F));
        ad.load(recorder);
        idle();

        assertEquals(Collections.singletonList("loaded"), recorder.events);
        View view = ad.getView();
        assertEquals(ViewUtils.dp(640.0F), view.getLayoutParams().width);
        assertEquals(ViewUtils.dp(90.0F), view.getLayoutParams().height);
        // wider than the screen: its word and its Close still show within the screen's width
        view.measure(View.MeasureSpec.makeMeasureSpec(ViewUtils.dp(640.0F), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ViewUtils.dp(90.0F), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Child 1 is the ad's Close; its right edge must sit within the screen even though the
        // view is 1280 px wide.
        assertTrue(((ViewGroup) view).getChildAt(1).getRight() <= ViewUtils.getScreenWidth(activity));

        view.performClick();
        ((ViewGroup) view).getChildAt(1).performClick(); // the ad's Close: a dislike
        idle();
        // Exactly these three events, so the dislike ends the ad as "closed" and reports no error.
        assertEquals(Arrays.asList("loaded", "clicked", "closed"), recorder.events);
    }

    /** Search result ad, slot 4, as SearchFragment sizes and binds it. */
    @Test
    public void searchResultAdLoads() {
        NativeAd ad = ConfigManager.getInstance().createNativeAd("4", activity);
        // Screen width less 10 dp (20 px), and a height of three quarters of that with integer
        // division; on a 720 px screen, w = 700 and the height is 525.
        int w = ViewUtils.getScreenWidth(activity) - ViewUtils.dpToPx(10f);
        ad.setHeight(w * 3 / 4);
        ad.setWidth(w);
        ad.load(recorder);
        idle();

        assertEquals(Collections.singletonList("loaded"), recorder.events);
        assertEquals(w, ad.getView().getLayoutParams().width);
    }

    /** Splash, slot 1: loaded, its view handed over, shown, then closed when its time is over. */
    @Test
    public void splashHandsItsViewAndCloses() {
        AdController ad = ConfigManager.getInstance().createRewardAd("1", activity);
        // The recorder serves as the controller's listener; its onViewReady keeps the splash view.
        ad.start(recorder);
        idle();
        assertEquals(Collections.singletonList("loaded"), recorder.events);

        assertTrue(ad.isLoaded());
        assertNotNull(recorder.view);
        // Attaching the view to the activity is what leads to "shown".
        activity.setContentView(recorder.view);
        idle();
        // Moves the looper clock on 5 s so the splash's time runs out and "closed" is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("loaded", "shown", "closed"), recorder.events);
    }

    /** Reader page banners, slot 5: the pool hands one out after the served 3 to 5 pages forward. */
    @Test
    public void readerPoolHandsBannerAfterPagesForward() {
        BannerAdPool pool = new BannerAdPool(activity, "5");
        // Asks for 1080 × 540 px banners.
        pool.setSize(1080, 540);
        pool.loadAd();
        idle();

        ExpressAd ad = null;
        int pages = 0;
        // Counts one page per acquire until takeAd returns an ad, and gives up after 10 pages.
        while (ad == null && pages < 10) {
            pool.acquire();
            pages++;
            ad = pool.takeAd();
        }
        assertNotNull(ad);
        // The served delay is 3 to 5 pages, the same range ConfigRulesTest sees from
        // getRandomDelay.
        assertTrue("pages: " + pages, pages >= 3 && pages <= 5);
        assertNotNull(ad.getView());
    }

    /** Reader page banners, slot 5, in the reader: the banner fills the space kept for it below the text. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the reader measures its pages' text
    public void readerBannerFillsItsSpaceBelowTheText() throws Exception {
        BookTabFixture f = new BookTabFixture();
        // Writes a text book to disk, imports it and opens it in the reader tab.
        f.tab.openBook(BookRepository.getInstance().importBook(BookTabFixture.writeBook("Story.txt")));
        f.waitForPage();
        ViewGroup banner = null;
        for (int i = 0; i < 10 && banner == null; i++) {
            // A tap at 90% of the width turns the page forward; up to 10 turns are tried.
            f.tap(f.slot().container.getWidth() * 0.9f);
            banner = f.page().getView().findViewById(R.id.bottom_banner_container);
            // A container with no children counts as no banner yet.
            banner = banner.getChildCount() > 0 ? banner : null;
        }
        assertNotNull(banner);
        View page = f.page().getView();
        ViewGroup ad = (ViewGroup) banner.getChildAt(0);
        // Allows 1 px for rounding between the ad's requested height and the laid-out container.
        assertEquals(ad.getLayoutParams().height, banner.getHeight(), 1f); // the same half page width, rounded
        // The banner must start below the page text and end within the page.
        assertTrue(banner.getY() >= page.findViewById(R.id.page_text).getBottom());
        assertTrue(banner.getY() + banner.getHeight() <= page.getHeight());
        assertTrue(ad.getChildAt(1).getRight() <= banner.getWidth());
    }
}
