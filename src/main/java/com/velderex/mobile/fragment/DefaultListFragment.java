/*
 * Base for list-based fragments that adds pull-to-refresh and endless scrolling.
 * inflateFragmentView wraps the layout in a ListSwipeRefreshLayout and must run before
 * setListView, which uses that layout. Scrolling near the end calls onLoadMore, and a swipe calls
 * onRefreshed; subclasses fetch their data in those methods. They are expected to call loadData
 * when a load starts and loadFinished when it ends. isLoading blocks further load-more calls until
 * the adapter next reports a change.
 */
package com.velderex.mobile.fragment;

import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.melnykov.fab.FloatingActionButton;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.ScrollableFloatingActionButton;
import com.velderex.mobile.view.ListSwipeRefreshLayout;

public abstract class DefaultListFragment extends DefaultFragment {
    protected boolean isLoading = false;
    protected boolean isRequestMore = false;
    /**
     * Number of items from the end at which load-more fires.
     */
    protected int visibleThreshold = 3;
    protected ListSwipeRefreshLayout mSwipeRefreshLayout;
    private AbsListView listView;
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With 20 items and 5 visible, 15 <= first + 3 holds once firstVisibleItem reaches 12.
            // The first check skips lists that fit on screen. While isLoading is false, every
            // scroll callback in that range calls onLoadMore again.
            if (!isLoading && totalItemCount > visibleItemCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                onLoadMore();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    public View inflateFragmentView(LayoutInflater inflater, ViewGroup container, int layout) {

        View view = inflater.inflate(layout, container, false);
        // The returned root is this refresh layout, not the inflated view.
        mSwipeRefreshLayout = new ListSwipeRefreshLayout(getContext(), null);
        mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3, R.color.refresh_progress_4);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(true);
                // The spinner is turned on first, so it shows for the whole refresh.
                onRefreshed();
            }
        });
        return mSwipeRefreshLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The FAB is attached only while the page is visible, and scrollListener is handed to it
        // along with the list.
        if (isVisibleToUser && listView != null && isActivityActive() && getActivity() instanceof ScrollableFloatingActionButton) {
            FloatingActionButton fab = ((ScrollableFloatingActionButton) getActivity()).getFloatingActionButton();
            if(fab != null)
                fab.attachToListView(listView, null, scrollListener);
        }
    }

    protected void setListView(AbsListView listView) {
        this.listView = listView;
        // Needs inflateFragmentView to have run, otherwise mSwipeRefreshLayout is null.
        mSwipeRefreshLayout.setListView(listView);
        listView.setOnScrollListener(scrollListener);
        // Repeats the visibility handling, since the hint may have been set before the list
        // existed.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }

    protected abstract void onLoadMore();

    protected abstract void onRefreshed();

    protected void loadData() {
        isLoading = true;
    }

    protected void loadFinished() {
        if (listView == null) {
            return;
        }
        // The list must have an adapter here.
        final ListAdapter adapter = listView.getAdapter();

        // One-shot observer: isLoading and the spinner are cleared only on the adapter's next
        // onChanged. If no change is notified, the fragment stays in the loading state.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                //remove the observer after refresh
                adapter.unregisterDataSetObserver(this);
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
