/*
 * Converts JSON sticker or GIF entries into ContentValues for one content URI. Both kinds are
 * stored under the sticker column names, together with a group number. fromJSONArray passes its
 * group to fromJSONObject for each element and drops elements that are not JSON objects. buildUri
 * appends a row id to CONTENT_URI.
 */
package com.velderex.mobile.photobooth.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.data.VeldeRexData;
import com.velderex.mobile.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoyoStickerGifData extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath("yoyostickergifdata")
                .build();
    }

    private static final String[] STICKER_COLUMNS = new String[]{
            _ID,
            "sticker_id",
            "sticker_title",
            "sticker_url",
            "sticker_group",
    };

    /**
     * Positions must line up with STICKER_COLUMNS, because index i of this array is the JSON key
     * read for the sticker column at the same index.
     */
    private static final String[] GIF_COLUMNS = new String[]{
            _ID,
            "gif_id",
            "gif_title",
            "gif_url",
            "sticker_group"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray array, int group) {
        List<ContentValues> cvs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                // A JSONException from any single element skips only that element, so the returned
                // list can be shorter than the array.
                cvs.add(fromJSONObject(array.getJSONObject(i), group));
            } catch (JSONException e) {
                // skip entries that are not JSON objects
            }
        }
        return cvs;
    }

    public static ContentValues fromJSONObject(JSONObject object, int group) throws JSONException {
        ContentValues cv = new ContentValues();

        // group 0 reads the gif_* keys, every other group the sticker_* keys;
        // both are stored under the sticker column names
        if (group == 0) {
            for (int i = 1; i < STICKER_COLUMNS.length; i++) {
                String data = JSONUtils.getString(object, GIF_COLUMNS[i], "");
                cv.put(STICKER_COLUMNS[i], data);
            }
        } else {
            for (int i = 1; i < STICKER_COLUMNS.length; i++) {
                String data = JSONUtils.getString(object, STICKER_COLUMNS[i], "");
                cv.put(STICKER_COLUMNS[i], data);
            }
        }
        // Replaces the string that the loop put into sticker_group with the group number, so the
        // stored group is always the argument. For example, group 2 stores 2 whatever the JSON
        // held.
        cv.put("sticker_group", group);
        return cv;
    }
}
