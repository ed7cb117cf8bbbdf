/*
 * Exposes one SQLite database, opened through VeldeRexDBHelper, to content resolvers under a
 * single authority, and maps each URI path to a table. A static UriMatcher turns an incoming URI
 * into an integer code. The query, insert, update, delete and getType methods each switch on that
 * code to pick a table and, in query, an optional row filter. Collection URIs address a whole
 * table, while numeric item URIs add a row filter in query, are written to the parent table by
 * some insert cases, and are matched by no case in delete or update. Each insert, update and
 * delete that returns notifies observers of the request URI, and applyBatch runs a list of
 * operations inside one transaction that those calls join.
 */
package com.velderex.mobile.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.velderex.mobile.photobooth.data.YoyoFrameData;
import com.velderex.mobile.photobooth.data.YoyoStickerGifData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The helper field set in onCreate is the only per-instance state; the matcher is static and
 * shared, and every public method reads both, so onCreate must have run before any of them.
 */
public class VeldeRexContentProvider extends ContentProvider {
	
	private final String LOG_TAG = VeldeRexContentProvider.class
			.getSimpleName();
	// The URI Matcher used by this content provider.
	public static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Null until onCreate. Each method asks the helper for a database on every call instead of
	 * holding one. SQLiteOpenHelper returns its cached open database, so the insert, update and
	 * delete calls made from inside applyBatch reach the same connection and its open transaction.
	 */
	private VeldeRexDBHelper mOpenHelper;


	/**
	 * These are the codes sUriMatcher returns. Most item codes are the collection code with a 1
	 * appended, such as 100 and 1001 or 130 and 1301. Every code must differ from all the others,
	 * because equal values used as labels in one switch would not compile and the matcher could
	 * not tell the paths apart.
	 */
	static final int MEDIA = 100;
	static final int MEDIA_ID = 1001;
	static final int USER = 200;
	static final int USER_ID = 2001;
	/**
	 * EXPLORE has no item code, so a URI such as explore/5 matches nothing and falls to each
	 * method's default branch.
	 */
	static final int EXPLORE = 103;
	static final int POPULAR = 101;
	static final int POPULAR_PHOTO_ID = 1011;	
	static final int FOLLOWING_FEED = 102;
	static final int FOLLOWING_PHOTO_ID = 1021;
	static final int CONTEST = 300;	
	static final int CONTEST_ID = 3001;
	static final int OFFICIALACCOUNT = 400;
	static final int OFFICIALACCOUNT_ID = 4001;

	static final int COMMENT = 700;	
	static final int COMMENT_ID = 7001;

	/**
	 * The detail_like and detail_comment codes are registered and have MIME types, and delete
	 * handles their collection URIs. However, query, insert and update have no case for them, so
	 * those three methods treat them like unmatched URIs.
	 */
	static final int DETAIL_LIKE = 500;
	static final int DETAIL_LIKE_ID = 5001;
	static final int DETAIL_COMMENT = 600;
	static final int DETAIL_COMMENT_ID = 6001;
	
	static final int PRIVATEMESSAGE = 800;
	static final int PRIVATEMESSAGE_ID = 8001;
	
	static final int DETAILMESSAGE = 900;
	static final int DETAILMESSAGE_ID = 9001;
	
	/**
	 * Here the plain pattern path takes the larger code 1101 and its category path takes 110, the
	 * reverse of the collection-then-item pattern above; the sticker pair below follows the same
	 * layout. Neither path has an item form.
	 */
	static final int PATTERN = 1101;
	static final int PATTERN_CATEGORY = 110;
		
	static final int STICKER = 1201;
	static final int STICKER_CATEGORY = 120;
	
	static final int BOARD = 130;
	static final int BOARD_ID = 1301;
	static final int LIKE = 150;
	static final int LIKE_ID = 1501;
	static final int MARKETP = 140;
	static final int MARKETP_ID = 1401;
	static final int SEARCHUSER = 160;
	static final int SEARCHUSER_ID = 1601;	
	static final int SEARCHHASTAGH = 170;
	static final int SEARCHHASTAGH_ID = 1701;
	static final int SEARCHPHOTO = 180;
	static final int SEARCHPHOTO_ID = 1801;	
	static final int SUGGESTEDUSER = 190;
	static final int SUGGESTEDUSER_ID = 1901;	
	static final int BLOCKEDLIST = 210;
	static final int BLOCKEDLIST_ID = 2101;
	static final int NOTIFICATION = 220;
	static final int NOTIFICATION_ID = 2201;
	static final int ACTIVITIES = 230;	
	static final int ACTIVITIES_ID = 2301;
	static final int POPULARPROFILE = 240;	
	static final int POPULARPROFILE_ID = 2401;
	static final int FOLLOWING = 250;	
	static final int FOLLOWING_ID = 2501;
	
	static final int MYFOLLOWING = 410;	
	static final int MYFOLLOWING_ID = 4101;
	
	static final int FOLLOWER = 260;	
	static final int FOLLOWER_ID = 2601;	
	static final int TRENDING = 270;	
	static final int TRENDING_ID = 2701;	
	static final int SHOPPACKAGE = 280;	
	static final int SHOPPACKAGE_ID = 2801;	
	static final int SHOPFRAME = 290;	
	static final int SHOPFRAME_ID = 2901;	
	static final int SHOPSTICKER = 310;	
	static final int SHOPSTICKER_ID = 3101;	
	static final int SHOPPATTERN = 320;	
	static final int SHOPPATTERN_ID = 3201;	
	static final int SHOPPACKAGEPREVIEW = 330;	
	static final int SHOPPACKAGEPREVIEW_ID = 3301;
	static final int SHOPMYFRAME = 340;	
	static final int SHOPMYFRAME_ID = 3401;
	static final int SHOPSTICKERDETAIL = 350;	
	static final int SHOPSTICKERDETAIL_ID = 3501;
	static final int CONTEST_FRAMES = 360;	
	static final int CONTEST_FRAMES_ID = 3601;
	
	static final int FB_FRIEND = 370;	
	static final int FB_FRIEND_ID = 3701;
	
	static final int MYFRAME = 380;	
	static final int MYFRAME_ID = 3801;	
	
	static final int MYPATTERN = 390;	
	static final int MYPATTERN_ID = 3901;	
	
	static final int TOPUPMC = 420;	
	static final int TOPUPMC_ID = 4201;	
	
	static final int FOLLOWINGACTIVITIES = 430;	
	static final int FOLLOWINGACTIVITIES_ID = 4301;
	
	static final int INTEREST = 440;	
	static final int INTEREST_ID = 4401;

	/**
	 * YOYOFRAME maps to the path frame_yoyo and YOYOFRAMEGIFDATA to yoyostickergifdata. Their row
	 * URIs are built by YoyoFrameData and YoyoStickerGifData from the photobooth data package, not
	 * by classes in this package.
	 */
	static final int YOYOFRAME = 550;
	static final int YOYOFRAME_ID = 5501;

	static final int YOYOFRAMEGIFDATA = 560;
	static final int YOYOFRAMEGIFDATA_ID = 5601;

	/**
	 * GROUP maps to the path tablegroup. GROUP_MESSAGE and GROUP_MEMBER have no item codes, so a
	 * URI such as group_message/7 does not match.
	 */
	static final int GROUP = 510;
	static final int GROUP_ID = 5101;

	static final int GROUP_MESSAGE = 520;

	static final int GROUP_MEMBER = 530;
	static final int SEARCHGROUP = 540;
	static final int SEARCHGROUP_ID = 5401;



