/*
 * Measures from the view's right edge, minus its right padding and the drawable's width, to decide
 * whether a finger lifted over the right drawable.
 */
package com.velderex.mobile.utils;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch when a touch ends on the view's right compound drawable.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

    private final TextView view;

    public RightDrawableOnTouchListener(TextView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Compound drawables come in left, top, right, bottom order.
        Drawable right = view.getCompoundDrawables()[2];
        if (event.getAction() == MotionEvent.ACTION_UP && right != null) {
            // For a 400 px view with 16 px right padding and a 48 px drawable, lifts at x of 336
            // or more count.
            int left = view.getWidth() - view.getPaddingRight() - right.getBounds().width();
            if (event.getX() >= left) {
                return onDrawableTouch(event);
            }
        }
        return false;
    }

    public abstract boolean onDrawableTouch(MotionEvent event);
}
