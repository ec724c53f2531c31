/*
 * Base of the home source entries: it keeps the callback given at construction in a protected
 * final field, which subclasses reach to report changes through onChanged.
 */
package app.ui.core.home.source;

/**
 * One entry of the home source list (DefaultSourceProvider); its callback hears of changes.
 */
public abstract class SourceItem {

    public interface Callback {
        void onChanged(SourceItem item);
    }

    protected final Callback callback;

    protected SourceItem(Callback callback) {
        this.callback = callback;
    }
}
