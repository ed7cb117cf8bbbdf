/*
 * Packs the settings of a pending photo or video upload into ContentValues for the "doupload" URI;
 * nothing is parsed from server JSON here. There are two contentValuesPicture and two
 * contentValuesVideo overloads, and each copies its arguments under fixed column keys. The long
 * forms carry contest, sharing and editing options, while the short forms carry only the media,
 * title, groups and venue. Callers insert the result through CONTENT_URI.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import org.json.JSONArray;
import org.json.JSONException;

public class DoUpload extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("doupload").build();

	public DoUpload() {
		super();
	}

	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/**
	 * Most arguments go under a key of nearly the same name. The exceptions are isContesting under
	 * "contestname", cameraRatio under "camera360", allowScale under "aspectratio" and patternUrl
	 * under "backgroundpattern", so readers of the row must use those keys.
	 */
	public static ContentValues contentValuesPicture(int isPublic,
			String frameId, int patternId, String title,
			int contestCategoryId, String venue, String photoTags,
			String image, int width, int height, String contestRules,
			String contestInput1, String contestInput2,
			String contestQuestionnaireAnswer, boolean isfbclicked,
			boolean istwclicked, boolean ispathclicked,
			boolean isigclicked, String isContesting,
			JSONArray jArrCurrentGroupId, String pictureName,
			int is_feed_upload, String currentGroupId, int cameraRatio,
			String stickerid, String filter, String editingTools,
			String allowScale, String patternUrl) throws JSONException {

		final ContentValues values = new ContentValues();

		values.put("public", isPublic);
		values.put("frameid", frameId);
		values.put("patternid", patternId);
		values.put("title", title);
		values.put("contestcategoryid", contestCategoryId);
		values.put("venue", venue);
		values.put("photo_tags", photoTags);
		values.put("image", image);
		values.put("width", width);
		values.put("height", height);
		values.put("contestRules", contestRules);
		values.put("contestInput1", contestInput1);
		values.put("contestInput2", contestInput2);
		values.put("contestQuestionnaireAnswer", contestQuestionnaireAnswer);
		// The four share flags are put as Boolean values, whereas the long video form writes
		// is_yoyo as the string "1" or "0".
		values.put("isfbclicked", isfbclicked);
		values.put("istwclicked", istwclicked);
		values.put("ispathclicked", ispathclicked);
		values.put("isigclicked", isigclicked);
		values.put("contestname", isContesting);
		// The group id array is stored as its JSON text, e.g. [12,15] becomes the string
		// "[12,15]"; a null array throws NullPointerException here.
		values.put("groupid", jArrCurrentGroupId.toString());
		values.put("pictureName", pictureName);
		values.put("isfeedupload", is_feed_upload);
		values.put("currentgroupid", currentGroupId);
		values.put("camera360", cameraRatio);
		values.put("stickerid", stickerid);
		values.put("filter", filter);
		values.put("editingtools", editingTools);
		values.put("aspectratio", allowScale);
		values.put("backgroundpattern", patternUrl);

		return values;
	}

	/**
	 * Here the isYoutube string fills the "public" column. isiconfb and isicontw go to the
	 * *clicked keys and isiconfb2 and isicontw2 to the *active keys, while isiconpath goes to
	 * "ispathactive" and isiconpath2 to "ispathclicked".
	 */
	public static ContentValues contentValuesVideo(String image, String video,
			String title, String isYoutube, String venue, boolean isiconfb,
			boolean isiconfb2, boolean isicontw, boolean isicontw2,
			String isContesting, int contestCategoryId, String contestRules,
			String contestInput1, String contestInput2,
			String contestQuestionnaireAnswer, int width, int height,
			boolean isiconpath, boolean isiconpath2, boolean isiconig,
			JSONArray jArrCurrentGroupId, int is_feed_upload,
			String currentGroupId, boolean is_yoyo) throws JSONException {
		final ContentValues values = new ContentValues();

		values.put("image", image);
		values.put("video", video);
		values.put("title", title);
		values.put("public", isYoutube);
		values.put("venue", venue);
		values.put("isfbclicked", isiconfb);
		values.put("istwclicked", isicontw);
		values.put("isfbactive", isiconfb2);
		values.put("istwactive", isicontw2);
		values.put("contestname", isContesting);
		values.put("contestcategoryid", contestCategoryId);
		values.put("contestRules", contestRules);
		values.put("contestInput1", contestInput1);
		values.put("contestInput2", contestInput2);
		values.put("contestQuestionnaireAnswer", contestQuestionnaireAnswer);
		values.put("width", width);
		values.put("height", height);
		values.put("ispathactive", isiconpath);
		values.put("ispathclicked", isiconpath2);
		values.put("isigclicked", isiconig);
		values.put("groupid", jArrCurrentGroupId.toString());
		values.put("isfeedupload", is_feed_upload);
		values.put("currentgroupid", currentGroupId);
		values.put("isyoyo", is_yoyo ? "1" : "0");

		return values;
	}

	/**
	 * Short video form: only media, size, groups and venue are set, and isfeedupload is fixed at
	 * 0. Contest, sharing and visibility columns are left out of the row.
	 */
	public static ContentValues contentValuesVideo(String image, String video,
			String title, int width, int height, JSONArray jArrCurrentGroupId,
			String currentGroupId, String venue) throws JSONException {
		final ContentValues values = new ContentValues();

		values.put("image", image);
		values.put("video", video);
		values.put("title", title);
		values.put("width", width);
		values.put("height", height);
		values.put("groupid", jArrCurrentGroupId.toString());
		values.put("isfeedupload", 0);
		values.put("currentgroupid", currentGroupId);
		values.put("venue", venue);

		return values;
	}

	/**
	 * Short picture form: the status string goes in "isstatus" and isfeedupload is fixed at 0; no
	 * width, height or visibility is stored.
	 */
	public static ContentValues contentValuesPicture(String title,
			String image, JSONArray jArrCurrentGroupId, String status,
			String currentGroupId, String venue) throws JSONException {
		final ContentValues values = new ContentValues();

		values.put("title", title);
		values.put("image", image);
		values.put("groupid", jArrCurrentGroupId.toString());
		values.put("isstatus", status);
		values.put("isfeedupload", 0);
		values.put("currentgroupid", currentGroupId);
		values.put("venue", venue);

		return values;
	}
}
