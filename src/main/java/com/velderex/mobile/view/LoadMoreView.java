/*
 * A padded list footer holding one small indeterminate ProgressBar, centred in its FrameLayout.
 */
package com.velderex.mobile.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * List footer shown while the next page loads: a small spinner, centred.
 */
public class LoadMoreView extends FrameLayout {

    public LoadMoreView(Context context) {
        super(context);
        // Scales 8 dp by the display density and rounds to whole pixels; at xhdpi, with density 2,
        // this gives 16 px.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
