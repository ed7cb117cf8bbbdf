/*
 * Where createText places the text block along the axis its lines stack on.
 */
package com.velderex.mobile.photobooth.graphic;

public enum Gravity {	
	START,
	CENTER,
	END
}
