package com.velderex.mobile.model;

/**
 * A user that can be mentioned: avatar url, display name and "@username".
 */
public class MentionUser {
    private String pict;
    private String name;
    private String username;

    public MentionUser(String pict, String name, String username) {
        this.pict = pict;
        this.name = name;
        this.username = username;
    }

    public String getPict() {
        return pict;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }
}
