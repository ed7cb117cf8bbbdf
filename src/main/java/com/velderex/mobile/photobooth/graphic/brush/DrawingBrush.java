/*
 * Turns a stream of touch points into a smoothed stroke stored as drawable entries. updateTouch
 * feeds each point into a short queue. Once three points are queued, the middle one gets Bezier
 * control points, and the curve between the older two is cut into short line pieces whose width
 * shrinks as the finger speeds up. Every piece passes through the addPoint overloads, which append
 * to savedPoints and which subclasses override so they can also render it. onCreate must run
 * before any touch, and on release the one or two points left in the queue become a dot or a
 * straight line.
 */
package com.velderex.mobile.photobooth.graphic.brush;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velderex.mobile.photobooth.view.DrawingView;

import java.util.ArrayList;
import java.util.List;

public abstract class DrawingBrush {
  private List<float[]> savedPoints; // points list to let brush redraw from zero

  // Entries of 4 or 5 values are lines (x, y, x1, y1[, relativeBrushSize])

  // and entries of 2 values are circles (x, y)

  private List<DrawingView.TouchPoint> pointQueue; // points list for current touch coordinates

  private DrawingView drawingView;

  private int color;
  private float brushSize;

  private float minBrushSize;
  private float relativeBrushSize;

  public void onCreate(DrawingView drawingView, int color, float brushSize)
  {
    this.drawingView = drawingView;
    this.color = color;
    this.brushSize = brushSize;

    // Width of the last emitted piece. It carries over between segments so each curve starts at
    // the width where the previous one ended, and it is at least 1.
    this .relativeBrushSize = Math.max(1, brushSize);
    // The fastest strokes thin down to a tenth of the brush size but never below 1, so brushSize
    // 20 gives 2.
    this.minBrushSize = Math.max(1, brushSize * 0.1f);

    pointQueue = new ArrayList<>();
    savedPoints = new ArrayList<>();
  }

  public abstract void onDraw(Canvas canvas);

  public abstract String getBrushName();

  public void updateTouch(int event, DrawingView.TouchPoint point) {
    switch (event) {
      case MotionEvent.ACTION_DOWN:
        addPoint(point);
        break;
      case MotionEvent.ACTION_MOVE:
        // A move to the same coordinates as the last queued point is dropped, so no zero-length
        // segment is computed.
        if (!pointQueue.get(pointQueue.size() - 1).equals(point.x, point.y)) {
          addPoint(point);
        }
        break;
      case MotionEvent.ACTION_UP:
        // addPoint trims the queue back to two once it reaches three, so only one or two points
        // can remain here. One point means a tap, saved as a dot; two points means the last
        // stretch, saved as a plain line.
        if (pointQueue.size() == 1) {
          addPoint(pointQueue.get(0).x, pointQueue.get(0).y);
        } else if (pointQueue.size() == 2) {
          DrawingView.TouchPoint s = pointQueue.get(0);
          DrawingView.TouchPoint e = pointQueue.get(1);
          addPoint(s.x, s.y, e.x, e.y);
        }
        // Clearing the queue lets the next ACTION_DOWN start fresh with zero velocity.
        pointQueue.clear();
        break;
    }
  }

  public int getColor() {
    return color;
  }

  public float getBrushSize() {
    return brushSize;
  }

  public List<float[]> getSavedPoints() {
    return savedPoints;
  }

  public DrawingView getDrawingView() {
    return drawingView;
  }


  private float computeStrokeWidth(float velocity) {

    // Width falls linearly from brushSize at rest to minBrushSize at velocity 7 or more. For
    // example, brushSize 20, min 2 and velocity 3.5 give 20 - 18 * 0.5 = 11.
    return brushSize - (brushSize - minBrushSize) * Math.min(velocity / 7, 1);
  }

