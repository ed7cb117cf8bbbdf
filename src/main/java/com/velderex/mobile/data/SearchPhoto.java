/*
 * Converts photo search results into ContentValues rows tagged with the search keyword and the
 * caller's position string. Elements that fail to parse are skipped without logging.
 */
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

public class SearchPhoto extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("searchphoto").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "keyword", "position", "userid", "photo", "photoid", "video"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray data,String keyword,String position) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(SearchPhoto.fromJSONObject(data.getJSONObject(i),keyword,position));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data,String keyword,String position) throws JSONException {
        ContentValues values = new ContentValues();
        // The same keyword and position go on every row of one call.
        values.put("keyword",keyword);
        values.put("position",position);
        // Starts at 3 because _ID, keyword and position come before the JSON fields. It copies
        // userid, photo, photoid and video under the same keys, as strings, so moving a column in
        // COLUMNS changes which fields are read.
        for (int i = 3; i < SearchPhoto.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, SearchPhoto.COLUMNS[i], "");
            values.put(SearchPhoto.COLUMNS[i], value);
        }
        return values;
    }
}
