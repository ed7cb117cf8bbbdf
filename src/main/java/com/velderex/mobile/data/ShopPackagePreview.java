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
 * Items previewed inside one package. Every row carries the packageid passed in.
 */
public class ShopPackagePreview extends VeldeRexData implements BaseColumns {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("shoppackagepreview").build();

    /**
     * packageid sits at index 1, so the loop that starts at 2 leaves it to the argument, and a
     * "packageid" key in the JSON is never read.
     */
    public static final String[] COLUMNS = {
        _ID,
        "packageid",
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
     * Generate a list of ContentValues from a JSONArray. Entries that fail to
     * parse are skipped.
     * 
     * @param json
     *            json array to convert.
     * @return list of ContentValues, one per converted entry.
     */
    public static List<ContentValues> fromJSONArray(JSONArray json, String packageId) {
        List<ContentValues> listvalue = new ArrayList<ContentValues>(); 
        // Each entry is converted on its own, so a bad entry drops only itself.
        for (int i = 0;i < json.length(); i++) {
        	try {
 				ContentValues values = fromJSONObject(json.getJSONObject(i), packageId);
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
    public static ContentValues fromJSONObject(JSONObject json, String packageId) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("packageid", packageId);
        // Example: 17 columns minus the first two gives 15 keys read, title through allow_gift.
        for (int i = 2; i < COLUMNS.length; i++) {
            String column = COLUMNS[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
}
