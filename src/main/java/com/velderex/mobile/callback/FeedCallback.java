package com.velderex.mobile.callback;

import android.net.Uri;
import android.os.Bundle;

public interface FeedCallback {
    void onCommentSelected(String feedId, String feedTitle, int totalComment, boolean isPopular, String creator, String username, String thumbUrl);
    void onCommentSelected(long feedId, String feedTitle, int totalComment, boolean isPopular, String creator, String username, String thumbUrl);
    
	void onShareClicked(String feedTitle, String subtitle, String post, String media, String mediaType);
	
    void onMediaSelected(Uri url, long contentId, long virtualStock, String mediaType, String title, String user);
    
    void onExpandLikeSelected(Uri url, String contentId, boolean userlike);
    
	void onUserSelected(Uri ownerAvatar, String id, String name);
	
	void optionsClicked(String feedId);
	
	void onContestGalleryClicked(Uri id);
	
	void onDetailArticleClicked(Uri img, long id, String title, String date, long commentCount, String type, String about, String condition);
	
	void onStickerDetailClicked(String stickerId);
	
	void goToContestRequirement(Bundle bundle);
	
	void contestRequirementSubmited(int contestId, String contestTitle, String contestSubTitle, String contestDate, String deadlineContest, String requirements);
	
	void memberGroupClicked(String groupId);
	
	void editGroutpClicked(String groupId);
	
	void settingNotifGroutpClicked(String groupId);
	
	void detailGroupClicked(String groupId, String groupName, String route);

}
