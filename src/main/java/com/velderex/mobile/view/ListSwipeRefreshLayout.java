package com.velderex.mobile.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;

/**
 * Pull-to-refresh that starts only when the list is scrolled to its top.
 */
public class ListSwipeRefreshLayout extends SwipeRefreshLayout {

    private AbsListView listView;

    public ListSwipeRefreshLayout(Context context, AbsListView listView) {
        super(context);
        this.listView = listView;
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    /**
     * An absent or hidden list counts as being at the top, so refresh is allowed.
     */
    @Override public boolean canChildScrollUp() {
        if (listView != null) {
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            }
        }
        return false;
    }

    /**
     * Returns true when the list can still scroll toward its first item, which blocks the refresh
     * gesture.
     */
    private static boolean canListViewScrollUp(AbsListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return listView.getChildCount() > 0
                    && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView
                    .getPaddingTop());
        }
    }
}
