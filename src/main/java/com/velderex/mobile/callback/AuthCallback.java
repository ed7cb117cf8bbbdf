package com.velderex.mobile.callback;

public interface AuthCallback {
    void onLoginSuccessed(String javaEmail);
    void onLoginClicked();
    void onFBLogin();
    void onGoogleLogin();
    void onTwitterLogin();
    void onJoinClicked(int join);
    void onRegisterSuccessed(boolean fromEmail, String javaUn, String javaEm);
    void onLoginSuccessedFromRegister();
    void onNextInterest(boolean withLogin);
    void onNextDiscoverFriends(boolean withLogin);
    void onLinkFB();
    void onLinkTwitter();
    void onDiscoverFriendsSuccessed(boolean withLogin);
}
