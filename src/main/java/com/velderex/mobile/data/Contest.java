/*
 * Builds ContentValues rows for the "contest" URI from contest JSON, tagging each row with the
 * caller's is_running flag. fromJSONArray forwards every object to fromJSONObject with that shared
 * flag, and each column after _id is copied as a string.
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

public class Contest extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("contest").build();

    public static final String COLUMNS[] = {
            _ID,
            "title",
            "type",
            "desc",
            "endperiod",
            "qtnr_ttl",
            "startperiod",
            "winnerdesc",
            "rule",
            "banner",
            "contestcategoryid",
            "qtnr",
            "content"
    };


    public Contest() {
        super();
    }

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static List<ContentValues> fromJSONArray(JSONArray jArr, int limit, boolean is_running) {
        List<ContentValues> list =  new ArrayList<ContentValues>();
        // Objects that fail to parse are skipped; each remaining element yields its own row.
        for(int i=0; i<jArr.length(); i++) {
            try {
                JSONObject json = jArr.getJSONObject(i);
                list.add(fromJSONObject(json, limit+i, is_running));
            } catch(JSONException e) {
            }
        }
        return list;
    }

    public static ContentValues fromJSONObject(JSONObject json, int limit, boolean is_running)
            throws JSONException {
        final ContentValues values = new ContentValues();

        // The flag is stored as the integer 1 or 0 in an "is_running" column outside COLUMNS, so
        // queries can tell running contests from the rest.
        values.put("is_running", is_running ? 1 : 0); //is_running
        
        //column 0 = _id, doesn't need to be put into contentvalues object
        for (int i=1; i<COLUMNS.length; i++) {
            // Period fields such as startperiod and endperiod are kept as the raw strings the
            // server sent, or "" when absent.
            String value = JSONUtils.getString(json, COLUMNS[i], "");
            values.put(COLUMNS[i], value);
        }

        return values;
    }
}
