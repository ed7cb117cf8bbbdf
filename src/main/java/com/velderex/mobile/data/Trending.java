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

/**
 * Trending entries, each mapped column for column from the JSON.
 */
public class Trending extends VeldeRexData implements BaseColumns {

	/**
	 * The content Uri of this table. All operations should use this Uri when
	 * querying this table.
	 */
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("trending").build();

	/**
	 * Each name after _ID is also the JSON key it is read from, so renaming one changes what is
	 * read.
	 */
	public static final String[] COLUMNS = {        
			_ID,
			"hashtag", 
			"photoid", 
			"userid", 
			"username", 
			"name", 
			"avatar", 
			"type"
	};

	/**
	 * Builds a single row URI.
	 * 
	 * @param id
	 *            the row id to build the URI for.
	 * @return the Uri of the row with the given id.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/**
	 * Generate a list of ContentValues from a JSONArray. Entries that fail to
	 * parse are skipped.
	 * 
	 * @param json
	 *            json array to convert.
	 * @return list of ContentValues, one per converted entry.
	 */
	public static List<ContentValues> fromJSONArray(JSONArray json) {
		List<ContentValues> listvalue = new ArrayList<ContentValues>(); 
		// Entries that are not objects are dropped without any record.
		for (int i = 0;i < json.length(); i++) {
			try {
				ContentValues values = fromJSONObject(json.getJSONObject(i));
				listvalue.add(values);
			} catch (JSONException e) {
			}
		}
		return listvalue;
	}

	/**
	 * Generate a ContentValues representing an object of this table.
	 * 
	 * @param json
	 *            json object to convert
	 * @return ContentValues representing the JSONObject.
	 * @throws JSONException
	 *             if required data is not present in the JSONObject.
	 */
	public static ContentValues fromJSONObject(JSONObject json) throws JSONException {
		ContentValues values = new ContentValues();
		// Starting at 1 leaves out _ID. The seven keys from hashtag to type are all stored as
		// strings, photoid and userid included.
		for (int i = 1; i < COLUMNS.length; i++) {
			String column = COLUMNS[i];
			String data = JSONUtils.getString(json, column, "");
			values.put(column, data);
		}
		return values;
	}
}
