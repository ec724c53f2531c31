/*
 * Checks how ItemData orders tabs, which tab is current, and which tab becomes current after
 * goBack and close. A second test saves tabs through FakeTabHost's record and restores them in a
 * new list. The tabs are WebTabs opened at example URLs, plus HistoryTabs.
 */
package app.ui.core.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.ui.core.HistoryTab;
import app.ui.core.WebTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemDataTest {
    FakeTabHost host;
    ItemData tabs;

    @Before
    public void setUp() {
        host = new FakeTabHost(RuntimeEnvironment.getApplication());
        tabs = host.tabs;
    }

    WebTab web(String url) {
        WebTab tab = new WebTab(host, null);
        tab.openUrlInTab(url);
        return tab;
    }

    @Test
    public void insertsAfterParentAndClosesBackToIt() {
        WebTab a = web("https://a.example/"), b = web("https://b.example/");
        // Adding with true makes a current. Adding b with false leaves a current.
        tabs.add(a, true);
        tabs.add(b, false);
        assertSame(a, tabs.getCurrent());

        HistoryTab history = new HistoryTab(host, new Tab.TabOptions().setKeepCurrent(true));
        // history goes after b. c goes right after a and becomes current, which gives the order a,
        // c, b, history.
        tabs.insert(b, history, false);
        WebTab c = web("https://c.example/");
        tabs.insert(a, c, true);
        assertEquals(Arrays.asList(a, c, b, history), tabs.getTabs());
        assertSame(c, tabs.getCurrent());

        // a tab opened with keepCurrent goes back to its parent, any other to its neighbour
        tabs.setCurrent(history);
        // history was opened with keepCurrent, so goBack returns to its parent b and causes one
        // onTabRefresh.
        history.goBack();
        assertSame(b, tabs.getCurrent());
        assertEquals(1, host.refreshes);
        // Closing b or a moves to the neighbour c. Closing the last tab leaves no current tab.
        tabs.close(b);
        assertSame(c, tabs.getCurrent());
        tabs.setCurrent(a);
        tabs.close(a);
        assertSame(c, tabs.getCurrent());
        tabs.close(c);
        assertEquals(null, tabs.getCurrent());
    }

    @Test
    public void savedTabsComeBackInANewList() {
        // Persistent, so each add writes host.record.
        tabs.setPersistent(true);
        tabs.add(web("https://a.example/"), false);
        tabs.add(new HistoryTab(host, null), false);
        tabs.add(web("https://b.example/"), true);
        assertNotNull(host.record);

        FakeTabHost next = new FakeTabHost(RuntimeEnvironment.getApplication());
        next.record = host.record;
        // The HistoryTab does not come back, because restoreTab gives null for it. The two web
        // tabs keep their order, and b stays current since it was added with true.
        next.tabs.loadDefault();
        assertEquals(2, next.tabs.getCount());
        assertEquals("https://a.example/", ((WebTab) next.tabs.getTabs().get(0)).url);
        assertEquals("https://b.example/", ((WebTab) next.tabs.getCurrent()).url);

        // restore only fills an empty list
        next.tabs.restore();
        assertEquals(2, next.tabs.getCount());
    }
}
