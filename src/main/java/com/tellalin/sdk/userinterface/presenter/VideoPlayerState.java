/*
 * Lists video player states, each paired with a fixed integer code 0 to 5 that getValue returns.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.support.annotation.Keep;

@Keep
public enum VideoPlayerState
{

    INCOMPLETE(0), COMPLETE(1), SKIPPED(2), PAUSED(3), PLAYING(4), OBSCURED(5);

    private int value;

    VideoPlayerState(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
