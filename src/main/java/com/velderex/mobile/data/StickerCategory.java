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
 * Sticker categories. Unlike most tables here, every column, _ID included, is read from the JSON.
 */
public class StickerCategory extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("sticker_category").build();

    /**
     * Database column names.
     */
    public static final String[] COLUMNS = {
        _ID,
        "name",
        "price",
        "image"
    };

    /**
     * Builds a single row URI.
     * 
     * @param id
     *            the sticker category id to build the URI for.
     * @return the Uri of the sticker category id given.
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
    public static ContentValues fromJSONObject(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();
        // Index 0 is included, so the row id comes from the "_id" key as a string.
        for (int i = 0; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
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
        // A failing entry is skipped silently. An empty array yields an empty list.
        for (int i = 0;i < json.length(); i++) {
        	try {
 				ContentValues values = fromJSONObject(json.getJSONObject(i));
 				listvalue.add(values);
 			} catch (JSONException e) {
 			}
        }
        return listvalue;
    }
}
