package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stickers of one category. Here categoryid comes before _ID in the column order.
 */
public class Sticker extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("sticker").build();

    /**
     * Database column names.
     */
    public static final String[] COLUMNS = {
    	"categoryid",
        _ID,
        "name",
        "file",
    };

    /**
     * Builds a single row URI.
     * 
     * @param id
     *            the sticker id to build the URI for.
     * @return the Uri of the sticker id given.
     */
    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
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
    public static ContentValues fromJSONObject(JSONObject json, int categoryId) throws JSONException {
        ContentValues values = new ContentValues();
        // categoryId is stored as an int, while every other column holds a string.
        values.put("categoryid", categoryId);
        // Starting at 1 skips only categoryid. _ID is therefore looked up under the JSON key "_id"
        // and put as a string.
        for (int i = 1; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
}
