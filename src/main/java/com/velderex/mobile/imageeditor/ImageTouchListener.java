package com.velderex.mobile.imageeditor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView 에 대한 확대 및 축소, 이동 기능을 제공하는 클래스
 */
public class ImageTouchListener implements View.OnTouchListener {
	/** 현재 ImageView 의 Matrix. 아래 SaveMatrix 와 함께 사용된다 */
	private Matrix matrix = new Matrix();

	/** 계산에 사용되기 위해 임시 저장되는 Matrix 객체*/
	private Matrix savedMatrix = new Matrix();

	/** 터치 없음 상태 */
	private static final int NONE = 0;

	/** 이동 상태 */
	private static final int DRAG = 1;

	/** 핀치 줌 상태*/
	private static final int ZOOM = 2;

	private int mode = NONE;

	/**
	 * 처음 손가락 터치 좌표를 저장하기 위한 객체. 이동 제스쳐를 계산하기 위함.
	 */
	private PointF start = new PointF();

	/**
	 * 손가락 중심부 위치
	 */
	private PointF mid = new PointF();
	
	/** 이전 핀치 손가락 사이 거리 */
	private float oldDist = 1f;

	private float saveScale = 1f;

	/** 축소 최소치 설정값*/
	private float minScale = 0.5f;
	
	/** 최대 확대 설정값 */
	private float maxScale = 2f;

	/**
	 * 핀치시에 크기 변환이 가능한 두 손가락사이의 최소 거리 값
	 */
	private float fingerDistance = 10f;
	private Boolean callbackEvent = true;
	private float[] lastEvent = null;
	private float baseRotation = 0;
	private float newRot = 0;
	private float[] viewValues = new float[9];

	private Boolean isLockInside = true;
	private Boolean isRotate = false;
	// clamped translation of the matrix
	private float global_x;
	private float global_y;
	// View's Width, Height
	private int vWidth;
	private int vHeight;
	// actual width, height with zoom level
	private float actQuadWidth;
	private float actQuadHeight;
	private float bmWidth;
	private float bmHeight;
	private float currScale;	// scale at the start of the current pinch gesture.

	private GestureDetector mGestureDetector;
	
	private boolean enabled = true;
	
