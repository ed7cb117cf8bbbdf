/*
 * Tells the host that the user has finished drawing.
 */
package com.velderex.mobile.photobooth.event;

public interface DrawingMenuCallback {
    void doneDraw();
}
