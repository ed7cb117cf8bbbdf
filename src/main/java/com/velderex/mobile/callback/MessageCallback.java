/*
 * Asks the host to delete the message with the given id.
 */
package com.velderex.mobile.callback;

public interface MessageCallback {
    void onDeleteMessage(String id);
}
