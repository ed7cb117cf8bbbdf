/*
 * Converts friend-list JSON, where each entry may carry sample photos, into ContentValues rows for
 * the "fbfriend" URI. fromJSONArray hands every object to fromJSONObject, which copies the profile
 * columns as strings. It then fills three fixed photo slots, photo1 to photo3 with photoid1 to
 * photoid3, from the "photos" array.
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

public class FBFriend extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("fbfriend").build();

    public static final String COLUMNS[] = {
            _ID,
            "userid",
            "name",
            "username",
            "avatar",
            "is_follower",
            "verified",
    };

    /**
     * The two photo arrays are parallel: slot i writes COLUMNS_PHOTO[i] and COLUMNS_PHOTO_ID[i],
     * so both must keep the same length and order.
     */
    public static final String COLUMNS_PHOTO[] = {
            "photo1",
            "photo2",
            "photo3"
    };
    
    public static final String COLUMNS_PHOTO_ID[] = {
        "photoid1",
        "photoid2",
        "photoid3"
    };


    public FBFriend() {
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
        // An element that is not an object, or that fails inside fromJSONObject, is left out of
        // the list.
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
            // is_follower and verified stay strings, "" when the key is absent.
            String value = JSONUtils.getString(json, COLUMNS[i], "");
            values.put(COLUMNS[i], value);
        }
        
        // getJSONArray throws if "photos" exists but is not an array, and fromJSONArray then drops
        // the whole friend.
        if (json.has("photos")) {
            JSONArray jArr = json.getJSONArray("photos");
            // Reads up to three entries; slots without an entry get "" for path and id.
            // Extra entries are ignored.
            for (int i=0; i<COLUMNS_PHOTO.length; i++) {
                JSONObject item = i < jArr.length() ? jArr.getJSONObject(i) : new JSONObject();
                String photo = JSONUtils.getString(item, "photo", "");
                String photoid = JSONUtils.getString(item, "photoid", "");
                values.put(COLUMNS_PHOTO[i], photo);
                values.put(COLUMNS_PHOTO_ID[i], photoid);
            }
        } else {
            // Without a "photos" key the paths are "" but the ids are stored as the integer 0,
            // whereas the branch above stores ids as strings.
            for (int i=0; i<COLUMNS_PHOTO.length; i++) {
                values.put(COLUMNS_PHOTO[i], "");
                values.put(COLUMNS_PHOTO_ID[i], 0);
            }
        }

        return values;
    }
}
