package com.velderex.mobile.model;

/**
 * A video file with the part of it that is used, as start and end times in seconds.
 */
public class EAVideoSegment {
    private String filePath;
    private float[] startEndTimes;

    public EAVideoSegment(String filePath, float start, float end) {
        this.filePath = filePath;
        this.startEndTimes = new float[]{start, end};
    }

    public String getFilePath() {
        return filePath;
    }

    public float[] getStartEndTimes() {
        return startEndTimes;
    }
}
