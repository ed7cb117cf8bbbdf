/*
 * Maps a JSON array of official accounts into ContentValues rows and tags each row with the
 * caller's category, so one table can hold several lists. fromJSONArray calls fromJSONObject per
 * element and drops, without logging, any element that fails to parse.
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

public class OfficialAccount extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("officialaccount").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "avatar", "name", "username", "verified", "is_follower"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray data,int category) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(OfficialAccount.fromJSONObject(data.getJSONObject(i),category));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * The account's JSON "_id" goes into "userid", not into the _ID column. The loop from index 1
     * copies avatar, name, username, verified and is_follower, all as strings, including the two
     * flags.
     */
    public static ContentValues fromJSONObject(JSONObject data,int category) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("category",category);
        String userid = JSONUtils.getString(data, "_id", "");
        values.put("userid",userid);
        for (int i = 1; i < OfficialAccount.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, OfficialAccount.COLUMNS[i], "");
            values.put(OfficialAccount.COLUMNS[i], value);
        }
        return values;
    }
}
