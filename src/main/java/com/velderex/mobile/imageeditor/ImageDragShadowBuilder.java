/*
 * Builds a drag shadow by drawing the source view at 80% size, with the touch point at its centre.
 * onProvideShadowMetrics must run before onDrawShadow, because it stores the size that drawing
 * scales to.
 */
package com.velderex.mobile.imageeditor;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageDragShadowBuilder extends View.DragShadowBuilder {
    private Point mShadowSize;

    public ImageDragShadowBuilder(View v) {
        // Stores the View parameter passed to the builder.
        super(v);
    }

    // Defines a callback that sends the drag shadow dimensions and touch point back to the
    // system.
    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // Defines local variables
        String logTag = "ImageDragShadowBuilder";
        View v = getView();

        if (v != null) {
            // Example: a 300x200 view gives a 240x160 shadow touched at (120,80). The int cast
            // truncates fractions.
            float scale = 0.8f;
            int height = (int) (v.getHeight() * scale);
            int width = (int) (v.getWidth() * scale);

            size.set(width, height);
            touch.set(width / 2, height / 2);

            // Keeps the size point so onDrawShadow can work out its scale.
            mShadowSize = size;
        } else {
            Log.e(logTag, "Asked for drag thumb metrics but no view");
        }
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        String logTag = "ImageDragShadowBuilder";
        View v = getView();

        if (v != null) {
            // Scale factors are shadow size over view size, about 0.8 less truncation, so drawing
            // the whole view fills the shadow canvas.
            float x = (float) mShadowSize.x / (float) v.getWidth();
            float y = (float) mShadowSize.y / (float) v.getHeight();

            canvas.scale(x, y);
            v.draw(canvas);
        } else {
            Log.e(logTag, "Asked for drag shadow but no view");
        }
    }
}
