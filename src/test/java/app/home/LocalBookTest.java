/*
 * Robolectric tests run a GBK-encoded text book through the repository and the reader source.
 * importBook registers the file and puts it on the shelf. openBook returns a BookSource whose
 * open() loads the book and reports through the CursorListener, and resolve() turns a Cursor into
 * page text. The shared listener records each callback by name, and open() clears that record and
 * waits for the first event, so the assertions see only what one opening produced. The tests
 * follow cursors across a chapter break in both directions, save and restore a position, and check
 * the error path when the file is gone.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ui.core.home.model.Book;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;
import app.ui.core.home.model.Cursor;
import app.ui.core.util.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** A local .txt book imported, opened and read the way the book tab and the reader do it. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookTest {

    private final List<String> events = new ArrayList<>();
    private final BookSource.CursorListener listener = new BookSource.CursorListener() {
        public void onBookLoaded(BookSource source) { events.add("loaded"); }
        public void onChapterChanged(BookSource source, Chapter chapter) { events.add("chapter"); }
        public void onStarted(BookSource source) { events.add("started"); }
        public void onError(BookSource source, String error) { events.add("error"); }
    };

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    /** A GBK file, as Chinese .txt books often are: a foreword, a long chapter, a short one. */
    private File writeBook() throws Exception {
        // The foreword comes before any chapter heading, so it becomes a chapter of its own,
        // titled with the file name without .txt.
        StringBuilder text = new StringBuilder("序言：这是一本书。\r\n第一章 出发\r\n");
        // 400 lines make chapter one much longer than one resolved page, so paging forward inside
        // it and back from its end can both be tested.
        for (int i = 0; i < 400; i++) {
            text.append("第").append(i).append("行，路很长。\r\n");
        }
        text.append("第二章 到达\r\n终于到了。\r\n");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "旅行.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The book is written as GBK rather than UTF-8, so the reader must decode GBK to find
            // the chapter headings.
            out.write(text.toString().getBytes(Charset.forName("GBK")));
        }
        return file;
    }

    private BookSource open(Book book) throws Exception {
        events.clear();
        BookSource source = AppSettings.getInstance().openBook(book, listener);
        source.open();
        // Waits up to about five seconds for the first listener event; a failed open also ends the
        // wait, through onError.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return source;
    }

    @Test
    public void importedBookOpensInChaptersAndPagesAcrossThem() throws Exception {
        File file = writeBook();
        BookRepository repository = BookRepository.getInstance();
        assertFalse(repository.isImported(file));
        Book book = repository.importBook(file);
        assertTrue(repository.isImported(file));
        assertEquals("旅行", AppSettings.getInstance().getRecentBooks().get(0).getTitle());

        BookSource source = open(book);
        assertEquals("[loaded, started]", events.toString());
        assertEquals(3, source.getChapterCount());
        assertEquals("旅行", source.getChapter(0).getTitle());
        assertEquals("第一章 出发", source.getChapter(1).getTitle());
        assertEquals("第二章 到达", source.getChapter(2).getTitle());

        // First page of chapter one, cut to 100 characters as the page does; the next page
        // goes on right after the cut.
        Cursor page = source.resolve(new Cursor(2, 1, 0L, 0L, null));
        // The file's \r\n line breaks come back as \n.
        assertTrue(page.text.startsWith("第一章 出发\n第0行"));
        page.setText(page.text.substring(0, 100));
        Cursor next = source.resolve(page.getNext(0));
        assertEquals(1, next.getChapterIndex());
        // The cut page ended at character 100, so getNext starts the next cursor exactly there; a
        // resolved page here holds 3000 characters.
        assertEquals(100L, next.start);
        assertEquals(3000, next.text.length());
        assertTrue(source.isFirst(source.resolve(new Cursor(2, 0, 0L, 0L, null))));
        assertFalse(source.isFirst(next));

        // The last page of chapter one, read backwards from its end, turns into chapter two.
        int end = source.getChapter(1).length();
        Cursor last = source.resolve(new Cursor(1, 1, end, end, null));
        last.setText(last.text.substring(last.text.length() - 50));
        // On a page read back from the chapter end, trimming the text to its last 50 characters
        // moves start and not end, so start becomes end - 50.
        assertEquals(end - 50, last.start);
        assertFalse(source.isLast(last));
        Cursor chapterTwo = source.resolve(last.getNext(0));
        assertEquals(2, chapterTwo.getChapterIndex());
        assertEquals("第二章 到达\n终于到了。", chapterTwo.text);
        assertTrue(source.isLast(chapterTwo));
        assertEquals(1f, source.getProgress(chapterTwo), 0.001f);
        // Past the last chapter, resolve returns null rather than an empty page.
        assertNull(source.resolve(chapterTwo.getNext(0)));

        // And back again: the page before chapter two ends where chapter one ends.
        Cursor back = source.resolve(chapterTwo.getPrevious(0));
        assertEquals(1, back.getChapterIndex());
        assertEquals(end, back.end);
        assertTrue(back.text.endsWith("第399行，路很长。"));
        // The last page of chapter one sits just under 1, while chapter two gives exactly 1.
        assertTrue(source.getProgress(back) > 0.9f && source.getProgress(back) < 1f);

        // A spoken cursor is found on the page holding it, and marked there.
        assertEquals(0, last.locate(new Cursor(2, 1, end - 20, end - 10, null)));
        assertEquals(-1, last.locate(next));
        assertEquals(1, last.locate(chapterTwo));
        int[] range = last.getHighlightRange(new Cursor(2, 1, end - 60, end - 40, null));
        assertEquals(0, range[0]);
        // The span from end-60 to end-40 overlaps the page from end-50 to end only between end-50
        // and end-40, so it is clipped to page offsets 0 to 10.
        assertEquals(10, range[1]);
    }

    @Test
    public void readingPositionIsSavedAndRestored() throws Exception {
        Book book = BookRepository.getInstance().importBook(writeBook());
        BookSource source = open(book);
        assertEquals(0, source.getProgress().getChapterIndex());

        Cursor page = source.resolve(new Cursor(2, 1, 250L, 250L, null));
        source.saveProgress(page);

        // Opened again from the shelf's copy, as the reader does with the Book it is given.
        BookSource again = open(book);
        assertEquals("[loaded, started]", events.toString());
        Cursor saved = again.getProgress();
        assertEquals(1, saved.getChapterIndex());
        assertEquals(250L, saved.start);
        assertEquals(page.text, again.resolve(saved).text);

        // The speaker opens the reader's source once more: only its own listener is told.
        List<String> speaker = new ArrayList<>();
        again.addListener(new BookSource.CursorListener() {
            public void onBookLoaded(BookSource s) { }
            public void onChapterChanged(BookSource s, Chapter chapter) { }
            public void onStarted(BookSource s) { speaker.add("started"); }
            public void onError(BookSource s, String error) { }
        });
        // A second open of an already opened source tells only the newly added listener, and one
        // drain of the looper is enough; the first listener's record stays as it was.
        again.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[started]", speaker.toString());
        assertEquals("[loaded, started]", events.toString());
    }

    @Test
    public void missingFileReportsAnError() throws Exception {
        File file = writeBook();
        Book book = BookRepository.getInstance().importBook(file);
        // The file is deleted after import, so the book is known but can't be read: open reports
        // only onError and finds no chapters.
        assertTrue(file.delete());
        BookSource source = open(book);
        assertEquals("[error]", events.toString());
        assertEquals(0, source.getChapterCount());
        assertNull(source.resolve(new Cursor(2, 0, 0L, 0L, null)));
    }
}
