package com.velderex.mobile.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Media table holding stories.
 */
public class Story extends Media implements BaseColumns {

	/**
	 * The content Uri of this table. All operations should use this Uri when
	 * querying this table.
	 */
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("story").build();

	/**
	 * Appends the id as the last path segment. For example, 7 gives CONTENT_URI followed by /7.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

}
