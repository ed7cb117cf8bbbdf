/*
 * Converts hashtag search results into ContentValues rows keyed by a caller-supplied running
 * number and tagged with the search keyword.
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

public class SearchHastagh extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("searchhashtag").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "keyword", "hashtag", "isclicked","timestamp"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray data,String keyword,int timestamp) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                // Each row's id is timestamp plus its index: with timestamp 5000 and three
                // elements the ids are 5000, 5001 and 5002. A skipped element still uses up its
                // number.
                result.add(SearchHastagh.fromJSONObject(data.getJSONObject(i),keyword,timestamp+i));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data,String keyword,int id) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("_id",id);
        values.put("keyword", keyword);
        // Only "hashtag" is read from the JSON; the isclicked and timestamp columns are not put
        // here.
        String value = JSONUtils.getString(data, "hashtag", "");
        values.put("hashtag", value);
        return values;
    }

}
