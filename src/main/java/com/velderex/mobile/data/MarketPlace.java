/*
 * Gives marketplace items their own marketp content URI, while the column list and JSON parsing
 * are inherited unchanged from Media.
 */
package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class MarketPlace extends Media implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("marketp").build();

	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}
}
