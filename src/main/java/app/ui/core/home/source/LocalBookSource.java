/*
 * No behaviour of its own; construction just hands the callback to SourceItem.
 */
package app.ui.core.home.source;

/**
 * The local books entry of the home source list.
 */
public class LocalBookSource extends SourceItem {

    public LocalBookSource(Callback callback) {
        super(callback);
    }
}
