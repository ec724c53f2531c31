/*
 * RecyclerView is handed a private WrapAdapter that puts the header at row 0 and the footer at the
 * last row, and forwards the inner adapter's notifications shifted by one. Scroll and touch
 * handlers set two flags: refreshing, through startRefresh, and loadingMore, through
 * startLoadMore. startLoadMore ignores requests while either flag is set. Each flag is cleared
 * only by the owner's succeeded or failed call, so an owner that never answers blocks further
 * refreshes or loads. refreshEnabled and loadMoreEnabled both start false.
 */
package com.telritra.quickbrowser.views.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.core.util.ViewUtils;
import app.ui.core.widget.pull.PullListener;

/**
 * A RecyclerView with a refresh header above its items and a load-more footer below them. Pulling
 * the top of the list down past the header's refresh distance, or startRefresh(), refreshes;
 * scrolling down to the end loads more. The owner ends each with the succeeded/failed calls.
 */
public class PullRecyclerView extends RecyclerView {
    /**
     * View types of the header and footer rows; an inner adapter returning either value would have
     * those rows built as the header or footer.
     */
    private static final int TYPE_HEAD = Integer.MIN_VALUE;
    private static final int TYPE_MORE = Integer.MIN_VALUE + 1;

    private AbRefreshHeadView headView;
    private AbRefreshMoreView moreView;
    private PullListener listener;
    /**
     * The inner adapter. It is null until setAdapter, and until then the wrapper reports no rows
     * at all.
     */
    private Adapter inner;
    private final WrapAdapter wrapper = new WrapAdapter();

    private boolean refreshEnabled;
    private boolean loadMoreEnabled;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * True from the first move that grows the header until the finger lifts or the gesture is
     * cancelled.
     */
    private boolean pulling;
    /**
     * Raw Y of the previous event. It is -1 before any event, and the first event then counts as
     * no movement.
     */
    private float lastY = -1;

    public PullRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public PullRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Scrolling down into the end of the list asks for more; startLoadMore filters out
                // repeats.
                if (dy > 0 && !canScrollVertically(1)) {
                    startLoadMore();
                }
            }
        });
    }

    /** The adapter's items are shown between the header and the footer. */
    @Override
    public void setAdapter(Adapter adapter) {
        inner = adapter;
        // Positions move by one because the header holds row 0: three items inserted at inner
        // position 0 are announced as rows 1 to 3.
        inner.registerAdapterDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {
                wrapper.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                wrapper.notifyItemRangeChanged(start + 1, count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                wrapper.notifyItemRangeInserted(start + 1, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                wrapper.notifyItemRangeRemoved(start + 1, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                // RecyclerView can only announce a single moved item, so a moved range is reported
                // as a full change.
                wrapper.notifyDataSetChanged();
            }
        });
        super.setAdapter(wrapper);
    }

    public void setPullListener(PullListener listener) {
        this.listener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setRefreshHeadView(AbRefreshHeadView view) {
        headView = view;
        view.onNormal();
        wrapper.notifyDataSetChanged();
    }

    public void setRefreshMoreView(AbRefreshMoreView view) {
        moreView = view;
        view.onNormal();
        wrapper.notifyDataSetChanged();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void startRefresh() {
        // Ignored while a refresh is running, so a second request does not call onRefresh again.
        if (refreshing) {
            return;
        }
        refreshing = true;
        if (headView != null) {
            // The header opens to its full measured height at once, whether or not it was pulled.
            headView.setVisibleHeight(headView.getContentHeight());
            headView.onRefreshing();
        }
        if (moreView != null) {
            moreView.onReset();
        }
        // Scrolls back to the top so the open header is in view.
        scrollToPosition(0);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void refreshSucceeded() {
        endRefresh(true);
    }

    public void refreshFailed() {
        endRefresh(false);
    }

    private void endRefresh(boolean success) {
        // Cleared even when there is no header, so the next refresh can start.
        refreshing = false;
        if (headView == null) {
            return;
        }
        if (success) {
            headView.onRefreshSucceeded();
        } else {
            headView.onRefreshFailed();
        }
        // the result stays readable for a moment before the header folds away
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if a refresh or a new pull began during those 800 ms, since that now
                // controls the header.
                if (!refreshing && !pulling) {
                    headView.setVisibleHeight(0);
                    headView.onNormal();
                }
            }
        }, 800);
    }

    private void startLoadMore() {
        // No load when it is disabled, already loading, during a refresh, or while the inner
        // adapter is absent or empty.
        if (!loadMoreEnabled || loadingMore || refreshing || inner == null || inner.getItemCount() == 0) {
            return;
        }
        loadingMore = true;
        if (moreView != null) {
            moreView.onLoading();
        }
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    public void loadMoreSucceeded() {
        loadingMore = false;
        if (moreView != null) {
            moreView.onLoadSucceeded();
        }
    }

    public void loadMoreFailed() {
        loadingMore = false;
        if (moreView != null) {
            moreView.onLoadFailed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Movement since the last event in raw screen pixels; a positive value means the finger
        // moved down.
        float dy = lastY < 0 ? 0 : e.getRawY() - lastY;
        lastY = e.getRawY();
        // pushing up at the end also loads more when the items don't fill the list
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && dy < 0 && !canScrollVertically(1)) {
            startLoadMore();
        }
        // Without refresh, without a header, or while refreshing, the list scrolls normally after
        // the load-more check above.
        if (!refreshEnabled || headView == null || refreshing) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Applies only at the very top. While the header shows, moving up shrinks it
                // before the list scrolls.
                if (!canScrollVertically(-1) && (dy > 0 || headView.getVisibleHeight() > 0)) {
                    if (!pulling) {
                        pulling = true;
                        headView.onPullStart();
                    }
                    // the header follows the finger at half its speed
                    headView.setVisibleHeight(headView.getVisibleHeight() + (int) (dy / 2));
                    // Consumed so that RecyclerView does not scroll the items under the growing
                    // header; a 30 px move adds 15 px.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    headView.onPullRelease();
                    // A release at or beyond the refresh distance starts a refresh. With a
                    // distance of 200, a header at 240 opens fully and refreshes, while one at 120
                    // snaps shut.
                    if (headView.getVisibleHeight() >= headView.getRefreshDistance()) {
                        startRefresh();
                    } else {
                        headView.setVisibleHeight(0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Reset on every ACTION_DOWN so a new gesture's first move is measured from its own start,
        // not from where the last gesture ended.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // the gesture starts here even when a child takes its first event
            lastY = e.getRawY();
        }
        return super.dispatchTouchEvent(e);
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            // Header plus items plus footer: five items make seven rows, with row 0 the header,
            // rows 1 to 5 the items and row 6 the footer.
            return inner == null ? 0 : inner.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEAD;
            }
            if (position == getItemCount() - 1) {
                return TYPE_MORE;
            }
            return inner.getItemViewType(position - 1);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEAD || viewType == TYPE_MORE) {
                View view = viewType == TYPE_HEAD ? headView : moreView;
                // Without a header or footer set, an empty placeholder view fills the row.
                if (view == null) {
                    view = new View(getContext());
                }
                // The same header or footer object is given to every holder made for its type. A
                // view can have only one parent, so it leaves any old parent first.
                ViewUtils.detachFromParent(view);
                return new ViewHolder(view) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Header and footer rows need no binding; item rows are bound with the position
            // shifted back by one.
            if (position > 0 && position < getItemCount() - 1) {
                inner.onBindViewHolder(holder, position - 1);
            }
        }
    }
}
