/*
 * Draws a white 2-pixel outline of a rectangle over the camera preview while a focus tap is shown;
 * CameraPreview sets the rectangle and clears it a second later.
 */
package com.velderex.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class FocusTouchView extends View {
  private boolean mIsTouch = false;
  private Rect mTouchArea;
  private Paint paint = new Paint();

  public FocusTouchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(ContextCompat.getColor(context, android.R.color.white));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    mIsTouch = false;
  }

  @Override protected void onDraw(Canvas canvas) {
    if (mIsTouch) {
      canvas.drawRect(mTouchArea.left, mTouchArea.top, mTouchArea.right, mTouchArea.bottom, paint);
    }
  }

  /**
   * Only stores the state, so the caller must invalidate to redraw. rect must be non-null whenever
   * isTouch is true, because onDraw reads it then.
   */
  public void setFocusTouch(boolean isTouch, Rect rect) {
    mIsTouch = isTouch;
    mTouchArea = rect;
  }
}
