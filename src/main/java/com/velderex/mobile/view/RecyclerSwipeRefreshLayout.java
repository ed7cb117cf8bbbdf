package com.velderex.mobile.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Pull-to-refresh that starts only when the recycler view is scrolled to its top.
 */
public class RecyclerSwipeRefreshLayout extends SwipeRefreshLayout {

    private RecyclerView recyclerView;

    public RecyclerSwipeRefreshLayout(Context context, RecyclerView recyclerView) {
        super(context);
        this.recyclerView = recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Drops the recycler view so this layout no longer holds it.
     */
    public void clearView() {
        recyclerView = null;
    }

    /**
     * An absent or hidden recycler view counts as being at the top, so refresh is allowed.
     */
    @Override
    public boolean canChildScrollUp() {
        if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
            return recyclerView.canScrollVertically(-1);
        }
        return false;
    }
}
