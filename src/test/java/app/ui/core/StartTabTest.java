package app.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.core.tab.FakeTabHost;
import app.ui.core.tab.Tab;

import com.telritra.quickbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTabTest {

    static String title(ViewGroup list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tab_list_item_title)).getText().toString();
    }

    @Test
    public void listsBookmarksAndFolders() {
        FakeTabHost host = new FakeTabHost(RuntimeEnvironment.getApplication());
        WebTab web = new WebTab(host, null);
        host.tabs.add(web, true);
        StartTab start = new StartTab(host, new Tab.TabOptions().setKeepCurrent(true));
        host.openTab(web, start);

        ViewGroup list = start.list;
        assertEquals(3, list.getChildCount());
        assertEquals("Books", title(list, 2));

        // a folder lists its own bookmarks, back returns to the top
        list.getChildAt(2).performClick();
        assertEquals(2, list.getChildCount());
        assertEquals("Project Gutenberg", title(list, 0));
        assertTrue(start.canGoBack());
        start.onReset();
        assertEquals(3, list.getChildCount());
    }
}
