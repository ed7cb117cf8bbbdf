/*
 * Shop clicks on frames, patterns, stickers and packages, plus detail requests. Frame clicks carry
 * the category id alongside the frame id.
 */
package com.velderex.mobile.callback;

public interface ShopCallback {
    void onFrameClicked(String frameId, String categoryId);
    void onPatternClicked(String patternId);
    void onStickerClicked(String stickerId);
    void onPackageClicked(String packageId);
    void onFrameDetailClicked(String categoryId);
    void onStickerDetailClicked(String stickerId);
}
