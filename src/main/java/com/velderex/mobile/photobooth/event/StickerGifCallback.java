/*
 * Receives the sticker list closing and a chosen bitmap sticker or animation bytes, each tagged.
 */
package com.velderex.mobile.photobooth.event;

import android.graphics.Bitmap;

public interface StickerGifCallback {

    void closeStickerList();

    void onStickerSelected(Bitmap bitmap, String tag);

    void onAnimationSelected(byte[] bytes, String tag);
}
