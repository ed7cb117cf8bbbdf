/*
 * RecyclerView counterpart of the list base, with pull-to-refresh, endless scrolling and a
 * load-more footer. inflateFragmentView wraps the layout in a RecyclerSwipeRefreshLayout inside a
 * FrameLayout, and setReyclerView must follow it. The scroll listener handles linear and staggered
 * layout managers and calls onLoadMore near the end. With a CursorRecyclerAdapter, that adds
 * loadMoreView as a footer, and loadFinished removes it again. loadFinished stops the spinner at
 * once but clears isLoading only on the adapter's next change or removal notification. onRefreshed
 * resets isRequestMore and advances refreshGeneration. clearRecyclerView drops both views.
 */
package com.velderex.mobile.fragment;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.CursorRecyclerAdapter;
import com.velderex.mobile.callback.ScrollableFloatingActionButton;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.RecyclerSwipeRefreshLayout;

public abstract class DefaultRecyclerFragment extends DefaultFragment {
    protected boolean isLoading = false;
    protected boolean isRequestMore = false;
    /**
     * Only one item of slack here, against three in the list version.
     */
    protected int visibleThreshold = 1;
    protected RecyclerSwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    protected LoadMoreView loadMoreView;
    /**
     * Gate that limits failure toasts to one per 2-second window.
     */
    private boolean showToast = true;
    /**
     * Advanced on every refresh. A load started before the latest refresh neither stores nor counts.
     */
    protected volatile int refreshGeneration = 0;

    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Kept as listener fields, so when the staggered manager returns no positions,
        // firstVisibleItem keeps its previous value.
        int visibleItemCount;
        int totalItemCount;
        int firstVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // With 20 items and 6 attached children, 14 <= first + 1 holds once
                // firstVisibleItem reaches 13. Lists that fit on screen never trigger.
                if (!isLoading && totalItemCount > visibleItemCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    onLoadMore();
                }
            } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                int[] firstVisibleItemPositions =
                    layoutManager.findFirstVisibleItemPositions(null);

                if (firstVisibleItemPositions != null && firstVisibleItemPositions.length > 0) {
                    // Only the first span's position is used.
                    firstVisibleItem = firstVisibleItemPositions[0];
                }
                if (!isLoading && totalItemCount > visibleItemCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    onLoadMore();
                }
            }
        }
    };

    public View inflateFragmentView(LayoutInflater inflater, ViewGroup container, int layout) {
        View view = inflater.inflate(layout, container, false);
        // Uses the container's context, so container must be non-null.
        mSwipeRefreshLayout = new RecyclerSwipeRefreshLayout(container.getContext(), null);
        mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3, R.color.refresh_progress_4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(true);
                // Passes true because the swipe already shows the spinner, so requestRefresh posts
                // no second setRefreshing.
                requestRefresh(true);
            }
        });
        // The returned root is this frame, not the refresh layout.
        FrameLayout mView = new FrameLayout(container.getContext());
        mView.addView(mSwipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return mView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && recyclerView != null && isActivityActive() && getActivity() instanceof ScrollableFloatingActionButton) {
            FloatingActionButton fab = ((ScrollableFloatingActionButton) getActivity()).getFloatingActionButton();
            if (fab != null) {
                fab.attachToRecyclerView(recyclerView);
            }
        }
    }

    protected void setReyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        mSwipeRefreshLayout.setRecyclerView(recyclerView);
        // RecyclerView keeps every added listener, so calling this twice on the same view
        // registers scrollListener twice.
        this.recyclerView.addOnScrollListener(scrollListener);
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }

    protected void loadData() {
        isLoading = true;
    }

    protected void loadFinished() {
        // The spinner stops immediately, unlike isLoading.
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);

        if(recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // One-shot observer, registered before the footer removal below. Only a full
                // change or a removal clears isLoading; inserts and item updates leave it set.
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        adapter.unregisterAdapterDataObserver(this);
                        isLoading = false;
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        adapter.unregisterAdapterDataObserver(this);
                        isLoading = false;
                    }
                });
                if (adapter instanceof CursorRecyclerAdapter && loadMoreView != null)
                    ((CursorRecyclerAdapter)adapter).removeFooter(loadMoreView);
            }
        }
    }

    protected void loadSucceed() {
        loadFinished();
    }

    protected void loadFailed(String msg) {
        loadFinished();
        // After a toast, showToast stays false for 2000 ms, and failures in that window still
        // finish loading but show nothing. new Handler() binds to the calling thread's Looper, so
        // this must run on a thread that has one.
        if(isActivityActive() && msg != null && showToast) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            showToast = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast = true;
                }
            }, 2000);
        }
    }

    protected void requestRefresh(boolean removeLoadMore) {
        // false is the programmatic path: the spinner is posted so it starts on the UI thread
        // after the current pass. The runnable rechecks the field, which clearRecyclerView may
        // null meanwhile.
        if(!removeLoadMore) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }
        onRefreshed();
    }

    /**
     * Subclasses overriding this must call super, or isRequestMore and refreshGeneration stop
     * updating.
     */
    protected void onRefreshed() {
        isRequestMore = false;
        refreshGeneration++;
    }

    protected void onLoadMore() {
        // isLoading is not set here, so until loadData runs, each further near-end scroll calls
        // this again and posts another addFooter.
        isRequestMore = true;
        if(recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null && adapter instanceof CursorRecyclerAdapter && loadMoreView != null) {
                // Posted because adapter changes are not allowed inside a RecyclerView scroll
                // callback, which is where this is called from.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CursorRecyclerAdapter)adapter).addFooter(loadMoreView);
                    }
                });
            }
        } else {
            this.getClass().getName();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Afterwards both fields are null, so reusing the fragment needs inflateFragmentView and
     * setReyclerView again.
     */
    protected void clearRecyclerView() {
        if(recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
            mSwipeRefreshLayout.clearView();
            recyclerView = null;
            mSwipeRefreshLayout = null;
        }
    }
}
