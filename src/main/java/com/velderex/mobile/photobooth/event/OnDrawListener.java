/*
 * Reports the start, progress and end of a stroke on a DrawingView, passing that view to each
 * call.
 */
package com.velderex.mobile.photobooth.event;

import com.velderex.mobile.photobooth.view.DrawingView;

public interface OnDrawListener {

    void onDrawStart(DrawingView drawingView);

    void onDrawing(DrawingView drawingView);

    void onDrawStop(DrawingView drawingView);
}
