/*
 * Each setting lives under its own preference key and is read fresh on every call. The search
 * history and the recent books are stored as JSON array strings that are parsed, changed and
 * rewritten whole on each update. Catalogue-backed calls (keywords, search, loadBook) compute
 * their result at once and hand it to the callback through AppContext.post. Books are matched by
 * key throughout: search skips repeated keys, and setCurrentBook and saveBookProgress drop any
 * entry with the same key before inserting the book.
 */
package app.home;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import app.ui.core.home.model.Book;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Keyword;
import app.ui.core.prefs.PrefStore;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.widget.AppViewHolder;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The book tab's settings and lists, kept in the app preferences: the reader's font size,
 * brightness and page theme, the search history, and the recent books (the shelf, with each
 * book's reading position). Search and keywords come from BookRepository's catalogue.
 */
public class AppSettings {

    public interface KeywordCallback {
        void addKeywords(List<Keyword> data);
    }

    public interface SearchResultCallback {
        void onSearchFinished();

        void onBooksLoaded(List<Book> data);
    }

    private static final String FONT_SIZE = "book_font_size";
    private static final String BRIGHTNESS = "book_brightness";
    private static final String THEME = "book_theme";
    private static final String HISTORY = "book_search_history";
    private static final String BOOKS = "recent_books";
    /**
     * After each addition the history is cut back to this many entries.
     */
    private static final int MAX_HISTORY = 20;
    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PrefStore.getPreferences(AppContext.getContext());
    }

    public int getFontSize() {
        // 18 until a size is saved.
        return prefs().getInt(FONT_SIZE, 18);
    }

    public void setFontSize(int size) {
        prefs().edit().putInt(FONT_SIZE, size).apply();
    }

    /**
     * The reader's brightness, 0..255, or -1 for the system's.
     */
    public int getSavedBrightness() {
        return prefs().getInt(BRIGHTNESS, -1);
    }

    public void setSavedBrightness(int value) {
        prefs().edit().putInt(BRIGHTNESS, value).apply();
    }

    public PageConfig getPageConfig() {
        // PageConfig turns an out-of-range stored theme into 0.
        return new PageConfig(prefs().getInt(THEME, 0));
    }

    public void setPageConfig(PageConfig config) {
        prefs().edit().putInt(THEME, config.getTheme()).apply();
    }

    /**
     * Hands the catalogue's keywords to the callback.
     */
    public void setKeywordCallback(KeywordCallback callback) {
        // A copy is taken before posting, so the callback sees the keywords as they were at this
        // call.
        List<Keyword> words = new ArrayList<>(BookRepository.getInstance().getKeywords());
        AppContext.post(() -> callback.addKeywords(words));
    }

    /**
     * Newest first; a repeated word moves to the front.
     */
    public void addHistory(String word) {
        List<String> list = getHistory();
        // Removes only the first equal entry. For example, history [b, a, c] plus a becomes [a, b,
        // c].
        list.remove(word);
        list.add(0, word);
        // Drops entries from the end, so a 21st word pushes out the oldest one.
        while (list.size() > MAX_HISTORY) {
            list.remove(list.size() - 1);
        }
        prefs().edit().putString(HISTORY, new JSONArray(list).toString()).apply();
    }

    public List<String> getHistory() {
        List<String> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array. A value that fails to parse is logged, and an
            // empty or partial list is returned.
            JSONArray array = new JSONArray(prefs().getString(HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return list;
    }

    public void clearHistory() {
        prefs().edit().remove(HISTORY).apply();
    }

    /**
     * Books of the catalogue and of the shelf whose title or author holds the word, ignoring
     * case.
     */
    public void search(String word, SearchResultCallback callback) {
        // Trimmed and lower-cased with Locale.ROOT, so matching does not depend on the device
        // language. An empty query matches every book.
        String query = word.trim().toLowerCase(Locale.ROOT);
        List<Book> found = new ArrayList<>();
        List<Book> all = new ArrayList<>(BookRepository.getInstance().getCatalogue());
        all.addAll(getRecentBooks());
        Set<String> keys = new HashSet<>();
        for (Book book : all) {
            // keys.add runs first for every book, so once a key has been seen it is never tested
            // again. Catalogue entries therefore win over shelf entries with the same key, even
            // when the catalogue entry does not match.
            if (keys.add(book.getKey()) && (book.getTitle().toLowerCase(Locale.ROOT).contains(query)
                    || book.getAuthor().toLowerCase(Locale.ROOT).contains(query))) {
                found.add(book);
            }
        }
        AppContext.post(() -> {
            // Results are delivered before onSearchFinished, in the same posted task.
            callback.onBooksLoaded(found);
            callback.onSearchFinished();
        });
    }

    /**
     * Gives the book's catalogue details and its cover, a plain block of the book's colour.
     */
    public void loadBook(Book book, AppViewHolder.LoadCallback callback) {
        Book info = BookRepository.getInstance().findInCatalogue(book.getKey());
        // Falls back to the given book when its key is not in the catalogue, as with an imported
        // file.
        Book full = info != null ? info : book;
        // A new 60 by 80 pixel bitmap is made on every call and filled with the cover colour.
        Bitmap cover = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        cover.eraseColor(full.getCoverColor());
        AppContext.post(() -> {
            callback.onInfoLoaded(full);
            callback.onCoverLoaded(full, cover);
        });
    }

    /**
     * A source for the book, at the position saved for it on the shelf.
     */
    public BookSource openBook(Book book, BookSource.CursorListener listener) {
        Book saved = findBook(book.getKey());
        if (saved == null) {
            // When the shelf has no entry for the key, the given book is rebuilt from its JSON and
            // used instead.
            saved = Book.fromJson(book.toJson());
        }
        BookSource source = new BookSource(saved);
        source.addListener(listener);
        return source;
    }

    /**
     * Puts the book first among the recent books.
     */
    public void setCurrentBook(Book book) {
        List<Book> list = getRecentBooks();
        // Any earlier entry with the same key is dropped, so the shelf holds each book once.
        remove(list, book.getKey());
        list.add(0, book);
        saveBooks(list);
    }

    /**
     * Stores the book's reading position; a book not on the shelf yet is added first.
     */
    public void saveBookProgress(Book book) {
        List<Book> list = getRecentBooks();
        int at = remove(list, book.getKey());
        // Keeps the book in its old slot. When remove returns -1, max turns it into 0 so a new
        // book goes first. For example, a book at index 3 stays at 3 with its new position.
        list.add(Math.max(at, 0), book);
        saveBooks(list);
    }

    /**
     * Most recently opened or imported first.
     */
    public List<Book> getRecentBooks() {
        List<Book> list = new ArrayList<>();
        try {
            // Each call parses the stored string again, so callers get a new list they may change.
            JSONArray array = new JSONArray(prefs().getString(BOOKS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(Book.fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return list;
    }

    /**
     * Package-private so BookRepository can use it to tell whether a file is already imported.
     */
    Book findBook(String key) {
        for (Book book : getRecentBooks()) {
            if (book.getKey().equals(key)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Removes only the first match and returns its index, or -1 when the key is absent.
     */
    private static int remove(List<Book> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equals(key)) {
                list.remove(i);
                return i;
            }
        }
        return -1;
    }

    private void saveBooks(List<Book> list) {
        JSONArray array = new JSONArray();
        for (Book book : list) {
            array.put(book.toJson());
        }
        // Replaces the whole stored list in one write.
        prefs().edit().putString(BOOKS, array.toString()).apply();
    }
}
