/*
 * Lets the frame menu close or pass a chosen frame bitmap with its tag.
 */
package com.velderex.mobile.photobooth.event;

import android.graphics.Bitmap;

public interface FrameMenuCallback {
    void closeFrameMenu();

    void onFrameSelected(String tag, Bitmap frame);
}
