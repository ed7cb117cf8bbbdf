package com.velderex.mobile.photobooth.event;

import com.velderex.mobile.photobooth.graphic.sticker.TextSticker;

/**
 * Passes back the sticker that was edited when the editor closes.
 */
public interface TextEditorCallback {

    /**
     * Called when the text editor closes.
     *
     * @param sticker the edited text sticker
     */
    void closeTextEditor(TextSticker sticker);

}
