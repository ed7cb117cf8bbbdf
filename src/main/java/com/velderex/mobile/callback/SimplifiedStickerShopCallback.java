/*
 * Sticker-only shop callback that requests sticker details by id.
 */
package com.velderex.mobile.callback;

public interface SimplifiedStickerShopCallback {
    void onStickerDetailClicked(String stickerId);
}
