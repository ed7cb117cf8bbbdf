/*
 * Declares the callbacks through which the image-editing screens report events to their host. The
 * events are choosing or joining a contest, starting and finishing tag editing, finishing an edit,
 * and moving to the contest-frame or frame-requirement screens. Most methods take a Bundle, so
 * screen state travels with the event.
 */
package com.velderex.mobile.imageeditor;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public interface PictureEditingListener {
	void onChooseContest(String contestId);
	void onStartTagEditing(String tempEditFilePath, String originalFilePath, String tags, Bundle screenBundle);
	void onFinishEditing(String skinId, String janrukaFilePath, String originalFilePath, Bundle screenBundle);
	/**
	 * Receives the edited tags as TagInfo objects, the same type that TagView exposes through
	 * getTagInfo.
	 */
	void onFinishTagEditing(ArrayList<TagInfo> tags, Bundle screenBundle);
    void onJoinContestClicked(boolean requirementMet, String contestId, String contestName, Uri requirementURL, String heightRequirement, String widthRequirement, String isMobile, String contestRequirement, boolean editingFinished);
    void onJoinContestFromFeed(String pictureUrl, String contestId, Uri requirementURL, String title,
                               String heightRequirement, String widthRequirement, String videoRequirement, String contestRequirement,
                               long placedRequirements, String teaserUrl, String orderId, String contestName, String contestLink);
    void onContestRequirementSubmited(int contestId, String contestUrl, String contestRequirement, String contestName, String contestLink, String contestDescription, boolean isSpin, boolean isClose);
    void goToContestFrame(String path, Bundle bundle);
    void goToFrameRequirement(Bundle bundle);
}