	/**
	 * Runs once, during class initialisation, through the static field above. The root URI and any
	 * unregistered path match NO_MATCH, which is -1 and equals no code here, so every switch below
	 * sends them to its default. A "#" segment accepts only digits: board/42 yields BOARD_ID,
	 * while board/abc and board/42/x yield NO_MATCH.
	 */
	private static UriMatcher buildUriMatcher() {
		// All paths added to the UriMatcher have a corresponding code to return when a match is
		// found.  The code passed into the constructor represents the code to return for the root
		// URI.  It's common to use NO_MATCH as the code for this case.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The same authority text is written out again inside every MIME type string in getType.
		// Changing it here alone would leave those type strings naming a different authority.
		final String authority = "com.velderex.mobile.contentprovider";

		// For each type of URI you want to add, create a corresponding code.
		matcher.addURI(authority, "media", MEDIA);
		// Each "/#" registration is the item form of the path above it; query later reads the
		// number back with ContentUris.parseId, which takes the last path segment as a long.
		matcher.addURI(authority, "media" + "/#", MEDIA_ID);
		matcher.addURI(authority, "user", USER);
		matcher.addURI(authority, "user" + "/#", USER_ID);
		matcher.addURI(authority, "explore", EXPLORE);
		matcher.addURI(authority, "popular", POPULAR);
		matcher.addURI(authority, "popular" + "/#", POPULAR_PHOTO_ID);
		matcher.addURI(authority, "following_feed", FOLLOWING_FEED);
		matcher.addURI(authority, "following_feed" + "/#", FOLLOWING_PHOTO_ID);
		matcher.addURI(authority, "contest", CONTEST);
		matcher.addURI(authority, "contest"+ "/#", CONTEST_ID);
		matcher.addURI(authority, "officialaccount", OFFICIALACCOUNT);
		matcher.addURI(authority, "officialaccount"+ "/#", OFFICIALACCOUNT_ID);
		matcher.addURI(authority, "comment", COMMENT);
		matcher.addURI(authority, "comment"+ "/#", COMMENT_ID);
		
		matcher.addURI(authority, "detail_like", DETAIL_LIKE);
		matcher.addURI(authority, "detail_like"+ "/#", DETAIL_LIKE_ID);
		matcher.addURI(authority, "detail_comment", DETAIL_COMMENT);
		matcher.addURI(authority, "detail_comment"+ "/#", DETAIL_COMMENT_ID);
		
		matcher.addURI(authority, "privatemessage", PRIVATEMESSAGE);
		matcher.addURI(authority, "privatemessage"+ "/#", PRIVATEMESSAGE_ID);
		
		matcher.addURI(authority, "detailmessage", DETAILMESSAGE);
		matcher.addURI(authority, "detailmessage"+ "/#", DETAILMESSAGE_ID);
		
		// The pattern, pattern_category, sticker and sticker_category paths are registered without
		// an item form, so only their collections can match.
		matcher.addURI(authority, "pattern", PATTERN);
		matcher.addURI(authority, "pattern_category", PATTERN_CATEGORY);	
		
		matcher.addURI(authority, "sticker", STICKER);
		matcher.addURI(authority, "sticker_category", STICKER_CATEGORY);	
		
		matcher.addURI(authority, "board", BOARD);
		matcher.addURI(authority, "board"+ "/#", BOARD_ID);
		matcher.addURI(authority, "like", LIKE);
		matcher.addURI(authority, "like"+ "/#", LIKE_ID);
		matcher.addURI(authority, "marketp", MARKETP);
		matcher.addURI(authority, "marketp"+ "/#", MARKETP_ID);
		
		matcher.addURI(authority, "searchuser", SEARCHUSER);
		matcher.addURI(authority, "searchuser"+ "/#", SEARCHUSER_ID);
		matcher.addURI(authority, "searchhashtag", SEARCHHASTAGH);
		matcher.addURI(authority, "searchhashtag"+ "/#", SEARCHHASTAGH_ID);
		matcher.addURI(authority, "searchphoto", SEARCHPHOTO);
		matcher.addURI(authority, "searchphoto"+ "/#", SEARCHPHOTO_ID);	
		matcher.addURI(authority, "suggesteduser", SUGGESTEDUSER);
		matcher.addURI(authority, "suggesteduser"+ "/#", SUGGESTEDUSER_ID);	
		
		matcher.addURI(authority, "blockedlist", BLOCKEDLIST);
		matcher.addURI(authority, "blockedlist"+ "/#", BLOCKEDLIST_ID);
		
		matcher.addURI(authority, "notification", NOTIFICATION);
		matcher.addURI(authority, "notification"+ "/#", NOTIFICATION_ID);
		
		matcher.addURI(authority, "activities", ACTIVITIES);
		matcher.addURI(authority, "activities"+ "/#", ACTIVITIES_ID);	
		
		matcher.addURI(authority, "popularprofile", POPULARPROFILE);
		matcher.addURI(authority, "popularprofile"+ "/#", POPULARPROFILE_ID);	
				
		matcher.addURI(authority, "following", FOLLOWING);
		matcher.addURI(authority, "following"+ "/#", FOLLOWING_ID);
		
		matcher.addURI(authority, "myfollowing", MYFOLLOWING);
		matcher.addURI(authority, "myfollowing" + "/#", MYFOLLOWING_ID);
		
		matcher.addURI(authority, "follower", FOLLOWER);
		matcher.addURI(authority, "follower"+ "/#", FOLLOWER_ID);	
		
		matcher.addURI(authority, "trending", TRENDING);
		matcher.addURI(authority, "trending"+ "/#", TRENDING_ID);
		
		matcher.addURI(authority, "shoppackage", SHOPPACKAGE);
		matcher.addURI(authority, "shoppackage"+ "/#", SHOPPACKAGE_ID);			
		
		matcher.addURI(authority, "shopframe", SHOPFRAME);
		matcher.addURI(authority, "shopframe"+ "/#", SHOPFRAME_ID);
		
		matcher.addURI(authority, "shopsticker", SHOPSTICKER);
		matcher.addURI(authority, "shopsticker"+ "/#", SHOPSTICKER_ID);			
		
		matcher.addURI(authority, "shoppattern", SHOPPATTERN);
		matcher.addURI(authority, "shoppattern"+ "/#", SHOPPATTERN_ID);		
		
		matcher.addURI(authority, "shoppackagepreview", SHOPPACKAGEPREVIEW);
		matcher.addURI(authority, "shoppackagepreview"+ "/#", SHOPPACKAGEPREVIEW_ID);					
				
		matcher.addURI(authority, "shopmyframe", SHOPMYFRAME);
		matcher.addURI(authority, "shopmyframe"+ "/#", SHOPMYFRAME_ID);		
		
		matcher.addURI(authority, "shopstickerdetail", SHOPSTICKERDETAIL);
		matcher.addURI(authority, "shopstickerdetail"+ "/#", SHOPSTICKERDETAIL_ID);							
		
		matcher.addURI(authority, "contest_frames", CONTEST_FRAMES);
		matcher.addURI(authority, "contest_frames"+ "/#", CONTEST_FRAMES_ID);		
		
		matcher.addURI(authority, "fbfriend", FB_FRIEND);
		matcher.addURI(authority, "fbfriend"+ "/#", FB_FRIEND_ID);			
		
		matcher.addURI(authority, "myframe", MYFRAME);
		matcher.addURI(authority, "myframe"+ "/#", MYFRAME_ID);	
		
		matcher.addURI(authority, "mypattern", MYPATTERN);
		matcher.addURI(authority, "mypattern"+ "/#", MYPATTERN_ID);		
				
		matcher.addURI(authority, "topupmc", TOPUPMC);
		matcher.addURI(authority, "topupmc"+ "/#", TOPUPMC_ID);					
		
		matcher.addURI(authority, "followingactivities", FOLLOWINGACTIVITIES);
		matcher.addURI(authority, "followingactivities"+ "/#", FOLLOWINGACTIVITIES_ID);	
		
		matcher.addURI(authority, "interest", INTEREST);
		matcher.addURI(authority, "interest"+ "/#", INTEREST_ID);

		// The doupload, story, requestfollow, carousel and storycategory paths use literal codes
		// (450 to 490 and 4501 to 4901) in place of named constants. Every switch below repeats
		// the same literals, so a code changed here must also be changed in each switch.
		matcher.addURI(authority, "doupload", 450);
		matcher.addURI(authority, "doupload"+ "/#", 4501);

		matcher.addURI(authority, "story", 460);
		matcher.addURI(authority, "story"+ "/#", 4601);

		matcher.addURI(authority, "requestfollow", 470);
		matcher.addURI(authority, "requestfollow"+ "/#", 4701);

		matcher.addURI(authority, "carousel", 480);
		matcher.addURI(authority, "carousel"+ "/#", 4801);

		matcher.addURI(authority, "storycategory", 490);
		matcher.addURI(authority, "storycategory"+ "/#", 4901);

		// group_message is registered only as a collection, unlike most of the other paths in this
		// method.
		matcher.addURI(authority, "group_message", GROUP_MESSAGE);
		matcher.addURI(authority, "frame_yoyo", YOYOFRAME);
		matcher.addURI(authority, "frame_yoyo" + "/#", YOYOFRAME_ID);
		matcher.addURI(authority, "yoyostickergifdata", YOYOFRAMEGIFDATA);
		matcher.addURI(authority, "yoyostickergifdata" + "/#", YOYOFRAMEGIFDATA_ID);
		matcher.addURI(authority, "tablegroup", GROUP);
		matcher.addURI(authority, "tablegroup" + "/#", GROUP_ID);
		matcher.addURI(authority, "group_member", GROUP_MEMBER);
		matcher.addURI(authority, "searchgroup", SEARCHGROUP);
		matcher.addURI(authority, "searchgroup" + "/#", SEARCHGROUP_ID);

		return matcher;
	}
	/**
	 * Only constructs the helper. SQLiteOpenHelper opens or creates the database file lazily, on
	 * the first getReadableDatabase or getWritableDatabase call, so any schema work happens then.
	 * Returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new VeldeRexDBHelper(getContext());
		return true;
	}

	/**
	 * Runs every operation against this provider inside one transaction on the shared writable
	 * database. The insert, update and delete calls made by operation.apply fetch the same
	 * connection from the helper, so their writes commit or roll back together. Each of those
	 * calls still sends its own notifyChange while the transaction is open, before the commit.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// One slot per operation, filled in list order. Later operations can read earlier slots as
		// back-references through the results array passed to apply.
		ContentProviderResult[] results = new ContentProviderResult[operations.size()];
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// beginTransaction opens an exclusive transaction, so other connections cannot write until
		// endTransaction in the finally block.
		db.beginTransaction();
		try {
			int i = 0;
			for (ContentProviderOperation operation : operations) {
				// Java evaluates the array index before the right-hand side, so i has already been
				// incremented when it is passed to apply. Trace: the first operation is stored in
				// results[0] and receives 1, and the second is stored in results[1] and receives
				// 2.
				results[i++] = operation.apply(this, results, i);
			}
			// Reached only when every operation returned normally. Any exception skips this line,
			// so the endTransaction call below rolls the whole batch back rather than keeping the
			// operations that had already run.
			db.setTransactionSuccessful();
		} catch (OperationApplicationException ex) {
			new StringBuilder().append("batch failed: ").append(ex.getLocalizedMessage()).toString();
			throw ex;
		} finally {
			// In finally so the transaction always closes. It commits if setTransactionSuccessful
			// ran and rolls back otherwise. Any exception, including
			// OperationApplicationException, still propagates after the rollback.
			db.endTransaction();
		}
		// Returned only after a commit, with one result per operation in the order given.
		return results;
	}

	/**
	 * Inserts one row into the table chosen by the URI code. It returns the new row's URI, built
	 * by that table's buildUri from the SQLite row id, or null. Collection URIs are the main
	 * entry; a few item URIs are also accepted and write to the same table, and the number in
	 * their path plays no part.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues value) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The code decides the table; the content values go to SQLite unchanged, with no column
		// checks here.
		final int match = sUriMatcher.match(uri);
		
		Uri returnUri;

		// Holds the SQLite row id on success, -1 on an SQLite failure, or 0 when the URI matched
		// no case.
		long _id;
		switch (match) {
		case MEDIA: {
			// SQLiteDatabase.insert returns -1 instead of throwing on a constraint or SQL error.
			// With a null nullColumnHack, empty values cannot form a row, so empty input also ends
			// in -1 and a null URI.
			_id = db.insert("media", null, value);
			// A successful insert gives an id above zero, so this test separates success from the
			// -1 failure. Example: an insert on the media path that gets row id 12 returns
			// Media.buildUri(12).
			if (_id > 0)
				returnUri = Media.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case USER: {
			_id = db.insert("user", null, value);
			if (_id > 0)
				returnUri = User.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		// The same three steps repeat in every case below: insert into the table named for the
		// path, test the id, and build the row URI with that table's own class.
		case EXPLORE: {
			_id = db.insert("explore", null, value);
			if (_id > 0)
				returnUri = ExploreFeed.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case POPULAR: {
			_id = db.insert("popular", null, value);
			if (_id > 0)
				returnUri = PopularFeed.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case FOLLOWING_FEED: {
			_id = db.insert("following_feed", null, value);
			if (_id > 0)
				returnUri = FollowingFeed.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case CONTEST: {
			_id = db.insert("contest", null, value);
			if ( _id > 0 )
				returnUri = Contest.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case OFFICIALACCOUNT: {
			_id = db.insert("officialaccount", null, value);
			if ( _id > 0 )
				returnUri = OfficialAccount.buildUri(_id);
			else
				returnUri = null;
			break;
		}		
		case COMMENT:{
			_id = db.insert("comment", null, value);
			if ( _id > 0 )
				returnUri = Comment.buildUri(_id);
			else
				returnUri = null;
			break;
		}	
		case PRIVATEMESSAGE: {
			_id = db.insert("privatemessage", null, value);
			if (_id > 0)
				returnUri = PrivateMessage.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case DETAILMESSAGE: {
			_id = db.insert("detailmessage", null, value);
			if (_id > 0)
				returnUri = DetailMessage.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		
		case PATTERN: {
			_id = db.insert("pattern", null, value);
			if (_id > 0)
				returnUri = Pattern.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case PATTERN_CATEGORY: {
			_id = db.insert("pattern_category", null, value);
			if (_id > 0)
				returnUri = PatternCategory.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case STICKER: {
			_id = db.insert("sticker", null, value);
			if (_id > 0)
				returnUri = Sticker.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case STICKER_CATEGORY: {
			_id = db.insert("sticker_category", null, value);
			if (_id > 0)
				returnUri = StickerCategory.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case BOARD: {
			_id = db.insert("board", null, value);
			if (_id > 0)
				returnUri = Board.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		// The table is named like, which is also an SQL keyword; SQLiteDatabase.insert quotes
		// nothing, so how the name resolves is left to SQLite.
		case LIKE: {
			_id = db.insert("like", null, value);
			if (_id > 0)
				returnUri = Like.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case MARKETP: {
			_id = db.insert("marketp", null, value);
			if (_id > 0)
				returnUri = MarketPlace.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SEARCHUSER: {
			_id = db.insert("searchuser", null, value);
			if (_id > 0)
				returnUri = SearchUser.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SEARCHHASTAGH: {
			_id = db.insert("searchhashtag", null, value);
			if (_id > 0)
				returnUri = SearchHastagh.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SEARCHPHOTO: {
			_id = db.insert("searchphoto", null, value);
			if (_id > 0)
				returnUri = SearchPhoto.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		
		case SUGGESTEDUSER: {
			_id = db.insert("suggesteduser", null, value);
			if (_id > 0)
				returnUri = SuggestedUser.buildUri(_id);
			else
				returnUri = null;
			break;
		}

		case BLOCKEDLIST: {
			_id = db.insert("blockedlist", null, value);
			if (_id > 0)
				returnUri = BlockedList.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case NOTIFICATION: {
			_id = db.insert("notification", null, value);
			if (_id > 0)
				returnUri = Notification.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case ACTIVITIES: {
			_id = db.insert("activities", null, value);
			if (_id > 0)
				returnUri = RecentActivities.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		
		case POPULARPROFILE: {
			_id = db.insert("popularprofile", null, value);
			if (_id > 0)
				returnUri = PopularProfile.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case FOLLOWING: {
			_id = db.insert("following", null, value);
			if (_id > 0)
				returnUri = Following.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case MYFOLLOWING: {
			_id = db.insert("myfollowing", null, value);
			if (_id > 0)
				returnUri = MyFollowing.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case FOLLOWER: {
			_id = db.insert("follower", null, value);
			if (_id > 0)
				returnUri = Follower.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case TRENDING: {
			_id = db.insert("trending", null, value);
			if (_id > 0)
				returnUri = Trending.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPPACKAGE: {
			_id = db.insert("shoppackage", null, value);
			if (_id > 0)
				returnUri = ShopPackage.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPFRAME: {
			_id = db.insert("shopframe", null, value);
			if (_id > 0)
				returnUri = ShopFrame.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPSTICKER: {
			_id = db.insert("shopsticker", null, value);
			if (_id > 0)
				returnUri = ShopSticker.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPPATTERN: {
			_id = db.insert("shoppattern", null, value);
			if (_id > 0)
				returnUri = ShopPattern.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPPACKAGEPREVIEW: {
			_id = db.insert("shoppackagepreview", null, value);
			if (_id > 0)
				returnUri = ShopPackagePreview.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPMYFRAME: {
			_id = db.insert("shopmyframe", null, value);
			if (_id > 0)
				returnUri = ShopMyFrame.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SHOPSTICKERDETAIL: {
			_id = db.insert("shopstickerdetail", null, value);
			if (_id > 0)
				returnUri = ShopStickerDetail.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case CONTEST_FRAMES: {
			_id = db.insert("contest_frames", null, value);
			if (_id > 0)
				returnUri = ContestFrames.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case FB_FRIEND: {
			_id = db.insert("fbfriend", null, value);
			if (_id > 0)
				returnUri = FBFriend.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case MYFRAME: {
			_id = db.insert("myframe", null, value);
			if (_id > 0)
				returnUri = MyFrame.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case MYPATTERN: {
			_id = db.insert("mypattern", null, value);
			if (_id > 0)
				returnUri = MyPattern.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		// Both topupmc and topupmc/N insert into topupmc. Example: an insert on topupmc/9 creates
		// a new row whose id SQLite chooses, and the 9 is ignored. The following_activities,
		// interest, literal-code, group, searchgroup and yoyo cases below pair their codes the
		// same way.
		case TOPUPMC:
		case TOPUPMC_ID: {
			_id = db.insert("topupmc", null, value);
			if (_id > 0)
				returnUri = TopUpMC.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case FOLLOWINGACTIVITIES:
		case FOLLOWINGACTIVITIES_ID: {
			_id = db.insert("followingactivities", null, value);
			if (_id > 0)
				returnUri = FollowingActivities.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case INTEREST:
		case INTEREST_ID: {
			_id = db.insert("interest", null, value);
			if (_id > 0)
				returnUri = Interest.buildUri(_id);
			else
				returnUri = null;
			break;
		}

		// The literal codes 450 and 4501 are the doupload collection and item codes registered in
		// buildUriMatcher.
		case 450:
		case 4501: {
			_id = db.insert("doupload", null, value);
			if (_id > 0)
				returnUri = DoUpload.buildUri(_id);
			else
				returnUri = null;
			break;
		}

		case 460:
		case 4601: {
			_id = db.insert("story", null, value);
			if (_id > 0)
				returnUri = Story.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case 470:
		case 4701: {
			_id = db.insert("requestfollow", null, value);
			if (_id > 0)
				returnUri = RequestFollow.buildUri(_id);
			else
				returnUri = null;
			break;
		}

		case 480:
		case 4801: {
			_id = db.insert("carousel", null, value);
			if (_id > 0)
				returnUri = Carousel.buildUri(_id);
			else
				returnUri = null;
			break;
		}

		case 490:
		case 4901: {
			_id = db.insert("storycategory", null, value);
			if (_id > 0)
				returnUri = StoryCategory.buildUri(_id);
			else
				returnUri = null;
			break;
		}

		// This case and the searchgroup and yoyo cases below have no braces. That compiles because
		// _id and returnUri are declared before the switch, not inside a case block.
		case GROUP:
		case GROUP_ID:
			_id = db.insert("tablegroup", null, value);
			if (_id > 0)
				returnUri = Group.buildUri(_id);
			else
				returnUri = null;
			break;

		case GROUP_MESSAGE: {
			_id = db.insert("group_message", null, value);
			if (_id > 0)
				returnUri = GroupMessage.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case GROUP_MEMBER: {
			_id = db.insert("group_member", null, value);
			if (_id > 0)
				returnUri = GroupMember.buildUri(_id);
			else
				returnUri = null;
			break;
		}
		case SEARCHGROUP:
		case SEARCHGROUP_ID:

			_id = db.insert("searchgroup", null, value);
			if (_id > 0)
			    returnUri = SearchGroup.buildUri(_id);
			else
			    returnUri = null;
			break;


		// Row URIs for the two yoyo tables come from the photobooth data classes imported at the
		// top, not from this package.
		case YOYOFRAME:
		case YOYOFRAME_ID:
			_id = db.insert("frame_yoyo", null, value);
			if(_id > 0)
				returnUri = YoyoFrameData.buildUri(_id);
			else
				returnUri = null;
			break;

		case YOYOFRAMEGIFDATA:
		case YOYOFRAMEGIFDATA_ID:
			_id = db.insert("yoyostickergifdata", null, value);
			if(_id > 0)
				returnUri = YoyoStickerGifData.buildUri(_id);
			else
				returnUri = null;
			break;



		// Reached by unmatched URIs and by matched codes with no case here, such as media/5,
		// board/42, detail_like and detail_comment. Nothing is written. Setting _id to 0 keeps
		// this outcome apart from an SQLite failure, which leaves -1.
		default:
			_id = 0; 
			returnUri = null;
			break;
		}
		
		if ( _id == 0 )
		{
			new StringBuilder().append("Failed to insert row to : ").append(uri).toString();
		}

		// Notify changes
		getContext().getContentResolver().notifyChange(uri, null);

		// The result is null both for an SQLite failure and for an unmatched URI, and in both
		// cases observers of the request URI have already been notified. On success the
		// notification names the collection URI the caller passed, not the new row's URI.
		return returnUri;
	}

	/**
	 * Picks a table, and for item URIs a row filter, from the URI code, then runs the caller's
	 * projection, selection, arguments and sort order against it. The returned cursor watches the
	 * request URI for changes. Group-by, having and limit are always passed as null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A fresh builder per call; appendWhere text stays in this builder only, so filters never
		// carry over between queries.
		SQLiteQueryBuilder _qb = new SQLiteQueryBuilder();

		// Item URIs add a row filter and fall through to the table of their collection.
		switch (sUriMatcher.match(uri)) {
		case MEDIA: {
			_qb.setTables("media");
			break;
		}
		case USER: {
			_qb.setTables("user");
			break;
		}
		case EXPLORE: {
			_qb.setTables("explore");
			break;
		}
		case POPULAR: {
			_qb.setTables("popular");
			break;
		}
		case FOLLOWING_FEED: {
			_qb.setTables("following_feed");
			break;
		}		
		
		// contest/N is the one fall-through item case that filters on contestcategoryid instead of
		// _id. Example: contest/3 returns every contest row whose contestcategoryid is 3, which
		// may be zero rows or many, not the row with _id 3.
		case CONTEST_ID: {
			// No break, so control falls into CONTEST below to set the table. Adding a break here
			// would leave the builder with a filter but no table; removing the break under CONTEST
			// would run on into OFFICIALACCOUNT_ID.
			_qb.appendWhere("contestcategoryid" + "="+ ContentUris.parseId(uri));
		}
		case CONTEST: {
			_qb.setTables("contest");
			break;
		}
		
		case OFFICIALACCOUNT_ID: {
			// parseId returns the digits of the last segment as a long, and the matcher has
			// already accepted only digits there, so only a number is joined into the WHERE text.
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case OFFICIALACCOUNT: {
			_qb.setTables("officialaccount");
			break;
		}
		
		case COMMENT_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case COMMENT: {
			_qb.setTables("comment");
			break;
		}
		
		case PATTERN: {
			_qb.setTables("pattern");
			break;
		}
		case PATTERN_CATEGORY: {
			_qb.setTables("pattern_category");
			break;
		}
		case STICKER: {
			_qb.setTables("sticker");
			break;
		}
		case STICKER_CATEGORY: {
			_qb.setTables("sticker_category");
			break;
		}
		// Trace for board/42: the matcher returns BOARD_ID, this line appends _id=42, control
		// falls into BOARD, which sets the table board, and the break leaves the switch.
		case BOARD_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}		
		case BOARD: {
			_qb.setTables("board");
			break;
		}
		case LIKE_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}		
		case LIKE: {
			_qb.setTables("like");
			break;
		}
		case MARKETP_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case MARKETP: {
			_qb.setTables("marketp");
			break;
		}
		case SEARCHUSER_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}		
		case SEARCHUSER: {
			_qb.setTables("searchuser");
			break;
		}
		case SEARCHHASTAGH_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SEARCHHASTAGH: {
			_qb.setTables("searchhashtag");
			break;
		}
		case SEARCHPHOTO_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SEARCHPHOTO: {
			_qb.setTables("searchphoto");
			break;
		}
		case SUGGESTEDUSER_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SUGGESTEDUSER: {
			_qb.setTables("suggesteduser");
			break;
		}
		case BLOCKEDLIST_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case BLOCKEDLIST: {
			_qb.setTables("blockedlist");
			break;
		}
		case NOTIFICATION_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case NOTIFICATION: {
			_qb.setTables("notification");
			break;
		}
		
		case ACTIVITIES_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case ACTIVITIES: {
			_qb.setTables("activities");
			break;
		}
		case POPULARPROFILE_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case POPULARPROFILE: {
			_qb.setTables("popularprofile");
			break;
		}
		case FOLLOWING_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case FOLLOWING: {
			_qb.setTables("following");
			break;
		}
		
		case MYFOLLOWING_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case MYFOLLOWING: {
			_qb.setTables("myfollowing");
			break;
		}
		case FOLLOWER_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case FOLLOWER: {
			_qb.setTables("follower");
			break;
		}
		case TRENDING_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case TRENDING: {
			_qb.setTables("trending");
			break;
		}
		
		case SHOPPACKAGE_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPPACKAGE: {
			_qb.setTables("shoppackage");
			break;
		}
		case SHOPFRAME_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPFRAME: {
			_qb.setTables("shopframe");
			break;
		}
		case SHOPSTICKER_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPSTICKER: {
			_qb.setTables("shopsticker");
			break;
		}
		
		case SHOPPATTERN_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPPATTERN: {
			_qb.setTables("shoppattern");
			break;
		}
		
		case SHOPPACKAGEPREVIEW_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPPACKAGEPREVIEW: {
			_qb.setTables("shoppackagepreview");
			break;
		}
		case SHOPMYFRAME_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPMYFRAME: {
			_qb.setTables("shopmyframe");
			break;
		}
		case SHOPSTICKERDETAIL_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SHOPSTICKERDETAIL: {
			_qb.setTables("shopstickerdetail");
			break;
		}
		case CONTEST_FRAMES_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case CONTEST_FRAMES: {
			_qb.setTables("contest_frames");
			break;
		}
		
		case FB_FRIEND_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case FB_FRIEND: {
			_qb.setTables("fbfriend");
			break;
		}
		case MYFRAME_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case MYFRAME: {
			_qb.setTables("myframe");
			break;
		}
		case MYPATTERN_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case MYPATTERN: {
			_qb.setTables("mypattern");
			break;
		}
		
		case TOPUPMC_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case TOPUPMC: {
			_qb.setTables("topupmc");
			break;
		}
		
		case FOLLOWINGACTIVITIES_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case FOLLOWINGACTIVITIES: {
			_qb.setTables("followingactivities");
			break;
		}
		case INTEREST_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case INTEREST: {
			_qb.setTables("interest");
			break;
		}

		// Literal-code pairs follow the same fall-through rule: 4501 filters on _id and falls into
		// 450, which selects doupload; 4601 to 4901 do the same for their tables below.
		case 4501: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case 450: {

			_qb.setTables("doupload");
			break;
		}

		case 4601: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case 460: {

			_qb.setTables("story");
			break;
		}
		case 4701: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case 470: {

			_qb.setTables("requestfollow");
			break;
		}
		case 4801: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case 480: {

			_qb.setTables("carousel");
			break;
		}

		case 4901: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case 490: {

			_qb.setTables("storycategory");
			break;
		}

		case GROUP_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case GROUP: {
			_qb.setTables("tablegroup");
			break;
		}
		// group_message and group_member have only collection cases, because no item path is
		// registered for them.
		case GROUP_MESSAGE: {
			_qb.setTables("group_message");
			break;
		}
		case GROUP_MEMBER: {
			_qb.setTables("group_member");
			break;
		}
		case SEARCHGROUP_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case SEARCHGROUP: {
			_qb.setTables("searchgroup");
			break;
		}
		case YOYOFRAME_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case YOYOFRAME: {
			_qb.setTables("frame_yoyo");
			break;
		}
		case YOYOFRAMEGIFDATA_ID: {
			_qb.appendWhere("_id" + "="+ ContentUris.parseId(uri));
		}
		case YOYOFRAMEGIFDATA: {
			_qb.setTables("yoyostickergifdata");
			break;
		}

		case PRIVATEMESSAGE_ID: {
			_qb.appendWhere("_id"+ "="+ ContentUris.parseId(uri));
		}
		case PRIVATEMESSAGE: {
			_qb.setTables("privatemessage");
			break;
		}

		case DETAILMESSAGE_ID: {
			_qb.appendWhere("_id"+ "="+ ContentUris.parseId(uri));
		}
		case DETAILMESSAGE: {
			_qb.setTables("detailmessage");
			break;
		}

		// media/N filters on photoid instead of _id and sets its table itself before break, so it
		// does not rely on fall-through. POPULAR_PHOTO_ID and FOLLOWING_PHOTO_ID below do the same
		// for popular and following_feed. Example: media/77 returns media rows whose photoid is
		// 77.
		case MEDIA_ID: {
			_qb.appendWhere("photoid" + "="
					+ ContentUris.parseId(uri));
			_qb.setTables("media");
			break;
		}
		// The table is set before the filter here and after it in the neighbouring cases. The
		// order makes no difference, because the builder keeps both until the query runs.
		case USER_ID: {
			_qb.setTables("user");
			_qb.appendWhere("_id" + "="
					+ ContentUris.parseId(uri));
			break;
		}
		case POPULAR_PHOTO_ID: {
			_qb.appendWhere("photoid"
					+ "=" + ContentUris.parseId(uri));
			_qb.setTables("popular");
			break;
		}
		case FOLLOWING_PHOTO_ID: {
			_qb.appendWhere("photoid"
					+ "=" + ContentUris.parseId(uri));
			_qb.setTables("following_feed");
			break;
		}
		// Unmatched URIs, and matched codes with no case here such as detail_like, pattern items
		// and explore items, leave the builder with no table and no filter.
		default:
		}

		// Reads go through the same helper. SQLiteOpenHelper normally returns the already open
		// writable database for this call.
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		String _sql = _qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null);

		new StringBuilder().append("sql:").append(_sql).append(", args:")
		.append(Arrays.toString(selectionArgs)).toString();

		// The builder wraps each part in parentheses and joins the appendWhere text to the
		// caller's selection with AND. Example: board/42 with selection "x=?" and argument "5"
		// runs WHERE (_id=42) AND (x=?) with 5 bound to the placeholder. With a null selection
		// only the path filter applies, and collection URIs with a null selection return the whole
		// table.
		Cursor c = _qb.query(db, projection, selection,
				selectionArgs, null, null, sortOrder, null);
		// The cursor registers for the exact URI the caller used, so a notifyChange from insert,
		// update or delete on that URI marks it for re-query. The caller owns the cursor and must
		// close it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Reports a MIME type for every registered path: cursor.dir for collections and cursor.item
	 * for numeric item paths. It is the only method here that throws for an unmatched URI; the
	 * others return null or 0 instead.
	 */
	@Override
	public String getType(Uri uri) {

		// Use the Uri Matcher to determine what kind of URI this is.
		final int match = sUriMatcher.match(uri);

		switch (match) {
		case MEDIA:{
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/media";
		}
		// The type strings are returned exactly as written. Some item types end in "/#", such as
		// user, popular and board, and others do not, such as media and officialaccount, so a
		// caller comparing types must use the exact string from this switch.
		case MEDIA_ID: {
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/media";
		}
		case USER: {
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/user";
		}
		case USER_ID: {
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/user/#";
		}
		case EXPLORE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/explore";
		case POPULAR:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/popular";
		case POPULAR_PHOTO_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/popular/#";
		case FOLLOWING_FEED:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/following_feed";
		case FOLLOWING_PHOTO_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/following_feed/#";
		case CONTEST:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/contest";
		case CONTEST_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/contest/#";
		case OFFICIALACCOUNT:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/officialaccount";
		case OFFICIALACCOUNT_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/officialaccount";
		case DETAIL_LIKE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/detail_like";
		case DETAIL_LIKE_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/detail_like";
		case DETAIL_COMMENT:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/detail_comment";
		case DETAIL_COMMENT_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/detail_comment";
		case COMMENT:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/comment";
		case COMMENT_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/comment/#";
		case PRIVATEMESSAGE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/privatemessage";
		case PRIVATEMESSAGE_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/privatemessage";
		case DETAILMESSAGE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/detailmessage";
		case DETAILMESSAGE_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/detailmessage";
		case PATTERN:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/pattern";
		// pattern_category and the sticker paths report only collection types, matching the
		// collection-only registrations in buildUriMatcher.
		case PATTERN_CATEGORY:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/pattern_category";
		case STICKER:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/sticker";
		case STICKER_CATEGORY:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/sticker_category";
		case BOARD:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/board";
		case BOARD_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/board/#";
		case LIKE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/like";
		case LIKE_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/like/#";
		case MARKETP:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/marketp";
		case MARKETP_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/marketp/#";
		case SEARCHUSER:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/searchuser";
		case SEARCHUSER_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/searchuser";
		case SEARCHHASTAGH:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/searchhashtag";
		case SEARCHHASTAGH_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/searchhashtag";
		case SEARCHPHOTO:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/searchphoto";
		case SEARCHPHOTO_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/searchphoto";
		case SUGGESTEDUSER:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/suggesteduser";
		case SUGGESTEDUSER_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/suggesteduser/#";
		case BLOCKEDLIST:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/blockedlist";
		case BLOCKEDLIST_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/blockedlist";
		case NOTIFICATION:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/notification";
		case NOTIFICATION_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/notification";
			
		case ACTIVITIES:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/activities";
		case ACTIVITIES_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/activities";	
		
		case POPULARPROFILE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/popularprofile";
		case POPULARPROFILE_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/popularprofile/#";	
		
		case FOLLOWING:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/following";
		case FOLLOWING_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/following/#";	
		
		case FOLLOWER:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/follower";
		case FOLLOWER_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/follower/#";	
		
		case TRENDING:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/trending";
		case TRENDING_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/trending/#";			
		
		case SHOPPACKAGE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shoppackage";
		case SHOPPACKAGE_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shoppackage";			
		case SHOPFRAME:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shopframe";
		case SHOPFRAME_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shopframe";			
		case SHOPSTICKER:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shopsticker";
		case SHOPSTICKER_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shopsticker";			
		case SHOPPATTERN:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shoppattern";
		case SHOPPATTERN_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shoppattern";	
		
		case SHOPPACKAGEPREVIEW:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shoppackagepreview";
		case SHOPPACKAGEPREVIEW_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shoppackagepreview";		
		case SHOPMYFRAME:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shopmyframe";
		case SHOPMYFRAME_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shopmyframe";		
		case SHOPSTICKERDETAIL:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/shopstickerdetail";
		case SHOPSTICKERDETAIL_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/shopstickerdetail";		
		
		case CONTEST_FRAMES:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/contest_frames";
		case CONTEST_FRAMES_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/contest_frames/#";			
			
		case FB_FRIEND:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/fbfriend";
		case FB_FRIEND_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/fbfriend/#";			
		
		case MYFRAME:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/myframe";
		case MYFRAME_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/myframe";		
		
		case MYPATTERN:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/mypattern";
		case MYPATTERN_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/mypattern";	
			
		
		case TOPUPMC:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/topupmc";
		case TOPUPMC_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/topupmc";			
		
		case FOLLOWINGACTIVITIES:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/followingactivities";
		case FOLLOWINGACTIVITIES_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/followingactivities";	
			
		case MYFOLLOWING:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/myfollowing";
		case MYFOLLOWING_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/myfollowing/#";

		case INTEREST:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/interest";
		case INTEREST_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/interest/#";

		// The literal codes here pair with the same literals in buildUriMatcher: for example, 450
		// gives the doupload collection type and 4501 gives its item type.
		case 450:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/doupload";
		case 4501:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/doupload/#";

		case 460:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/story";
		case 4601:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/story/#";

		case 470:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/requestfollow";
		case 4701:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/requestfollow/#";

		case 480:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/carousel";
		case 4801:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/carousel/#";

		case 490:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/storycategory";
		case 4901:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/storycategory/#";

		case GROUP:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/tablegroup";
		case GROUP_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/tablegroup/#";
		// group_message and group_member report only collection types; no item form exists for
		// them.
		case GROUP_MESSAGE:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/group_message";
		case GROUP_MEMBER:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/group_member";

		case SEARCHGROUP:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/searchgroup";
		case SEARCHGROUP_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/searchgroup";

		case YOYOFRAME:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/frame_yoyo";
		case YOYOFRAME_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/frame_yoyo/#";

		case YOYOFRAMEGIFDATA:
			return "vnd.android.cursor.dir/com.velderex.mobile.contentprovider/yoyostickergifdata";
		case YOYOFRAMEGIFDATA_ID:
			return "vnd.android.cursor.item/com.velderex.mobile.contentprovider/yoyostickergifdata";
		// Every code registered in buildUriMatcher has a case above, so this branch is reached
		// only for NO_MATCH. Example: .../unknown or .../board/abc throws
		// UnsupportedOperationException with the URI in its message.
		default:

			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}
	
	/**
	 * Deletes from the table matched by a collection URI using only the caller's selection and
	 * arguments, and returns the count from SQLiteDatabase.delete. A null selection removes every
	 * row of that table. Item URIs have no cases here, so a single row must be picked through the
	 * selection, not through the path.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Stays 0 for any URI that reaches the default branch, so the caller cannot tell an
		// unmatched URI from a selection that matched no rows.
		int rowsDeleted = 0;
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		new StringBuilder().append("delete:").append(uri).append(", selection:").append(selection)
		.append(", args:").append(Arrays.toString(selectionArgs)).toString();

		// Only collection codes appear in this switch. Every matched path from media through
		// yoyostickergifdata has one, except that explore is listed but pattern and sticker items
		// are not registered at all.
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case MEDIA:
			rowsDeleted = db.delete("media",
					selection, selectionArgs);
			break;
		case USER:
			rowsDeleted = db.delete("user", selection, selectionArgs);
			break;
		case EXPLORE:
			rowsDeleted = db.delete(
					"explore", selection,
					selectionArgs);
			break;
		case POPULAR:
			rowsDeleted = db.delete(
					"popular", selection,
					selectionArgs);
			break;
		case FOLLOWING_FEED:
			rowsDeleted = db.delete(
					"following_feed", selection,
					selectionArgs);
			break;
		case COMMENT:
			rowsDeleted = db.delete(
					"comment", selection,
					selectionArgs);
			break;	
		// detail_like and detail_comment can be deleted here even though query, insert and update
		// have no case for them.
		case DETAIL_LIKE:
			rowsDeleted = db.delete(
					"detail_like", selection,
					selectionArgs);
			break;

		case PRIVATEMESSAGE:
			rowsDeleted = db.delete(
					"privatemessage", selection,
					selectionArgs);
			break;

		case DETAILMESSAGE:
			rowsDeleted = db.delete(
					"detailmessage", selection,
					selectionArgs);
			break;

		case DETAIL_COMMENT:
			rowsDeleted = db.delete(
					"detail_comment", selection,
					selectionArgs);
			break;
		case CONTEST:
			rowsDeleted = db.delete(
					"contest", selection,
					selectionArgs);
			break;	
		case OFFICIALACCOUNT:
			rowsDeleted = db.delete(
					"officialaccount", selection,
					selectionArgs);
			break;
		case PATTERN:
			rowsDeleted = db.delete(
					"pattern", selection,
					selectionArgs);
			break;
		case PATTERN_CATEGORY:
			rowsDeleted = db.delete(
					"pattern_category", selection,
					selectionArgs);
			break;
		case STICKER:
			rowsDeleted = db.delete(
					"sticker", selection,
					selectionArgs);
			break;
		case STICKER_CATEGORY:
			rowsDeleted = db.delete(
					"sticker_category", selection,
					selectionArgs);
			break;
		// Example: delete on the board path with selection "_id=?" and argument "42" removes that
		// row if it exists and returns 1, otherwise 0.
		case BOARD:
			rowsDeleted = db.delete(
					"board", selection,
					selectionArgs);
			break;
		case LIKE:
			rowsDeleted = db.delete(
					"like", selection,
					selectionArgs);
			break;
		case MARKETP:
			rowsDeleted = db.delete(
					"marketp", selection,
					selectionArgs);
			break;
		case SEARCHUSER:
			rowsDeleted = db.delete(
					"searchuser", selection,
					selectionArgs);
			break;
		case SEARCHHASTAGH:
			rowsDeleted = db.delete(
					"searchhashtag", selection,
					selectionArgs);
			break;
		case SEARCHPHOTO:
			rowsDeleted = db.delete(
					"searchphoto", selection,
					selectionArgs);
			break;
		case SUGGESTEDUSER:
			rowsDeleted = db.delete(
					"suggesteduser", selection,
					selectionArgs);
			break;
		case BLOCKEDLIST:
			rowsDeleted = db.delete(
					"blockedlist", selection,
					selectionArgs);
			break;
		case NOTIFICATION:
			rowsDeleted = db.delete(
					"notification", selection,
					selectionArgs);
			break;
		case ACTIVITIES:
			rowsDeleted = db.delete(
					"activities", selection,
					selectionArgs);
			break;
		case POPULARPROFILE:
			rowsDeleted = db.delete(
					"popularprofile", selection,
					selectionArgs);
			break;
		case FOLLOWING:
			rowsDeleted = db.delete(
					"following", selection,
					selectionArgs);
			break;
		case MYFOLLOWING:
			rowsDeleted = db.delete(
					"myfollowing", selection,
					selectionArgs);
			break;
		case FOLLOWER:
			rowsDeleted = db.delete(
					"follower", selection,
					selectionArgs);
			break;
		case TRENDING:
			rowsDeleted = db.delete(
					"trending", selection,
					selectionArgs);
			break;
		case SHOPPACKAGE:
			rowsDeleted = db.delete(
					"shoppackage", selection,
					selectionArgs);
			break;
		case SHOPFRAME:
			rowsDeleted = db.delete(
					"shopframe", selection,
					selectionArgs);
			break;
		case SHOPSTICKER:
			rowsDeleted = db.delete(
					"shopsticker", selection,
					selectionArgs);
			break;
		case SHOPPATTERN:
			rowsDeleted = db.delete(
					"shoppattern", selection,
					selectionArgs);
			break;
		case SHOPPACKAGEPREVIEW:
			rowsDeleted = db.delete(
					"shoppackagepreview", selection,
					selectionArgs);
			break;
		case SHOPMYFRAME:
			rowsDeleted = db.delete(
					"shopmyframe", selection,
					selectionArgs);
			break;
		case SHOPSTICKERDETAIL:
			rowsDeleted = db.delete(
					"shopstickerdetail", selection,
					selectionArgs);
			break;
		case CONTEST_FRAMES:
			rowsDeleted = db.delete(
					"contest_frames", selection,
					selectionArgs);
			break;
		case FB_FRIEND:
			rowsDeleted = db.delete(
					"fbfriend", selection,
					selectionArgs);
			break;
		case MYFRAME:
			rowsDeleted = db.delete(
					"myframe", selection,
					selectionArgs);
			break;
		case MYPATTERN:
			rowsDeleted = db.delete(
					"mypattern", selection,
					selectionArgs);
			break;
		case TOPUPMC:
			rowsDeleted = db.delete(
					"topupmc", selection,
					selectionArgs);
			break;
		case FOLLOWINGACTIVITIES:
			rowsDeleted = db.delete(
					"followingactivities", selection,
					selectionArgs);
			break;
		case INTEREST:
			rowsDeleted = db.delete(
					"interest", selection,
					selectionArgs);
			break;
		// Literal codes 450 to 490 are the collection codes for doupload, story, requestfollow,
		// carousel and storycategory; their item codes 4501 to 4901 have no case here.
		case 450:
			rowsDeleted = db.delete(
					"doupload", selection,
					selectionArgs);
			break;

		case 460:
			rowsDeleted = db.delete(
					"story", selection,
					selectionArgs);
			break;
		case 470:
			rowsDeleted = db.delete(
					"requestfollow", selection,
					selectionArgs);
			break;

		case 480:
			rowsDeleted = db.delete(
					"carousel", selection,
					selectionArgs);
			break;

		case 490:
			rowsDeleted = db.delete(
					"storycategory", selection,
					selectionArgs);
			break;

		case GROUP_MESSAGE:
			rowsDeleted = db.delete(
					"group_message", selection,
					selectionArgs);
			break;
		case GROUP:
			rowsDeleted = db.delete(
					"tablegroup", selection,
					selectionArgs);
			break;
		case GROUP_MEMBER:
			rowsDeleted = db.delete(
					"group_member", selection,
					selectionArgs);
			break;

		case SEARCHGROUP:
			rowsDeleted = db.delete(
					"searchgroup", selection,
					selectionArgs);
			break;

		// frame_yoyo/# has no case here.
		case YOYOFRAME:
			rowsDeleted = db.delete(
					"frame_yoyo", selection,
					selectionArgs);
			break;

		case YOYOFRAMEGIFDATA:
			rowsDeleted = db.delete(
					"yoyostickergifdata", selection,
					selectionArgs);
			break;
		// Example: delete on board/42 matches BOARD_ID, which has no case, so nothing is removed
		// and 0 is returned. Observers of board/42 are still notified by the line below.
		default:
		}

		// Notify changes
		getContext().getContentResolver().notifyChange(uri, null);
		// Observers were notified whether or not any row was removed, since notifyChange above
		// runs unconditionally.
		return rowsDeleted;
	}

	/**
	 * Updates rows in the table matched by a collection URI, limited by the caller's selection and
	 * arguments, and returns the row count SQLite reports. This switch covers fewer tables than
	 * delete: contest, board, like, trending, the shop tables, privatemessage, detailmessage,
	 * myframe, mypattern and yoyostickergifdata, among others, have no case. Those tables and all
	 * item URIs return 0 with nothing written.
	 */
	@Override
	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		final int match = sUriMatcher.match(uri);
		// Stays 0 for an unmatched URI, the same value a selection matching no rows produces.
		int rowsUpdated = 0;

		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// A null selection updates every row of the chosen table. ContentValues name the columns
		// to change, and the values are passed to SQLite unchecked.
		switch (match) {
		case MEDIA:
			rowsUpdated = db.update(
					"media", values, selection,
					selectionArgs);
			break;
		case EXPLORE:
			rowsUpdated = db.update(
					"explore", values,
					selection, selectionArgs);
			break;
		case USER:
			rowsUpdated = db.update(
					"user", values, selection,
					selectionArgs);
			break;
		case POPULAR:
			rowsUpdated = db.update(
					"popular", values,
					selection, selectionArgs);
			break;
		case FOLLOWING_FEED:
			rowsUpdated = db.update(
					"following_feed", values,
					selection, selectionArgs);
			break;
		case OFFICIALACCOUNT:
			rowsUpdated = db.update(
					"officialaccount", values,
					selection, selectionArgs);
			break;
		case COMMENT:
			rowsUpdated = db.update(
					"comment", values,
					selection, selectionArgs);
			break;
		case SEARCHUSER:
			rowsUpdated = db.update(
					"searchuser", values,
					selection, selectionArgs);
			break;
		case SEARCHHASTAGH:
			rowsUpdated = db.update(
					"searchhashtag", values,
					selection, selectionArgs);
			break;
		case SUGGESTEDUSER:
			rowsUpdated = db.update(
					"suggesteduser", values,
					selection, selectionArgs);
			break;
		case NOTIFICATION:
			rowsUpdated = db.update(
					"notification", values,
					selection, selectionArgs);
			break;
		case POPULARPROFILE:
			rowsUpdated = db.update(
					"popularprofile", values,
					selection, selectionArgs);
			break;
		case TOPUPMC:
			rowsUpdated = db.update(
					"topupmc", values,
					selection, selectionArgs);
			break;
		case INTEREST:
			rowsUpdated = db.update(
					"interest", values,
					selection, selectionArgs);
			break;
		// The literal codes 450 to 490 are the collection codes for doupload, story,
		// requestfollow, carousel and storycategory, as registered in buildUriMatcher.
		case 450:
			rowsUpdated = db.update(
					"doupload", values,
					selection, selectionArgs);
			break;

		case 460:
			rowsUpdated = db.update(
					"story", values,
					selection, selectionArgs);
			break;

		case 470:
			rowsUpdated = db.update(
					"requestfollow", values,
					selection, selectionArgs);
			break;

		case 480:
			rowsUpdated = db.update(
					"carousel", values,
					selection, selectionArgs);
			break;

		case 490:
			rowsUpdated = db.update(
					"storycategory", values,
					selection, selectionArgs);
			break;

		case GROUP:
			rowsUpdated = db.update(
					"tablegroup", values,
					selection, selectionArgs);
			break;

		case GROUP_MESSAGE:
			rowsUpdated = db.update(
					"group_message", values,
					selection, selectionArgs);
			break;

		case GROUP_MEMBER:
			rowsUpdated = db.update(
					"group_member", values,
					selection, selectionArgs);
			break;


		case SEARCHGROUP:
			rowsUpdated = db.update(
					"searchgroup", values,
					selection, selectionArgs);
			break;


		// Only the frame_yoyo collection is updated here; yoyostickergifdata and frame_yoyo/N fall
		// to the default branch.
		case YOYOFRAME:
			rowsUpdated = db.update(
					"frame_yoyo", values,
					selection, selectionArgs);
			break;


		// Unmatched and unlisted URIs skip the database but still reach the notifyChange below.
		default:
		}

		// Notify changes
		getContext().getContentResolver().notifyChange(uri, null);

		// Example: update on the user path with values for one column and selection "_id=?" with
		// argument "3" returns 1 when row 3 exists; the same call on user/3 returns 0, because
		// USER_ID has no case.
		return rowsUpdated;
	}


}
