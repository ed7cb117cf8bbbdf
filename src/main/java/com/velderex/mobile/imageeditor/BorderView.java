/*
 * A transparent divider placed between image frames. It stores the orientation that
 * BorderTouchListener reads to pick the resize axis. It keeps its BorderTouchListener to report
 * whether touch is enabled and to pass on changes to the minimum frame size. setBorderSize sets
 * its thickness along a single axis.
 */
package com.velderex.mobile.imageeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public class BorderView extends View {
    private BorderTouchListener onTouchListener;
    private int orientation;

    public BorderView(Context context, int _orientation) {
        super(context);

        this.orientation = _orientation;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Registers the listener with View and also keeps a typed reference for isTouchEnabled and
     * changeMinimumFrameSize.
     */
    public void setOnTouchListener(BorderTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);

        this.onTouchListener = onTouchListener;
    }

    public boolean isTouchEnabled() {
        return onTouchListener != null && onTouchListener.isEnabled();
    }

    public void setOrientation(int _orientation) {
        this.orientation = _orientation;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * A VERTICAL border sets its height and any other border sets its width. When new params are
     * created, the other side stays MATCH_PARENT. Existing params are assumed to be LinearLayout
     * params.
     */
    public void setBorderSize(int borderSize) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();

        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        if (this.orientation == LinearLayout.VERTICAL) {
            params.height = borderSize;
        } else {
            params.width = borderSize;
        }

        setLayoutParams(params);
    }

    public void setBorderColor(int color) {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Must be called after setOnTouchListener, because it forwards to the stored listener.
     */
    public void changeMinimumFrameSize(int minimumFrameSize_) {
        onTouchListener.changeMinFrameSize(minimumFrameSize_);
    }
}
