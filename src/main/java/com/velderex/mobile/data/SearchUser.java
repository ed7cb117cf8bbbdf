/*
 * Converts user search results into ContentValues rows tagged with the search keyword. Elements
 * that throw while parsing are dropped without logging.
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

public class SearchUser extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("searchuser").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "userid", "avatar", "name", "username", "verified", "is_follower", "isclicked", "timestamp", "private_status", "status_request"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * The keyword is shared by every row of one call.
     */
    public static List<ContentValues> fromJSONArray(JSONArray data,String keyword) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(SearchUser.fromJSONObject(data.getJSONObject(i),keyword));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data,String keyword) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("keyword",keyword);
        // Reads each column after _ID from the JSON under the same name, including isclicked and
        // timestamp, so those come from the server data. A missing key gets the "" default passed
        // here.
        for (int i = 1; i < SearchUser.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, SearchUser.COLUMNS[i], "");
            values.put(SearchUser.COLUMNS[i], value);
        }
        return values;
    }

}
