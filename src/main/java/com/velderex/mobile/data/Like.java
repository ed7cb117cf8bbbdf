/*
 * Builds rows of users attached to a photo, stamping each with the caller's photoId. The JSON name
 * is split around an '@' into a name and a username.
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

public class Like extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("like").build();

	// columns
	public static final String[] COLUMNS = { _ID, "userid", "name", "avatar",
			"username", "photoid" };

	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrObj,
			String photoId) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		for (int i = 0; i < arrObj.length(); i++) {
			try {
				lstVal.add(fromJSONObject(arrObj.getJSONObject(i), photoId));
			} catch (JSONException e) {
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj, String photoId)
			throws JSONException {
		ContentValues val = new ContentValues();
		String username = "";

		// The bound COLUMNS.length - 2 limits the loop to userid, name and avatar; username and
		// photoid are put after it.
		for (int i = 1; i < COLUMNS.length - 2; i++) {
			String value = "";
			value = JSONUtils.getString(obj, COLUMNS[i], "");
			if (COLUMNS[i].equals("name")) {

				// the name may carry the username after an '@'
				int indexCut = getIndexCut(value);
				// For "Ann (@ann)", the '@' is at index 5, so username becomes "@ann" (from the
				// '@' up to, but not including, the last character) and name becomes "Ann "
				// (characters 0 to 3).
				if (indexCut != 0) {
					username = value.substring(indexCut, value.length() - 1);
					value = value.substring(0, indexCut - 1);
				}
			}
			val.put(COLUMNS[i], value);
		}
		// username stays "" when no split happened.
		val.put("username", username);
		val.put("photoid", photoId);
		return val;
	}
	
	/**
	 * Returns the index of the first '@', or 0 when there is none; a name that starts with '@'
	 * also gives 0 and so stays unsplit.
	 */
	private static int getIndexCut(String s){
		for (int i = 0; i < s.length(); i++) {
			if(s.charAt(i) == '@')
				return i;
		}
		return 0;
	}
}
