/*
 * Loads the catalogue asset once, on the first call that needs it. That load fills the catalogue
 * and keywords and resolves the recommended and top key lists against the catalogue. Public
 * loaders copy a list and deliver it through AppContext.post, while the package-private getters
 * give AppSettings the live lists. An imported file's key is built from its absolute path, so the
 * same file always maps to the same shelf entry, and it is put on the shelf through AppSettings.
 */
package app.home;

import android.graphics.Color;

import app.ui.core.home.model.Book;
import app.ui.core.home.model.Keyword;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The books the app knows: the novel catalogue that ships in assets/novels (catalogue.json, with
 * one text file per book) and the local .txt files imported into the shelf, which AppSettings
 * keeps with the recent books.
 */
public class BookRepository {

    public interface RecommendListener {
        void onRecommendedLoaded(List<Book> list);
    }

    public interface TopListener {
        void onTopLoaded(List<Book> list);
    }

    static final String FOLDER = "novels/";
    /**
     * Cover colour given to every imported file.
     */
    private static final int LOCAL_COVER = 0xFF607D8B;
    private static BookRepository instance;

    private final List<Book> catalogue = new ArrayList<>();
    private final List<Keyword> keywords = new ArrayList<>();
    private final List<Book> recommended = new ArrayList<>();
    private final List<Book> top = new ArrayList<>();
    /**
     * Set before parsing starts, so a failed load is never retried and the lists keep whatever was
     * read before the error.
     */
    private boolean loaded;

    public static synchronized BookRepository getInstance() {
        if (instance == null) {
            instance = new BookRepository();
        }
        return instance;
    }

    /**
     * Puts a local .txt file on the shelf, named after the file.
     */
    public Book importBook(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The title is the file name without its last extension: story.txt gives story, and .txt
        // keeps the whole name because the dot is at index 0. The absolute path is passed where
        // catalogue books pass null.
        Book book = new Book(keyOf(file), dot > 0 ? name.substring(0, dot) : name, "", "",
                file.getAbsolutePath(), LOCAL_COVER);
        // An already imported file is not moved to the front of the shelf.
        if (!isImported(file)) {
            AppSettings.getInstance().setCurrentBook(book);
        }
        return book;
    }

    public boolean isImported(File file) {
        return AppSettings.getInstance().findBook(keyOf(file)) != null;
    }

    public void loadRecommended(RecommendListener listener) {
        // The listener gets a copy, not the repository's list.
        List<Book> list = new ArrayList<>(load().recommended);
        AppContext.post(() -> listener.onRecommendedLoaded(list));
    }

    public void loadTop(TopListener listener) {
        List<Book> list = new ArrayList<>(load().top);
        AppContext.post(() -> listener.onTopLoaded(list));
    }

    List<Book> getCatalogue() {
        // Returns the live list, not a copy.
        return load().catalogue;
    }

    List<Keyword> getKeywords() {
        return load().keywords;
    }

    Book findInCatalogue(String key) {
        for (Book book : load().catalogue) {
            if (book.getKey().equals(key)) {
                return book;
            }
        }
        return null;
    }

    /**
     * The text of a catalogue book.
     */
    public static byte[] readText(String key) throws Exception {
        // The key names a text file in the novels folder; for example, key abc reads
        // novels/abc.txt.
        return AppContext.readAsset(FOLDER + key + ".txt");
    }

    /**
     * synchronized stops two threads from loading at once, and the flag check makes every later
     * call return at once.
     */
    private synchronized BookRepository load() {
        if (loaded) {
            return this;
        }
        loaded = true;
        try {
            JSONObject root = new JSONObject(new String(
                    AppContext.readAsset(FOLDER + "catalogue.json"), StandardCharsets.UTF_8));
            JSONArray books = root.getJSONArray("books");
            for (int i = 0; i < books.length(); i++) {
                JSONObject o = books.getJSONObject(i);
                // A missing field or an unparsable cover colour throws and ends the whole load,
                // leaving the remaining books out.
                catalogue.add(new Book(o.getString("key"), o.getString("title"),
                        o.getString("author"), o.getString("summary"), null,
                        Color.parseColor(o.getString("cover"))));
            }
            // pick calls findInCatalogue, which calls load again. The flag set above makes that
            // call return straight away, and the catalogue must already be filled so the keys
            // resolve.
            pick(root.getJSONArray("recommended"), recommended);
            pick(root.getJSONArray("top"), top);
            JSONArray words = root.getJSONArray("keywords");
            for (int i = 0; i < words.length(); i++) {
                keywords.add(new Keyword(words.getString(i)));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return this;
    }

    private void pick(JSONArray keys, List<Book> into) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Book book = findInCatalogue(keys.getString(i));
            // Keys not found in the catalogue are skipped without notice.
            if (book != null) {
                into.add(book);
            }
        }
    }

    private static String keyOf(File file) {
        // For example, /sdcard/a.txt gives the key file:/sdcard/a.txt.
        return "file:" + file.getAbsolutePath();
    }
}
