/*
 * Adds nothing beyond SourceItem; the callback is passed through unchanged.
 */
package app.ui.core.home.source;

/**
 * The reading history entry of the home source list.
 */
public class HistorySource extends SourceItem {

    public HistorySource(Callback callback) {
        super(callback);
    }
}
