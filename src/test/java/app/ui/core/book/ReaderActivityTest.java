/*
 * Opens a three-chapter text book in the reader through TabController.openBook. The tests check
 * page turning across chapters, the contents drawer, font size and theme, and that the reading
 * position and screen brightness survive closing and reopening. setUp imports a freshly written
 * Story.txt through BookRepository and waits for the first ready page. Taps are placed at
 * fractions of the page width.
 */
package app.ui.core.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.home.AppSettings;
import app.home.BookRepository;
import app.home.PageConfig;
import app.ui.core.home.model.Book;

import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** J19: a local .txt book in the reader of the book tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    private BookTabFixture f;
    private Book book;

    @Before
    public void setUp() throws Exception {
        f = new BookTabFixture();
        book = BookRepository.getInstance().importBook(BookTabFixture.writeBook("Story.txt"));
        open();
    }

    /**
     * Also called after the reader is closed, to reopen the same book.
     */
    private void open() throws Exception {
        f.tab.openBook(book);
        f.waitForPage();
    }

    private int width() {
        // The width of the current page's container, which the tap positions are scaled to.
        return f.slot().container.getWidth();
    }

    private String title() {
        return f.<TextView>find(R.id.book_page_title).getText().toString();
    }

    @Test
    public void pagesTurnForwardAndBackAcrossAChapter() {
        assertTrue(f.pageText().toString().startsWith("Chapter 1 Part"));
        String previous = null;
        // At most 30 taps, so a reader that never leaves chapter 1 fails instead of looping
        // forever. Every tap must change the text.
        for (int i = 0; i < 30 && f.page().getPage().getChapterIndex() == 0; i++) {
            previous = f.pageText().toString();
            f.tap(width() * 0.9f);
            assertNotEquals(previous, f.pageText().toString());
        }
        // previous now holds the last page of chapter 1, so one tap back from chapter 2's first
        // page must show it again.
        assertEquals(1, f.page().getPage().getChapterIndex());
        assertTrue(f.pageText().toString().startsWith("Chapter 2 Part"));
        assertEquals("Chapter 2 Part", title());

        f.tap(width() * 0.1f);
        assertEquals(0, f.page().getPage().getChapterIndex());
        assertEquals(previous, f.pageText().toString());
        assertEquals("Chapter 1 Part", title());
    }

    @Test
    public void contentsJumpToAChapter() {
        // A tap in the middle shows the tool pad rather than turning the page.
        f.tap(width() / 2f);
        View pad = f.find(R.id.book_tool_pad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        f.find(R.id.tool_btn_toc).performClick();
        DrawerLayout drawer = f.find(R.id.book_drawer);
        // The drawer slides open the same way a page turns in tap: 1.2 s of looper time, with
        // computeScroll called by hand.
        for (int i = 0; i < 30; i++) {
            BookTabFixture.idleFor(Duration.ofMillis(40));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(f.find(R.id.book_toc)));

        ListView list = f.find(R.id.book_toc_list);
        assertEquals(3, list.getCount());
        // Position 2, with id 2, is the third entry, chapter 3.
        list.performItemClick(null, 2, 2);
        BookTabFixture.idle();
        assertEquals(2, f.page().getPage().getChapterIndex());
        assertTrue(f.pageText().toString().startsWith("Chapter 3 Part"));
        assertEquals("Chapter 3 Part", title());
    }

    @Test
    public void fontSizeAndThemeChangeTheLook() {
        int size = AppSettings.getInstance().getFontSize();
        // The length of the first page at the starting font size.
        int before = f.pageText().length();
        f.tap(width() / 2f);
        f.find(R.id.tool_btn_font_larger).performClick();
        f.find(R.id.tool_btn_font_larger).performClick();
        BookTabFixture.idle();
        // Two clicks raise the size by 4 in all, so each click adds 2.
        assertEquals(size + 4, AppSettings.getInstance().getFontSize());
        assertTrue(f.pageText().toString().startsWith("Chapter 1 Part"));
        // A larger font fits fewer characters, so the first page gets shorter while still starting
        // at the chapter heading.
        assertTrue(f.pageText().length() < before);

        f.find(R.id.tool_btn_theme).performClick();
        int background = AppSettings.getInstance().getPageConfig().getBackgroundColor(f.activity);
        // After the theme button, the page colour no longer matches the colour PageConfig(0)
        // gives.
        assertNotEquals(new PageConfig(0).getBackgroundColor(f.activity), background);
        // The new background is read from the page the reader shows after this turn.
        f.tap(width() * 0.9f);
        assertEquals(background, ((ColorDrawable) f.page().getView().getBackground()).getColor());
    }

    @Test
    public void positionAndBrightnessAreKept() throws Exception {
        for (int i = 0; i < 3; i++) {
            f.tap(width() * 0.9f);
        }
        String text = f.pageText().toString();
        SeekBar brightness = f.find(R.id.tool_brightness);
        // Calls the listener directly with progress 30, as a user drag would; the window
        // brightness becomes 0.3.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 30, true);
        assertEquals(0.3f, window().screenBrightness, 0.001f);
        // Two goBack calls leave the reader, which the absent book_drawer confirms. Leaving sets
        // screenBrightness negative, the platform's value for following the system setting.
        f.tab.goBack();
        f.tab.goBack();
        BookTabFixture.idle();
        assertEquals(null, f.find(R.id.book_drawer));
        assertTrue(window().screenBrightness < 0);

        // Reopening brings back both the page reached by the three turns and the 0.3 brightness.
        open();
        assertEquals(text, f.pageText().toString());
        assertEquals(0.3f, window().screenBrightness, 0.001f);
    }

    private WindowManager.LayoutParams window() {
        return f.activity.getWindow().getAttributes();
    }
}
