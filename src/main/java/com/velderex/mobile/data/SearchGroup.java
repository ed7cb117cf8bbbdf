/*
 * Converts group search results from JSON into ContentValues rows. Each row is tagged with the
 * search keyword and a suggested marker, so results for different queries can share one table and
 * be told apart. Elements that throw while parsing are silently skipped.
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

public class SearchGroup extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("searchgroup").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "groupid", "name", "type", "description", "cover", "icon", "member_count", "admin", "tab", "notif", "is_member"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray data,String keyword,String suggested) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(SearchGroup.fromJSONObject(data.getJSONObject(i),keyword,suggested));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data,String keyword,String suggested) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("keyword",keyword);
        values.put("suggested",suggested);
        // From index 1, every column from groupid through is_member is read under the same JSON
        // key as a string, including counts and flags such as member_count and is_member; _ID is
        // not put.
        for (int i = 1; i < SearchGroup.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, SearchGroup.COLUMNS[i], "");
            values.put(SearchGroup.COLUMNS[i], value);
        }
        return values;
    }

}
