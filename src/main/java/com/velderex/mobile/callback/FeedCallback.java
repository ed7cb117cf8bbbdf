/*
 * Navigation callbacks a feed screen raises to its host for comments, sharing, media, likes, user
 * profiles, articles, stickers, contest requirements and group pages. Content items are passed as
 * Android Uris or plain ids, while contest and group actions carry only ids and text fields.
 */
package com.velderex.mobile.callback;

import android.net.Uri;
import android.os.Bundle;

public interface FeedCallback {
    /**
     * This method is overloaded with the one below, so implementers must handle a photo id given
     * either as a String or as a long.
     */
    void onCommentSelected(String photoId, String username, int commentCount, boolean isKeyboardVisible, String avatar, String name, String photo);
    void onCommentSelected(long photoId, String username, int commentCount, boolean isKeyboardVisible, String avatar, String name, String photo);
    
	void onShareClicked(String photoId, String photo, String title, String video, String name);
	
    void onMediaSelected(Uri contentUri, long uploader, long photoId, String isPromoted, String mediaType, String link);
    
    void onExpandLikeSelected(Uri contentUri, String photoId, boolean isFeedText);
    
	void onUserSelected(Uri contentUri, String username, String name);
	
	void optionsClicked(String feedId);
	
	void onContestGalleryClicked(Uri id);
	
	void onDetailArticleClicked(Uri contentUri, long uploader, String name, String title, long photoId, String category, String source, String id);
	
	void onStickerDetailClicked(String stickerId);
	
	void goToContestRequirement(Bundle bundle);
	
	void contestRequirementSubmited(int contestId, String rules, String contestTitle, String answer, String input1, String input2);
	
	void memberGroupClicked(String groupId);
	
	void editGroutpClicked(String groupId);
	
	void settingNotifGroutpClicked(String groupId);
	
	void detailGroupClicked(String groupId, String groupName, String route);

}
