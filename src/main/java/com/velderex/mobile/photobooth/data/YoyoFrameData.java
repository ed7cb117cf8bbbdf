/*
 * Maps JSON frame descriptions to ContentValues rows for a content URI built under the inherited
 * base URI, with COLUMNS as the shared column list. fromJSONArray runs each array element through
 * fromJSONObject and drops elements that are not JSON objects. buildUri addresses one stored row
 * by its id.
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

public class YoyoFrameData extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI;
    /**
     * _ID must stay first, because fromJSONObject starts at index 1 and reads every other column
     * from the JSON key of the same name.
     */
    public static final String[] COLUMNS = new String[]{
            _ID,
            "frame_id",
            "frame_title",
            "frame_url"
    };

    static {
        // Adds one path segment to the base URI, so buildUri(7) gives that path followed by /7.
        CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath("frame_yoyo").build();
    }

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray frameArray) {
        List<ContentValues> frames = new ArrayList<>();
        for (int i = 0; i < frameArray.length(); i++) {
            try {
                frames.add(fromJSONObject(frameArray.getJSONObject(i)));
            } catch (JSONException e) {
                // skip entries that are not JSON objects
            }
        }
        return frames;
    }

    public static ContentValues fromJSONObject(JSONObject frameObject) throws JSONException {
        ContentValues cv = new ContentValues();
        // Starting at 1 keeps _ID out of the values, so a converted row never carries an _ID.
        for (int i = 1; i < COLUMNS.length; i++) {
            String data = JSONUtils.getString(frameObject, COLUMNS[i], "");
            cv.put(COLUMNS[i], data);
        }
        return cv;
    }
}
