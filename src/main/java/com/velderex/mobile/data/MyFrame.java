/*
 * Maps JSON frame categories into ContentValues rows for the myframe URI. Each COLUMNS entry
 * except _ID is copied as a string, and the image column is filled from a differently named key.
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

public class MyFrame extends VeldeRexData implements BaseColumns {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("myframe").build();

	public static final String[] COLUMNS = { _ID, "categoryname", "image",
			"sorting", "ctst", "categoryid", "bnr", "frames" };

	/**
	 * Appends the id as the last path segment of CONTENT_URI.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrJson) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		// Failed elements are skipped without any logging, so the list may be shorter than
		// arrJson.
		for (int i = 0; i < arrJson.length(); i++) {
			try {
				lstVal.add(fromJSONObject(arrJson.getJSONObject(i)));
			} catch (JSONException e) {
				
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj)
			throws JSONException {
		ContentValues val = new ContentValues();
		for (int i = 1; i < COLUMNS.length; i++) {
			String value = "";
			// The image column is read from the JSON key image_cat; every other column uses its
			// own name.
			if (COLUMNS[i].equals("image"))
				value = JSONUtils.getString(obj, "image_cat", "");
			else
				value = JSONUtils.getString(obj, COLUMNS[i], "");

			val.put(COLUMNS[i], value);

		}
		return val;
	}
}