	/** Construct touch event listener object
	 * 
	 * @param matrix Current matrix of the image
	 * @param savedMatrix Matrix saved at the start of a gesture
	 * @param callbackEvent Value returned from the touch handlers
	 */
	public ImageTouchListener(Matrix matrix, Matrix savedMatrix, boolean callbackEvent) {
		// The caller's matrices are stored by reference, so reset() and every gesture change the
		// caller's objects.
		this.matrix = matrix;
		this.savedMatrix = savedMatrix;
		this.callbackEvent = callbackEvent;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void reset() {
		getMatrix().reset();
		setEnabled(true);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// The long-press drag is handled before the enabled check, so a disabled listener still
		// starts a drag on a long press.
		boolean callDefaultEvent = handleDragDropEvent(view, event);
		if (!isEnabled()) {
			return callDefaultEvent;
		}

		// Stays 0 when the drawable is not a BitmapDrawable, so quad sizes reduce to 20 × scale.
		bmWidth = 0f;
		bmHeight = 0f;
		try {// Get Bitmap width & height
			if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
				bmWidth = ((BitmapDrawable) view.getDrawable()).getBitmap()
						.getWidth();
				bmHeight = ((BitmapDrawable) view.getDrawable()).getBitmap()
						.getHeight();
			}
		} catch (Exception e) {
		}
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A touch within TOUCH_DELEGATE_SIZE of any edge is not taken here, leaving the
				// frame's edge area to handle it.
				if ((event.getX() < ImageFrameView.TOUCH_DELEGATE_SIZE) || (event.getY() < ImageFrameView.TOUCH_DELEGATE_SIZE)
						|| (event.getX() > v.getWidth() - ImageFrameView.TOUCH_DELEGATE_SIZE)
						|| (event.getY() > view.getHeight() - ImageFrameView.TOUCH_DELEGATE_SIZE)) {
					return false;
				}
				// Every MOVE rebuilds the matrix from this snapshot plus the total offset from
				// start, so small errors do not accumulate.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				lastEvent = null;
				break;
			case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture. Panning resumes only after a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				lastEvent = null;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// A pinch starts only with the fingers more than 10 px apart. Otherwise the
				// previous mode is kept.
				if (oldDist > fingerDistance) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
					currScale = saveScale;
				}
				lastEvent = new float[4];
				lastEvent[0] = event.getX(0);
				lastEvent[1] = event.getX(1);
				lastEvent[2] = event.getY(0);
				lastEvent[3] = event.getY(1);
				baseRotation = rotation(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				} else if (mode == ZOOM && enabled) {
					float newDist = spacing(event);
					if (newDist > fingerDistance) {
						// currScale is the scale at pinch start. For example, from 1.5 with the
						// fingers going from 200 to 260 px apart, rasionScale is 1.95 and is
						// accepted. At 300 px it would be 2.25, which is rejected, so the matrix
						// stays at the last accepted step.
						float scale = (newDist / oldDist);
						float rasionScale = currScale * scale;
						if (view.getParent() instanceof ImageFrameView) {
							((ImageFrameView) view.getParent()).updateZoom(rasionScale);
						}
						viewValues = new float[9];
						// Get Image View Matrix
						view.getImageMatrix().getValues(viewValues);
		
						// Scale View min, max in its actual view size
						float quadWidth;
						float quadHeight;
						// When the scale entries are zero, as after a quarter-turn rotation, the
						// skew entries carry the scale.
						if (Math.abs(viewValues[Matrix.MSCALE_X]) > 0) {
							// The image matrix currently on the view is used, plus a 20 px margin
							// before scaling. For example, a scale entry of 0.5, a bitmap 1000
							// wide and a rasionScale of 1.2 give (500 + 20) × 1.2 = 624.
							quadWidth = ((Math.abs(viewValues[Matrix.MSCALE_X]) * bmWidth) + 20) * rasionScale;
							quadHeight = ((Math.abs(viewValues[Matrix.MSCALE_Y]) * bmHeight) + 20) * rasionScale;
						} else if (Math.abs(viewValues[Matrix.MSKEW_X]) > 0) {
							quadHeight = ((Math.abs(viewValues[Matrix.MSKEW_X]) * bmWidth) + 20) * rasionScale;
							quadWidth = ((Math.abs(viewValues[Matrix.MSKEW_Y]) * bmHeight) + 20) * rasionScale;
						} else {
							quadWidth = 0f;
							quadHeight = 0f;
						}
		
						if (isLockInside) {
							// With lock-inside, zooming out is allowed only while the projected
							// size still exceeds the view in both dimensions. Zooming in is
							// limited only by maxScale.
							if (rasionScale <= currScale) {
								// zoom out
								if ((rasionScale <= maxScale)
										&& (rasionScale >= minScale)
										&& (quadWidth > view.getWidth())
										&& (quadHeight > view.getHeight())) {
									matrix.set(savedMatrix);
									matrix.postScale(scale, scale, mid.x, mid.y);
									saveScale = rasionScale;
								}
							} else {
								// zoom in
								if ((rasionScale <= maxScale)
										&& (rasionScale >= minScale)) {
									matrix.set(savedMatrix);
									matrix.postScale(scale, scale, mid.x, mid.y);
									saveScale = rasionScale;
								}
							}
						} else {
							if ((rasionScale <= maxScale)
									&& (rasionScale >= minScale)) {
								matrix.set(savedMatrix);
								matrix.postScale(scale, scale, mid.x, mid.y);
								saveScale = rasionScale;
							}
						}
					}
		
					if (lastEvent != null && isRotate) {
						newRot = rotation(event);
						float r = newRot - baseRotation;
						matrix.postRotate(r, mid.x, mid.y);
					}
				}
				break;
		}
		// Limit move area when it's scaled outside view size
		if (isLockInside) {
			try {
				viewValues = new float[9];
				view.getImageMatrix().getValues(viewValues);
				// Scale View min, max in it's actual view size
				if (Math.abs(viewValues[Matrix.MSCALE_X]) > 0) {
					if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
						actQuadWidth = Math.abs(viewValues[Matrix.MSCALE_X])
								* ((BitmapDrawable) view.getDrawable())
										.getBitmap().getWidth();
						actQuadHeight = Math.abs(viewValues[Matrix.MSCALE_Y])
								* ((BitmapDrawable) view.getDrawable())
										.getBitmap().getHeight();
					}
				} else if (Math.abs(viewValues[Matrix.MSKEW_X]) > 0) {
					if (((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
						actQuadHeight = Math.abs(viewValues[Matrix.MSKEW_X])
								* ((BitmapDrawable) view.getDrawable())
										.getBitmap().getWidth();
						actQuadWidth = Math.abs(viewValues[Matrix.MSKEW_Y])
								* ((BitmapDrawable) view.getDrawable())
										.getBitmap().getHeight();
					}
				}
		
				float[] valueMatrix = new float[9];
				matrix.getValues(valueMatrix);
				vWidth = view.getWidth();
				vHeight = view.getHeight();
				global_x = valueMatrix[Matrix.MTRANS_X];
				if ((valueMatrix[Matrix.MSCALE_X] > 0) || (valueMatrix[Matrix.MSKEW_X] > 0)) {
					if (vWidth > actQuadWidth) {
						if (valueMatrix[Matrix.MTRANS_X] < 0)// 왼쪽 극단 까지 이동
							global_x = 0f;
						else if (valueMatrix[Matrix.MTRANS_X] > vWidth - actQuadWidth)// 오른쪽
																		// 극단
																		// 까지
																		// 이동
							global_x = vWidth - actQuadWidth;
					} else {
						// 너비가 더크다
						if (valueMatrix[Matrix.MTRANS_X] < vWidth - actQuadWidth)
							global_x = vWidth - actQuadWidth;
						if (valueMatrix[Matrix.MTRANS_X] > 0)
							global_x = 0f;
					}
				}
		
				// With a negative scale or skew, the translation refers to the opposite edge, so
				// the bounds move to [w, vWidth] and the equivalent range.
				if ((valueMatrix[Matrix.MSKEW_X] < 0) || (valueMatrix[Matrix.MSCALE_X] < 0)) {
					if (vWidth > actQuadWidth) {
						if (valueMatrix[Matrix.MTRANS_X] < actQuadWidth) {
							global_x = actQuadWidth;
						}
						if (valueMatrix[Matrix.MTRANS_X] > vWidth) {
							global_x = vWidth;
						}
		
					} else {
						// 너비가 더크다
						if (valueMatrix[Matrix.MTRANS_X] < vWidth) {
							global_x = vWidth;
						} else if (valueMatrix[Matrix.MTRANS_X] > actQuadWidth)
							global_x = actQuadWidth;
					}
				}
		
				// get current y value
				global_y = valueMatrix[Matrix.MTRANS_Y];
				// check if y offset is out of boundary of scale view
				if ((valueMatrix[Matrix.MSCALE_Y] > 0) || (valueMatrix[Matrix.MSKEW_Y] > 0)) {
					if (vHeight > actQuadHeight) {
						if (valueMatrix[Matrix.MTRANS_Y] < 0)
							// 상단으로 이동
							global_y = 0f;
						else if (valueMatrix[Matrix.MTRANS_Y] > vHeight - actQuadHeight)
							// 하단으로 이동
							global_y = vHeight - actQuadHeight;
					} else {
						if (valueMatrix[Matrix.MTRANS_Y] < vHeight - actQuadHeight)
							global_y = vHeight - actQuadHeight;
						else if (valueMatrix[Matrix.MTRANS_Y] > 0)
							global_y = 0f;
					}
				}
		
				if ((valueMatrix[Matrix.MSKEW_Y] < 0) || (valueMatrix[Matrix.MSCALE_Y] < 0)) {
					if (vHeight > actQuadHeight) {
						if (valueMatrix[Matrix.MTRANS_Y] > vHeight) {
							global_y = vHeight;
						} else if (valueMatrix[Matrix.MTRANS_Y] < actQuadHeight)
							global_y = actQuadHeight;
		
					} else {
						if (valueMatrix[Matrix.MTRANS_Y] > actQuadHeight) {
							global_y = actQuadHeight;
						} else if (valueMatrix[Matrix.MTRANS_Y] < vHeight) {
							global_y = vHeight;
						}
					}
				}
		
				valueMatrix[Matrix.MTRANS_X] = global_x;
				valueMatrix[Matrix.MTRANS_Y] = global_y;
				matrix.setValues(valueMatrix);
		
			} catch (Exception e) {
			}
		}

		view.setImageMatrix(matrix);
		new StringBuilder().append("lastMatrix:").append(matrix.toString());
		return callbackEvent;
	}

	private final Handler handler = new Handler();

	private Runnable mLongPressed = new Runnable() {
		public void run() {
			View.DragShadowBuilder shadowBuilder = new ImageDragShadowBuilder(touchedView);
			// No ClipData is passed. Drop targets recognise the source through the view given as
			// local state.
			touchedView.startDrag(null, shadowBuilder, touchedView, 0);
		}
	};

	private int mSlop = 0;
	private View touchedView;

	/**
	 * A hold of 1000 ms without moving beyond the slop starts a system drag. ACTION_UP,
	 * ACTION_CANCEL, ACTION_POINTER_UP or a move beyond the slop cancels it.
	 */
	public boolean handleDragDropEvent(ImageView view, MotionEvent event) {
		// The slop is read lazily because a Context is available only from the first view.
		if (0 == mSlop) {
			final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
			mSlop = vc.getScaledTouchSlop();
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(mLongPressed); // on up, just cancel
													// the longpress.
			break;
		case MotionEvent.ACTION_DOWN:
			if ((event.getX() < ImageFrameView.TOUCH_DELEGATE_SIZE) || (event.getY() < ImageFrameView.TOUCH_DELEGATE_SIZE)
					|| (event.getX() > view.getWidth() - ImageFrameView.TOUCH_DELEGATE_SIZE)
					|| (event.getY() > view.getHeight() - ImageFrameView.TOUCH_DELEGATE_SIZE)) {
				return false;
			}
			start.set(event.getX(), event.getY());
			touchedView = view;
			handler.postDelayed(mLongPressed, 1000);
			break;
		case MotionEvent.ACTION_MOVE: {
			// Compare the difference of Start point and Current point
			// If it is bigger than slop, it regarded as to be dragged.
			final float diffX = event.getX() - start.x;
			final float diffY = event.getY() - start.y;
			if (Math.abs(diffX) > mSlop || Math.abs(diffY) > mSlop) {
				handler.removeCallbacks(mLongPressed);
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			handler.removeCallbacks(mLongPressed);
			break;
		}
		return callbackEvent;
	}

	/**
	 * Copies the values into the shared instance, so holders of getMatrix() see the change.
	 */
	public void setMatrix(Matrix matrix) {
		this.matrix.set(matrix);
	}

	public Matrix getMatrix() {
		return matrix;
	}

	/** Get distance of two fingers
	 * 
	 * @param event Event of motion
	 * @return Distance of two fingers
	 */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers and uses only indexes 0 and 1.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Set point of center of two fingers
	 * 
	 * @param point middle point
	 * @param event event of motion
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 기준 축을 기반으로 터치된 두점의 사이 각도를 계산한다.
	 * Calculate angle of two points
	 * @param event Event of motion
	 * @return Degree of current motion event
	 */
	private float rotation(MotionEvent event) {
		// Angle of the line from pointer 1 to pointer 0, in -180..180 degrees. With y pointing
		// down, a positive change is clockwise on screen.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
}
