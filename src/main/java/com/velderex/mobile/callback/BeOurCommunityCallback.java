/*
 * Declares one no-argument hook for deferring profile completion.
 */
package com.velderex.mobile.callback;

public interface BeOurCommunityCallback {
    void laterCompleteProfile();
}
