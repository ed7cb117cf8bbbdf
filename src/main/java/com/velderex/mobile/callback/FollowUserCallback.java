/*
 * Reports a follow button press with the user's id, username and avatar.
 */
package com.velderex.mobile.callback;

public interface FollowUserCallback {
    void onButtonFollowClicked(String userId, String username, String avatar);
}
