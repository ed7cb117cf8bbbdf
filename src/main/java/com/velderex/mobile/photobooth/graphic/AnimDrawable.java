/*
 * Extends the platform frame animation so that each time run() lets the superclass step to the
 * next frame, a registered listener receives the current frame index. The index comes from the
 * superclass's private frame counter, read by reflection. With no listener set, run() does only
 * what the superclass does.
 */
package com.velderex.mobile.photobooth.graphic;

import android.graphics.drawable.AnimationDrawable;

import com.velderex.mobile.photobooth.util.RLog;

import java.lang.reflect.Field;

public class AnimDrawable extends AnimationDrawable {
	private OnAnimFrameUpdateListener onAnimFrameUpdateListener = null;

	public interface OnAnimFrameUpdateListener {
		void onAnimFrameUpdate(int index);
	}

	@Override
	public void run() {
		super.run();
		if (onAnimFrameUpdateListener != null) {
			int curFrameIndex = 0;
			// If the field cannot be found or read, the error is logged and the listener is still
			// called, with index 0.
			try {
				Field field = this.getClass().getSuperclass().getDeclaredField("mCurFrame");
				field.setAccessible(true);
				curFrameIndex = field.getInt(this);
				field.setAccessible(false);
			} catch (NoSuchFieldException e) {
				RLog.e(e);
			} catch (IllegalAccessException e) {
				RLog.e(e);
			}
			onAnimFrameUpdateListener.onAnimFrameUpdate(curFrameIndex);
		}
	}

	public void setOnAnimFrameUpdateListener(
			OnAnimFrameUpdateListener onAnimFrameUpdateListener) {
		this.onAnimFrameUpdateListener = onAnimFrameUpdateListener;
	}
}
