/*
 * Default SourceProvider that is always enabled and visible. Each call builds fresh source items
 * for local books, web books, history and favorites, in that order, all sharing the given change
 * callback.
 */
package app.home;

import app.ui.core.home.source.FavoriteSource;
import app.ui.core.home.source.HistorySource;
import app.ui.core.home.source.LocalBookSource;
import app.ui.core.home.source.SourceItem;
import app.ui.core.home.source.WebBookSource;

import java.util.ArrayList;
import java.util.List;

public class DefaultSourceProvider implements SourceProvider {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public List<SourceItem> createSources(SourceItem.Callback itemChangedListener) {
        // A new list and new source instances are created on every call.
        List<SourceItem> sources = new ArrayList<>();

        sources.add(new LocalBookSource(itemChangedListener));
        sources.add(new WebBookSource(itemChangedListener));
        sources.add(new HistorySource(itemChangedListener));
        sources.add(new FavoriteSource(itemChangedListener));

        return sources;
    }
}
