/*
 * Converts one pattern category JSON object into a ContentValues row for the pattern_category
 * table.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternCategory extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("pattern_category").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "name", "sorting"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static ContentValues fromJSONObject(JSONObject data) throws JSONException {
        ContentValues values = new ContentValues();

        // The row id is the JSON "categoryid" read as an int, not a string, and a missing value
        // yields the default 0.
        values.put("_id", JSONUtils.getInt(data, "categoryid", 0));

        // Starts at 1 to skip _ID and copies "name" and "sorting" as strings, so "sorting" is
        // stored as text.
        for (int i = 1; i < PatternCategory.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, PatternCategory.COLUMNS[i], "");
            values.put(PatternCategory.COLUMNS[i], value);
        }
        return values;
    }
}
