/*
 * Provides an abstract touch handler that drags a view inside a RelativeLayout by changing its
 * left and top margins. The margins are clamped so the view stays within imageWidth by
 * imageHeight, and the handler tells taps from long presses. ACTION_DOWN schedules a one-second
 * long-press Runnable on a Handler. A MOVE past the system touch slop marks a drag, which stops
 * the Runnable from firing, and ACTION_UP or ACTION_CANCEL removes it. An UP with no drag and no
 * long press goes to onClick; subclasses supply onClick and onLongClick.
 */
package com.velderex.mobile.imageeditor;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public abstract class TagOnTouchListener implements View.OnTouchListener {

	private int displayWidth;
	private int imageWidth;
	private int imageHeight;

	private boolean draged = false;
	private float downX = 0, downY = 0, moveX = 0, moveY = 0;
	// 长按触发

	Runnable mLongPressed;
	// 是否长按
	private boolean longPressed = false;
	// 触发
	private final Handler handler = new Handler();
	private int mSlop;
	private int prevX;
	private int prevY;

	public TagOnTouchListener(Context context, int displayWidth,
			int imageWidth, int imageHeight) {
		super();

		ViewConfiguration conf = ViewConfiguration.get(context);
		// The touch slop is the device-scaled pixel distance a finger may wander before the touch
		// counts as movement.
		mSlop = conf.getScaledTouchSlop();

		this.displayWidth = displayWidth;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {

		moveX = event.getRawX();
		moveY = event.getRawY();

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view
				.getLayoutParams();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			draged = false;
			longPressed = false;
			downX = event.getRawX();
			downY = event.getRawY();

			prevX = (int) event.getRawX();
			prevY = (int) event.getRawY();

			// Negative bottom and right margins of twice the view's size leave room, so
			// RelativeLayout does not shrink the view as its margins move it toward the far edges.
			param.bottomMargin = -2 * view.getHeight();
			param.rightMargin = -2 * view.getWidth();
			view.setLayoutParams(param);

			mLongPressed = new Runnable() {
				public void run() {
					if (!draged) {
						longPressed = true;
						onLongClick(event, view);
					}
				}
			};
			// The long press fires after 1000ms unless a drag has started by then, or ACTION_UP
			// or ACTION_CANCEL removes it first.
			handler.postDelayed(mLongPressed, 1000);
			break;
		case MotionEvent.ACTION_MOVE: {
			// Each candidate margin is the current margin plus the raw motion since the last
			// accepted position.
			int tempLeftMargin = param.leftMargin + (int) event.getRawX() - prevX;
			int tempTopMargin = param.topMargin + (int) event.getRawY() - prevY;

			// A move is accepted only if the whole view stays inside the image; with imageWidth
			// 500 and a 100px view, leftMargin must stay within 0..400. A rejected move leaves the
			// margins and prevX/prevY unchanged, so its motion carries into the next event.
			if (tempLeftMargin >= 0
					&& tempLeftMargin <= (imageWidth - view.getWidth())) {
				if (tempTopMargin >= 0
						&& tempTopMargin <= (imageHeight 
								- view.getHeight())) {
					param.leftMargin = tempLeftMargin;
					param.topMargin = tempTopMargin;

					prevX = (int) event.getRawX();
					prevY = (int) event.getRawY();

					view.setLayoutParams(param);

					float deltaX = event.getRawX() - downX;
					float deltaY = event.getRawY() - downY;

					// The drag test measures from the DOWN point rather than the last event, so
					// slow steady movement still counts as a drag.
					if (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop) {
						draged = true;
					}
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(mLongPressed);

			// Applies any remaining motion at release under the same bounds check as MOVE.
			int tempLeftMargin = param.leftMargin + (int) event.getRawX() - prevX;
			int tempTopMargin = param.topMargin + (int) event.getRawY() - prevY;

			if (tempLeftMargin >= 0
					&& tempLeftMargin <= (imageWidth - view.getWidth())) {
				if (tempTopMargin >= 0
						&& tempTopMargin <= (imageHeight - view.getHeight())) {

					param.topMargin = tempTopMargin;
					param.leftMargin = tempLeftMargin;
					view.setLayoutParams(param);
				}
			}

			float deltaX = event.getRawX() - downX;
			float deltaY = event.getRawY() - downY;

			// A tap must stay under the slop on both axes and must not already have fired a long
			// press or started a drag.
			if ((Math.abs(deltaX) < mSlop) && (Math.abs(deltaY) < mSlop)
					&& !longPressed && !draged) {

				moveX = -1;
				moveY = -1;
				return onClick(event, view);
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(mLongPressed);
			return false;

		default:
			return false;
		}
		// Returning true consumes the gesture, so the view keeps receiving the rest of its events.
		return true;


	}

	public abstract boolean onLongClick(MotionEvent event, View view);

	public abstract boolean onClick(MotionEvent event, View view);

}
