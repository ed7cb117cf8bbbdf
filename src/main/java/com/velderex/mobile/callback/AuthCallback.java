/*
 * Events a sign-in and registration flow reports to its host, from login and provider choice
 * through registration and the interest and friend-discovery steps, several flagged by whether
 * login occurred.
 */
package com.velderex.mobile.callback;

public interface AuthCallback {
    void onLoginSuccessed(String method);
    void onLoginClicked();
    void onFBLogin();
    void onGoogleLogin();
    void onTwitterLogin();
    void onJoinClicked(int join);
    void onRegisterSuccessed(boolean isFromLogin, String userId, String method);
    void onLoginSuccessedFromRegister();
    void onNextInterest(boolean withLogin);
    void onNextDiscoverFriends(boolean withLogin);
    void onLinkFB();
    void onLinkTwitter();
    void onDiscoverFriendsSuccessed(boolean withLogin);
}
