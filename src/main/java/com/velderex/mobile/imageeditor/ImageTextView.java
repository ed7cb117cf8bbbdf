/*
 * A floating, editable text box that puts itself into a container over an image and lets the user
 * move, rotate, scale and resize it by touch. The constructor inflates the layout, adds the box to
 * the container and sets up touch listeners. Dragging the text moves the box, and the drag handle
 * rotates and scales it about its center. The two expand views change the text field's width and
 * height. A touch on the text or an expand view reports the box to the listener and then activates
 * it, which shows the border, the cursor and the handles. Font size, typeface and colour follow a
 * begin/set/cancel pattern: begin saves the applied value and cancel restores it.
 */
package com.velderex.mobile.imageeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velderex.mobile.R;

public class ImageTextView extends RelativeLayout {
	private int slop;
	private EditText imgText;
	private ImageView imgDrag;
	private View viewHExpand;
	private View viewVExpand;
	/**
	 * Set to 80 dp in pixels (160 px at density 2.0); a scale is refused if either scaled
	 * dimension would be at or below it.
	 */
	private int minSize;
	/**
	 * Last scale accepted for the whole box; the handles get its reciprocal so they keep their
	 * on-screen size, e.g. box at 2.0 gives handles 0.5.
	 */
	private float currScale = 1f;
	/**
	 * Saved by beginEditTypeface for cancelEditTypeface to restore, while appliedTypeface is the
	 * one on the text.
	 */
	private Typeface typeface;
	private Typeface appliedTypeface;
	/**
	 * Saved size in sp that cancelEditFontSize restores; appliedFontSize is the size currently on
	 * the text.
	 */
	private int fontSize;
	private int appliedFontSize;
	/**
	 * Saved by beginEditTextColor, because the shown colour is read back from the EditText rather
	 * than kept here.
	 */
	private int color;
	private OnSelectedListener onSelectedListener;
	/**
	 * Subtracted from raw Y in the rotate handler so the touch is compared with getY(), which is
	 * in container coordinates.
	 */
	private int topMargin;
	private float rotation;

	public interface OnSelectedListener {

		/**
		 * Called on touch-down before the box activates itself, so the listener sees it while
		 * still in its previous state.
		 */
		void onSelected(ImageTextView imgTextView);
	}

