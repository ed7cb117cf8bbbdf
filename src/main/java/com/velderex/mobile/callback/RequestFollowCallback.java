/*
 * Follow-request actions on a user: follow or open the profile, or accept or reject, which also
 * pass the notification id.
 */
package com.velderex.mobile.callback;

public interface RequestFollowCallback {
    void onClickFollow(String userId, String avatarUrr, String username);
    void onClickAccept(String userId, String avatarUrr, String username, String notificationId);
    void onClickReject(String userId, String avatarUrr, String username, String notificationId);
    void onClickProfile(String userId, String avatarUrr, String username);
}
