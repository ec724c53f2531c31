/*
 * The two callbacks PullRecyclerView uses to ask its owner for data.
 */
package app.ui.core.widget.pull;

/**
 * Told by PullRecyclerView when the user pulls the list down to refresh it, or scrolls to its end.
 */
public interface PullListener {
    void onRefresh();

    void onLoadMore();
}
