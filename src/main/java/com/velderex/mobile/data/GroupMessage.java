/*
 * Flattens a JSON chat message into one ContentValues row for the group_message URI, including its
 * nested from sender and an optional sticker. fromJSONArray runs fromJSONObject on each element
 * with the caller's group id. An element that throws JSONException is logged under the
 * GroupMessage tag and left out of the result.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.velderex.mobile.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessage extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("group_message").build();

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
				Log.e("GroupMessage", e.getMessage());
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj, String groupid)
			throws JSONException {
		ContentValues val = new ContentValues();

		// getString is used for _id, time, message and every from field, so any one of them
		// missing makes the whole message fail; only sending has a "" default.
		val.put("_id", obj.getString("_id"));
		val.put("time", obj.getString("time"));
		val.put("message", obj.getString("message"));
		val.put("sending", JSONUtils.getString(obj, "sending", ""));

		JSONObject objfrom = obj.getJSONObject("from");
		// groupid comes from the argument rather than the JSON.
		val.put("groupid", groupid);
		val.put("userid", objfrom.getString("userid"));
		val.put("name", objfrom.getString("name"));
		val.put("username", objfrom.getString("username"));
		val.put("avatar", objfrom.getString("avatar"));

		// sid and file are put only when a sticker object is present, so rows without a sticker
		// lack both keys.
		if (obj.has("sticker")) {
			JSONObject objSticker = obj.getJSONObject("sticker");
			val.put("sid", objSticker.getString("_id"));
			val.put("file", objSticker.getString("file"));
		}
		return val;
	}
}
