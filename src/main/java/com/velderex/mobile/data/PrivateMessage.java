/*
 * Turns a JSON array of private messages into ContentValues rows, stamping each row with the
 * caller's isFollowing string so one flag applies to the whole batch. Elements that fail to parse
 * are dropped silently.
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

public class PrivateMessage extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("privatemessage").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "created", "message", "read", "fromid", "name", "username", "avatar"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray data,String isFollowing) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(PrivateMessage.fromJSONObject(data.getJSONObject(i),isFollowing));
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data,String isFollowing) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("isfollowing",isFollowing);
        // Index 0 (_ID) is skipped, so each row gets created, message, read, fromid, name,
        // username and avatar under JSON keys identical to the column names; no _ID value is put.
        for (int i = 1; i < PrivateMessage.COLUMNS.length; i++) {
            String value = JSONUtils.getString(data, PrivateMessage.COLUMNS[i], "");
            values.put(PrivateMessage.COLUMNS[i], value);
        }
        return values;
    }
}
