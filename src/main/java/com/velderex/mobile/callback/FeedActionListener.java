/*
 * Callbacks a feed list raises for actions on its items. Each passes the item's ids and display
 * fields as arguments, so the host can open details, profiles, comments, shares, likes or groups
 * without looking the item up.
 */
package com.velderex.mobile.callback;

import android.net.Uri;

public interface FeedActionListener {

	void onFeedClicked(long feedId, long userId, String title, String content, String feedType, String val1, String val2, String media, String mediaType, String username, String date);

	void onUserClicked(long userId, String avatar, String username);
	
	void onLikeClicked(long feedId, int likeCount, int position);

	void onCommentClicked(long feedId, String feedType, boolean isPrivate, String targetUserId, String avatarUrl, String avatarUsername);

	void onShareClicked(String photoId, String photo, String title, String video, String name);
	
	void onLoginFollowingClicked();

	void onExpandLikeClicked(Uri uri, String heading);	

	/**
	 * Ids arrive as mixed int and long types, and comment permission comes as a String.
	 */
	void onOptionFeed(String photoVideo, int userId, long photoId, int isAllowRepost, String photoUrl, int mute, String allowComment);

	void onGroupClicked(String id, String title, String about);
}
