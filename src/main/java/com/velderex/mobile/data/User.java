/*
 * Converts a user JSON object from the server into ContentValues for the user table behind a
 * content provider. It also builds the URI for a single user under CONTENT_URI.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends VeldeRexData implements BaseColumns {

	// Content provider URI
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("user").build();
	
	/**
	 * Order matters here. Index 0 must stay _ID, because fromJSONObject fills it separately and
	 * loops from index 1.
	 */
	public static final String[] COLUMNS = { _ID, "name", "username", "avatar", "avatarl", "credit", 
											 "is_follower", "is_following", "follower_count", "following_count",
											 "verified", "verified", "biodata", "linkFB", "linkTwitter", 
											 "linkGoogle", "linkFlickr", "photos", "allow_repost", "is_blocked",
											 "is_blocking", "cover", "cover2", "cover3",
	                                         "instagram", "questionnaire", "questionnaire_mc", "rank",
											 "deactivated", "subscribed", "private_status", "status_request",
											 "promoted", "promotedDetails"};
	
	/**
	 * Appends the id as a final path segment. For example, 42 gives CONTENT_URI followed by "/42".
	 */
	public static Uri buildUri(long userId) {
        return ContentUris.withAppendedId(CONTENT_URI, userId);
    }
	
	/**
	 * "userid" is required, and getInt throws JSONException if it is absent. Every other column is
	 * read through JSONUtils.getString with "" as the fallback and stored as a string, counts
	 * included.
	 */
	public static ContentValues fromJSONObject(JSONObject object) throws JSONException {
		ContentValues values = new ContentValues();
		values.put(_ID, object.getInt("userid"));
		for (int i = 1; i < COLUMNS.length; i++) {
			String value = JSONUtils.getString(object, COLUMNS[i], "");
			values.put(COLUMNS[i], value);
		}
		return values;
	}
}
