/*
 * Turns board JSON into ContentValues rows for the "board" URI and, as a side effect of
 * conversion, flags old boards as read in the app singleton. fromJSONArray feeds each object to
 * fromJSONObject, which stores the numeric _id and copies the remaining columns as strings. It
 * then parses "date" with the adapter's API format to decide the read flag, so VeldeRexApp must be
 * available before conversion runs.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.adapter.BoardsAdapter;
import com.velderex.mobile.utils.JSONUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Board extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("board").build();

    public static final String COLUMNS[] = {
            _ID,
            "date",
            "title",
            "thumb",
            "image",
            "message",
            "messagehtml",
            "action",
            "actioncaption",
            "actionfooter",
            "actionid",
            "actionurl"
    };

    public Board() {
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
        // Non-object elements are skipped, so the list may be shorter than the input.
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

        // Unlike the other columns, _id is read from the JSON as an int with 0 as the fallback;
        // the same value is the key later passed to setReadedBoard.
        int boardId = JSONUtils.getInt(json, COLUMNS[0], 0);
        values.put(COLUMNS[0], boardId);
        
        for (int i=1; i<COLUMNS.length; i++) {
            String value = JSONUtils.getString(json, COLUMNS[i], "");
            values.put(COLUMNS[i], value);
        }
        
        // boards older than 30 days are marked as read
        try {
            Date myDate = BoardsAdapter.apiDateTimeFormat.parse(JSONUtils.getString(json, "date", ""));
            Calendar cal = Calendar.getInstance();
            cal.setTime(myDate);
            // Integer division floors to whole days: a board dated 31 days and 5 hours ago gives
            // 31 and is marked, while one 30 days and 23 hours old gives 30 and is not.
            long daysElapsed = (System.currentTimeMillis() - cal.getTimeInMillis()) / (24 * 60 * 60 * 1000);
            if (daysElapsed > 30) {
                VeldeRexApp.getInstance().setReadedBoard(boardId);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return values;
    }
}
