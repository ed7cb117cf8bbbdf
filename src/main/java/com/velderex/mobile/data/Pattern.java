/*
 * Builds a ContentValues row for one pattern from its JSON, linked to its category by the id the
 * caller passes.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Pattern extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("pattern").build();

    /**
     * Order matters: "categoryid" sits at index 0, so the parse loop, starting at 1, reads only
     * "_id", "pattern", "price" and "thumb" from the JSON.
     */
    public static final String[] COLUMNS = {
            "categoryid", BaseColumns._ID, "pattern", "price", "thumb"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static ContentValues fromJSONObject(JSONObject data,int id) throws JSONException {
        ContentValues values = new ContentValues();

        // The parent category id comes from the argument, never from the pattern JSON.
        values.put("categoryid", id);

        for (int i = 1; i < Pattern.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, Pattern.COLUMNS[i], "");
            values.put(Pattern.COLUMNS[i], value);
        }
        return values;
    }

}
