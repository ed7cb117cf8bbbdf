/*
 * Sets the view's height in portrait, or its width in landscape, to a growing share of the cover
 * size from ImageParameters on each frame, then asks for a new layout.
 */
package com.velderex.mobile.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a camera cover from nothing to its size: its height in portrait, its width in landscape.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final boolean isPortrait;
    private final int targetSize;

    public ResizeAnimation(View view, ImageParameters imageParameters) {
        this.view = view;
        this.isPortrait = imageParameters.isPortrait();
        this.targetSize = imageParameters.getAnimationParameter();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With a cover of 180, time 0.5 gives 90. The cast truncates, so 0.999 gives 179.
        int size = (int) (targetSize * interpolatedTime);
        if (isPortrait) {
            view.getLayoutParams().height = size;
        } else {
            view.getLayoutParams().width = size;
        }
        // A changed layout parameter shows only after a layout pass.
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
