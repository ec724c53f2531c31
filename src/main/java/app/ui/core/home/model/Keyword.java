/*
 * Holds one suggestion word, fixed at construction and read back unchanged through getWord.
 */
package app.ui.core.home.model;

/**
 * A search suggestion of the novel catalogue.
 */
public class Keyword {

    private final String word;

    public Keyword(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
