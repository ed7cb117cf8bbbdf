/*
 * Converts between angles in degrees and Surface rotation constants; unknown constants map back to
 * 0 degrees.
 */
package com.velderex.mobile.photobooth.util;

import android.view.Surface;

public class RotationUtil {
	public static int degreeToRotation(int degree) {
		int rotation = Surface.ROTATION_0;

		// Ranges are centred on each right angle: 46 to 135 gives ROTATION_90, while above 315 or
		// at most 45, negatives included, stays ROTATION_0.
		if (degree > 45 && degree <= 135)
			rotation = Surface.ROTATION_90;

		else if (degree > 135 && degree <= 225)
			rotation = Surface.ROTATION_180;

		else if (degree > 225 && degree <= 315)
			rotation = Surface.ROTATION_270;

		return rotation;
	}

	public static int rotationToDegree(int rotation) {
		int degree = 0;

		switch (rotation) {
		case Surface.ROTATION_90:
			degree = 90;
			break;

		case Surface.ROTATION_180:
			degree = 180;
			break;

		case Surface.ROTATION_270:
			degree = 270;
			break;
		}

		return degree;
	}
}
