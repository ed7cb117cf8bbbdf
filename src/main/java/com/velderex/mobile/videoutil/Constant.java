package com.velderex.mobile.videoutil;

import com.velderex.mobile.R;

/**
 * Colour overlays laid on the preview of a video for each of the 19 video filters (the shaders
 * filter0..filter18 of VideoUtils.getFragmentShader), indexed by filter position. The filters are
 * applied for real when the video is rendered; the previews show each filter's translucent tint.
 */
public class Constant {

    public static final int[] mColorFilter = {
            R.color.video_filter_0, R.color.video_filter_1, R.color.video_filter_2,
            R.color.video_filter_3, R.color.video_filter_4, R.color.video_filter_5,
            R.color.video_filter_6, R.color.video_filter_7, R.color.video_filter_8,
            R.color.video_filter_9, R.color.video_filter_10, R.color.video_filter_11,
            R.color.video_filter_12, R.color.video_filter_13, R.color.video_filter_14,
            R.color.video_filter_15, R.color.video_filter_16, R.color.video_filter_17,
            R.color.video_filter_18
    };
}
