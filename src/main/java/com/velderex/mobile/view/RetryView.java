package com.velderex.mobile.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.velderex.mobile.R;

/**
 * List footer shown after a page failed to load; the screen retries when it is clicked.
 */
public class RetryView extends TextView {

    public RetryView(Context context) {
        super(context);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setText(context.getString(R.string.error_load_data) + " " + context.getString(R.string.try_again));
        setClickable(true);
    }
}
