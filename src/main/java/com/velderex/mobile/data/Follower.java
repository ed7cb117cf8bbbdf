/*
 * Holds the "follower" content URI, a per-id Uri builder and the column list, which matches
 * Following's list column for column and in the same order.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class Follower extends VeldeRexData implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("follower").build();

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


    public Follower() {
        super();
    }

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }
}
