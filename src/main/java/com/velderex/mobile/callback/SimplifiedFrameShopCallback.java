/*
 * Frame-only subset of the shop callbacks: item clicks and category details.
 */
package com.velderex.mobile.callback;

public interface SimplifiedFrameShopCallback {
    void onFrameClicked(String frameId, String categoryId);
    void onFrameDetailClicked(String categoryId);
}
