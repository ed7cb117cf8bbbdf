package com.velderex.mobile.codec;

import android.content.Context;

/**
 * The share screen creates this and calls nothing on it: the recorded segments are already
 * joined into one file (VideoUtils.mergeVideo) before that screen opens, so it has no work.
 */
public class ConcatenateSequentialTest {

    public ConcatenateSequentialTest(Context context) {
    }
}
