/*
 * Holds the settings of one upload. They are set once by a single constructor call and then read
 * through getters. Most arguments are copied into fields unchanged. The click and activation flags
 * arrive as strings and are turned into booleans. The selected-groups JSON array is flattened into
 * a comma-separated id list kept in gid.
 */
package com.velderex.mobile.data;

import org.json.JSONArray;
import org.json.JSONException;

public class Uploading {

	/**
	 * Takes every value in one call. Each flag string must be non-null, because equals is called
	 * on it directly.
	 */
	public Uploading(int id, int ispublic, String frameid, int patternid, String title, int contestId, String venue,
			String photoTags, String video, String contestRules, String contest1,
			String contest2, String contestQuestionnaireAnswer, String
			fbClicked, String twClicked, String pathClicked, String igClicked,
			String fbActived, String twActived, String pathActived,
			String image, String contestTitle, int
			widht, int height, int isUploading, String groupSelected,String pictureName,int isCamera360 , String stickerId, String filter,String isYoyo, String editTools, String bgPattern, String ratio) {
		this.id = id;
		this.ispublic = ispublic;
		this.frameid = frameid;
		this.patternid = patternid;
		this.title = title;
		this.contestId = contestId;
		this.venue = venue;
		this.photoTags = photoTags;
		this.video = video;
		this.contestRules = contestRules;
		this.contest1 = contest1;
		this.contest2 = contest2;
		this.contestTitle = contestTitle;
		this.contestQuestionnaireAnswer = contestQuestionnaireAnswer;
		this.isUploading = isUploading;

		// A flag is true only for exactly "1" or "true". Any other value, such as "0", "false",
		// "TRUE" or an empty string, gives false, and a null argument throws NullPointerException.
		if (fbClicked.equals("1") || fbClicked.equals("true"))
			this.isFbClicked = true;
		else
			this.isFbClicked = false;

		if (twClicked.equals("1") || twClicked.equals("true"))
			this.isTwClicked = true;
		else
			this.isTwClicked = false;

		if (pathClicked.equals("1") || pathClicked.equals("true"))
			this.isPathClicked = true;
		else
			this.isPathClicked = false;

		if (igClicked.equals("1") || igClicked.equals("true"))
			this.isIgClicked = true;
		else
			this.isIgClicked = false;

		if (fbActived.equals("1") || fbActived.equals("true"))
			this.isFbActived = true;
		else
			this.isFbActived = false;

		if (twActived.equals("1") || twActived.equals("true"))
			this.isTwActived = true;
		else
			this.isTwActived = false;

		if (pathActived.equals("1") || pathActived.equals("true"))
			this.isPAthActived = true;
		else
			this.isPAthActived = false;

		this.image = image;
		this.width = widht;
		this.height = height;
		this.groupSelected = groupSelected;
		this.pictureName = pictureName;
		// Parsing happens only when the text looks like a JSON array. Otherwise gid stays null.
		// Example: [{"groupid":"5"},{"groupid":"9"}] yields gid "5,9", and "[]" yields an empty
		// string.
		if (this.groupSelected != null && !this.groupSelected.isEmpty() && this.groupSelected.startsWith("[") && this.groupSelected.endsWith("]")) {
			try {
				// gid starts empty so the loop can append to it.
				gid = "";
				JSONArray jsonArray = new JSONArray(this.groupSelected);
				for (int i = 0; i < jsonArray.length(); i++) {
					gid += jsonArray.getJSONObject(i).getString("groupid");
					// The separator is skipped after the last element, so no trailing comma is
					// added on success.
					if (i != jsonArray.length() - 1)
						gid += ",";
				}
			} catch (JSONException e) {
				// Errors are only printed and construction continues. gid keeps what was appended
				// before the failure. For example, if the second element lacks groupid, gid is
				// left as "5,".
				e.printStackTrace();
			}
		}
		camera360 = isCamera360;

		this.stickerId = stickerId;
		this.filter = filter;
		this.isYoyo = isYoyo;
		this.editingTools = editTools;
		this.bgPattern = bgPattern;
		aspectRatio = ratio;
	}

	public String getAspectRatio() {
		return aspectRatio;
	}

	String aspectRatio;

	public String getBgPattern() {
		return bgPattern;
	}

	String bgPattern;

	public String getEditingTools() {
		return editingTools;
	}

	String editingTools;

	String isYoyo;

	public String getIsYoyo() {
		return isYoyo;
	}

	public String getStickerId() {
		return stickerId;
	}

	String stickerId;

	public String getFilter() {
		return filter;
	}

	String filter;

	public int getCamera360() {
		return camera360;
	}

	int camera360;

	/**
	 * Returns null when groupSelected was null, empty or not wrapped in brackets.
	 */
	public String getGid() {
		return gid;
	}

	String gid;

	public String getPictureName() {
		return pictureName;
	}

	String pictureName;

	public String getGroupSelected() {
		return groupSelected;
	}

	String groupSelected;

	public boolean isIgClicked() {
		return isIgClicked;
	}

	public boolean isPathClicked() {
		return isPathClicked;
	}

	/**
	 * These flags come from the string parsing in the constructor, not from the raw argument
	 * values.
	 */
	boolean isFbClicked;
	boolean isTwClicked;
	boolean isPathClicked;
	boolean isIgClicked;


	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}


	int width;

	public String getContestTitle() {
		return contestTitle;
	}

	int height;
	String contestTitle;

	public int getId() {
		return id;
	}

	public int getIspublic() {
		return ispublic;
	}

	public String getFrameid() {
		return frameid;
	}


	public String getTitle() {
		return title;
	}

	public int getContestId() {
		return contestId;
	}

	public String getVenue() {
		return venue;
	}

	public String getPhotoTags() {
		return photoTags;
	}

	public String getContestRules() {
		return contestRules;
	}

	public String getContest1() {
		return contest1;
	}

	public String getContest2() {
		return contest2;
	}

	public String getContestQuestionnaireAnswer() {
		return contestQuestionnaireAnswer;
	}


	public boolean isFbClicked() {
		return isFbClicked;
	}

	public boolean isTwClicked() {
		return isTwClicked;
	}


	int id;
	int ispublic;
	String frameid;

	boolean isPAthActived;

	int isUploading;

	boolean isFbActived;

	boolean isTwActived;


	int patternid;
	String title;
	int contestId;
	String venue;
	String photoTags;

	String video;


	public String getVideo() {
		return video;
	}

	String contestRules;
	String contest1;
	String contest2;
	String contestQuestionnaireAnswer;
	String image;

	public String getImage() {
		return image;
	}

}
