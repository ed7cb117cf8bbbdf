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
 * Row mapping for shop frame categories. Each row keeps all of its frames as one JSON string in
 * the frames column.
 */
public class ShopFrame extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("shopframe").build();

    /**
     * Keep _ID and category at indexes 0 and 1: fromJSONObject starts reading at index 2, so a
     * column inserted earlier would shift which keys are read.
     */
    public static final String[] COLUMNS = {
        _ID,
        "category",
        "categoryname",
        "image",
        "author",
        "categoryid",
        "frames"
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
        // An empty array gives an empty list. A failing entry is dropped without any record, so
        // the list can be shorter than the input.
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
        // Starting at 2 leaves out _ID, so no row id is put, and category, which comes from the
        // argument. The remaining five columns are read from JSON keys of the same name.
        for (int i = 2; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
    
    /**
     * Generate a ContentValues from a frame category detail JSONObject. Its
     * items are stored as a JSON string in the frames column.
     * 
     * @param json
     *            json object to convert.
     * @return ContentValues representing the JSONObject.
     * @throws JSONException
     *             if the item list cannot be parsed.
     */
    public static ContentValues fromJSONObjectDetail(JSONObject json, String category) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("categoryname", JSONUtils.getString(json, "title", ""));
        values.put("image", JSONUtils.getString(json, "preview_image", ""));
        values.put("author", JSONUtils.getString(json, "author", ""));
        values.put("categoryid", JSONUtils.getString(json, "itemid", ""));
        values.put("category", category);
        JSONArray detail = new JSONArray();
        // The item list is read as a string and parsed again. "[]" is passed as the default so
        // that an absent list can produce an empty frames array.
        JSONArray items = new JSONArray(JSONUtils.getString(json, "item", "[]"));
        for(int j = 0; j < items.length(); j++) {
        	// An element that is not an object throws here and fails the whole category, not just
        	// that item.
        	JSONObject item = items.getJSONObject(j);
        	JSONObject frame = new JSONObject();
        	frame.put("desc", JSONUtils.getString(item, "header_title", ""));
        	frame.put("framename", JSONUtils.getString(item, "title", ""));
        	frame.put("layout", JSONUtils.getString(item, "layout", ""));
        	frame.put("price", JSONUtils.getString(item, "price", ""));
        	frame.put("framefile", JSONUtils.getString(item, "file", ""));
        	frame.put("framethumb", JSONUtils.getString(item, "preview_image", ""));
        	frame.put("frameid", JSONUtils.getString(item, "itemid", ""));
        	frame.put("bought", JSONUtils.getString(item, "bought", ""));
        	frame.put("nowm", JSONUtils.getString(item, "nowm", ""));
        	detail.put(frame);
        }
        // Example: two items give a string holding an array of two objects with nine keys each.
        // Readers must parse this string back into JSON.
        values.put("frames", detail.toString());
        return values;
    }
}
