/*
 * Creates a local SQLite schema of 54 tables and rebuilds it from scratch through Android's
 * SQLiteOpenHelper lifecycle. The helper opens the file lazily: on the first getReadableDatabase
 * or getWritableDatabase call it runs onCreate when no database exists, or onUpgrade when the
 * stored version is below the one passed to the constructor. onUpgrade drops each of the 54 tables
 * and then calls onCreate, so both paths end in the same schema and no row survives an upgrade.
 * Eight tables share one wide feed-row layout. Fifty-two of the tables declare ON CONFLICT REPLACE
 * keys, so a plain insert that repeats such a key overwrites the old row instead of failing.
 */
package com.velderex.mobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the whole schema of the local database "velderex.db". There are no step-by-step migrations:
 * any version increase drops and rebuilds every table.
 */
public class VeldeRexDBHelper extends SQLiteOpenHelper{

	/**
	 * Only records the file name, a null cursor factory (so the platform's default cursor is used)
	 * and the schema version. No file is opened or created here; that happens on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public VeldeRexDBHelper(Context context) 
	{
		// 134 is compared against the version stored inside the database file. A higher stored
		// version, for example a file written by a build that passes 135, makes the helper call
		// onDowngrade, whose default implementation throws because this class does not override
		// it. Raising the number runs onUpgrade once on each device at its next open, which wipes
		// every cached row. A schema edit in onCreate reaches existing installs only when this
		// number goes up, since onCreate never runs again on a file that already holds a version.
		super(context, "velderex.db", null, 134);
	}
	
	/**
	 * Runs once for a new database file and again at the end of onUpgrade. The helper wraps the
	 * call in a transaction and records the version only after it returns, so if any statement
	 * throws, none of the tables are kept and the next open starts again from an empty schema at
	 * version 0. Statements run in order, so each CREATE INDEX must follow the CREATE TABLE it
	 * refers to. No statement uses IF NOT EXISTS, so running this against a database that still
	 * holds these tables fails at the first existing name.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// main table
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "media") );
		// Only the media table gets an index on uploader; the seven other tables with the same
		// layout have none, so filtering them by uploader scans the whole table. Index names share
		// one namespace across the database, so a second index called idx_poster on any other
		// table would make one of the two statements fail.
		db.execSQL( String.format("CREATE INDEX idx_poster ON %s (uploader);", "media") );
		// Uses the same column list as media and differs only in the name substituted for %s.
		// Media, popular, following_feed, marketp, explore, popularprofile, story and carousel are
		// all built from identical text, so a column added to one statement exists only in that
		// table until the other seven are edited too. The table constraints make _id a rowid alias
		// and photoid unique, both with REPLACE. Inserting _id 7 with photoid 900 into a table
		// that holds _id 5 with photoid 900 deletes row 5 and leaves one row, _id 7.
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "popular") );
		// photoid defaults to 0 and is unique with REPLACE, so rows inserted without a photoid all
		// share the key 0. Each such insert removes the previous one, and at most one of them
		// remains.
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "following_feed") );
		// String.format reads every % in the template as a format specifier. The template holds
		// none besides %s, but a default or CHECK text containing a literal % would have to be
		// written as %% in each of these formatted statements, or format throws before any SQL
		// reaches the database.
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "marketp") );
		// Columns left out of an insert take their DEFAULT. A row given only _id and photoid
		// therefore has devType 2, allow_comment and allow_unlike 1, action '1', status_request,
		// is_private, subscribed and mute '0', and the other counters and flags 0. Values given
		// for INTEGER columns such as viewed or created are stored as integers when they look
		// numeric, because of column affinity, while TEXT columns keep them as strings.
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "explore") );
		// Unlike the feed tables, _id here is AUTOINCREMENT, so SQLite never reuses a rowid after
		// deletes and tracks the highest value in sqlite_sequence. Uniqueness is on the pair
		// contestcategoryid and is_running. Inserting category '12' with is_running 1 twice keeps
		// only the second row, while '12' with 1 and '12' with 0 coexist as two rows. REPLACE
		// deletes the old row before inserting, so the surviving row gets a fresh _id.
		db.execSQL("CREATE TABLE contest(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', desc TEXT NOT NULL DEFAULT '', endperiod TEXT NOT NULL DEFAULT '', qtnr_ttl TEXT NOT NULL DEFAULT '', startperiod TEXT NOT NULL DEFAULT '', winnerdesc TEXT NOT NULL DEFAULT '', rule TEXT NOT NULL DEFAULT '', banner TEXT NOT NULL DEFAULT '', contestcategoryid TEXT NOT NULL DEFAULT '', is_running INTEGER NOT NULL DEFAULT 0, qtnr TEXT NOT NULL DEFAULT '', content TEXT NOT NULL DEFAULT '', UNIQUE (contestcategoryid,is_running) ON CONFLICT REPLACE); ");
		// user
		db.execSQL("CREATE TABLE user (_id INTEGER, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', avatarl TEXT NOT NULL DEFAULT '', credit INTEGER NOT NULL DEFAULT 0, is_follower INTEGER NOT NULL DEFAULT 0, is_following INTEGER NOT NULL DEFAULT 0, follower_count INTEGER NOT NULL DEFAULT 0, following_count INTEGER NOT NULL DEFAULT 0, verified INTEGER NOT NULL DEFAULT 0, biodata TEXT NOT NULL DEFAULT '', linkFB TEXT NOT NULL DEFAULT '', linkTwitter TEXT NOT NULL DEFAULT '', linkGoogle TEXT NOT NULL DEFAULT '', linkFlickr TEXT NOT NULL DEFAULT '', photos INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, is_blocked INTEGER NOT NULL DEFAULT 0, is_blocking INTEGER NOT NULL DEFAULT 0, cover TEXT NOT NULL DEFAULT '', cover2 TEXT NOT NULL DEFAULT '', cover3 TEXT NOT NULL DEFAULT '', instagram INTEGER NOT NULL DEFAULT 0, questionnaire TEXT NOT NULL DEFAULT '', questionnaire_mc INTEGER NOT NULL DEFAULT 0, rank INTEGER NOT NULL DEFAULT 0, deactivated INTEGER NOT NULL DEFAULT 0, subscribed INTEGER NOT NULL DEFAULT 0, private_status TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '', promoted TEXT NOT NULL DEFAULT '', promotedDetails TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// official account
		db.execSQL("CREATE TABLE officialaccount(_id INTEGER, avatar TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', verified TEXT NOT NULL DEFAULT '', is_follower TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', category INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// comment
		db.execSQL("CREATE TABLE comment (_id INTEGER PRIMARY KEY   AUTOINCREMENT, photoid TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', comment TEXT NOT NULL DEFAULT '', commentid TEXT NOT NULL DEFAULT '', timecreated INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', isuploaded TEXT NOT NULL DEFAULT '1', UNIQUE (commentid) ON CONFLICT REPLACE); ");
		// private message
		db.execSQL("CREATE TABLE privatemessage(_id INTEGER, created TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', read TEXT NOT NULL DEFAULT '', fromid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', isfollowing TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// detail message
		db.execSQL("CREATE TABLE detailmessage(_id INTEGER, pmid TEXT NOT NULL DEFAULT '', created TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', fromid TEXT NOT NULL DEFAULT '', toid TEXT NOT NULL DEFAULT '', status_msg TEXT NOT NULL DEFAULT '', status_in TEXT NOT NULL DEFAULT '', read TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', id_stamp TEXT NOT NULL DEFAULT '', cat TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', icn TEXT NOT NULL DEFAULT '', page TEXT NOT NULL DEFAULT '', msg TEXT NOT NULL DEFAULT '', img TEXT NOT NULL DEFAULT '', thm TEXT NOT NULL DEFAULT '', shp TEXT NOT NULL DEFAULT '', shp_id TEXT NOT NULL DEFAULT '', itemkey TEXT NOT NULL DEFAULT '', itemid TEXT NOT NULL DEFAULT '', media TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// pattern
		db.execSQL("CREATE TABLE pattern_category(_id INTEGER, name TEXT NOT NULL DEFAULT '', sorting NUMBER NOT NULL DEFAULT 0, PRIMARY KEY (_id) ON CONFLICT REPLACE)");
		// pattern is linked to pattern_category only through the numeric categoryid, and no
		// foreign key is declared, so deleting or replacing a category row leaves its pattern rows
		// in place. NUMBER is not a named SQLite type, and the affinity rules give it NUMERIC, so
		// a categoryid or price given as '3' is stored as the integer 3 and '1.5' as a real.
		db.execSQL("CREATE TABLE pattern(_id INTEGER, pattern TEXT NOT NULL DEFAULT '', categoryid NUMBER NOT NULL DEFAULT 0, price NUMBER NOT NULL DEFAULT 0, thumb TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE)");
		// Indexes categoryid for listing one category's patterns. It is dropped automatically with
		// the pattern table, so onUpgrade needs no DROP INDEX.
		db.execSQL("CREATE INDEX idx_categoryid ON pattern (categoryid);");
		// sticker
		db.execSQL("CREATE TABLE sticker_category(_id INTEGER, name TEXT NOT NULL DEFAULT '', price NUMBER NOT NULL DEFAULT 0, image TEXT NOT NULL DEFAULT '', sorting NUMBER NOT NULL DEFAULT 0, PRIMARY KEY (_id) ON CONFLICT REPLACE)");
		// Mirrors the pattern pair. sticker rows point to sticker_category through the NUMERIC
		// categoryid without a foreign key, and both tables replace a row whose _id is repeated.
		db.execSQL("CREATE TABLE sticker(_id INTEGER, categoryid NUMBER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE)");
		// The name must differ from idx_categoryid on pattern, because index names share one
		// namespace. Reusing that name here would make this statement throw and roll back
		// onCreate.
		db.execSQL("CREATE INDEX idx_stickercategoryid ON sticker (categoryid);");
		// board
		db.execSQL("CREATE TABLE board (_id INTEGER PRIMARY KEY, date TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', thumb TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', messagehtml TEXT NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '', actioncaption TEXT NOT NULL DEFAULT '', actionfooter TEXT NOT NULL DEFAULT '', actionid TEXT NOT NULL DEFAULT '', actionurl TEXT NOT NULL DEFAULT '' ); ");
		// like
		db.execSQL("CREATE TABLE like (_id INTEGER PRIMARY KEY   AUTOINCREMENT, userid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', photoid TEXT NOT NULL DEFAULT '', UNIQUE (userid) ON CONFLICT REPLACE); ");
		// popular profile		
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "popularprofile") );		
		// search user
		db.execSQL("CREATE TABLE searchuser(_id INTEGER PRIMARY KEY   AUTOINCREMENT, userid TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', verified TEXT NOT NULL DEFAULT '', is_follower TEXT NOT NULL DEFAULT '', keyword TEXT NOT NULL DEFAULT 0, isclicked TEXT NOT NULL DEFAULT 'false', timestamp TEXT NOT NULL DEFAULT '0', private_status TEXT NOT NULL DEFAULT '0', status_request TEXT NOT NULL DEFAULT '0', UNIQUE (userid) ON CONFLICT REPLACE); ");
		// search hashtag
		db.execSQL("CREATE TABLE searchhashtag(_id INT, keyword TEXT NOT NULL DEFAULT '', hashtag TEXT NOT NULL DEFAULT '', isclicked TEXT NOT NULL DEFAULT 'false', timestamp TEXT NOT NULL DEFAULT '0', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// search photo
		db.execSQL("CREATE TABLE searchphoto(_id INT, userid TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', photoid TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', keyword TEXT NOT NULL DEFAULT '', position TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// suggested user
		db.execSQL("CREATE TABLE suggesteduser (_id INTEGER, userid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', photo1 TEXT NOT NULL DEFAULT '', photo2 TEXT NOT NULL DEFAULT '', photo3 TEXT NOT NULL DEFAULT '', photoid1 TEXT NOT NULL DEFAULT '', photoid2 TEXT NOT NULL DEFAULT '', photoid3 TEXT NOT NULL DEFAULT '', isfollow TEXT NOT NULL DEFAULT 'false', private_status TEXT NOT NULL DEFAULT '0', status_request TEXT NOT NULL DEFAULT '0', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// following
		db.execSQL("CREATE TABLE following (_id INTEGER PRIMARY KEY   AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', is_follower TEXT NOT NULL DEFAULT '', verified TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', followingid TEXT NOT NULL DEFAULT '', highlight TEXT NOT NULL DEFAULT '', UNIQUE (userid) ON CONFLICT REPLACE); ");
		// follower
		db.execSQL("CREATE TABLE follower (_id INTEGER PRIMARY KEY   AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', is_follower TEXT NOT NULL DEFAULT '', verified TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', followingid TEXT NOT NULL DEFAULT '', highlight TEXT NOT NULL DEFAULT '', UNIQUE (userid) ON CONFLICT REPLACE); ");
		// trending
		db.execSQL("CREATE TABLE trending (_id INTEGER PRIMARY KEY   AUTOINCREMENT, hashtag TEXT NOT NULL DEFAULT '', photoid TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', name INTEGER NOT NULL DEFAULT 0, avatar TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', UNIQUE (hashtag) ON CONFLICT REPLACE); ");
		// blocked list
		db.execSQL("CREATE TABLE blockedlist(_id INTEGER, userid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// notification
		db.execSQL("CREATE TABLE notification(_id TEXT, notifid TEXT NOT NULL DEFAULT '', event TEXT NOT NULL DEFAULT '', created TEXT NOT NULL DEFAULT '', photoid TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', thumb TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', comment TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', sticker TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', following TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', private_status TEXT NOT NULL DEFAULT '0', textid TEXT NOT NULL DEFAULT '', text TEXT NOT NULL DEFAULT '', gid TEXT NOT NULL DEFAULT '', groupname TEXT NOT NULL DEFAULT '', icon TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// activities
		db.execSQL("CREATE TABLE activities(_id TEXT, event TEXT NOT NULL DEFAULT '', photoid TEXT NOT NULL DEFAULT '', thumb TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', following TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// shop package
		db.execSQL("CREATE TABLE shoppackage(_id INTEGER, price TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', packagethumb TEXT NOT NULL DEFAULT '', packageid TEXT NOT NULL DEFAULT '', packagename TEXT NOT NULL DEFAULT '', bought TEXT NOT NULL DEFAULT '', new TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// shop sticker 
		db.execSQL("CREATE TABLE shopsticker(_id INTEGER, desc TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', stcatthumb TEXT NOT NULL DEFAULT '', new TEXT NOT NULL DEFAULT '', stcatid TEXT NOT NULL DEFAULT '', stcatname TEXT NOT NULL DEFAULT '', bought TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// shop frame
		db.execSQL("CREATE TABLE shopframe(_id INTEGER PRIMARY KEY AUTOINCREMENT, categoryname TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', categoryid TEXT NOT NULL DEFAULT '', frames TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', UNIQUE (categoryid) ON CONFLICT REPLACE);");
		// shop pattern
		db.execSQL("CREATE TABLE shoppattern(_id INTEGER, categoryid TEXT NOT NULL DEFAULT '', categoryname TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', bought TEXT NOT NULL DEFAULT '', new TEXT NOT NULL DEFAULT '', patternid TEXT NOT NULL DEFAULT '', patternname TEXT NOT NULL DEFAULT '', patternthumb TEXT NOT NULL DEFAULT '', patternfile TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// shop package preview
		db.execSQL("CREATE TABLE shoppackagepreview(_id INTEGER, title TEXT NOT NULL DEFAULT '', desc TEXT NOT NULL DEFAULT '', layout TEXT NOT NULL DEFAULT '', toggled TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', itemid TEXT NOT NULL DEFAULT '', preview_image TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', header_title TEXT NOT NULL DEFAULT '', nowm TEXT NOT NULL DEFAULT '', bought TEXT NOT NULL DEFAULT '', expr TEXT NOT NULL DEFAULT '', allow_gift TEXT NOT NULL DEFAULT '', packageid TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// shop my frame
		db.execSQL("CREATE TABLE shopmyframe(_id INTEGER, cat TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', desc TEXT NOT NULL DEFAULT '', layout TEXT NOT NULL DEFAULT '', toggled TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', itemid TEXT NOT NULL DEFAULT '', preview_image TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', header_title TEXT NOT NULL DEFAULT '', nowm TEXT NOT NULL DEFAULT '', bought TEXT NOT NULL DEFAULT '', expr TEXT NOT NULL DEFAULT '', allow_gift TEXT NOT NULL DEFAULT '', flag TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// shop sticker detail
		db.execSQL("CREATE TABLE shopstickerdetail(_id INTEGER, stcatid TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', bought TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', itemid TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', preview_image TEXT NOT NULL DEFAULT '', header_title TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// contest frame
		db.execSQL("CREATE TABLE contest_frames(_id INTEGER, categoryid TEXT NOT NULL DEFAULT '', categoryname TEXT NOT NULL DEFAULT '', bnr TEXT NOT NULL DEFAULT '', tot TEXT NOT NULL DEFAULT '', frames TEXT NOT NULL DEFAULT '', sorting TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', ctst TEXT NOT NULL DEFAULT '', rule TEXT NOT NULL DEFAULT '', desc TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// facebook friend
		db.execSQL("CREATE TABLE fbfriend (_id INTEGER, avatar TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', is_follower TEXT NOT NULL DEFAULT '', verified TEXT NOT NULL DEFAULT '', photo1 TEXT NOT NULL DEFAULT '', photo2 TEXT NOT NULL DEFAULT '', photo3 TEXT NOT NULL DEFAULT '', photoid1 TEXT NOT NULL DEFAULT '', photoid2 TEXT NOT NULL DEFAULT '', photoid3 TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// my frame
		db.execSQL("CREATE TABLE myframe(_id INTEGER, categoryname TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', sorting TEXT NOT NULL DEFAULT '', ctst TEXT NOT NULL DEFAULT '', categoryid TEXT NOT NULL DEFAULT '', bnr TEXT NOT NULL DEFAULT '', frames TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// my pattern
		db.execSQL("CREATE TABLE mypattern(_id INTEGER, categoryname TEXT NOT NULL DEFAULT '', categoryimage TEXT NOT NULL DEFAULT '', categorysorting TEXT NOT NULL DEFAULT '', categoryid TEXT NOT NULL DEFAULT '', patterns TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// my following
		db.execSQL("CREATE TABLE myfollowing (_id INTEGER PRIMARY KEY   AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', is_follower TEXT NOT NULL DEFAULT '', verified TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', UNIQUE (userid) ON CONFLICT REPLACE); ");
		// topupmc
		db.execSQL("CREATE TABLE topupmc(_id TEXT, best_deal TEXT NOT NULL DEFAULT '0', bonus_credit TEXT NOT NULL DEFAULT '0', credit TEXT NOT NULL DEFAULT '0', item TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', currency TEXT NOT NULL DEFAULT '', nominal TEXT NOT NULL DEFAULT '', sku TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// following activities
		db.execSQL("CREATE TABLE followingactivities(_id INTEGER, userid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', time TEXT NOT NULL DEFAULT '', count TEXT NOT NULL DEFAULT '', like TEXT NOT NULL DEFAULT '', follow TEXT NOT NULL DEFAULT '', post TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// interest
		db.execSQL("CREATE TABLE interest (_id INTEGER PRIMARY KEY AUTOINCREMENT,tag TEXT NOT NULL DEFAULT '', photos TEXT NOT NULL DEFAULT '', is_flw TEXT NOT NULL DEFAULT '', UNIQUE (tag) ON CONFLICT REPLACE);");
		// do upload
		db.execSQL("CREATE TABLE doupload (_id INTEGER PRIMARY KEY   AUTOINCREMENT, public TEXT NOT NULL DEFAULT '', frameid TEXT NOT NULL DEFAULT '', patternid TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', contestcategoryid INTEGER NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', contestRules TEXT NOT NULL DEFAULT '', contestInput1 TEXT NOT NULL DEFAULT '', contestInput2 TEXT NOT NULL DEFAULT '', contestQuestionnaireAnswer TEXT NOT NULL DEFAULT '', isfbclicked TEXT NOT NULL DEFAULT '', istwclicked TEXT NOT NULL DEFAULT '', ispathclicked TEXT NOT NULL DEFAULT '', isigclicked TEXT NOT NULL DEFAULT '', isfbactive TEXT NOT NULL DEFAULT '', istwactive TEXT NOT NULL DEFAULT '', ispathactive TEXT NOT NULL DEFAULT '', contestname TEXT NOT NULL DEFAULT '', width INTEGER NOT NULL DEFAULT '1', height INTEGER NOT NULL DEFAULT '1', isuploading INTEGER NOT NULL DEFAULT '0', isstatus TEXT NOT NULL DEFAULT '0', groupid TEXT NOT NULL DEFAULT '', pictureName TEXT NOT NULL DEFAULT '', currentgroupid TEXT NOT NULL DEFAULT '', isfeedupload TEXT NOT NULL DEFAULT '1', camera360 TEXT NOT NULL DEFAULT '0', stickerid TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', editingtools TEXT NOT NULL DEFAULT '', aspectratio TEXT NOT NULL DEFAULT '', backgroundpattern TEXT NOT NULL DEFAULT '', isyoyo TEXT NOT NULL DEFAULT '0'); ");
		// story
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "story") );
		// request follow
		db.execSQL("CREATE TABLE requestfollow(_id TEXT, user_id TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', accept TEXT NOT NULL DEFAULT '-1', status_request TEXT NOT NULL DEFAULT '', private_status TEXT NOT NULL DEFAULT '', is_following TEXT NOT NULL DEFAULT '0', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// story category
		db.execSQL("CREATE TABLE storycategory (_id INTEGER PRIMARY KEY, id TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', UNIQUE (id) ON CONFLICT REPLACE); ");
		// carousel
		db.execSQL( String.format("CREATE TABLE %s (_id INTEGER, media TEXT NOT NULL DEFAULT '', id TEXT NOT NULL DEFAULT '', article_title TEXT NOT NULL DEFAULT '', html TEXT NOT NULL DEFAULT '', article_desc TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT '', article_link TEXT NOT NULL DEFAULT '', article_action TEXT NOT NULL DEFAULT '', article_created TEXT NOT NULL DEFAULT '', photo TEXT NOT NULL DEFAULT '', related TEXT NOT NULL DEFAULT '', relateds TEXT NOT NULL DEFAULT '', catid TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', contents TEXT NOT NULL DEFAULT '', featured TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', viewed INTEGER NOT NULL DEFAULT 0, devType INTEGER NOT NULL DEFAULT 2, created INTEGER NOT NULL DEFAULT 0, photoid INTEGER NOT NULL DEFAULT 0, uploader INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', verified INTEGER NOT NULL DEFAULT 0, promoted TEXT NOT NULL DEFAULT 0, venue TEXT NOT NULL DEFAULT '', allow_comment INTEGER NOT NULL DEFAULT 1, allow_unlike INTEGER NOT NULL DEFAULT 1, share_locked INTEGER NOT NULL DEFAULT 0, allow_repost INTEGER NOT NULL DEFAULT 0, repost TEXT NOT NULL DEFAULT '', rank INTEGER NOT NULL DEFAULT 0, comment_list INTEGER NOT NULL DEFAULT 0, last_comment TEXT NOT NULL DEFAULT '', last_like TEXT NOT NULL DEFAULT '', like_list INTEGER NOT NULL DEFAULT 0, is_like INTEGER NOT NULL DEFAULT 0, tagged TEXT NOT NULL DEFAULT '', frame TEXT NOT NULL DEFAULT '', filter TEXT NOT NULL DEFAULT '', pattern TEXT NOT NULL DEFAULT '', stamp TEXT NOT NULL DEFAULT '', photo_tags TEXT NOT NULL DEFAULT '', followed INTEGER NOT NULL DEFAULT 0, market TEXT NOT NULL DEFAULT '', link INTEGER NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT '1', promotedDetails TEXT NOT NULL DEFAULT '', status_request TEXT NOT NULL DEFAULT '0', is_private TEXT NOT NULL DEFAULT '0', desc TEXT NOT NULL DEFAULT '', video TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', ads TEXT NOT NULL DEFAULT '', shortDesc TEXT NOT NULL DEFAULT '', subscribed TEXT NOT NULL DEFAULT '0', rcm TEXT NOT NULL DEFAULT '',groupcol TEXT NOT NULL DEFAULT '',camera360 TEXT NOT NULL DEFAULT '',mute TEXT NOT NULL DEFAULT '0',PRIMARY KEY (_id) ON CONFLICT REPLACE, UNIQUE (photoid) ON CONFLICT REPLACE); ", "carousel") );
		// group message
		db.execSQL("CREATE TABLE group_message(_id TEXT NOT NULL, groupid TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', sid TEXT NOT NULL DEFAULT '', file TEXT NOT NULL DEFAULT '', time TEXT NOT NULL DEFAULT '', sending TEXT NOT NULL DEFAULT '', PRIMARY KEY (_id) ON CONFLICT REPLACE);");
		// group_message is the only table whose key is declared TEXT NOT NULL, so _id is not a
		// rowid alias. A message id such as 'm-1' is stored as given, and an insert without _id
		// fails on NOT NULL instead of getting a generated value. This index on groupid serves
		// lookups of one group's messages and disappears when the table is dropped.
		db.execSQL("CREATE INDEX idx_groupid ON group_message (groupid);");
		// group member
		db.execSQL("CREATE TABLE group_member(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', username TEXT NOT NULL DEFAULT '', avatar TEXT NOT NULL DEFAULT '', userid TEXT NOT NULL DEFAULT '', role TEXT NOT NULL DEFAULT '', gid TEXT NOT NULL DEFAULT '',cankick TEXT NOT NULL DEFAULT '0',action TEXT NOT NULL DEFAULT '0', UNIQUE (gid,userid) ON CONFLICT REPLACE);");
		// group
		db.execSQL("CREATE TABLE tablegroup(_id INTEGER PRIMARY KEY AUTOINCREMENT, groupid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '1', cover TEXT NOT NULL DEFAULT '', icon TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', admin TEXT NOT NULL DEFAULT '', request_count TEXT NOT NULL DEFAULT '', tab TEXT NOT NULL DEFAULT '', member_count TEXT NOT NULL DEFAULT '', is_member TEXT NOT NULL DEFAULT '', notif TEXT NOT NULL DEFAULT '', new_feeds TEXT NOT NULL DEFAULT '0', new_message TEXT NOT NULL DEFAULT '0', total_chat TEXT NOT NULL DEFAULT '0', total_photo TEXT NOT NULL DEFAULT '0', total_video TEXT NOT NULL DEFAULT '0', UNIQUE (groupid) ON CONFLICT REPLACE);");
		// search group
		db.execSQL("CREATE TABLE searchgroup(_id INTEGER PRIMARY KEY   AUTOINCREMENT, groupid TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', cover TEXT NOT NULL DEFAULT '', icon TEXT NOT NULL DEFAULT '', member_count TEXT NOT NULL DEFAULT 0, isclicked TEXT NOT NULL DEFAULT 'false', admin TEXT NOT NULL DEFAULT '', tab TEXT NOT NULL DEFAULT '', notif TEXT NOT NULL DEFAULT '', is_member TEXT NOT NULL DEFAULT '0', keyword TEXT NOT NULL DEFAULT '', suggested TEXT NOT NULL DEFAULT '0', timestamp TEXT NOT NULL DEFAULT '0', UNIQUE (groupid) ON CONFLICT REPLACE);");
		//yoyo
		db.execSQL("CREATE TABLE frame_yoyo(_id INTEGER PRIMARY KEY AUTOINCREMENT, frame_id TEXT, frame_title TEXT, frame_url TEXT, UNIQUE (frame_url) ON CONFLICT REPLACE); ");	
		// Unlike frame_yoyo above, whose three data columns accept NULL, these text columns
		// default to ''. sticker_group has DEFAULT 0 but no NOT NULL, so an explicit null is kept
		// as NULL. Uniqueness is on sticker_url, so storing the same URL again replaces the
		// earlier row and gives it a new AUTOINCREMENT _id.
		db.execSQL("CREATE TABLE yoyostickergifdata(_id INTEGER PRIMARY KEY   AUTOINCREMENT, sticker_id TEXT NOT NULL DEFAULT '', sticker_title TEXT NOT NULL DEFAULT '', sticker_url TEXT NOT NULL DEFAULT '', sticker_group INTEGER DEFAULT 0, UNIQUE (sticker_url) ON CONFLICT REPLACE); ");
	}
	
	/**
	 * oldVersion and newVersion are not read, so every upgrade, from any stored version to 134,
	 * takes the same path: drop each table, then rebuild through onCreate. Like onCreate, it runs
	 * inside the helper's transaction, so a failure in any drop or create rolls all of them back
	 * and leaves the old tables and version in place. Every row in every table is lost, including
	 * doupload, user and the group tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// IF EXISTS lets this run against a file from any older version in which some of these
		// tables may not exist; without it, the first missing table would throw and roll back the
		// whole upgrade. Dropping media also drops idx_poster, so onCreate can create that index
		// again without a name clash.
		db.execSQL("DROP TABLE IF EXISTS media");
		db.execSQL("DROP TABLE IF EXISTS popular");
		db.execSQL("DROP TABLE IF EXISTS following_feed");
		db.execSQL("DROP TABLE IF EXISTS marketp");		
		// The user table keys on _id with REPLACE, so it holds at most one row per _id. Its
		// counters and flags default to 0 and its text fields to ''.
		db.execSQL("DROP TABLE IF EXISTS user");
		// Dropping an AUTOINCREMENT table also removes its entry in sqlite_sequence, so after
		// onCreate the contest _id counter starts again from 1.
		db.execSQL("DROP TABLE IF EXISTS contest");		
		db.execSQL("DROP TABLE IF EXISTS officialaccount");
		// comment replaces on commentid rather than _id. Rows inserted without a commentid all
		// share '' and replace one another, and isuploaded defaults to the text '1'.
		db.execSQL("DROP TABLE IF EXISTS comment");
		db.execSQL("DROP TABLE IF EXISTS privatemessage");
		// detailmessage refers to privatemessage only through its TEXT pmid. With no foreign key,
		// replacing or deleting a privatemessage row leaves the matching detailmessage rows
		// untouched.
		db.execSQL("DROP TABLE IF EXISTS detailmessage");
		// pattern is dropped before pattern_category, the reverse of the creation order. No table
		// declares a foreign key or trigger on another, so the drop order does not matter.
		db.execSQL("DROP TABLE IF EXISTS pattern");
		db.execSQL("DROP TABLE IF EXISTS pattern_category");
		db.execSQL("DROP TABLE IF EXISTS sticker");
		db.execSQL("DROP TABLE IF EXISTS sticker_category");
		// board and doupload are the two tables that declare no REPLACE at all. Inserting a
		// repeated _id into board fails with a constraint error instead of overwriting the row.
		db.execSQL("DROP TABLE IF EXISTS board");
		// like is unique on userid alone, not on userid together with photoid. Storing a like from
		// the same userid for a second photoid replaces the first row, so the table holds at most
		// one row per userid.
		db.execSQL("DROP TABLE IF EXISTS like");
		db.execSQL("DROP TABLE IF EXISTS popularprofile");
		// searchuser keeps one row per userid. timestamp is TEXT with default '0' and isclicked is
		// TEXT with default 'false', so comparisons and ORDER BY on them are string comparisons:
		// '9' sorts after '10' unless the values have equal length or are cast.
		db.execSQL("DROP TABLE IF EXISTS searchuser");
		// searchhashtag declares _id as INT, not INTEGER, so it is not a rowid alias and SQLite
		// keeps a separate hidden rowid. An insert without _id stores NULL in the key, and because
		// NULLs never equal each other under the primary key, such rows pile up instead of
		// replacing one another. searchphoto uses the same INT key.
		db.execSQL("DROP TABLE IF EXISTS searchhashtag");
		db.execSQL("DROP TABLE IF EXISTS searchphoto");
		db.execSQL("DROP TABLE IF EXISTS suggesteduser");
		// following and follower share one column list, and each is unique on userid. A user
		// appears at most once per table, whatever followingid the later row carries.
		db.execSQL("DROP TABLE IF EXISTS following");
		db.execSQL("DROP TABLE IF EXISTS follower");
		// trending is unique on hashtag, so saving a hashtag again replaces its earlier row and
		// gives it a new AUTOINCREMENT _id.
		db.execSQL("DROP TABLE IF EXISTS trending");
		db.execSQL("DROP TABLE IF EXISTS blockedlist");
		// notification and activities key on a TEXT _id without NOT NULL. SQLite accepts NULL in
		// such a key, and NULL keys never conflict, so only rows with a non-null _id replace one
		// another.
		db.execSQL("DROP TABLE IF EXISTS notification");
		db.execSQL("DROP TABLE IF EXISTS activities");
		db.execSQL("DROP TABLE IF EXISTS shoppackage");
		db.execSQL("DROP TABLE IF EXISTS shopsticker");
		// shopframe pairs an AUTOINCREMENT _id with a unique categoryid, so saving a category
		// again replaces its row under a new _id.
		db.execSQL("DROP TABLE IF EXISTS shopframe");
		db.execSQL("DROP TABLE IF EXISTS shoppattern");
		db.execSQL("DROP TABLE IF EXISTS shoppackagepreview");
		db.execSQL("DROP TABLE IF EXISTS shopmyframe");
		db.execSQL("DROP TABLE IF EXISTS shopstickerdetail");
		db.execSQL("DROP TABLE IF EXISTS contest_frames");
		db.execSQL("DROP TABLE IF EXISTS fbfriend");
		db.execSQL("DROP TABLE IF EXISTS myframe");
		db.execSQL("DROP TABLE IF EXISTS mypattern");
		db.execSQL("DROP TABLE IF EXISTS myfollowing");
		db.execSQL("DROP TABLE IF EXISTS topupmc");
		db.execSQL("DROP TABLE IF EXISTS followingactivities");
		// interest is unique on tag, so each tag has at most one row, and saving it again replaces
		// that row.
		db.execSQL("DROP TABLE IF EXISTS interest");
		// doupload has no unique column besides its AUTOINCREMENT _id, so every insert adds a row.
		// width and height default to 1, isuploading to 0 and isfeedupload to '1'. Dropping it
		// here discards every row it held.
		db.execSQL("DROP TABLE IF EXISTS doupload");
		db.execSQL("DROP TABLE IF EXISTS story");
		// In requestfollow, accept defaults to the text '-1' and is_following to '0', so rows
		// saved without them keep those values until updated.
		db.execSQL("DROP TABLE IF EXISTS requestfollow");
		// storycategory has two keys: an INTEGER PRIMARY KEY _id with no conflict clause and a
		// UNIQUE id with REPLACE. Repeating id replaces the row, while repeating _id with a
		// different id fails with a constraint error.
		db.execSQL("DROP TABLE IF EXISTS storycategory");
		db.execSQL("DROP TABLE IF EXISTS carousel");
		// explore has the same feed layout as media but has no uploader index, so only the table
		// itself needs dropping.
		db.execSQL("DROP TABLE IF EXISTS explore");
		db.execSQL("DROP TABLE IF EXISTS group_message");
		// group_member is unique on the pair gid and userid. One userid can have rows in several
		// groups but only one row per group; a second row for the same pair replaces the first.
		db.execSQL("DROP TABLE IF EXISTS group_member");
		// tablegroup replaces on a repeated groupid. Its new_feeds, new_message and total counters
		// are TEXT with default '0'.
		db.execSQL("DROP TABLE IF EXISTS tablegroup");
		db.execSQL("DROP TABLE IF EXISTS searchgroup");
		// frame_yoyo's three data columns have neither NOT NULL nor DEFAULT, so omitted values are
		// stored as NULL. A NULL frame_url never conflicts under its UNIQUE constraint.
		db.execSQL("DROP TABLE IF EXISTS frame_yoyo");
		db.execSQL("DROP TABLE IF EXISTS yoyostickergifdata");
		// Must follow every drop. A table created in onCreate but missing from the drops above
		// would still exist here, and its CREATE TABLE, which has no IF NOT EXISTS, would throw
		// and roll back the upgrade. The 54 drops match the 54 tables onCreate creates, so a new
		// table needs a line in both methods.
		onCreate(db);
	}

}
