/*
 * Shows HomeTab in an Activity, backed by the local feed from CityChannelManagerTest.startServer
 * and a TabHost built as a dynamic proxy. The helpers find the channel strip, the article list and
 * a laid-out row by its title, and drag the list with synthetic touches. Since loading is
 * asynchronous, each step waits with await before it asserts. One test covers channels, paging,
 * pull to refresh and opening articles; the other covers picking the local city and restoring the
 * tab from its saved record.
 */
package app.city;

import static app.city.CityChannelManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.core.city.CityPickerDialog;
import app.ui.core.tab.Tab;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.home.MyChannelItemView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The home tab on the stand-in feed, shown by a stand-in for the browser's TabHost. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    private StubServer server;
    private Activity activity;
    private final List<String> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = CityChannelManagerTest.startServer(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HomeTab show(app.ui.core.tab.ChannelInfo record) {
        // The proxy gives the activity as context and records the URL (args[1]) of every
        // openNewWebTab call. Methods that return boolean get false; any other method gets null.
        Tab.TabHost host = (Tab.TabHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Tab.TabHost.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getContext")) {
                        return activity;
                    }
                    if (method.getName().equals("openNewWebTab")) {
                        opened.add((String) args[1]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // A null record shows a new tab; otherwise the record is loaded before the view is shown.
        HomeTab tab = new HomeTab(host, null);
        if (record != null) {
            tab.loadRecord(record);
        }
        activity.setContentView(tab.getView());
        return tab;
    }

    private ViewGroup strip() {
        return activity.findViewById(R.id.home_channel_strip);
    }

    private MyChannelItemView channel(int i) {
        return (MyChannelItemView) strip().getChildAt(i);
    }

    private RecyclerView list() {
        // The list is the cc_recycler inside the container's first child, the page of the current
        // channel.
        return ((ViewGroup) activity.findViewById(R.id.home_channel_container)).getChildAt(0).findViewById(R.id.cc_recycler);
    }

    /**
     * Looks only at children that are laid out, so a row scrolled off screen gives null; callers
     * wait for it with await.
     */
    private View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView text = list().getChildAt(i).findViewById(R.id.uc_article_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Down, ten moves in equal steps 10 ms apart, then up at 200 ms; from 10 to 400 each step is
     * 39 px.
     */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void channelsArticlesPullLoadMoreAndOpen() throws Exception {
        show(null);
        // Waits for all six channels and the first article's row.
        await(() -> strip().getChildCount() == 6 && row("新款折叠屏手机今日发布") != null);
        assertTrue(channel(0).titleButton.isActive());
        assertEquals("推荐", channel(0).getTitle());
        // the thumbnail comes from the feed's image URL
        ImageView image = row("新款折叠屏手机今日发布").findViewById(R.id.uc_article_image);
        // The thumbnail loads in the background and shows once it is a BitmapDrawable.
        await(() -> image.getDrawable() instanceof BitmapDrawable);

        // scrolling to the end loads the next page below
        list().scrollBy(0, 5000);
        // The second page's 2 articles join the first 6 items.
        await(() -> list().getAdapter().getItemCount() == 6 + 2);
        // pulling down at the top refreshes
        list().scrollToPosition(0);
        await(() -> !list().canScrollVertically(-1));
        // Dragging down from near the top while the list is at its top starts a refresh; the label
        // in row 0 tells the outcome.
        drag(10, 400);
        TextView head = list().getChildAt(0).findViewById(R.id.label);
        await(() -> head.getText().toString().equals(activity.getString(R.string.label_load_success)));
        // the feed starts over: the list holds its first page again
        assertEquals(4 + 2, list().getAdapter().getItemCount());

        // a tapped article opens in a web tab; a tracked one also reports its show and click
        await(() -> row("智能音箱限时优惠") != null);
        row("智能音箱限时优惠").performClick();
        // Waits for both the opened tab and the server's click hit, which arrive separately.
        await(() -> opened.size() == 1 && server.hits("click", "a3") == 1);
        assertTrue(opened.get(0).endsWith("/article/a3"));
        assertTrue(server.hits("show", "a3") >= 1);
        // its button in the body opens it as well
        row("智能音箱限时优惠").findViewById(R.id.uc_article_body_frame).findViewById(R.id.uc_article_button).performClick();
        await(() -> opened.size() == 2 && server.hits("click", "a3") == 2);
        row("新款折叠屏手机今日发布").performClick();
        await(() -> opened.size() == 3);
        // Opening the untracked article a1 sends no click report.
        assertEquals(0, server.hits("click", "a1"));

        // another channel shows its own articles
        channel(1).titleButton.performClick();
        await(() -> row("开源操作系统发布新版本") != null);
        // Only the tapped channel's title is active.
        assertTrue(channel(1).titleButton.isActive() && !channel(0).titleButton.isActive());

        // with the feed out of reach a refresh ends as failed and the articles stay
        server.stop();
        // The refresh runs with the server stopped; the list keeps its articles and the label
        // shows the failure.
        drag(10, 400);
        TextView failed = list().getChildAt(0).findViewById(R.id.label);
        await(() -> failed.getText().toString().equals(activity.getString(R.string.label_load_fail)));
        assertTrue(row("开源操作系统发布新版本") != null);
    }

    @Test
    public void localChannelCityIsPickedAndKeptInTheRecord() throws Exception {
        HomeTab tab = show(null);
        await(() -> strip().getChildCount() == 6);
        // Index 5 is the local channel, id 200.
        channel(5).titleButton.performClick();
        // the user's city, from the token service, names the channel
        await(() -> row("西湖景区周末限流") != null && channel(5).getTitle().equals("杭州"));

        activity.findViewById(R.id.cc_switch_city).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof CityPickerDialog);
        ListView cities = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The picker opens with the user's current city checked.
        assertEquals("杭州", cities.getItemAtPosition(cities.getCheckedItemPosition()));
        // Picking position 0 switches the channel to that city, and the rows change to match.
        cities.performItemClick(null, 0, 0);
        await(() -> row("胡同改造完成首批验收") != null && channel(5).getTitle().equals("北京"));

        // after a restart, a home tab restored from the record shows the same channel and city
        CityChannelManager.instance = null;
        show(tab.getRecord());
        await(() -> strip().getChildCount() == 6 && row("胡同改造完成首批验收") != null);
        assertTrue(channel(5).titleButton.isActive());
    }
}
