// Stand-in for Twitter Kit's TwitterSession (not served here): a signed-in user's token and name,
// and the email the account shares, if a test gives one.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;
    private final String email;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this(authToken, userId, userName, null);
    }

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName, String email) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
