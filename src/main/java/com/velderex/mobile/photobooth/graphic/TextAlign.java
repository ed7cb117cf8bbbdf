/*
 * Where characters sit along each line; JUSTIFY spreads the leftover length between them.
 */
package com.velderex.mobile.photobooth.graphic;

public enum TextAlign {		
	LEFT,
	RIGHT,
	CENTER,
	JUSTIFY
}
