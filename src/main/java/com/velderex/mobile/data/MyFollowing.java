/*
 * Converts a JSON array of user entries into ContentValues rows for the myfollowing URI, one per
 * element that parses. Every column except _ID is read as a string.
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

public class MyFollowing extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("myfollowing").build();

	// columns
	public static final String[] COLUMNS = { _ID, "name", "username", "avatar",
			"is_follower", "verified", "userid" };

	/**
	 * Appends the id as the last path segment of CONTENT_URI.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrObj) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		// Elements that fail are dropped silently; the returned list keeps the order of the ones
		// that parse.
		for (int i = 0; i < arrObj.length(); i++) {
			try {
				lstVal.add(fromJSONObject(arrObj.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj)
			throws JSONException {
		ContentValues val = new ContentValues();
		// Skips index 0 so _ID is never taken from the JSON; userid is a separate column.
		for (int i = 1; i < COLUMNS.length; i++) {
			String value = "";
			value = JSONUtils.getString(obj, COLUMNS[i], "");
			val.put(COLUMNS[i], value);
		}
		return val;
	}
}
