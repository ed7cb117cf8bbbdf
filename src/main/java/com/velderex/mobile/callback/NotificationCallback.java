/*
 * Reports a follow action with the user id, a boolean status and the username.
 */
package com.velderex.mobile.callback;

public interface NotificationCallback {
    void onFollowClicked(long userId, boolean status, String username);
}
