package com.velderex.mobile.view;

import android.content.Context;

/**
 * List header shown while the first page loads; it looks like the load-more footer.
 */
public class RefreshingView extends LoadMoreView {

    public RefreshingView(Context context) {
        super(context);
    }
}
