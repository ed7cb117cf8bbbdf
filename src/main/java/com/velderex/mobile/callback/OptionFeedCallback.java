/*
 * Options-menu actions on a feed item, keyed by its id: report, repost, popular, comment and
 * notification toggles, and removal.
 */
package com.velderex.mobile.callback;

public interface OptionFeedCallback {
	void onReportClick(String feedId);
	
	void onRepostClick(String photoId);
	
	void onSetPopular(String photoId);
	
	void turnCommenting(String photoId, String allowComment);
	
	void onRemoveClick(String photoId, boolean isFeed, String res, String user);
	
	void turnNotification(String photoId, int status);
}
