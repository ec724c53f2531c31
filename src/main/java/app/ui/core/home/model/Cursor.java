/*
 * A cursor starts as an empty span at a position with no text. setText then stores the text and
 * fixes the span's other edge. getNext and getPrevious build the neighbouring unresolved cursor
 * from that span. locate and getHighlightRange compare two cursors by chapter index and span.
 */
package app.ui.core.home.model;

/**
 * A reading position in a book and, once resolved by its BookSource, the text found there.
 * A forward cursor reads on from start; a backward one reads up to end. After resolving,
 * [start, end) is the span of the chapter that text covers.
 */
public class Cursor {

    public static final int PREVIOUS = 1;
    public static final int NEXT = 2;

    public int type;
    public int chapterIndex;
    public long start;
    public long end;
    public String text;
    public long delay;

    public Cursor(int type, int chapterIndex, long start, long end, String text) {
        this.type = type;
        this.chapterIndex = chapterIndex;
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public boolean isValid() {
        return text != null;
    }

    public long getDelay() {
        return delay;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public boolean isForward() {
        return type == NEXT;
    }

    /**
     * Makes this cursor read forward again from its start; it must be resolved anew.
     */
    public void switchToNext() {
        type = NEXT;
        // Collapsing the span to its start lets the next setText measure forward from the old
        // start, and the null text makes isValid false until then.
        end = start;
        text = null;
    }

    /**
     * Keeps the part of the text that is shown: the head of a forward cursor's text, the tail of
     * a backward one's.
     */
    public void setText(String text) {
        this.text = text;
        // Example: a backward cursor ending at 5000 given 1200 chars gets start 3800; a forward
        // one starting at 100 given 500 chars gets end 600.
        if (isForward()) {
            end = start + text.length();
        } else {
            start = end - text.length();
        }
    }

    public Cursor getNext(int skip) {
        // Example: span [100, 600) with skip 1 gives an empty forward cursor at 601 with no text.
        // The chapter index is never changed here, in either direction.
        return new Cursor(NEXT, chapterIndex, end + skip, end + skip, null);
    }

    public Cursor getPrevious(int skip) {
        return new Cursor(PREVIOUS, chapterIndex, start - skip, start - skip, null);
    }

    public Cursor next(int skip) {
        return getNext(skip);
    }

    public Cursor previous(int skip) {
        return getPrevious(skip);
    }

    /**
     * Where the start of other lies: 0 inside this cursor's span, negative before it, positive
     * after it.
     */
    public int locate(Cursor other) {
        if (other.chapterIndex != chapterIndex) {
            return other.chapterIndex < chapterIndex ? -1 : 1;
        }
        if (other.start < start) {
            return -1;
        }
        // end is exclusive: for span [100, 600), a start of 50 gives -1, 300 gives 0 and 600 gives
        // 1; chapters are compared before positions.
        return other.start < end ? 0 : 1;
    }

    /**
     * The part of this cursor's text that other covers, as {from, to} in the text, or null.
     */
    public int[] getHighlightRange(Cursor other) {
        if (text == null || other.chapterIndex != chapterIndex) {
            return null;
        }
        // Only the overlap of the two spans counts, and other.end is used, so other needs a span
        // set. Null comes back when this cursor has no text, the chapters differ, or nothing
        // overlaps.
        long from = Math.max(start, other.start);
        long to = Math.min(end, other.end);
        if (from >= to) {
            return null;
        }
        // Example: this [100, 600) and other [400, 900) overlap in [400, 600), returned as {300,
        // 500}, offsets into this cursor's text.
        return new int[] {(int) (from - start), (int) (to - start)};
    }

    /**
     * Every page but the very first of the book may carry a banner.
     */
    public boolean needsAd() {
        // Only chapter 0 at position 0 gives false.
        return chapterIndex > 0 || start > 0;
    }

    @Override
    public String toString() {
        return "Cursor{" + type + ", " + chapterIndex + ", " + start + "-" + end + ", "
                + (text == null ? "null" : text.length() + " chars") + "}";
    }
}
