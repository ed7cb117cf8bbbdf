/*
 * Declares one callback to be invoked when back is pressed.
 */
package com.velderex.mobile.photobooth.event;

public interface OnBackPressedListener {
    void onBackPressed();
}
