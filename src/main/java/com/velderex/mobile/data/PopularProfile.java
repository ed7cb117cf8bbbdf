/*
 * Reuses Media's row layout for popular profile media, adding only a provider URI under the
 * "popularprofile" path and a row id helper.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class PopularProfile extends Media implements BaseColumns{

    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("popularprofile").build();

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }
}
