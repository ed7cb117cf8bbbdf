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
 * Row mapping for shop packages. Every row is tagged with the category passed in.
 */
public class ShopPackage extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("shoppackage").build();

    /**
     * _ID and category must stay at indexes 0 and 1 because fromJSONObject starts reading at index
     * 2.
     */
    public static final String[] COLUMNS = {
        _ID,
        "category",
        "price",
        "author",
        "image",
        "packagethumb",
        "packageid",
        "packagename",
        "bought",
        "new"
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
    public static List<ContentValues> fromJSONArray(JSONArray json, String category) {
        List<ContentValues> listvalue = new ArrayList<ContentValues>(); 
        // Entries that are not JSON objects are dropped silently. An empty array yields an empty
        // list.
        for (int i = 0;i < json.length(); i++) {
        	try {
 				ContentValues values = fromJSONObject(json.getJSONObject(i), category);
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
    public static ContentValues fromJSONObject(JSONObject json, String category) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("category", category);
        // The remaining eight columns, price through new, are read from same-named keys and stored
        // as strings.
        for (int i = 2; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
}
