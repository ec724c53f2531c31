/*
 * Robolectric tests drive the AppSettings and BookRepository singletons against the bundled
 * catalogue. They load the recommended and top lists, open one of those books and fill its row,
 * run searches, collect keywords and history, and order the recent-books shelf. Results come back
 * through callbacks posted to the main looper, so each step drains the looper with idle() before
 * it asserts. search() wraps that pattern to turn one query into a printable list of events. State
 * set earlier in a test, such as an imported book or a chosen current book, changes what later
 * searches and shelf checks see.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.ui.core.home.model.Book;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;
import app.ui.core.home.model.Keyword;
import app.ui.core.util.AppContext;
import app.ui.core.widget.AppViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The novels channel, the book search and the shelf of recent books, as the pages call them. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Filled by search()'s callback and cleared at each call, so one query's events never leak
     * into the next assertion.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        // Gives the code under test the Robolectric application before any of it runs.
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task now queued on the main looper; Robolectric's paused looper would
        // otherwise leave posted callbacks undelivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String titles(List<Book> books) {
        List<String> list = new ArrayList<>();
        for (Book book : books) {
            list.add(book.getTitle());
        }
        return list.toString();
    }

    private String search(String word) {
        seen.clear();
        AppSettings.getInstance().search(word, new AppSettings.SearchResultCallback() {
            public void onSearchFinished() { seen.add("finished"); }
            public void onBooksLoaded(List<Book> data) { seen.add(titles(data)); }
        });
        idle();
        // Returns, for example, [[The Clockmaker's Apprentice], finished]: the batch of books
        // comes before the finish mark, and a query with no match still sends an empty batch.
        return seen.toString();
    }

    @Test
    public void novelsChannelListsRecommendedAndTopBooksThatOpen() throws Exception {
        List<Book> recommended = new ArrayList<>();
        List<Book> top = new ArrayList<>();
        // Both loads hand their lists over only once idle() runs, so the assertions must follow
        // it.
        BookRepository.getInstance().loadRecommended(recommended::addAll);
        BookRepository.getInstance().loadTop(top::addAll);
        idle();
        assertEquals("[The Lighthouse Keeper's Cat, A Garden Under Snow, The Clockmaker's Apprentice,"
                + " The River Knows]", titles(recommended));
        assertEquals("[Salt and Iron Road, Night Train to Arden, The Lighthouse Keeper's Cat]",
                titles(top));

        // Its text ships with it, so the book opens in chapters.
        List<String> events = new ArrayList<>();
        BookSource source = AppSettings.getInstance().openBook(top.get(1), new BookSource.CursorListener() {
            public void onBookLoaded(BookSource s) { }
            public void onChapterChanged(BookSource s, Chapter chapter) { }
            public void onStarted(BookSource s) { events.add("started"); }
            public void onError(BookSource s, String error) { events.add(error); }
        });
        source.open();
        // Opening may finish after a delay, so the loop sleeps and drains the looper up to 500
        // times, about five seconds, and stops at the first event.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("[started]", events.toString());
        assertEquals(3, source.getChapterCount());
        assertEquals("Chapter 3 Arden", source.getChapter(2).getTitle());

        // Its row gets the details and a plain cover of its colour.
        List<Object> loaded = new ArrayList<>();
        AppSettings.getInstance().loadBook(top.get(1), new AppViewHolder.LoadCallback() {
            public void onInfoLoaded(Book book) { loaded.add(book.getAuthor()); }
            public void onCoverLoaded(Book book, Bitmap bitmap) { loaded.add(bitmap.getPixel(0, 0)); }
        });
        idle();
        // The cover is a plain bitmap of one colour, so its top-left pixel is compared as an int,
        // and the info is reported before the cover.
        assertEquals("[Paul Ivers, " + 0xFF2F3A5C + "]", loaded.toString());
    }

    @Test
    public void searchMatchesTitlesAndAuthorsOfCatalogueAndShelf() throws Exception {
        // Matching ignores case and also covers authors: neither returned title contains the query
        // words.
        assertEquals("[[A Garden Under Snow, The River Knows], finished]", search("lin QIAO"));
        assertEquals("[[The Clockmaker's Apprentice], finished]", search("Clock"));
        assertEquals("[[], finished]", search("nothing like it"));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Clockwork Moon.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Tick.".getBytes("UTF-8"));
        }
        // Only the last search finds the imported book, so the search must also read books added
        // through the repository.
        BookRepository.getInstance().importBook(file);
        AppSettings.getInstance().setCurrentBook(BookRepository.getInstance().getCatalogue().get(3));
        assertEquals("[[The Clockmaker's Apprentice, Clockwork Moon], finished]", search("clock"));
    }

    @Test
    public void keywordsAndHistoryFeedTheSearchPage() {
        List<String> words = new ArrayList<>();
        AppSettings.getInstance().setKeywordCallback(data -> {
            for (Keyword k : data) words.add(k.getWord());
        });
        idle();
        assertTrue(words.contains("Lin Qiao"));
        // Eight keywords, one of them an author's name, so this count breaks whenever the keyword
        // list changes.
        assertEquals(8, words.size());

        AppSettings settings = AppSettings.getInstance();
        settings.addHistory("cat");
        settings.addHistory("train");
        // A repeated entry adds no duplicate and leaves the earlier entry where it stands, so the
        // result is [cat, train] and not [train, cat].
        settings.addHistory("cat");
        assertEquals("[cat, train]", settings.getHistory().toString());
        settings.clearHistory();
        assertEquals("[]", settings.getHistory().toString());
    }

    @Test
    public void recentBooksKeepTheLastOpenedFirst() {
        List<Book> top = BookRepository.getInstance().getCatalogue();
        AppSettings settings = AppSettings.getInstance();
        settings.setCurrentBook(top.get(0));
        settings.setCurrentBook(top.get(1));
        // Reopening the first book moves it back to the front without duplicating it, so three
        // calls leave two books.
        settings.setCurrentBook(top.get(0));
        assertEquals("[The Lighthouse Keeper's Cat, Salt and Iron Road]",
                titles(settings.getRecentBooks()));

        // Saving progress keeps a book where it is in the list.
        Book second = settings.getRecentBooks().get(1);
        second.setPosition(2, 40L);
        // Saving progress updates the shelf entry in place: it does not count as an open that
        // reorders the list, and the offset 40 is kept.
        settings.saveBookProgress(second);
        assertEquals("[The Lighthouse Keeper's Cat, Salt and Iron Road]",
                titles(settings.getRecentBooks()));
        assertEquals(40L, settings.getRecentBooks().get(1).getOffset());
    }
}
