package com.velderex.mobile.callback;

public interface SimplifiedFrameShopCallback {
    void onFrameClicked(String frameId, String packageId);
    void onFrameDetailClicked(String frameId);
}
