/*
 * Maps contest frame category JSON into ContentValues for the "contest_frames" URI. fromJSONArray
 * skips any element that is not an object and passes the rest to fromJSONObject. That method
 * copies every column after _id as a string, using "" when a key is absent. Rows are then stored
 * or addressed through CONTENT_URI and buildUri.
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

public class ContestFrames extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("contest_frames").build();

    public static final String COLUMNS[] = {
            _ID,
            "categoryid",
            "categoryname",
            "bnr",
            "tot",
            "frames",
            "sorting",
            "image",
            "ctst",
            "rule",
            "desc"
    };


    public ContestFrames() {
        super();
    }

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * 
     * @param jArr a JSONArray
     * @return list of contentvalues
     */
    public static List<ContentValues> fromJSONArray(JSONArray jArr) {
        List<ContentValues> list =  new ArrayList<ContentValues>();
        // An empty input array gives an empty list rather than null.
        for(int i=0; i<jArr.length(); i++) {
            try {
                JSONObject json = jArr.getJSONObject(i);
                list.add(fromJSONObject(json));
            } catch(JSONException e) {
            }
        }
        return list;
    }

    /**
     * 
     * @param json = JSONObject
     * @return ContentValues
     * @throws org.json.JSONException 
     */
    public static ContentValues fromJSONObject(JSONObject json)
            throws JSONException {
        final ContentValues values = new ContentValues();

        // Index 0 is _ID, so it is never taken from the JSON; values such as tot, sorting and
        // frames stay strings even when they look numeric.
        for (int i=1; i<COLUMNS.length; i++) {
            String value = JSONUtils.getString(json, COLUMNS[i], "");
            values.put(COLUMNS[i], value);
        }

        return values;
    }
}
