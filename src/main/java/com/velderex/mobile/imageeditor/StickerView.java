/*
 * Provides a sticker overlay that adds itself to a wrapper view group when constructed. Touching
 * the sticker image moves the whole view by raw pointer deltas and reports the selection to the
 * listener. Dragging the handle image rotates and scales the view around its centre, and
 * counter-scales the handle so it keeps its on-screen size. The last rotation and scale stay in
 * fields for callers to read back, and setActive toggles the handle's visibility, which isActive
 * reads as the selected state.
 */
package com.velderex.mobile.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velderex.mobile.R;

public class StickerView extends RelativeLayout {
	int imageViewSize;
	private int topMargin;
	private ImageView imgSticker;
	private ImageView imgDrag;
	private float rotation;
	private int scaledWidth;
	private int scaledHeight;
	private float currScale = 1.0f;
	private int minSize;

	/**
	 * Inflates the layout into itself and adds itself to the wrapper, so callers must not add it
	 * again; topEditorPadding is the offset between screen Y and the wrapper's Y.
	 */
	public StickerView(Context context, ViewGroup wrapper, Bitmap sticker,
			int topEditorPadding, OnSelectedListener onSelectedListener) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.sticker_view, this, true);
		wrapper.addView(this);

		this.onSelectedListener = onSelectedListener;
		topMargin = topEditorPadding;

		imgSticker = (ImageView) findViewById(R.id.imgSticker);
		imgDrag = (ImageView) findViewById(R.id.imgDrag);

		imgSticker.setImageBitmap(sticker);

		// Converts dp sizes to pixels for this display: the view starts 220dp wide, 100dp is the
		// reference size for the scale limit, and 50dp is the smallest allowed.
		int maxWidth = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 220, getResources()
						.getDisplayMetrics()));
		minSize = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics()));
		imageViewSize = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
						.getDisplayMetrics()));

		// Keeps the bitmap's aspect ratio, and the 1.0f avoids integer division; for example a
		// 400x200 bitmap gives factor 0.5, so the view is 220dp wide and 110dp tall.
		float factor = sticker.getHeight() / (sticker.getWidth() * 1.0f);
		RelativeLayout.LayoutParams stickerViewParam = new RelativeLayout.LayoutParams(
				maxWidth, Math.round(maxWidth * factor));
		setLayoutParams(stickerViewParam);

		scaledWidth = stickerViewParam.width;
		scaledHeight = stickerViewParam.height;
		imgSticker.setOnTouchListener(new OnTouchListener() {
			float x;
			float y;
			float prevX;
			float prevY;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// Raw screen coordinates do not change when the view itself moves, so the
					// deltas computed on MOVE reflect only the finger's motion.
					prevX = (int) event.getRawX();
					prevY = (int) event.getRawY();
					if (StickerView.this.onSelectedListener != null)
						StickerView.this.onSelectedListener
								.onSelected(StickerView.this);
					setActive(true);

					break;
				case MotionEvent.ACTION_MOVE:
					// Adds only the motion since the previous event, then updates prevX/prevY, so
					// each MOVE shifts the view incrementally.
					y = getY() + (event.getRawY() - prevY);
					x = getX() + (event.getRawX() - prevX);

					prevY = event.getRawY();
					prevX = event.getRawX();

					setY(y);
					setX(x);

					break;
				case MotionEvent.ACTION_UP:

					break;
				default:
					return false;
				}

				return true;
			}
		});

		imgDrag.setOnTouchListener(new OnTouchListener() {
			float startDistance = 0f;;
			float prevScale = 0f;
			float touchY = 0.0f;
			float dX = 0.0f;
			float dY = 0.0f;

			public boolean onTouch(View v, MotionEvent event) {
				// Masking strips the pointer-index bits, so a DOWN or MOVE carrying an index still
				// matches its case.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					// Subtracting topMargin puts the raw Y into the same space as getY(); dY is
					// the centre minus the touch, so a touch above the centre is positive, as
					// atan2 expects.
					touchY = event.getRawY() - topMargin;
					dX = event.getRawX()
							- (getX() + (getWidth() / 2));
					dY = (getY() + (getHeight() / 2))
							- touchY;
					startDistance = (float) Math.sqrt(dX * dX + dY * dY);
					break;
				case MotionEvent.ACTION_MOVE:
					touchY = event.getRawY() - topMargin;
					dX = event.getRawX()
							- (getX() + (getWidth() / 2));
					dY = (getY() + (getHeight() / 2))
							- touchY;
					// atan2 gives the pointer's angle around the view centre; with rotation = 45 -
					// degrees, a pointer at 45 degrees (up and right) gives no rotation, and one
					// straight to the right (0 degrees) rotates the view 45 degrees clockwise.
					float degrees = (float) Math.toDegrees(Math.atan2(dY, dX));

					rotation = 45 - degrees;
					setRotation(rotation);

					// The scale is the current distance divided by the distance at DOWN,
					// multiplied by the scale left by the previous gesture, so gestures
					// accumulate; for example, a previous scale of 1.5 and a drag to twice the
					// start distance give 3.0.
					float distance = (float) Math.sqrt(dX * dX + dY * dY);
					if (distance > 2) {
						float newScale = 0f;
						newScale = distance / startDistance;

						if (prevScale != 0f) {
							newScale *= prevScale;
						} else {
							prevScale = 0;
						}

						// The scale applies only while the 100dp reference size stays above the
						// 50dp minimum, which means newScale must exceed 0.5.
						if (imageViewSize * newScale > minSize) {
							if (imageViewSize * newScale > minSize) {
								currScale = newScale;
								// Scaling the handle by the inverse cancels the parent's scale, so
								// the handle stays the same visual size.
								float reverseScale = 1 / currScale;
								imgDrag.setScaleX(reverseScale);

								imgDrag.setScaleY(reverseScale);

								setScaleX(currScale);
								setScaleY(currScale);

								scaledWidth = Math
										.round(getWidth() * currScale);
								scaledHeight = Math.round(getHeight()
										* currScale);
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:

					// Remembers the final scale as the base for the next handle gesture.
					prevScale = currScale;
					break;
				}

				return true;
			}
		});

		setActive(true);
	}

	public interface OnSelectedListener {
		public void onSelected(StickerView stickerView);
	}

	private OnSelectedListener onSelectedListener;

	/**
	 * The active state shows the handle over a background resource; the inactive state hides the
	 * handle and clears the background.
	 */
	public void setActive(boolean isActive) {
		if (isActive) {
			imgSticker.setBackgroundResource(2131230871);
			imgDrag.setVisibility(View.VISIBLE);
		} else {

			imgSticker.setBackgroundColor(Color.TRANSPARENT);
			imgDrag.setVisibility(View.GONE);
		}
	}

	public boolean isActive() {
		return (imgDrag.getVisibility() == View.VISIBLE);

	}

	/**
	 * The cast holds because the constructor and flip always set a bitmap on imgSticker.
	 */
	public Bitmap getStickerBitmap() {
		return ((BitmapDrawable) imgSticker.getDrawable()).getBitmap();
	}

	public float getCurrentScale() {
		return currScale;
	}

	public float getCurrentRotation() {
		return rotation;
	}

	
	/**
	 * Mirrors the bitmap horizontally into a new bitmap and shows that, so getStickerBitmap then
	 * returns the flipped image.
	 */
	public void flip(){
		Matrix matrix = new Matrix();
		matrix.preScale(-1.0f, 1.0f);
		
		Bitmap bitmap = ((BitmapDrawable) imgSticker.getDrawable()).getBitmap();
		Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),  bitmap.getHeight(), matrix, false);
		imgSticker.setImageBitmap(mBitmap);
	}

}
