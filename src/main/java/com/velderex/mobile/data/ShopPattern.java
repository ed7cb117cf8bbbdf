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
 * Patterns flattened out of their categories. Each row repeats its category id and name next to
 * one pattern's fields.
 */
public class ShopPattern extends VeldeRexData implements BaseColumns  {

    /**
     * The content Uri of this table. All operations should use this Uri when
     * querying this table.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath("shoppattern").build();

    /**
     * These category-level columns are set from arguments and are never looked up in a pattern
     * object.
     */
    public static final String[] COLUMNS = {
        _ID,
        "category",
        "categoryid",
        "categoryname"
    };
    
    /**
     * Per-pattern columns, read from same-named keys. The loop starts at 0 because this array has
     * no _ID entry.
     */
    public static final String[] COLUMNS_PATTERN = {
        "pattern",
        "price",
        "author",
        "bought",
        "new",
        "patternid",
        "patternname",
        "patternthumb",
        "patternfile"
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
     * Generate a list of ContentValues from a JSONArray of pattern categories,
     * one entry per pattern. A category that fails to parse stops adding its
     * remaining patterns.
     * 
     * @param json
     *            json array to convert.
     * @return list of ContentValues, one per converted pattern.
     */
    public static List<ContentValues> fromJSONArray(JSONArray json, String category) {
        List<ContentValues> listvalue = new ArrayList<ContentValues>(); 
        for (int i = 0;i < json.length(); i++) {
        	try {
        		// categoryid and categoryname are read once per category and copied into every
        		// pattern row of that category.
        		String categoryId = JSONUtils.getString(json.getJSONObject(i), "categoryid", "");
        		String categoryName = JSONUtils.getString(json.getJSONObject(i), "categoryname", "");
        		// A missing "patterns" array throws and skips the whole category.
        		JSONArray patterns = json.getJSONObject(i).getJSONArray("patterns");
        		// If a category fails partway, its patterns already added stay in the list.
        		// Example: two categories with three and two patterns give five rows.
        		for (int j = 0;j < patterns.length(); j++)
        			listvalue.add(fromJSONObject(patterns.getJSONObject(j), categoryId, categoryName, category));
        			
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
    public static ContentValues fromJSONObject(JSONObject json, String categoryId, String categoryName, String category) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("categoryid", categoryId);
        values.put("categoryname", categoryName);
        values.put("category", category);
        for (int i = 0; i < COLUMNS_PATTERN.length; i++) {
            String column = COLUMNS_PATTERN[i];
            String data = JSONUtils.getString(json, column, "");
            values.put(column, data);
        }
        return values;
    }
}
