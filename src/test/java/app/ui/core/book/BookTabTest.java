/*
 * Drives the book tab's home screens through BookTabFixture. One test searches the catalogue and
 * opens a result in the reader. The other imports a text file from storage onto the reading shelf.
 * Each test starts from a fresh fixture built in setUp.
 */
package app.ui.core.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** J18: the book tab's reading home, search and import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTabTest {

    private BookTabFixture f;

    @Before
    public void setUp() {
        f = new BookTabFixture();
    }

    @Test
    public void searchFindsACatalogueBookAndOpensIt() throws Exception {
        f.find(R.id.novels_search).performClick();
        BookTabFixture.idle();
        // a search without result shows its message and the keyword bar, a second one too
        for (int i = 0; i < 2; i++) {
            f.<EditText>find(R.id.search_input).setText("submarine");
            f.find(R.id.search_button).performClick();
            BookTabFixture.idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, f.find(R.id.search_result_message).getVisibility());
            assertEquals(View.VISIBLE, f.find(R.id.search_hint_bar).getVisibility());
        }
        f.<EditText>find(R.id.search_input).setText("garden");
        f.find(R.id.search_button).performClick();
        RecyclerView results = f.find(R.id.search_result_recycler);
        // The search results arrive from another thread, so waitFor polls until the adapter holds
        // rows.
        BookTabFixture.waitFor(() -> results.getAdapter().getItemCount() > 0);
        // Nothing lays out the activity, so the list is measured and laid out by hand. Without
        // this the RecyclerView binds no rows and findText finds no children.
        results.measure(0, 0);
        results.layout(0, 0, 320, 480);
        View row = BookTabFixture.findText(results, "A Garden Under Snow");
        assertNotNull(row);
        ((View) row.getParent().getParent()).performClick();
        f.waitForPage();
        assertTrue(f.pageText().toString().startsWith("Chapter 1"));
    }

    @Test
    public void importFindsATextFileAndShelvesIt() throws Exception {
        // Written before the import screen opens, so its scan of storage sees the file.
        BookTabFixture.writeBook("Found.txt");
        ViewPager pager = f.find(R.id.reading_channel_pager);
        pager.setCurrentItem(0, false);
        BookTabFixture.idle();
        // Before the import, no view in the shelf pager reads "Found".
        assertNull(BookTabFixture.findText(pager, "Found"));
        f.find(R.id.recent_import).performClick();
        BookTabFixture.idle();

        // The import list shows each file by its full name on a CheckBox, while the shelf later
        // shows the book as "Found" without the extension.
        CheckBox box = (CheckBox) BookTabFixture.findText(f.top(), "Found.txt");
        assertNotNull(box);
        // The import button stays disabled until a file is checked.
        assertTrue(!f.find(R.id.import_button).isEnabled());
        box.performClick();
        f.find(R.id.import_button).performClick();
        BookTabFixture.idle();
        // An imported file leaves the import list.
        assertNull(BookTabFixture.findText(f.top(), "Found.txt"));

        // goBack leaves the import screen and returns to the home screen that holds the shelf
        // pager.
        f.tab.goBack();
        BookTabFixture.idle();
        assertNotNull(BookTabFixture.findText(f.find(R.id.reading_channel_pager), "Found"));
    }
}
