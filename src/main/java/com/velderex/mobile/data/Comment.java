/*
 * Converts a photo's comment JSON into ContentValues for the "comment" URI, attaching the caller's
 * photoid to each row. fromJSONArray passes every object to fromJSONObject, which stores
 * timecreated as an int and the other fields as strings. It also shortens the display name at an
 * '@', using the position that getIndexCut finds.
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

public class Comment extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("comment").build();

    public static final String COLUMNS[] = {
            _ID,
            "photoid",
            "userid",
            "comment",
            "commentid",
            "timecreated",
            "name",
            "username",
            "avatar",
            "stamp"
    };

    public Comment() {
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
    public static List<ContentValues> fromJSONArray(JSONArray jArr,
            String photoid) {
        List<ContentValues> list =  new ArrayList<ContentValues>();
        // Objects that fail to parse are dropped, so one bad comment does not lose the rest of the
        // list.
        for (int i=0; i<jArr.length(); i++) {
            try {
                JSONObject json = jArr.getJSONObject(i);
                list.add(fromJSONObject(json, photoid));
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
    public static ContentValues fromJSONObject(JSONObject json, String photoid)
            throws JSONException {
        final ContentValues values = new ContentValues();

        //column 0 = _id, doesn't need to be put into contentvalues object
        values.put("photoid", photoid); //photoid

        // Starts at 2 because _id is never stored and photoid (index 1) comes from the parameter
        // instead of the JSON.
        for (int i=2; i<COLUMNS.length; i++) {
            if(COLUMNS[i].equals("timecreated")) {
                int value = JSONUtils.getInt(json, COLUMNS[i], 0);
                values.put(COLUMNS[i], value);
            } else {
                String value = JSONUtils.getString(json, COLUMNS[i], "");
                if(COLUMNS[i].equals("name")) {
                    // Keeps only the text before the character that precedes the first '@': "Ann B
                    // @ann" has '@' at 6, so index becomes 5, giving "Ann B". With no '@', or with
                    // '@' at position 0 or 1, index is 0 or less and the name is left whole.
                    int index = getIndexCut(value);
                    index -= 1;
                    if(!value.isEmpty() && index > 0)
                        value = value.substring(0, index);
                }
                values.put(COLUMNS[i], value);
            }
        }

        return values;
    }
    
    /**
     * Returns the position of the first '@' in str, or 0 when there is none or str is empty; the
     * loop body returns on its first pass.
     */
    private static int getIndexCut(String str) {
    	String c = "@";
		for (int i = 0; i < str.length(); i++) {
			i = str.indexOf(c, i);
			if (i == -1) {
				return 0;
			} else {
				return i;
			}
		}
		return 0;
    }
}
