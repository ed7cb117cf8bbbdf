/*
 * Lets the text menu close or open the editor for a given text sticker.
 */
package com.velderex.mobile.photobooth.event;

import com.velderex.mobile.photobooth.graphic.sticker.TextSticker;

public interface TextMenuCallback {
    void closeTextMenu();

    void showTextEditor(TextSticker sticker);
}
