/*
 * Notifies of changes to StickerView stickers: removal, a move of selection from the old to the
 * new sticker, and property changes.
 */
package com.velderex.mobile.photobooth.event;

import com.velderex.mobile.photobooth.view.StickerView;

public interface StickerListener {

    void onRemoved(StickerView.Sticker sticker);

    void onSelectionChanged(StickerView.Sticker oldSelection, StickerView.Sticker newSelection);

    void onPropertiesChanged(StickerView.Sticker sticker);
}
