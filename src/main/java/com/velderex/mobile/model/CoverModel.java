package com.velderex.mobile.model;

import java.io.File;

/**
 * The cover image of a video upload. The session id is never set here, so it reads null.
 */
public class CoverModel {
    private String sessionId;
    private File cover;
    private String coverPath;

    public String getSessionId() {
        return sessionId;
    }

    public void setCover(File cover) {
        this.cover = cover;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
