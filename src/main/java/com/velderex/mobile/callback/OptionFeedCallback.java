package com.velderex.mobile.callback;

public interface OptionFeedCallback {
	void onReportClick(String feedId);
	
	void onRepostClick(String append);
	
	void onSetPopular(String append);
	
	void turnCommenting(String append, String res);
	
	void onRemoveClick(String append, boolean isFeed, String res, String user);
	
	void turnNotification(String append, int status);
}
