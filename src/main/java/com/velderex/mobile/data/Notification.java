/*
 * Turns server notification JSON into ContentValues rows for the table at CONTENT_URI.
 * fromJSONArray passes each array element to fromJSONObject. That method flattens the
 * notification, its nested "user" object and an optional nested "group" object into one row,
 * storing each field as a string. The column arrays double as the JSON keys to read, so their
 * order decides which entries the loops skip.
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

public class Notification extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("notification").build();

    /**
     * Index 0 (_ID) is never written by the parser, and index 1 ("notifid") is filled from the
     * JSON "_id", so the parse loop over this array starts at 2.
     */
    public static final String[] COLUMNS = {
            BaseColumns._ID, "notifid", "event", "created", "photoid", "photo", "thumb", "video", "comment", "message", "sticker", "textid", "text"
    };

    public static final String[] COLUMNS_USER = {
            "userid", "avatar", "name", "username", "following", "status_request", "private_status"
    };

    public static final String[] COLUMNS_GROUP = {
            "gid", "groupname", "icon"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * An element that is not an object, or that lacks "user", throws and is logged and skipped, so
     * the result can be shorter than the input.
     */
    public static List<ContentValues> fromJSONArray(JSONArray data) {
        List<ContentValues> result = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                result.add(Notification.fromJSONObject(data.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static ContentValues fromJSONObject(JSONObject data) throws JSONException {
        ContentValues values = new ContentValues();
        String notifid = JSONUtils.getString(data, "_id", "");
        String value;

        values.put("notifid", notifid);

        for (int i = 2; i < Notification.COLUMNS.length; i++) {
            value = JSONUtils.getString(data, Notification.COLUMNS[i], "");
            values.put(Notification.COLUMNS[i], value);
        }

        // Required: getJSONObject throws JSONException when "user" is absent, which fails the
        // whole notification.
        JSONObject userData = data.getJSONObject("user");

        value = JSONUtils.getString(userData, "_id", "");
        values.put("userid", value);

        // Starts at 1 because "userid" was already filled from the user's "_id".
        for (int i = 1; i < Notification.COLUMNS_USER.length; i++) {
            value = JSONUtils.getString(userData, Notification.COLUMNS_USER[i], "");
            values.put(Notification.COLUMNS_USER[i], value);
        }

        // Group columns are put only when a "group" key exists; otherwise the row simply lacks
        // them.
        if(data.has("group")) {
            JSONObject group = data.getJSONObject("group");

            String gid = JSONUtils.getString(group, "_id", "");
            String groupname = JSONUtils.getString(group, "name", "");

            values.put("gid",gid);
            values.put("groupname",groupname);

            // "groupname" comes from the group's "name" key, so the loop starts at 2 and copies
            // only "icon".
            for (int i = 2; i < Notification.COLUMNS_GROUP.length; i++) {
                value = JSONUtils.getString(group, Notification.COLUMNS_GROUP[i], "");
                values.put(Notification.COLUMNS_GROUP[i], value);
            }
        }

        return values;
    }

}
