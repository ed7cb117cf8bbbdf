/*
 * Converts JSON activity records into ContentValues rows addressed under the followingactivities
 * content URI. fromJSONArray passes each array element to fromJSONObject. That method copies every
 * COLUMNS entry except _ID as a string, then adds exactly one action key.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingActivities extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("followingactivities").build();

	// columns
	public static final String[] COLUMNS = { _ID, "userid", "name", "username",
			"avatar", "time", "count" };

	/**
	 * Appends the id as the last path segment; for example, 42 gives CONTENT_URI followed by /42.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrObj) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		for (int i = 0; i < arrObj.length(); i++) {
			try {
				// A malformed element is dropped silently, so the list can be shorter than arrObj;
				// an empty array gives an empty list.
				lstVal.add(fromJSONObject(arrObj.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj)
			throws JSONException {
		ContentValues val = new ContentValues();

		// Starting at 1 skips _ID, so the row id is never taken from the JSON.
		for (int i = 1; i < COLUMNS.length; i++) {
			String value = "";
			value = JSONUtils.getString(obj, COLUMNS[i], "");
			val.put(COLUMNS[i], value);
		}

		// Only one of like, follow or post is stored, checked in that order; post is written even
		// when it is absent, with "" as the default.
		if (obj.has("like")) {
			val.put("like", JSONUtils.getString(obj, "like", ""));
		} else if (obj.has("follow")) {
			val.put("follow", JSONUtils.getString(obj, "follow", ""));
		} else {
			val.put("post", JSONUtils.getString(obj, "post", ""));
		}

		return val;
	}
}
