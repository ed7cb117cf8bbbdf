/*
 * Draws a pen line whose width follows the speed of each smoothed piece. Each piece is painted
 * into an offscreen bitmap as it arrives and the view is invalidated, with no background task. On
 * release the bitmap is recycled, and onDraw replays savedPoints directly onto the view's canvas.
 */
package com.velderex.mobile.photobooth.graphic.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.velderex.mobile.photobooth.view.DrawingView;

public class PenBrush extends DrawingBrush {
  private Paint paint;
  private Bitmap bitmap;
  private Canvas canvas;

  @Override
  public void onCreate(DrawingView drawingView, int color, float brushSize) {
    super.onCreate(drawingView, color, brushSize);

    paint = new Paint();
    // Round caps and joins hide the seams between the many short pieces.
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(brushSize);
    paint.setColor(color);

    bitmap = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
  }

  @Override
  public void updateTouch(int event, DrawingView.TouchPoint point) {
    super.updateTouch(event, point);

    // super.updateTouch first saves the closing dot or line, so the replay includes it.
    if (event == MotionEvent.ACTION_UP) {
      bitmap.recycle();
      getDrawingView().invalidate();
    }
  }

  @Override
  public void onDraw(Canvas androidCanvas) {
    // redraw from the saved points once the stroke is finished
    if (bitmap.isRecycled() /* a sign that drawing is finished */) {
      for (float[] point : getSavedPoints()) {
        if (point.length == 2) { // draw circle
          paint.setStyle(Paint.Style.FILL);
          // A tap becomes a filled dot as wide as the brush.
          androidCanvas.drawCircle(point[0], point[1], getBrushSize() / 2, paint);
        } else if (point.length == 4) { // draw line
          paint.setStyle(Paint.Style.STROKE);
          // 4-value lines keep whatever stroke width the previous entry left on paint.
          androidCanvas.drawLine(point[0], point[1], point[2], point[3], paint);
        } else {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(point[4]); // draw beziers
          androidCanvas.drawLine(point[0], point[1], point[2], point[3], paint);
        }
      }
    } else { // show the inner bitmap while the stroke is still going
      androidCanvas.drawBitmap(bitmap, 0, 0, null);
    }
  }

  @Override
  protected void addPoint(float x, float y, float x1, float y1, float relativeBrushSize) {
    super.addPoint(x, y, x1, y1, relativeBrushSize);

    paint.setStyle(Paint.Style.STROKE);
    // Each piece carries its own width, so the paint is updated before every line.
    paint.setStrokeWidth(relativeBrushSize);
    canvas.drawLine(x, y, x1, y1, paint);

    getDrawingView().invalidate();
  }

  @Override
  public String getBrushName() {
    return "Pen";
  }
}
