/*
 * Only forwards its callback to SourceItem; no state or behaviour is added.
 */
package app.ui.core.home.source;

/**
 * The web books entry of the home source list.
 */
public class WebBookSource extends SourceItem {

    public WebBookSource(Callback callback) {
        super(callback);
    }
}
