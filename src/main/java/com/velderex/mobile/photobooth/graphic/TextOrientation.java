package com.velderex.mobile.photobooth.graphic;

/**
 * Lines run across and stack downward, or run down and stack rightward.
 */
public enum TextOrientation {		
	HORIZONTAL,
	VERTICAL
}
