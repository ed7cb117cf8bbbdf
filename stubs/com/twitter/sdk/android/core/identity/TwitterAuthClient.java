// Stand-in for Twitter Kit's TwitterAuthClient (not served here): sign-in answers unavailable unless a test has set a session;
// the email request answers the email given with that session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            callback.success(new Result<>(session, null));
        } else {
            callback.failure(new TwitterException("Twitter sign-in is not available"));
        }
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        if (session.getEmail() != null) {
            callback.success(new Result<>(session.getEmail(), null));
        } else {
            callback.failure(new TwitterException("Twitter email is not available"));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void cancelAuthorize() {
    }
}
