package com.velderex.mobile.imageeditor;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holds only one TouchDelegate; this one hands each touch to all the delegates added to
 * it and reports the touch handled if any of them took it.
 */
public class TouchDelegateComposite extends TouchDelegate {

	private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

	public TouchDelegateComposite(View view) {
		super(new Rect(), view);
	}

	public void addDelegate(TouchDelegate delegate) {
		delegates.add(delegate);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		float x = event.getX();
		float y = event.getY();
		for (TouchDelegate delegate : delegates) {
			// A delegate that takes the touch moves the event into its view's coordinates.
			event.setLocation(x, y);
			handled = delegate.onTouchEvent(event) || handled;
		}
		event.setLocation(x, y);
		return handled;
	}
}
