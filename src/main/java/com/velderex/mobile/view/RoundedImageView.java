/*
 * Overrides draw rather than onDraw, so the clip covers the background as well as the image. The
 * rounded path is rebuilt from the current width and height on each draw, reusing one Path and one
 * RectF.
 */
package com.velderex.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn, background included, inside a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {

    private float radius;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // A radius of zero or less skips clipping; that is the default, since radius starts at 0.
        if (radius <= 0) {
            super.draw(canvas);
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        // Restoring to the saved count removes the clip, so it does not affect anything drawn
        // after this view.
        canvas.restoreToCount(save);
    }
}
