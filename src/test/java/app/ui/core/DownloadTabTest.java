/*
 * A Robolectric test builds a DownloadTab over a ChannelData that holds one fresh download, then
 * reads the row it shows. It checks the initial labels, cancels the download through the channel,
 * and after a second of looper time sees the row follow that change. Finally the row's remove
 * button drops both the row and the download. The themed context lets the tab's layout inflate
 * with the app's styles.
 */
package app.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import app.ui.core.ipc.ChannelData;
import app.ui.core.tab.FakeTabHost;
import app.ui.core.tab.Tab;
import app.ui.core.util.AppContext;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.download.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsADownloadFollowsItAndRemovesIt() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LightTheme);
        Tab.TabHost host = new FakeTabHost(context);
        ChannelData downloader = new ChannelData();
        Download download = new Download();
        download.setUrl("http://downloads.example/files/report.pdf");
        downloader.add(download);

        DownloadTab tab = new DownloadTab(host, downloader, new Tab.TabOptions().setKeepCurrent(true));
        // The tab fills its list when it is constructed, so the row exists without any idle.
        View row = tab.list.getChildAt(0);
        assertEquals("report.pdf", text(row, R.id.download_name));
        assertEquals("Waiting 0%", text(row, R.id.download_status));
        assertEquals("Resume", text(row, R.id.download_pause));

        // while the tab is shown its rows follow the service
        downloader.cancel(downloader.getDownloadsByStatus(-1).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Cancelled", text(row, R.id.download_status));
        assertEquals(View.GONE, row.findViewById(R.id.download_cancel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.download_pause).getVisibility());

        row.findViewById(R.id.download_remove).performClick();
        assertEquals(0, tab.list.getChildCount());
        assertTrue(downloader.getDownloadsByStatus(-1).isEmpty());
    }
}
