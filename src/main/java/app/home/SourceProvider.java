/*
 * Supplies SourceItem lists bound to a change callback, together with enabled and visible flags.
 */
package app.home;

import app.ui.core.home.source.SourceItem;

import java.util.List;

public interface SourceProvider {

    boolean isEnabled();
    boolean isVisible();

    List<SourceItem> createSources(SourceItem.Callback itemChangedListener);
}
