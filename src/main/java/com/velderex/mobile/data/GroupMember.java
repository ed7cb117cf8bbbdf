/*
 * Builds ContentValues rows for group members from a JSON array. Each row is tagged with the group
 * id passed by the caller, not one read from the JSON. fromJSONArray hands each element and that
 * id to fromJSONObject, and skips with a stack trace any element that fails.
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

public class GroupMember extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("group_member").build();

	// columns
	public static final String[] COLUMNS = { _ID, "name", "username", "avatar",
			"userid", "role", "gid", "cankick", "action" };

	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrObj,
			String groupid) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		for (int i = 0; i < arrObj.length(); i++) {
			try {
				lstVal.add(fromJSONObject(arrObj.getJSONObject(i), groupid));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj, String groupid)
			throws JSONException {
		ContentValues val = new ContentValues();

		// gid comes from the parameter; the loop below skips it, so a gid key in the JSON cannot
		// overwrite it.
		val.put("gid", groupid);
		// Index 0 is _ID, which is never filled from the JSON.
		for (int i = 1; i < COLUMNS.length; i++) {
			if (!"gid".equals(COLUMNS[i])) {
				String value = "";
				value = JSONUtils.getString(obj, COLUMNS[i], "");
				val.put(COLUMNS[i], value);
			}
		}
		return val;
	}
}
