package app.ui.core.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.ui.core.WebTab;
import app.ui.core.util.Size;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.tool_buttons.ToolButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelDataTest {

    @Test
    public void switchesClosesAndOpensTabs() {
        FakeTabHost host = new FakeTabHost(RuntimeEnvironment.getApplication());
        WebTab a = new WebTab(host, null), b = new WebTab(host, null);
        host.tabs.add(a, false);
        host.tabs.add(b, true);
        ToolButton button = host.createTabsButton();
        assertEquals("2", button.getText().toString());

        ChannelData switcher = new ChannelData(host.context, host.tabs, new Size(400, 600), data -> new WebTab(host, null));
        switcher.show();
        ViewGroup list = switcher.list;
        assertEquals(2, list.getChildCount());
        assertTrue(list.getChildAt(1).isSelected());

        list.getChildAt(0).performClick();
        assertSame(a, host.tabs.getCurrent());
        assertFalse(switcher.isShowing());

        switcher.show();
        list.getChildAt(1).findViewById(R.id.tab_switcher_item_close).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(1, host.tabs.getCount());

        switcher.findViewById(R.id.tab_switcher_new).performClick();
        assertEquals(2, host.tabs.getCount());
        assertSame(host.tabs.getTabs().get(1), host.tabs.getCurrent());
        button.reset();
        assertEquals("2", button.getText().toString());
    }
}
