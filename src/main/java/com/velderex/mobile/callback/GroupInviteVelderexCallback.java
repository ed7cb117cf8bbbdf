/*
 * Hooks for adding, removing or clearing users in a member selection.
 */
package com.velderex.mobile.callback;

public interface GroupInviteVelderexCallback {
    void addMember(String user);
    void removeMember(String user);
    void clearMember();
}