  private void extractBezierCurve(DrawingView.TouchPoint start,
                                  DrawingView.TouchPoint end) {

    // Used to make brush more smooth
    float factor = Math.abs((end.velocity - start.velocity) / (end.time - start.time)) * 0.1f;
    // Blend weight toward the speed-based width. It starts at 0.22, grows with the change of
    // velocity over time and is capped at 1, so the width shifts only part of the way in one
    // segment.
    factor /= 3;
    factor += 0.22f;
    factor = Math.min(factor, 1f);

    float strokeWidth = computeStrokeWidth(end.velocity);
    float startBrushSize = relativeBrushSize;

    // Example: current width 10, speed width 20 and factor 0.4 give a target of 14 for the end of
    // this segment.
    float tStrokeWidth = factor * strokeWidth + (1 - factor) * startBrushSize;
    float dStrokeWidth = tStrokeWidth - startBrushSize;
    // One piece per 5 pixels of chord length, rounded down. A 23 px chord gives 4 pieces plus the
    // closing line; under 5 px the loop is skipped and a single line remains.
    int count = (int) (Math.sqrt(Math.pow(end.x - start.x, 2)
        + Math.pow(end.y - start.y, 2)) / 5);
    // The step is t = 1/(count+1), and the factors below are 3t, t², 3t², 6t², t³ and 6t³ for the
    // cubic's forward differences.
    float fCount = 1f / (count + 1);
    float iiCount = fCount * fCount;
    float iiiCount = iiCount * fCount;
    float iCount = fCount * 3;
    float i3Count = iiCount * 3;
    float i6Count = iiCount * 6;
    float i6iiiCount = 6 * iiiCount;

    // ax/ay and bx/by are the t² and t³ coefficients, t² divided by 3, of the cubic through start,
    // start.c2, end.c1 and end.
    float ax = start.x - start.c2x * 2 + end.c1x;
    float ay = start.y - start.c2y * 2 + end.c1y;

    float bx = (start.c2x - end.c1x) * 3 - start.x + end.x;
    float by = (start.c2y - end.c1y) * 3 - start.y + end.y;

    // forward differences of the cubic curve
    float dx = (start.c2x - start.x) * iCount + ax * i3Count + bx * iiiCount;
    float dy = (start.c2y - start.y) * iCount + i3Count * ay + iiiCount * by;
    float dddx = bx * i6iiiCount;
    float ddx = ax * i6Count + dddx;
    float dddy = by * i6iiiCount;
    float ddy = ay * i6Count + dddy;

    float vx = start.x;
    float vy = start.y;

    // draw
    for (int i = 0; i < count; i++) {
      float nx = vx + dx;
      float ny = vy + dy;
      // Width moves linearly from startBrushSize toward the target, so 10 to 14 over 4 pieces
      // gives 10, 11, 12 and 13.
      relativeBrushSize = i * dStrokeWidth / count + startBrushSize;

      addPoint(vx, vy, nx, ny, relativeBrushSize);

      dx += ddx;
      dy += ddy;
      ddx += dddx;
      ddy += dddy;
      vx = nx;
      vy = ny;
    }

    relativeBrushSize = tStrokeWidth; // width for the next segment

    // The loop stops at t = count/(count+1), so one last line joins the final sample to end at the
    // target width.
    addPoint(vx, vy, end.x, end.y, relativeBrushSize);
  }

  protected void addPoint(DrawingView.TouchPoint currentPoint) {
    pointQueue.add(currentPoint);
    int queueSize = pointQueue.size();

    // The first point has zero velocity, so the width starts at the full brush size.
    if (queueSize == 1) {
      currentPoint.velocity = 0;
      relativeBrushSize = computeStrokeWidth(currentPoint.velocity);

    } else if (queueSize == 2) {
      DrawingView.TouchPoint prePoint = pointQueue.get(0);
      currentPoint.velocity = prePoint.velocityTo(currentPoint);
      // The first point's velocity is raised by half the speed toward the second, so a fast start
      // already thins the opening segment.
      prePoint.velocity += currentPoint.velocity / 2;

      // No earlier neighbour exists yet, so null is passed as the previous point.
      prePoint.findControlPoints(null, currentPoint);

      relativeBrushSize = computeStrokeWidth(prePoint.velocity);

    } else if (queueSize == 3) {
      DrawingView.TouchPoint p0 = pointQueue.get(0);
      DrawingView.TouchPoint p1 = pointQueue.get(1);
      p1.findControlPoints(p0, currentPoint);

      currentPoint.velocity = p1.velocityTo(currentPoint);

      // The curve between p0 and p1 can only be drawn once both carry control points. p0 is then
      // dropped, leaving two points in the queue.
      extractBezierCurve(p0, p1);

      pointQueue.remove(0);
    }
  }

  protected void addPoint(float x, float y) {
    savedPoints.add(new float[]{x, y});
  }

  protected void addPoint(float x, float y, float x1, float y1) {
    savedPoints.add(new float[]{x, y, x1, y1});
  }

  protected void addPoint(float x, float y, float x1, float y1, float relativeSize) {
    savedPoints.add(new float[]{x, y, x1, y1, relativeSize});
  }
}
