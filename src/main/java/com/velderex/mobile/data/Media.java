/*
 * Maps JSON media posts to ContentValues rows keyed by COLUMNS, plus article fields taken from a
 * nested JSON string. fromJSONArray gives each element a row id from its page position and passes
 * it to fromJSONObject. fromJSONObject fills every column, patches uploader, username, subscribed
 * and media, and flattens any article. fromJSONObjectFeedDetail is a separate path that puts a
 * fixed set of keys with its own defaults. FollowingFeed and MarketPlace reuse all of this under
 * their own URIs.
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

public class Media extends VeldeRexData implements BaseColumns {
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("media").build();

	// columns
	public static final String[] COLUMNS = { _ID, "media", "title", "viewed",
			"devType", "created", "photoid", "uploader", "name", "username",
			"avatar", "verified", "promoted", "venue", "allow_comment",
			"allow_unlike", "share_locked", "allow_repost", "repost", "rank",
			"comment_list", "last_comment", "last_like", "like_list",
			"is_like", "tagged", "frame", "filter", "pattern", "stamp",
			"photo_tags", "followed", "market", "link", "action",
			"promotedDetails", "status_request", "is_private", "desc",
			"featured", "subscribed", "video", "type", "rcm", "camera360", "mute" };

	/**
	 * Most article keys are stored under their own names; the article_ ones are overridden with
	 * values read from the shorter JSON keys title, desc, created, link and action.
	 */
	public static final String[] COLUMNS_ARTICLE = { "id", "html", "source",
			"article_link", "article_title", "article_action", "photo",
			"related", "relateds", "catid", "article_desc", "category",
			"contents", "article_created", "ads", "shortDesc" };

	/**
	 * Appends the id as the last path segment of CONTENT_URI.
	 */
	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	public static List<ContentValues> fromJSONArray(JSONArray arrObj,
			long pageNo, String subscribed, String groupIds) {
		List<ContentValues> lstVal = new ArrayList<ContentValues>();
		for (int i = 0; i < arrObj.length(); i++) {
			try {
				// A negative pageNo is passed through, so _ID comes from photoid. Otherwise _ID is
				// i + pageNo + 1: pageNo 20 gives 21, 22 and 23 for the first three elements. A
				// skipped element leaves a gap in that numbering.
				lstVal.add(fromJSONObject(arrObj.getJSONObject(i),
						(pageNo < 0 ? pageNo : i + pageNo + 1), false,
						subscribed, groupIds));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lstVal;
	}

	public static ContentValues fromJSONObject(JSONObject obj,
			long defaultVal, boolean isResubcribe, String subscribed,
			String groupIds) throws JSONException {
		ContentValues val = new ContentValues();

		// When isResubcribe is true, _ID is left out entirely. Otherwise a negative defaultVal
		// takes _ID from photoid, with 0 passed as its default, and any other value is used as is.
		if (!isResubcribe)
			val.put(_ID, (defaultVal < 0 ? JSONUtils.getLong(obj, "photoid",
					0) : defaultVal));

		for (int i = 1; i < COLUMNS.length; i++) {
			String value = "";
			value = JSONUtils.getString(obj, COLUMNS[i], "");
			// An empty uploader falls back to the userid field.
			if (COLUMNS[i].equals("uploader") && value.equals(""))
				value = JSONUtils.getString(obj, "userid", "");
			// A non-empty subscribed argument replaces the JSON username; fromJSONArray passes the
			// same value for every row in the batch.
			if (COLUMNS[i].equals("username") && subscribed != null
					&& !subscribed.equals(""))
				value = subscribed;
			val.put(COLUMNS[i], value);
		}

		// A non-null groupIds overwrites the subscribed value the loop just read from the JSON,
		// even when groupIds is empty.
		if (groupIds != null)
			val.put("subscribed", groupIds);

		// With no media value, a JSON object built from the separate thumb, photo and video keys
		// is serialised into media instead.
		if (JSONUtils.getString(obj, "media", "").equals(""))
		{
			JSONObject objMedia=new JSONObject();
			String thumb = JSONUtils.getString(obj, "thumb", "");
			String photo=JSONUtils.getString(obj, "photo", "");
			String video=JSONUtils.getString(obj, "video", "");
			objMedia.put("thumb", thumb);
			objMedia.put("photo", photo);
			objMedia.put("video", video);
			
			val.put("media",objMedia.toString());
		}
		
		// Only an article string that begins with { and ends with } is parsed. A parse failure
		// throws JSONException out of this method, which drops the whole post in fromJSONArray.
		String article = JSONUtils.getString(obj, "article", null);
		if (article != null && article.startsWith("{") && article.endsWith("}")) {
			JSONObject objArticle = new JSONObject(article);
			for (int i = 0; i < COLUMNS_ARTICLE.length; i++) {
				val.put(COLUMNS_ARTICLE[i],
						JSONUtils.getString(objArticle, COLUMNS_ARTICLE[i], ""));
				// html is blanked right after being copied, so this path never stores it, unlike
				// fromJSONObjectFeedDetail.
				if (COLUMNS_ARTICLE[i].equals("html"))
					val.put(COLUMNS_ARTICLE[i], "");
				if (COLUMNS_ARTICLE[i].equals("article_title"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "title", ""));
				if (COLUMNS_ARTICLE[i].equals("article_desc"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "desc", ""));
				if (COLUMNS_ARTICLE[i].equals("article_created"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "created", ""));
				if (COLUMNS_ARTICLE[i].equals("article_link"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "link", ""));
				if (COLUMNS_ARTICLE[i].equals("article_action"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "action", ""));
			}
		}
		
		// The group key is stored as groupcol, which is not in COLUMNS, so it is added outside the
		// loop.
		val.put("groupcol",JSONUtils.getString(obj, "group", ""));
		
		return val;
	}

	/**
	 * This path puts only the listed keys, does not build media and keeps the article html. It
	 * reads photoid with getLong, so a missing photoid throws when defaultVal is negative.
	 */
	public static ContentValues fromJSONObjectFeedDetail(JSONObject obj,
			long defaultVal, boolean isResubcribe) throws JSONException {
		ContentValues val = new ContentValues();

		if (!isResubcribe)
			val.put(_ID, (defaultVal < 0 ? obj.getLong("photoid") : defaultVal));
		val.put("media", JSONUtils.getString(obj, "media", ""));
		val.put("title", JSONUtils.getString(obj, "title", ""));
		val.put("viewed", JSONUtils.getString(obj, "viewed", ""));
		val.put("devType", JSONUtils.getString(obj, "devType", ""));
		val.put("created", JSONUtils.getString(obj, "created", ""));
		val.put("photoid", JSONUtils.getString(obj, "photoid", ""));
		val.put("name", JSONUtils.getString(obj, "name", ""));
		val.put("username", JSONUtils.getString(obj, "username", ""));
		val.put("avatar", JSONUtils.getString(obj, "avatar", ""));
		val.put("verified", JSONUtils.getString(obj, "verified", ""));
		val.put("promoted", JSONUtils.getString(obj, "promoted", ""));
		// allow_comment and allow_unlike default to "1" here, and subscribed and type below
		// default to "0", instead of "".
		val.put("allow_comment", JSONUtils.getString(obj, "allow_comment", "1"));
		val.put("allow_unlike", JSONUtils.getString(obj, "allow_unlike", "1"));
		val.put("share_locked", JSONUtils.getString(obj, "share_locked", ""));
		val.put("allow_repost", JSONUtils.getString(obj, "allow_repost", ""));
		val.put("repost", JSONUtils.getString(obj, "repost", ""));
		val.put("rank", JSONUtils.getString(obj, "rank", ""));
		// comment_list and last_comment are read from the differently named JSON keys
		// comment_count and comment.
		val.put("comment_list", JSONUtils.getString(obj, "comment_count", ""));
		val.put("last_comment", JSONUtils.getString(obj, "comment", ""));
		val.put("last_like", JSONUtils.getString(obj, "last_like", ""));
		val.put("like_list", JSONUtils.getString(obj, "like_list", ""));
		val.put("is_like", JSONUtils.getString(obj, "is_like", ""));
		val.put("tagged", JSONUtils.getString(obj, "tagged", ""));
		val.put("followed", JSONUtils.getString(obj, "followed", ""));
		val.put("market", JSONUtils.getString(obj, "market", ""));
		val.put("uploader", JSONUtils.getString(obj, "uploader", ""));
		val.put("photo_tags", JSONUtils.getString(obj, "photo_tags", ""));

		val.put("subscribed", JSONUtils.getString(obj, "subscribed", "0"));
		val.put("type", JSONUtils.getString(obj, "type", "0"));
		val.put("groupcol", JSONUtils.getString(obj, "group", ""));
		val.put("camera360", JSONUtils.getString(obj, "camera360", ""));
		val.put("promotedDetails", JSONUtils.getString(obj, "promotedDetails", ""));

		String article = JSONUtils.getString(obj, "article", null);
		// Same article flattening as fromJSONObject, except that html is kept.
		if (article != null && article.startsWith("{") && article.endsWith("}")) {
			JSONObject objArticle = new JSONObject(article);
			for (int i = 0; i < COLUMNS_ARTICLE.length; i++) {
				val.put(COLUMNS_ARTICLE[i],
						JSONUtils.getString(objArticle, COLUMNS_ARTICLE[i], ""));
				if (COLUMNS_ARTICLE[i].equals("article_title"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "title", ""));
				if (COLUMNS_ARTICLE[i].equals("article_desc"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "desc", ""));
				if (COLUMNS_ARTICLE[i].equals("article_created"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "created", ""));
				if (COLUMNS_ARTICLE[i].equals("article_link"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "link", ""));
				if (COLUMNS_ARTICLE[i].equals("article_action"))
					val.put(COLUMNS_ARTICLE[i],
							JSONUtils.getString(objArticle, "action", ""));
			}
		}

		return val;
	}
}
