/*
 * Maps the server's blocked-user JSON into ContentValues rows for the "blockedlist" content URI.
 * fromJSONArray walks the array and hands each object to fromJSONObject, which copies every column
 * after _id as a string. Callers insert the resulting list through CONTENT_URI or address a single
 * row with buildUri.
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

public class BlockedList extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("blockedlist").build();

    /**
     * Order matters: fromJSONObject starts at index 1, so _ID must stay first and is never copied
     * from the JSON.
     */
    public static final String COLUMNS[] = {
            _ID,
            "userid",
            "name",
            "username",
            "avatar"
    };


    public BlockedList() {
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
        // An element that is not a JSON object is skipped silently, so the returned list can be
        // shorter than the array; an empty array yields an empty list.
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

        //column 0 = _id, doesn't need to be put into contentvalues object
        for (int i=1; i<COLUMNS.length; i++) {
            // A missing key is stored with "" as the fallback passed here, so every row carries
            // all four columns.
            String value = JSONUtils.getString(json, COLUMNS[i], "");
            values.put(COLUMNS[i], value);
        }

        return values;
    }
}
