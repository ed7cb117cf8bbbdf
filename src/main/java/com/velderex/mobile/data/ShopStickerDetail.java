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
 * Individual stickers of one shop category. All rows from one call share the stcatid and price
 * passed in.
 */
public class ShopStickerDetail extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("shopstickerdetail").build();

    /**
     * The first three slots are filled outside the JSON loop, which reads only from index 3 on.
     */
    public static final String[] COLUMNS = {
        _ID,
        "stcatid",
        "price",
        "file",
        "bought",
        "type",
        "itemid",
        "title",
        "preview_image",
        "header_title"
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
    public static List<ContentValues> fromJSONArray(JSONArray json, String stcatId, String price) {
        // A failing entry drops only itself. The others keep the same stcatid and price.
        List<ContentValues> listvalue = new ArrayList<ContentValues>(); 
        for (int i = 0;i < json.length(); i++) {
        	try {
 				ContentValues values = fromJSONObject(json.getJSONObject(i), stcatId, price);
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
    public static ContentValues fromJSONObject(JSONObject json, String stcatId, String price) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("stcatid", stcatId);
        // The price comes from the argument, so any per-sticker "price" key in the JSON is
        // ignored.
        values.put("price", price);
        // Index 3 onward reads seven keys, file through header_title.
        for (int i = 3; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
}
