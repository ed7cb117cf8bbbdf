/*
 * Reuses Media's row layout for the popular feed, adding only its provider URI under the "popular"
 * path and a helper that appends a row id.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class PopularFeed extends Media implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("popular").build();

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

}
