/*
 * Reports an unblock button press for the given user id.
 */
package com.velderex.mobile.callback;

public interface UnblockUserCallback {
    void onButtonUnblockClicked(String userId);
}
