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
 * Table of suggested users, each with up to three preview photos.
 */
public class SuggestedUser extends VeldeRexData implements BaseColumns {

	/**
	 * The content Uri of this table. All operations should use this Uri when
	 * querying this table.
	 */
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("suggesteduser").build();

	/**
	 * Database column names.
	 */
	public static final String[] COLUMNS = {
			_ID,
			"userid",
			"name",
			"username",
			"avatar",
			"private_status",
			"status_request"
	};

	/**
	 * Photo slots in order. Their length caps how many photos are stored, and each entry must line
	 * up with COLUMNS_PHOTO_ID at the same index.
	 */
	public static final String[] COLUMNS_PHOTO = {
		"photo1",
	    "photo2",
	    "photo3",
	};
	
	public static final String[] COLUMNS_PHOTO_ID = {
		"photoid1",
	    "photoid2",
	    "photoid3",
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
		for (int i = 0; i < json.length(); i++) {
			try {
				// This is the only table here whose skipped entries are printed rather than
				// dropped silently.
				ContentValues values = fromJSONObject(json.getJSONObject(i));
				listvalue.add(values);
			} catch (JSONException e) {
				e.printStackTrace();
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
	public static ContentValues fromJSONObject(JSONObject json)
			throws JSONException {
		ContentValues values = new ContentValues();
		// Starting at 1 leaves out _ID, so no row id is put.
		for (int i = 1; i < COLUMNS.length; i++) {
			String column = COLUMNS[i];
			String data = JSONUtils.getString(json, column, "");
			values.put(column, data);
		}
		// A missing or non-array "photos" value throws and drops the whole user, even after the
		// other columns were filled.
		JSONArray photos = json.getJSONArray("photos");
		// Both bounds apply: photos beyond three are ignored, and with fewer, the unused slots are
		// not put. Example: one photo fills only photo1 and photoid1.
		for (int i = 0; i < COLUMNS_PHOTO.length && i < photos.length(); i++) {
			String photo = JSONUtils.getString(photos.getJSONObject(i), "photo", "");
			String photoid  = JSONUtils.getString(photos.getJSONObject(i), "photoid", "");
			values.put(COLUMNS_PHOTO[i], photo);
			values.put(COLUMNS_PHOTO_ID[i], photoid);
		}
		return values;
	}
}
