/*
 * Parses follow request JSON into ContentValues rows. fromJSONArray logs and skips elements that
 * fail, and fromJSONObject copies the fields named by COLUMNS.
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

public class RequestFollow extends VeldeRexData implements BaseColumns{

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("requestfollow").build();

    /**
     * The order is relied on: "user_id" at index 0 is set separately, and "accept" must stay last
     * because the parse loop stops one short of the end.
     */
    public static final String[] COLUMNS = {
            "user_id", BaseColumns._ID,"avatar", "name","username","status_request","private_status","is_following","accept"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray data) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(RequestFollow.fromJSONObject(data.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data) throws JSONException {
        ContentValues values = new ContentValues();

        // The JSON "_id" is stored twice: here as "user_id" and again by the loop, whose first
        // index is the _ID column. With 9 columns the loop runs i = 1..7, covering _id, avatar,
        // name, username, status_request, private_status and is_following.
        String user_id = JSONUtils.getString(data, "_id", "");
        values.put("user_id", user_id);

        // the last column ("accept") is not filled from the server data
        for (int i = 1; i < RequestFollow.COLUMNS.length - 1; i++) {
            String value = JSONUtils.getString(data, RequestFollow.COLUMNS[i], "");
            values.put(RequestFollow.COLUMNS[i], value);
        }

        return values;
    }

}
