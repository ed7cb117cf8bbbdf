/*
 * Holds what is sent with one uploaded video: its title, venue, public flag, session id and device
 * type, and the video both as a File and as a path string. It only stores what its setters are
 * given and checks nothing.
 */
package com.velderex.mobile.model;

import java.io.File;

/**
 * The video of an upload and the fields sent with it. isPublic is "1" or "0".
 */
public class VideoModel {
    private String title;
    private String sessionId;
    private String devType;
    private String venue;
    private String isPublic;
    /**
     * The File and its path are set separately; setVideo leaves videoPath unchanged, so a caller
     * sets each one itself.
     */
    private File video;
    private String videoPath;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }

    public void setVideo(File video) {
        this.video = video;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
