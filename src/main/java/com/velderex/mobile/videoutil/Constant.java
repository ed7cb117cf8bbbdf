package com.velderex.mobile.videoutil;

/**
 * Colour overlays laid on the preview of a video for each of the 19 video filters (the shaders
 * filter0..filter18 of VideoUtils.getFragmentShader), indexed by filter position. The filters are
 * applied for real when the video is rendered, so the previews show the video without tint.
 */
public class Constant {

    public static final int[] mColorFilter = {
            android.R.color.transparent, android.R.color.transparent, android.R.color.transparent,
            android.R.color.transparent, android.R.color.transparent, android.R.color.transparent,
            android.R.color.transparent, android.R.color.transparent, android.R.color.transparent,
            android.R.color.transparent, android.R.color.transparent, android.R.color.transparent,
            android.R.color.transparent, android.R.color.transparent, android.R.color.transparent,
            android.R.color.transparent, android.R.color.transparent, android.R.color.transparent,
            android.R.color.transparent
    };
}
