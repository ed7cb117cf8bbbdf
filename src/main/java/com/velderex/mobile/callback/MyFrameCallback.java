/*
 * Reports a click on a pattern, frame or sticker by its id.
 */
package com.velderex.mobile.callback;

public interface MyFrameCallback {
    void onMyPatternClicked(String patternId);
    void onMyFrameClicked(String frameId);
    void onMyStickerClicked(String stickerId);
}
