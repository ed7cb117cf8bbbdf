/*
 * Declares one callback that receives an int following flag and a user id.
 */
package com.velderex.mobile.callback;

public interface ProfileCallback {
    void onFollowingSelected(int isFollowing, int userId);
}
