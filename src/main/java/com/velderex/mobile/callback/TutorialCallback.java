/*
 * Single no-argument hook that asks the host to start its tutorial.
 */
package com.velderex.mobile.callback;

public interface TutorialCallback {
    void onTriggerTutorial();
}
