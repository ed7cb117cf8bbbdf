// Stand-in for Twitter Kit's SessionManager (not served here): no session unless a test sets one.
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession activeSession;

    public synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
