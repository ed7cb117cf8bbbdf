/*
 * Converts followed-user JSON into ContentValues rows for the "following" URI. fromJSONArray
 * passes each object, together with the owner's userid, to fromJSONObject. That method copies
 * every column after _id as a string and then sets followingid to that userid.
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

public class Following extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("following").build();

    public static final String COLUMNS[] = {
            _ID,
            "name",
            "username",
            "avatar",
            "is_follower",
            "verified",
            "userid",
            "followingid",
            "highlight"
    };


    public Following() {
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
    public static List<ContentValues> fromJSONArray(JSONArray jArr, long userid) {
        List<ContentValues> list =  new ArrayList<ContentValues>();
        // Elements that are not objects are skipped without error, so the list can be shorter than
        // the input.
        for(int i=0; i<jArr.length(); i++) {
            try {
                JSONObject json = jArr.getJSONObject(i);
                list.add(fromJSONObject(json, userid));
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
    public static ContentValues fromJSONObject(JSONObject json, long userid)
            throws JSONException {
        final ContentValues values = new ContentValues();

        //column 0 = _id, doesn't need to be put into contentvalues object
        for (int i=1; i<COLUMNS.length; i++) {
            // highlight, verified and is_follower are stored as strings, "" when missing.
            String value = JSONUtils.getString(json, COLUMNS[i], "");
            values.put(COLUMNS[i], value);
        }
        // Must run after the loop: the loop has already put the JSON's "followingid" (or ""). This
        // put overwrites it with the long userid, so each row records whose list it belongs to.
        values.put("followingid", userid); //followingid

        return values;
    }
}
