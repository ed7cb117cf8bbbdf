/*
 * Holds the content provider base URI from which the data classes build their table URIs.
 */
package com.velderex.mobile.data;

import android.net.Uri;

public class VeldeRexData {
    public static final Uri BASE_CONTENT_URI =
        Uri.parse("content://com.velderex.mobile.contentprovider");
}
