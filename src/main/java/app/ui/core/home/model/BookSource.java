/*
 * open reads the text on a background thread: catalogue bytes when the path is null, otherwise the
 * file. It decodes the bytes, normalises line ends and splits the text into chapters. loaded then
 * stores the chapters with a table of chapter start offsets and notifies the listeners. resolve,
 * isFirst, isLast and getProgress all read those chapters, so until loading finishes they return
 * null or -1. The reading position is written back onto the Book and persisted through
 * AppSettings.
 */
package app.ui.core.home.model;

import app.home.AppSettings;
import app.home.BookRepository;
import app.ui.core.util.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An opened book: the text of a local .txt file, or of the catalogue, split into chapters.
 * open() reads it on a worker thread; listeners hear of it on the main thread. A cursor is
 * resolved to at most SPAN characters of its chapter, which the page then cuts to fit.
 */
public class BookSource {

    public interface CursorListener {
        void onBookLoaded(BookSource source);

        void onChapterChanged(BookSource source, Chapter chapter);

        void onStarted(BookSource source);

        void onError(BookSource source, String error);
    }

    static final int SPAN = 3000;
    /**
     * Target size of a part when the text has no headings; each part ends at the first line break
     * at or after this many characters.
     */
    private static final int PART = 8000;
    /**
     * Matches a whole line, after optional spaces, tabs or ideographic spaces, that starts with 第
     * + numeral + a unit such as 章, or with "chapter" + an Arabic or Roman number, and has at most
     * 30 more characters. "第十二章 风起" and "Chapter 3 The Road" both match.
     */
    private static final Pattern HEADING = Pattern.compile(
            "^[ \\t\\u3000]*(第[0-9零〇一二三四五六七八九十百千万两]+[章回节卷集部篇]|(?i:chapter[ \\t]+([0-9]+|[ivxlc]+)\\b))[^\\n]{0,30}$",
            Pattern.MULTILINE);

    private final Book book;
    private final List<CursorListener> listeners = new ArrayList<>();
    /**
     * The listeners already sent onStarted, so each one gets it once even when open is called
     * again.
     */
    private final Set<CursorListener> started = new HashSet<>();
    private List<Chapter> chapters;
    /**
     * starts[i] is the character offset where chapter i begins; the last entry is the total length
     * of the book.
     */
    private long[] starts;
    /**
     * True while the background read runs. open calls made meanwhile return at once, and listeners
     * added meanwhile are told when the read completes.
     */
    private boolean opening;

