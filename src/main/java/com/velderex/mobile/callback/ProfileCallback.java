package com.velderex.mobile.callback;

public interface ProfileCallback {
    void onFollowingSelected(int totalCount, int idx);
}
