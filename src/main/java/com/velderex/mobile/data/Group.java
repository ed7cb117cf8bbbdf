/*
 * Maps JSON group objects to ContentValues rows for the tablegroup URI. Each COLUMNS key is read
 * as a string through JSONUtils.getString. fromJSONArray feeds each array element to
 * fromJSONObject.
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

public class Group extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("tablegroup").build();

	// columns
	public static final String[] COLUMNS = { "groupid", "name", "type", "cover",
			"icon", "description", "admin", "request_count", "tab",
			"member_count", "is_member", "notif", "new_feeds", "new_message",
			"total_chat", "total_photo", "total_video" };

	/**
	 * Appends the id as the final path segment of CONTENT_URI.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrObj) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		// Elements that are not JSON objects are printed with printStackTrace and skipped; the
		// rest keep their order.
		for (int i = 0; i < arrObj.length(); i++) {
			try {
				lstVal.add(fromJSONObject(arrObj.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj)
			throws JSONException {
		ContentValues val = new ContentValues();
		// Unlike its sibling classes, this loop starts at 0: COLUMNS holds no _ID, so groupid is
		// read from the JSON like every other field.
		for (int i = 0; i < COLUMNS.length; i++) {
			String value = "";
			value = JSONUtils.getString(obj, COLUMNS[i], "");
			val.put(COLUMNS[i], value);
		}
		return val;
	}
}