    public BookSource(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public void addListener(CursorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CursorListener listener) {
        listeners.remove(listener);
        started.remove(listener);
    }

    /**
     * Loads the chapters, then tells onBookLoaded and onStarted; an open source tells onStarted
     * to the listeners added since.
     */
    public void open() {
        if (chapters != null) {
            // Posted, like the first load, so listeners added later hear onStarted the same way.
            AppContext.post(this::start);
            return;
        }
        if (opening) {
            return;
        }
        opening = true;
        new Thread(() -> {
            try {
                List<Chapter> list = split(readText());
                AppContext.post(() -> loaded(list));
            } catch (Throwable e) {
                AppContext.post(() -> {
                    // Cleared so that a later open can try again.
                    opening = false;
                    // Iterates over a copy, so a listener may remove itself inside the callback.
                    for (CursorListener l : copy()) l.onError(this, String.valueOf(e));
                });
            }
        }, "book-open").start();
    }

    public int getChapterCount() {
        return chapters == null ? 0 : chapters.size();
    }

    public int size() {
        return getChapterCount();
    }

    public Chapter getChapter(int index) {
        return chapters == null || index < 0 || index >= chapters.size()
                ? null : chapters.get(index);
    }

    /**
     * The text at the cursor's position, or null while the book is not loaded and beyond either
     * end of the book. Empty chapters are stepped over.
     */
    public Cursor resolve(Cursor c) {
        if (c == null || chapters == null || c.chapterIndex < 0
                || c.chapterIndex >= chapters.size()) {
            return null;
        }
        int ch = c.chapterIndex;
        if (c.isForward()) {
            // Forward: the window starts at c.start (a negative start becomes 0) and spans up to
            // SPAN characters. A start at or past the chapter end moves to offset 0 of the next
            // nonempty chapter. In a chapter of 5000 characters, start 4000 gives 4000..5000, and
            // start 5000 gives the opening of the next chapter.
            long pos = Math.max(0, c.start);
            while (pos >= chapters.get(ch).length()) {
                if (++ch >= chapters.size()) return null;
                pos = 0;
            }
            String t = chapters.get(ch).text;
            int end = (int) Math.min(t.length(), pos + SPAN);
            return new Cursor(Cursor.NEXT, ch, pos, end, t.substring((int) pos, end));
        }
        // Backward: the window ends at c.end (capped at the chapter length) and reaches back up to
        // SPAN characters. An end of 0 or less moves to the end of the previous chapter. End 2000
        // gives 0..2000; end 0 in a chapter that follows one of 5000 characters gives 2000..5000
        // of that earlier chapter.
        long pos = Math.min(c.end, chapters.get(ch).length());
        while (pos <= 0) {
            if (--ch < 0) return null;
            pos = chapters.get(ch).length();
        }
        String t = chapters.get(ch).text;
        int start = (int) Math.max(0, pos - SPAN);
        return new Cursor(Cursor.PREVIOUS, ch, start, pos, t.substring(start, (int) pos));
    }

    public boolean isFirst(Cursor c) {
        // True when the window just before the cursor resolves to nothing.
        return resolve(c.getPrevious(0)) == null;
    }

    public boolean isLast(Cursor c) {
        return resolve(c.getNext(0)) == null;
    }

    /**
     * How far into the book the end of the cursor lies, 0..1; negative when unknown.
     */
    public float getProgress(Cursor c) {
        // -1 when the book is not loaded, the cursor is null or invalid, or its chapter index is
        // past the last chapter.
        if (chapters == null || c == null || !c.isValid() || c.chapterIndex >= chapters.size()) {
            return -1f;
        }
        long total = starts[starts.length - 1];
        // Characters before the cursor's chapter plus its end offset, divided by the total, capped
        // at 1. With starts {0,4000,10000}, a cursor in chapter 1 ending at 3000 gives 7000/10000
        // = 0.7. A book of length 0 gives -1.
        return total <= 0 ? -1f : Math.min(1f, (starts[c.chapterIndex] + c.end) / (float) total);
    }

    /**
     * The reading position last saved for the book.
     */
    public Cursor getProgress() {
        // Start and end are both the saved offset and the text is null, so this is a position
        // still to be resolved.
        return new Cursor(Cursor.NEXT, book.getChapterIndex(), book.getOffset(), book.getOffset(),
                null);
    }

    public Cursor getSavedCursor() {
        return getProgress();
    }

    public void saveProgress(Cursor c) {
        // Only the start is kept; getProgress later uses it for both bounds.
        book.setPosition(c.chapterIndex, c.start);
        AppSettings.getInstance().saveBookProgress(book);
    }

    public void setPosition(Cursor c) {
        saveProgress(c);
    }

    private void loaded(List<Chapter> list) {
        opening = false;
        // Chapter start offsets with one extra slot: chapters of 3, 5 and 2 characters give
        // {0,3,8,10}.
        starts = new long[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            starts[i + 1] = starts[i] + list.get(i).length();
        }
        chapters = list;
        for (CursorListener l : copy()) l.onBookLoaded(this);
        // Every listener present now gets onBookLoaded first and then onStarted.
        start();
    }

    private void start() {
        for (CursorListener l : copy()) {
            // add returns false for a listener that has already started, so it is skipped.
            if (started.add(l)) {
                l.onStarted(this);
            }
        }
    }

    private List<CursorListener> copy() {
        return new ArrayList<>(listeners);
    }

    private String readText() throws Exception {
        // A null result from either source becomes FileNotFoundException, which open reports
        // through onError.
        byte[] data = book.getPath() == null ? BookRepository.readText(book.getKey())
                : AppContext.readBytes(new File(book.getPath()));
        if (data == null) {
            throw new FileNotFoundException(book.getPath());
        }
        String text;
        try {
            // A strict decoder throws on malformed bytes, which new String(data, UTF_8) would not;
            // that exception is what triggers the fallback.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            // Chinese .txt books are often in GBK, which GB18030 covers.
            text = new String(data, Charset.forName("GB18030"));
        }
        // Removes byte order marks and turns CRLF and lone CR into \n, so the heading anchors and
        // the part cuts see only one kind of line end.
        return text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * A chapter begins at each heading line ("第十二章 …", "Chapter 3 …"); text before the first
     * heading is a chapter named after the book. Without headings the text is cut at line ends
     * into parts of about PART characters.
     */
    List<Chapter> split(String text) {
        if (text == null) {
            return Collections.emptyList();
        }
        List<Chapter> list = new ArrayList<>();
        Matcher m = HEADING.matcher(text);
        int from = 0;
        String title = book.getTitle();
        while (m.find()) {
            // The text before each heading closes the previous chapter. The first slice is titled
            // with the book title, and add drops it when blank.
            add(list, title, text.substring(from, m.start()));
            from = m.start();
            title = m.group().trim();
        }
        // A heading past the start was found, so the last chapter runs from it to the end of the
        // text.
        if (from > 0) {
            add(list, title, text.substring(from));
            return list;
        }
        for (int part = 1; from < text.length(); part++) {
            // Cuts at the first newline at or after from + PART and keeps that newline in this
            // part: with a newline at 8100, the first part is 0..8101. If no newline follows, the
            // part takes the rest of the text.
            int end = text.indexOf('\n', Math.min(text.length(), from + PART));
            end = end < 0 ? text.length() : end + 1;
            // Parts are numbered after the title only when the text is longer than PART, so a
            // short book is a single chapter named after the book.
            add(list, text.length() > PART ? title + " " + part : title, text.substring(from, end));
            from = end;
        }
        return list;
    }

    private static void add(List<Chapter> list, String title, String text) {
        // Blank slices are dropped and kept slices are trimmed, so offsets within a chapter count
        // from its first visible character.
        if (!text.trim().isEmpty()) {
            list.add(new Chapter(title, text.trim()));
        }
    }
}
