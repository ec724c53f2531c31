/*
 * Adds no behaviour of its own; it only passes its callback to SourceItem.
 */
package app.ui.core.home.source;

/**
 * The favourites entry of the home source list.
 */
public class FavoriteSource extends SourceItem {

    public FavoriteSource(Callback callback) {
        super(callback);
    }
}
