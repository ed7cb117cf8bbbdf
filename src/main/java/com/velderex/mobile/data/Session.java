/*
 * A plain bean for the signed-in user: id, session string, names, avatar and cover, each with a
 * getter and setter that store and return values unchecked, so any string may be null.
 */
package com.velderex.mobile.data;

/**
 * The signed-in user, saved to and restored from preferences by VeldeRexApp.
 */
public class Session {
	private int userid;
	private String session;
	private String name;
	private String username;
	private String avatar;
	private String cover;

	/**
	 * userid is a primitive, so a session that was never filled in reports 0 rather than null.
	 */
	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}
}
