/*
 * Draws a chisel-tip marker: each stroke piece becomes a filled parallelogram swept by a slanted
 * edge the size of the brush, painted translucent four times over. While the finger is down, a
 * background Drawer paints newly added shapes into an offscreen bitmap and asks the view to redraw
 * from it. On release the bitmap is recycled, which ends the Drawer, and onDraw then paints every
 * stored shape straight onto the view's canvas. The bitmap lock keeps the recycle from landing
 * mid-paint, and the paths list is synchronized because the UI thread adds to it while the Drawer
 * reads it.
 */
package com.velderex.mobile.photobooth.graphic.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;

import com.velderex.mobile.photobooth.view.DrawingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Highlighter extends DrawingBrush {
  private Paint paint;
  private Bitmap bitmap;
  private Canvas canvas;
  private List<Path> paths;

  @Override
  public void onCreate(DrawingView drawingView, final int color, float brushSize) {
    super.onCreate(drawingView, color, brushSize);

    paint = new Paint() {{
      setColor(color);
      // Alpha is 70 of 255, and each shape is painted four times, so overlapping pieces build a
      // denser tint.
      setAlpha(70);
      setAntiAlias(true);
      setStrokeWidth(8);
    }};

    bitmap = Bitmap.createBitmap(drawingView.getWidth(),
        drawingView.getHeight(), Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    paths = Collections.synchronizedList(new ArrayList<Path>());

    new Drawer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void updateTouch(int event, DrawingView.TouchPoint point) {
    super.updateTouch(event, point);

    // super.updateTouch runs first, so the final dot or line is already in paths before the bitmap
    // is dropped.
    if (event == MotionEvent.ACTION_UP) {
      synchronized (bitmap) {
        bitmap.recycle();
      }
      getDrawingView().invalidate();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (bitmap.isRecycled()) {
      for (Path path : paths) {
        canvas.drawPath(path, paint);
        canvas.drawPath(path, paint);
        canvas.drawPath(path, paint);
        canvas.drawPath(path, paint);
      }
    } else {
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
  }

  @Override
  protected void addPoint(float x, float y) {
    super.addPoint(x, y);

    // A tap becomes a sliver 1 px long so it still shows as a slanted mark.
    Path linePath = createPath(diagonal(x, y), diagonal(x + 1, y));

    paths.add(linePath);
  }

  @Override
  protected void addPoint(float x, float y, float x1, float y1) {
    super.addPoint(x, y, x1, y1);

    Path linePath = createPath(diagonal(x, y), diagonal(x1, y1));

    paths.add(linePath);
  }

  @Override
  protected void addPoint(float x, float y, float x1, float y1,
                          float relativeBrushSize) {
    super.addPoint(x, y, x1, y1, relativeBrushSize);

    Path linePath = createPath(diagonal(x, y), diagonal(x1, y1));

    paths.add(linePath);
  }

  private float[] diagonal(float x, float y) {
    float halfSize = getBrushSize() / 2;
    // Returns two corners of a slanted edge centred on the point, so brushSize 10 at (100, 100)
    // gives (105, 95) and (95, 105).
    return new float[]{x + halfSize, y - halfSize, x - halfSize, y + halfSize};
  }

  /**
   * Walks the first corners of each pair forward, then the second corners backward, outlining one
   * closed polygon. With two pairs this is the parallelogram between the two slanted edges.
   */
  private Path createPath(float[]... points) {
    Path path = new Path();

    // draw the first edge
    path.moveTo(points[0][0], points[0][1]);

    // draw the middle edges
    int pointSize = points.length;
    for (int i = 1; i < pointSize; i++) {
      path.lineTo(points[i][0], points[i][1]);
    }
    // draw the last edge
    int endIndex = pointSize - 1;
    path.lineTo(points[endIndex][2], points[endIndex][3]);

    // draw the middle edges
    for (int i = pointSize - 2; i >= 0; i--) {
      path.lineTo(points[i][2], points[i][3]);
    }
    // back to the starting point
    path.lineTo(points[0][0], points[0][1]);

    path.close(); // draw the last line

    return path;
  }

  @Override
  public String getBrushName() {
    return "Highlighter";
  }

  class Drawer extends AsyncTask<Void, Void, Void> {
    /**
     * Index of the first path not yet painted into the bitmap; it only grows.
     */
    int drawnCount = 0;

    private Drawer() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
      while (!bitmap.isRecycled()) {
        // The size is read once, so shapes added during this pass wait for the next loop.
        int pathsSize = paths.size();
        if (drawnCount < pathsSize) {
          try {
            synchronized (bitmap) {
              // Checked again under the lock because the recycle may have happened after the loop
              // test.
              if (bitmap.isRecycled()) {
                break;
              }
              for (; drawnCount < pathsSize; drawnCount++) {
                canvas.drawPath(paths.get(drawnCount), paint);
                canvas.drawPath(paths.get(drawnCount), paint);
                canvas.drawPath(paths.get(drawnCount), paint);
                canvas.drawPath(paths.get(drawnCount), paint);
              }
            }
            // Posts to the UI thread, where onProgressUpdate invalidates the view, and the 20 ms
            // sleep spaces out the redraws.
            publishProgress();
            Thread.sleep(20);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
          } catch (RuntimeException e) {
            Log.e("Highlighter", "Drawing failed", e);
            return null;
          }
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
      getDrawingView().invalidate();
    }
  }
}
