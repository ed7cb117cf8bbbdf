package com.velderex.mobile.callback;

public interface ShopCallback {
    void onFrameClicked(String frameId, String packageId);
    void onPatternClicked(String patternId);
    void onStickerClicked(String stickerId);
    void onPackageClicked(String packageId);
    void onFrameDetailClicked(String frameId);
    void onStickerDetailClicked(String stickerId);
}
