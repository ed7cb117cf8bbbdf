/*
 * Shows the camera preview at a fixed 3:4 aspect and turns touch gestures into camera control: a
 * single tap focuses and a pinch zooms. Every touch event feeds both a ScaleGestureDetector and a
 * tap tracker. When the finger lifts, the tapped square is mapped from view pixels into camera
 * focus space and autofocus runs. The attached FocusTouchView briefly outlines the square, and a
 * sound plays on success. The caller supplies the camera through setCamera, and focus only happens
 * after setIsFocusReady(true).
 */
package com.velderex.mobile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.velderex.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends GLSurfaceView {

  private Camera mCamera;
  private ScaleGestureDetector mScaleDetector;

  /**
   * Focus-area list handed to setFocusAreas; it holds the single area mFocusArea, with weight
   * 1000, the top of the Camera.Area weight range.
   */
  private ArrayList<Camera.Area> mFocusAreas;
  private Camera.Area mFocusArea;
  private boolean mIsFocus;
  private boolean mIsFocusReady;
  private Matrix nMatrix;

  private int mMaxZoom;
  private boolean mIsZoomSupported;

  private int mFocusAreaSize;

  private FocusSound mFocusSound;


  private float mLastTouchX;
  private float mLastTouchY;
  private int mActivePointerId = -1;
  /**
   * Whole-number pinch result: 1 zooms in a step, 0 zooms out a step, and any other value leaves
   * zoom unchanged (see handleZoom).
   */
  private int mScaleFactor = 1;

  private boolean mIsFocusViewSet = false;
  private FocusTouchView focusView;

  public CameraPreview(Context context) {
    super(context);
    init(context);
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

    mFocusAreaSize = getResources().getDimensionPixelSize(R.dimen.focus_area_size);
    nMatrix = new Matrix();
    mFocusArea = new Camera.Area(new Rect(), 1000);
    mFocusAreas = new ArrayList<>();
    mFocusAreas.add(mFocusArea);

    mFocusSound = new FocusSound();

  }

  /**
   * Shrinks one side so the view keeps a 3:4 ratio, with the long side vertical in portrait.
   * Example, portrait 1080 x 1920: target width 1440 is not below 1080, so height becomes 1080 /
   * 0.75 = 1440 and the view is 1080 x 1440.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int height = MeasureSpec.getSize(heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);

    double previewSizeRatio = .75;

    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    if (isPortrait) {
      double targetWidth = height * previewSizeRatio;

      if (width > targetWidth) {
        width = (int) (targetWidth + 0.5);
      } else {
        height = (int) (width/previewSizeRatio + 0.5);
      }
    } else {
      double targetHeight = width * previewSizeRatio;

      if (height > targetHeight) {
        height = (int) (targetHeight + 0.5);
      } else {
        width = (int) (height/previewSizeRatio + 0.5);
      }
    }
    setMeasuredDimension(width, height);
  }

  /**
   * Every event goes to the scale detector first, and true is always returned so the rest of the
   * gesture keeps arriving here.
   */
  @Override public boolean onTouchEvent(MotionEvent ev) {
    mScaleDetector.onTouchEvent(ev);
    final int action = ev.getAction();
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {
        mIsFocus = true;
        mLastTouchX = ev.getX();
        mLastTouchY = ev.getY();
        mActivePointerId = ev.getPointerId(0);
        break;
      }

      case MotionEvent.ACTION_UP:
        // Only a gesture that never had a second finger counts as a tap. mCamera is used here
        // without a null check, so focus must not be marked ready before a camera is set.
        if (mIsFocus && mIsFocusReady) {
          handleFocus(mCamera.getParameters());
        }
        mActivePointerId = -1;
        break;
      case MotionEvent.ACTION_CANCEL:
        mActivePointerId = -1;
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        // A second finger means a pinch: any running autofocus is cancelled and the later lift no
        // longer focuses.
        if (mCamera != null) mCamera.cancelAutoFocus();
        mIsFocus = false;
        break;
    }
    return true;
  }

  class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override public boolean onScale(ScaleGestureDetector detector) {
      // The int cast truncates, so a spreading pinch (factor 1.0 up to under 2.0) gives 1 and a
      // closing one (under 1.0) gives 0. Each scale event therefore moves zoom by at most one
      // step.
      mScaleFactor = (int) detector.getScaleFactor();
      if (mCamera != null) handleZoom(mCamera.getParameters());
      return true;
    }
  }

  public int getViewWidth() {
    return this.getWidth();
  }

  public int getViewHeight() {
    return this.getHeight();
  }

  public void setCamera(Camera camera) {
    mCamera = camera;
    // A null camera leaves the old zoom limits in place, and mMaxZoom is only updated when zoom is
    // supported.
    if (mCamera != null) {
      Camera.Parameters parameters = mCamera.getParameters();
      mIsZoomSupported = parameters.isZoomSupported();
      if (mIsZoomSupported) {
        mMaxZoom = parameters.getMaxZoom();
      }
    }
  }

  public void setFocusView(FocusTouchView focusView) {
    this.focusView = focusView;
    mIsFocusViewSet = true;
  }


  private void handleZoom(Camera.Parameters params) {
    int currentZoom = params.getZoom();

    if (mScaleFactor == 1) {
      if (mIsZoomSupported && currentZoom < mMaxZoom) {
        currentZoom++;
      }
    } else if (mScaleFactor == 0) {
      if (currentZoom > 0) {
        currentZoom--;
      }
    }

    params.setZoom(currentZoom);
    mCamera.setParameters(params);
  }

  private void handleFocus(Camera.Parameters params) {

    final float x = mLastTouchX;
    final float y = mLastTouchY;
    List<String> supportedFocusModes = params.getSupportedFocusModes();
    // When the camera lacks FOCUS_MODE_AUTO nothing happens, and no focus frame is shown either.
    if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

      // A fresh area and list replace the previous pair. The tap square is in view pixels, and
      // the area takes it in camera space.
      Rect tapArea = calculateTapArea(x, y, 1f);
      mFocusArea = new Camera.Area(toCameraSpace(tapArea), 1000);
      mFocusAreas = new ArrayList<>();
      mFocusAreas.add(mFocusArea);

      params.setFocusAreas(mFocusAreas);
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      mCamera.setParameters(params);
      // The sound plays only if autofocus reports success; a failed focus is silent.
      mCamera.autoFocus(new Camera.AutoFocusCallback() {
        @Override public void onAutoFocus(boolean success, Camera camera) {
          if (success) mFocusSound.play();
        }
      });

      if (mIsFocusViewSet) {
        focusView.setFocusTouch(true, tapArea);
        focusView.invalidate();
        // The Handler binds to the looper of the calling thread, here the touch (UI) thread, so
        // the outline is cleared there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            focusView.setFocusTouch(false, new Rect());
            focusView.invalidate();
          }
        }, 1000L);
      }
    }
  }

  public void setIsFocusReady(boolean isFocusReady) {
    mIsFocusReady = isFocusReady;
  }

  private Rect calculateTapArea(float x, float y, float coefficient) {
    // The square is clamped to stay inside the view. Example: size 100, width 1080, x = 1070 gives
    // left = clamp(1020, 0, 980) = 980.
    int areaSize = Float.valueOf(mFocusAreaSize * coefficient).intValue();
    int left = clamp((int) x - areaSize / 2, 0, getViewWidth() - areaSize);
    int top = clamp((int) y - areaSize / 2, 0, getViewHeight() - areaSize);
    return new Rect(left, top, left + areaSize, top + areaSize);
  }

  /**
   * Maps view pixels through nMatrix to the camera's -1000..1000 sensor space. The preview shows
   * the frame turned 90 degrees (CameraFragment), so view y is sensor x and view x is sensor -y.
   */
  private Rect toCameraSpace(Rect viewRect) {
    RectF rectF = new RectF(viewRect);
    // setScale replaces the whole matrix, so the posts below do not pile up over repeated taps.
    // Example, view 1080 x 1440 and square (0,0)-(100,100): scaling gives (0,0)-(185.2,138.9),
    // shifting gives (-1000,-1000)-(-814.8,-861.1), and rotating then bounding gives (-1000, 815,
    // -861, 1000).
    nMatrix.setScale(2000f / getViewWidth(), 2000f / getViewHeight());
    nMatrix.postTranslate(-1000f, -1000f);
    nMatrix.postRotate(-90f);
    nMatrix.mapRect(rectF);

    return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
  }

  /**
   * max is tested first, so if the view is smaller than the square (max below min) the result is
   * max, which may be negative.
   */
  private int clamp(int x, int min, int max) {
    if (x > max) return max;
    if (x < min) return min;
    return x;
  }

  /**
   * Loads the focus-complete sound once so that play can start it quickly. Below API 16
   * MediaActionSound does not exist, so media stays null and play does nothing.
   */
  static class FocusSound {

    private final MediaActionSound media;

    private FocusSound() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        media = new MediaActionSound();
        media.load(MediaActionSound.FOCUS_COMPLETE);
      } else {
        media = null;
      }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void play() {
      if (media != null) media.play(MediaActionSound.FOCUS_COMPLETE);
    }
  }
}
