/*
 * Shows an image whose measured size is forced to a square with the smaller of the two measured
 * sides, unless squaring is switched off.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {

    private boolean square = true;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSquare(boolean square) {
        this.square = square;
        // The flag changes the measured size, so layout is requested before the redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            final int w = getMeasuredWidth();
            final int h = getMeasuredHeight();
            // For example, a measured 600x400 becomes 400x400.
            final int size = w > h ? h : w;
            setMeasuredDimension(size, size);
        }
    }

}
