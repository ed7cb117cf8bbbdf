package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row mapping for frames the user holds. The flag comes from the caller, not from the JSON.
 */
public class ShopMyFrame extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("shopmyframe").build();

    /**
     * _ID and flag must stay first because the loop in fromJSONObject starts at index 2.
     */
    public static final String[] COLUMNS = {
        _ID,
        "flag",
        "title",
        "desc",
        "layout",
        "toggled",
        "price",
        "type",
        "itemid",
        "preview_image",
        "file",
        "author",
        "header_title",
        "nowm",
        "bought",
        "expr",
        "allow_gift"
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
     * Generate a ContentValues representing an object of this table.
     * 
     * @param json
     *            json object to convert
     * @return ContentValues representing the JSONObject.
     * @throws JSONException
     *             if required data is not present in the JSONObject.
     */
    public static ContentValues fromJSONObject(JSONObject json, String flag) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("flag", flag);
        // With 17 columns this reads 15 keys, title through allow_gift. Each key has its column's
        // name, so renaming a column also changes the key it reads.
        for (int i = 2; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
}
