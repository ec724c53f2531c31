/*
 * Pairs a chapter's title with its text; length() reports the text's character count, and the text
 * has no getter outside the package.
 */
package app.ui.core.home.model;

/**
 * One chapter of a book: its heading and its text.
 */
public class Chapter {

    private final String title;
    final String text;

    public Chapter(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public int length() {
        return text.length();
    }
}
