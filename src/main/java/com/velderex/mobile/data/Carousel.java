/*
 * Carousel rows reuse Media's columns and conversion, and differ only by the "carousel" content
 * URI and its per-id Uri builder.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class Carousel extends Media implements BaseColumns {
    public static final Uri CONTENT_URI =
            BASE_CONTENT_URI.buildUpon().appendPath("carousel").build();

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }
}
