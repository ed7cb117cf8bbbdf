/*
 * Declares the provider URI under the "activities" path and the column names of recent activity
 * rows. The names are split into activity columns and user columns, and no JSON parsing happens
 * here.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class RecentActivities extends VeldeRexData implements BaseColumns {

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("activities").build();

    public static final String[] COLUMNS = {
            BaseColumns._ID, "event","photoid","thumb"
    };

    public static final String[] COLUMNS_USER = {
            "userid","avatar", "name","username","following"
    };

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }
}