	public ImageTextView(Context context, ViewGroup container, int topMargin,
			OnSelectedListener onSelectedListener) {
		super(context);
		LayoutInflater.from(context)
				.inflate(R.layout.image_text_layout, this, true);
		container.addView(this);
		this.topMargin = topMargin;
		this.onSelectedListener = onSelectedListener;
		appliedTypeface = Typeface.DEFAULT;
		typeface = appliedTypeface;
		imgText = (EditText) findViewById(R.id.img_text);
		imgDrag = (ImageView) findViewById(R.id.img_drag);
		viewHExpand = findViewById(R.id.view_h_expand);
		viewVExpand = findViewById(R.id.view_v_expand);
		minSize = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
						.getDisplayMetrics()));
		// Goes through setFontSize so that appliedFontSize and the text size start at 25 sp
		// together.
		fontSize = 25;
		setFontSize(fontSize);
		color = Color.WHITE;
		setTextColor(color);
		final ViewConfiguration vc = ViewConfiguration.get(context);
		slop = vc.getScaledTouchSlop();
		// WRAP_CONTENT lets the box take the size of the text field and handles.
		setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		imgText.setOnTouchListener(new OnTouchListener() {
			private float prevX;
			private float prevY;
			private float downX;
			private float downY;
			private long startTime;
			private boolean isPreviouslyActive;
			private float y;
			private float x;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getLayoutParams();
				boolean result = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					startTime = System.currentTimeMillis();
					prevX = event.getRawX();
					prevY = event.getRawY();
					// Read before setActive(true) so ACTION_UP can tell whether this touch is what
					// activated the box.
					isPreviouslyActive = isActive();
					if (onSelectedListener != null) {
						onSelectedListener.onSelected(ImageTextView.this);
					}
					ImageTextView.this.setActive(true);
					result = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// Raw screen deltas are used because view-local coordinates shift as the box
					// itself moves under the finger.
					y = getY() + (event.getRawY() - prevY);
					x = getX() + (event.getRawX() - prevX);
					prevY = event.getRawY();
					prevX = event.getRawX();
					setY(y);
					setX(x);
					result = true;
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_UP:
					float dX = event.getRawX() - downX;
					float dY = event.getRawY() - downY;
					// The first touch on an inactive box only selects it, so the up is consumed
					// and no keyboard is shown.
					if (!isPreviouslyActive) {
						result = true;
						break;
					}
					double distance = Math.sqrt((dX * dX) + (dY * dY));
					// 드래그가 아닌 단순 탭이면 키보드를 띄우고 기본 처리에 넘긴다.
					boolean isDragged = distance > 20 && (System
							.currentTimeMillis() - startTime) > 100;
					if (!isDragged) {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(imgText, 0);
					}
					result = isDragged;
					break;
				}
				return result;
			}
		});
		imgDrag.setOnTouchListener(new OnTouchListener() {
			private float startDistance;
			private float prevScale;
			private float dragDegree;
			float touchY;
			float dX;
			float dY;

			public boolean onTouch(View v, MotionEvent event) {

				// dY is taken as center minus touch so the angle follows the y-up convention. The
				// rotation is the box's rotation at touch-down plus start angle minus current angle,
				// so the box follows the finger. For example, on an unrotated box, starting at 0°
				// and moving to 90° (straight above the center) gives setRotation(-90), a quarter
				// turn counter-clockwise.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// 뷰의 중심으로부터 터치포인트까지의 거리와 각도를 기준값으로 저장한다.
					touchY = event.getRawY() - topMargin;
					dX = event.getRawX()
							- (getX() + (getWidth() / 2));
					dY = (getY() + (getHeight() / 2))
							- touchY;
					startDistance = (float) Math.sqrt((dX * dX) + (dY * dY));
					// Adding the current rotation lets a new gesture continue from the box's
					// existing angle instead of snapping back.
					dragDegree = (float) Math.toDegrees(Math.atan2(dY, dX))
							+ getRotation();
					new StringBuilder().append("ACTION_DOWN:")
							.append(getWidth()).append("x")
							.append(getHeight());
					break;
				case MotionEvent.ACTION_MOVE:
					new StringBuilder().append("ACTION_MOVE:")
							.append(getWidth()).append("x")
							.append(getHeight());
					touchY = event.getRawY() - topMargin;
					dX = event.getRawX()
							- (getX() + (getWidth() / 2));
					dY = (getY() + (getHeight() / 2))
							- touchY;

					float currentDegree = (float) Math.toDegrees(Math.atan2(
							dY, dX));
					rotation = dragDegree - currentDegree;
					setRotation(rotation);

					float currentDistance = (float) Math.sqrt((dX * dX)
							+ (dY * dY));
					// A finger very near the center would give a ratio near zero and an unstable
					// angle, so scaling is skipped there.
					if (currentDistance > 2) {
						// Scale의 비율은 시작지점의 거리대비 비율로 계산 되어야 한다.
						float newScale = currentDistance / startDistance;
						// prevScale is the scale left by the last gesture (set on ACTION_UP), so
						// the ratio compounds. For example, a previous 1.5 and a finger going from
						// 100 to 120 px gives 1.2 × 1.5 = 1.8.
						if (prevScale != 0) {
							newScale *= prevScale;
						} else {
							prevScale = 0;
						}
						// getWidth() is the unscaled layout size. With width 200, minSize 160 and
						// newScale 0.7 the result is 140, so the scale is rejected and currScale
						// stays.
						if ((getWidth() * newScale) > minSize
								&& (getHeight() * newScale) > minSize) {
							currScale = newScale;
							ImageTextView.this.imgDrag
									.setScaleX(1f / currScale);
							ImageTextView.this.imgDrag
									.setScaleY(1f / currScale);
							ImageTextView.this.viewHExpand
									.setScaleX(1f / currScale);
							ImageTextView.this.viewHExpand
									.setScaleY(1f / currScale);
							ImageTextView.this.viewVExpand
									.setScaleX(1f / currScale);
							ImageTextView.this.viewVExpand
									.setScaleY(1f / currScale);
							ImageTextView.this.setScaleX(currScale);
							ImageTextView.this.setScaleY(currScale);
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_UP:
					// Keeps the finished gesture's scale as the base that the next handle drag
					// multiplies.
					prevScale = currScale;
					break;
				}
				return true;
			}
		});
		// Returning true on down and move keeps the rest of the gesture on this handle; the width
		// changes by the raw X delta of each move.
		viewHExpand.setOnTouchListener(new OnTouchListener() {
			private int prevX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				new StringBuilder().append("viewHExpand onTouch:").append(
						event.getRawX());
				LayoutParams params = (LayoutParams) imgText
						.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					prevX = (int) event.getRawX();
					if (onSelectedListener != null) {
						onSelectedListener.onSelected(ImageTextView.this);
					}
					ImageTextView.this.setActive(true);
					return true;
				case MotionEvent.ACTION_MOVE:
					// prevX is reset after each step so every move adds only its own delta, not
					// the total since down.
					params.width += ((int) event.getRawX() - prevX);
					prevX = (int) event.getRawX();
					new StringBuilder().append("viewHExpand onTouch:").append(
							params.width);
					imgText.setLayoutParams(params);
					return true;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_UP:
					break;
				default:
					break;
				}
				return false;
			}
		});
		// Same as the horizontal handle, but it changes the text field's height from raw Y deltas.
		viewVExpand.setOnTouchListener(new OnTouchListener() {
			private int prevY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				new StringBuilder().append("viewVExpand onTouch:").append(
						event.getRawY());
				LayoutParams params = (LayoutParams) imgText
						.getLayoutParams();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					prevY = (int) event.getRawY();
					if (onSelectedListener != null) {
						onSelectedListener.onSelected(ImageTextView.this);
					}
					ImageTextView.this.setActive(true);
					return true;
				case MotionEvent.ACTION_MOVE:
					params.height += ((int) event.getRawY() - prevY);
					prevY = (int) event.getRawY();
					new StringBuilder().append("viewVExpand onTouch:").append(
							params.height);
					imgText.setLayoutParams(params);
					return true;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_UP:
					break;
				default:
					break;
				}
				return false;
			}
		});
		// Returning false from onCreateActionMode aborts the selection action mode, so no
		// copy/paste bar appears over the box.
		imgText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		});

		imgText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Posted so focus and the keyboard are requested after the view is attached and can take
		// focus.
		ImageTextView.this.post(new Runnable() {
			@Override
			public void run() {
				ImageTextView.this.imgText.requestFocus();
				InputMethodManager imm = (InputMethodManager) ImageTextView.this
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(ImageTextView.this.imgText, 0);
			}
		});
	}

	/**
	 * Changes only the applied size; the saved fontSize is left alone so cancelEditFontSize can
	 * still restore it.
	 */
	public void setFontSize(int fontSize) {
		this.appliedFontSize = fontSize;
		imgText.setTextSize(
				TypedValue.COMPLEX_UNIT_SP, appliedFontSize);
	}

	/**
	 * Must run before a series of setFontSize calls for cancel to work. For example, applied 25,
	 * begin saves 25, set 40, then cancel brings back 25.
	 */
	public void beginEditFontSize() {
		this.fontSize = this.appliedFontSize;
	}

	public int getFontSize() {
		return appliedFontSize;
	}

	public void cancelEditFontSize() {
		this.setFontSize(this.fontSize);
	}

	/**
	 * The colour is taken from the EditText's current text colour, since setTextColor stores
	 * nothing in this class.
	 */
	public void beginEditTextColor() {
		this.color = this.getTextColor();
	}

	public void setTextColor(int color) {
		imgText.setTextColor(color);
	}

	public int getTextColor() {
		return imgText.getCurrentTextColor();
	}

	public void cancelEditTextColor() {
		this.setTextColor(this.color);
	}

	public void setTypeface(Typeface typeface) {
		this.appliedTypeface = typeface;
		imgText.setTypeface(this.appliedTypeface);
	}

	/**
	 * On deactivation the handles become INVISIBLE rather than GONE, so they keep their layout
	 * space and the box does not shift. The selection is also collapsed and focus dropped.
	 */
	public void setActive(boolean actived) {
		if (actived) {
			imgText.setBackgroundResource(R.drawable.dashed_border);
			imgText.setCursorVisible(true);
			imgText.requestFocus();
			imgDrag.setVisibility(View.VISIBLE);
			viewHExpand.setVisibility(View.VISIBLE);
			viewVExpand.setVisibility(View.VISIBLE);
		} else {
			imgText.setBackgroundColor(Color.TRANSPARENT);
			imgText.setCursorVisible(false);
			imgText.setSelection(0, 0);
			imgText.clearFocus();
			imgDrag.setVisibility(View.INVISIBLE);
			viewHExpand.setVisibility(View.INVISIBLE);
			viewVExpand.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Activity is inferred from the drag handle's visibility, which only setActive changes here.
	 */
	public boolean isActive() {
		boolean result = imgDrag.getVisibility() == View.VISIBLE;
		return result;
	}

	/**
	 * Saves the applied typeface so cancelEditTypeface can undo later setTypeface calls.
	 */
	public void beginEditTypeface() {
		this.typeface = this.appliedTypeface;
	}

	public Typeface getTypeface() {
		return appliedTypeface;
	}

	public void cancelEditTypeface() {
		this.setTypeface(this.typeface);
	}

}
