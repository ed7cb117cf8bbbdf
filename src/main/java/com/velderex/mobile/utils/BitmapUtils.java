/*
 * Decodes an image byte array scaled toward the device's screen size. decodeBitmapFromByte first
 * reads only the bounds, asks calculateInSampleSize for a power-of-two or multiple-of-eight sample
 * size, then decodes again with that size and density scaling.
 */
package com.velderex.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class BitmapUtils {
	
	public static Bitmap decodeBitmapFromByte(Context context, byte[] data) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        //Display
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenwith;
        int screenHeight;
        // Display.getSize exists from API 13; older devices use the width and height getters
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            screenHeight = point.y;
            screenwith = point.x;
        } else {
            screenwith = display.getWidth(); // deprecated
            screenHeight = display.getHeight();// deprecated
        }

        options.inMutable = true;
        // With inJustDecodeBounds set, this call fills outWidth and outHeight, which the
        // sample-size and density settings below read.
        options.inBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        
        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, screenwith, screenHeight);

        options.inScaled = true;
        options.inDensity = options.outWidth;
        options.inTargetDensity = screenwith * options.inSampleSize;

        //Tell to gc that whether it needs free memory, the Bitmap can be cleared 
        options.inPurgeable = true;
        
        //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
        options.inInputShareable = true; 
        // Cleared only now so the second call decodes pixels instead of just bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        
    }
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	// Rounds up: initial sizes up to 8 go to the next power of two, e.g. 3 becomes 4 and 1
    	// stays 1; larger ones go to the next multiple of 8, e.g. 13 becomes 16.
    	final int initialSize = computeInitialSampleSize(options, reqWidth, reqHeight);
    	int roundedSize;
    	if (initialSize <= 8) {
    		roundedSize = 1;
    		while (roundedSize < initialSize) {
    			roundedSize <<= 1;
    		}
    	} else {
    		roundedSize = (initialSize + 7) / 8 * 8;
    	}
    	return roundedSize;
    }
	
	
	/**
	 * sampleSize is the square root of the source-to-target area ratio, rounded up; a 4000x3000
	 * image for a 1000x750 screen gives sqrt(16) = 4. upperBound is the smaller side ratio to the
	 * screen's short side, here min(4, 3) = 3, and for positive inputs the larger of the two is
	 * returned.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		double w = options.outWidth;
		double h = options.outHeight;
		long pixelArea = reqWidth * reqHeight;
		int minSideLength = Math.min(reqHeight, reqWidth);
		final int lowerBound = 1;
		int upperBound = 128; 
		int sampleSize;
		if (pixelArea < 0) {
			sampleSize = lowerBound;
		} else {
			sampleSize = (int)Math.ceil(Math.sqrt(w * h / pixelArea));
		}
		if (minSideLength < 0) {
			upperBound = 128;
		} else {
			upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		} 
		if (upperBound < sampleSize) {
			return sampleSize;
		} else if (pixelArea < 0 && minSideLength < 0) {
			return 1;
		} else if (minSideLength < 0) {
			return sampleSize;
		} else{
			return upperBound;
		}
	}
}
