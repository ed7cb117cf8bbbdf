/*
 * A clickable list header: a centred TextView that shows the view-more string inside 12 dp of
 * padding, with no click listener set here.
 */
package com.velderex.mobile.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.velderex.mobile.R;

/**
 * List header that loads older entries when it is clicked.
 */
public class LoadPreviousView extends TextView {

    public LoadPreviousView(Context context) {
        super(context);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText(R.string.board_view_more);
        // Lets the view receive clicks before any listener is attached.
        setClickable(true);
    }
}
