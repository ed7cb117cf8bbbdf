package com.velderex.mobile.imageeditor;

/**
 * A tag on the edited picture: its text, the point it marks in editor pixels, and the sides its
 * label extends to from that point ("right" or "left", "bottom" or "top").
 */
public class TagInfo {

	private String text;
	private float xPos;
	private float yPos;
	private String xDirection;
	private String yDirection;

	public TagInfo(String text, float xPos, float yPos, String xDirection, String yDirection) {
		this.text = text;
		this.xPos = xPos;
		this.yPos = yPos;
		this.xDirection = xDirection;
		this.yDirection = yDirection;
	}

	public String getText() {
		return text;
	}

	public float getxPos() {
		return xPos;
	}

	public void setxPos(float xPos) {
		this.xPos = xPos;
	}

	public float getyPos() {
		return yPos;
	}

	public void setyPos(float yPos) {
		this.yPos = yPos;
	}

	public String getxDirection() {
		return xDirection;
	}

	public void setxDirection(String xDirection) {
		this.xDirection = xDirection;
	}

	public String getyDirection() {
		return yDirection;
	}

	public void setyDirection(String yDirection) {
		this.yDirection = yDirection;
	}
}
