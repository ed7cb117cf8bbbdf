/*
 * Repositions Android rectangles: rotate re-expresses a rectangle inside a containing rect after a
 * quarter-turn rotation, while scale and translate map a RectF through a graphics Matrix, and the
 * Rect overloads convert through RectF and truncate back to ints.
 */
package com.velderex.mobile.photobooth.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtil {
	public static void rotate(Rect rect, Rect rotator, int rotation) {
		// 抓位置
		int left = rect.left - rotator.left;
		int top = rect.top - rotator.top;
		int right = rotator.right - rect.right;
		int bottom = rotator.bottom - rect.bottom;

		// 抓邊長
		int w = rect.width();
		int h = rect.height();

		// Results are relative to the rotator's top-left at (0,0), and case 1 is a clockwise
		// quarter turn: rotator (0,0,100,50) with rect (10,5,30,15) gives margins 10,5,70,35 and
		// becomes (35,10,45,30); any other value leaves rect unchanged.
		switch (rotation) {
		case 1:
			rect.left = bottom;
			rect.top = left;
			rect.right = rect.left + h;
			rect.bottom = rect.top + w;
			break;

		case 2:
			rect.left = right;
			rect.top = bottom;

			rect.right = rect.left + w;
			rect.bottom = rect.top + h;
			break;

		case 3:
			rect.left = top;
			rect.top = right;
			rect.right = rect.left + h;
			rect.bottom = rect.top + w;
			break;

		default:
		}
	}

	public static void scale(Rect rect, float rate) {
		RectF rf = new RectF(rect);

		scale(rf, rate, 0, 0);

		rect.left = (int) rf.left;
		rect.top = (int) rf.top;
		rect.right = (int) rf.right;
		rect.bottom = (int) rf.bottom;
	}

	public static void scale(RectF rect, float rate, float px, float py) {
		Matrix matrix = new Matrix();

		matrix.postScale(rate, rate, px, py);
		matrix.mapRect(rect);
	}

	public static void translate(RectF rect, float x, float y) {
		Matrix matrix = new Matrix();

		matrix.postTranslate(x, y);
		matrix.mapRect(rect);
	}

	public static void translate(Rect rect, float x, float y) {
		RectF rf = new RectF(rect);

		translate(rf, x, y);
		rect.set((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);
	}
}
