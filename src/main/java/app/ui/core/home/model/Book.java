/*
 * A book record with fixed identity and display fields plus a mutable reading position,
 * convertible to and from JSON for storage. toJson writes every field under short keys, and
 * fromJson reads them back with opt defaults, so missing fields become empty strings or 0 rather
 * than errors. Only path can come back as null.
 */
package app.ui.core.home.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book of the shelf or of the novel catalogue: its identity, its texts for the lists, where
 * its text is kept (a local file, or the catalogue when the path is null) and the reading
 * position last saved for it.
 */
public class Book {

    private final String key;
    private final String title;
    private final String author;
    private final String summary;
    private final String path;
    private final int coverColor;
    /**
     * The position is a chapter index and a character offset within that chapter. Both start at 0
     * and change only through setPosition.
     */
    private int chapterIndex;
    private long offset;

    public Book(String key, String title, String author, String summary, String path,
                int coverColor) {
        this.key = key;
        this.title = title;
        this.author = author;
        this.summary = summary;
        this.path = path;
        this.coverColor = coverColor;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * The local text file, or null for a book whose text comes with the catalogue.
     */
    public String getPath() {
        return path;
    }

    public int getCoverColor() {
        return coverColor;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public long getOffset() {
        return offset;
    }

    public void setPosition(int chapterIndex, long offset) {
        this.chapterIndex = chapterIndex;
        this.offset = offset;
    }

    public JSONObject toJson() {
        try {
            // A null path leaves out the "path" entry, because JSONObject.put with null removes
            // the key; fromJson then reads it back as null.
            return new JSONObject().put("key", key).put("title", title).put("author", author)
                    .put("summary", summary).put("path", path).put("cover", coverColor)
                    .put("chapter", chapterIndex).put("offset", offset);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static Book fromJson(JSONObject o) {
        // optString with a null fallback keeps a missing path null, which makes the book read from
        // the catalogue. Other missing texts become "", and a missing cover becomes 0.
        Book book = new Book(o.optString("key"), o.optString("title"), o.optString("author"),
                o.optString("summary"), o.optString("path", null), o.optInt("cover"));
        // The offset is read with optLong to match the long written by toJson.
        book.setPosition(o.optInt("chapter"), o.optLong("offset"));
        return book;
    }
}
