/*
 * Lets the host screen react to each creation menu action, one method per action.
 */
package com.velderex.mobile.photobooth.event;

public interface CreationMenuCallback {
    void stickerMenuClick();

    void frameMenuClick();

    void textMenuClick();

    void drawingMenuClick();

    void cancelMenuClick();

    void doneMenuClick();
}
