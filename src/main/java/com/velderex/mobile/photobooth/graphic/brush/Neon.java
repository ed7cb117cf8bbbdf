/*
 * Draws a glowing line: a white core over a wider, blurred stroke in the chosen colour, both
 * traced along one growing Path. While the finger is down, each smoothed segment sets the Drawer's
 * update flag. The Drawer then clears its offscreen bitmap, repaints the whole path into it and
 * asks the view to redraw from it. On release the bitmap is recycled, which ends the Drawer, and
 * onDraw paints the path directly. Changes to the path and the recycle both happen under the
 * path's lock.
 */
package com.velderex.mobile.photobooth.graphic.brush;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.velderex.mobile.photobooth.view.DrawingView;

public class Neon extends DrawingBrush {
  private Paint brushPaint, glowPaint;
  private Path path; // to give brush a shape
  private Bitmap bitmap; // draw result before invalidate()
  private Canvas canvas;
  private Drawer drawer;
  private boolean drawing = false;

  @Override
  public void onCreate(DrawingView drawingView, final int color, final float brushSize) {
    super.onCreate(drawingView, color, brushSize);

    brushPaint = new Paint() {{
      setStrokeCap(Cap.ROUND);
      setAntiAlias(true);
      setDither(true);
      setStrokeWidth(brushSize);

      setColor(Color.WHITE);
      setStyle(Paint.Style.STROKE);
    }};

    // Copies the core paint's round cap and stroke style, then widens the line by 20% and blurs it
    // so the colour spreads around the white centre.
    glowPaint = new Paint(brushPaint) {{
      setColor(color);
      setStrokeWidth(brushSize * 1.2f);
      setAlpha(220);
      setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
    }};

    path = new Path();

    // Perform heavy computations on a background task in order to make sure that UI Thread
    // won't be stuck.
    bitmap = Bitmap.createBitmap(drawingView.getWidth(), drawingView.getHeight(), Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    drawer = new Drawer();
    drawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void updateTouch(int event, DrawingView.TouchPoint point) {
    super.updateTouch(event, point);

    if (event == MotionEvent.ACTION_DOWN) {
      synchronized (path) {
        // Starts a new contour at the touch-down point so the later quadTo calls continue from it.
        path.moveTo(point.x, point.y);
      }
    }

    if (event == MotionEvent.ACTION_UP) {
      synchronized (path) {
        bitmap.recycle();
      }
      getDrawingView().invalidate();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    drawing = true; // keeps the drawer task from invalidating while drawing
    synchronized (path) {
      if (bitmap.isRecycled()) {
        canvas.drawPath(path, glowPaint);
        canvas.drawPath(path, brushPaint);
      } else {
        canvas.drawBitmap(bitmap, 0, 0, null);
      }
    }
    drawing = false;
  }

  @Override
  protected void addPoint(float x, float y) {
    super.addPoint(x, y);
    synchronized (path) {
      // A tap adds a 1 px diagonal step so the round caps show a visible dot.
      path.lineTo(x + 1, y + 1);
    }
  }

  @Override
  protected void addPoint(float x, float y, float x1, float y1) {
    super.addPoint(x, y, x1, y1);
    synchronized (path) {
      // The control point is the segment start, where the path normally already ends, so the quad
      // runs straight to x1, y1.
      path.quadTo(x, y, x1, y1);
    }
  }

  @Override
  protected void addPoint(float x, float y, float x1, float y1, float relativeBrushSize) {
    super.addPoint(x, y, x1, y1, relativeBrushSize);
    synchronized (path) {
      path.quadTo(x, y, x1, y1);
    }
    // Only smoothed pieces wake the Drawer. The closing line and the dot arrive on release, when
    // onDraw paints the path itself.
    drawer.update = true;
  }

  @Override
  public String getBrushName() {
    return "Neon";
  }

  class Drawer extends AsyncTask<Void, Void, Void> {
    /**
     * Written on the UI thread and read by the background loop, hence volatile.
     */
    volatile boolean update = false;

    private Drawer() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
      while (!bitmap.isRecycled()) {
        if (update) {
          // Cleared before painting, so points added during this pass trigger one more pass.
          update = false;
          try {
            synchronized (path) {
              if (bitmap.isRecycled()) {
                break;
              }
              // The whole path is repainted on each pass, so the old content is wiped first.
              bitmap.eraseColor(Color.TRANSPARENT);
              canvas.drawPath(path, glowPaint);
              canvas.drawPath(path, brushPaint);
            }
            publishProgress();
            Thread.sleep(20);
          } catch (Exception e) {
          }
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
      if (!drawing) {
        getDrawingView().invalidate();
      }
    }
  }
}
