/*
 * Hosts one full-screen fragment chosen from a deep link or from intent extras, then swaps
 * fragments in the same container as child screens call back through FeedCallback and
 * ProfileCallback. The field fragment holds the most recently created screen, and back handling
 * and permission completion both read it. Deep-link launches set isFromExternalLink, so leaving
 * the last screen opens MainActivity instead of just closing. A shared permission flow collects
 * ungranted permissions, shows an explanation dialog per group, and requests each one from the
 * system. When that finishes it runs whichever action was queued before it started: an intent, a
 * group-picture listener or the profile camera.
 */
package com.velderex.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.callback.ProfileCallback;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Like;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.VeldeRexContentProvider;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.BoardDetailFragment;
import com.velderex.mobile.fragment.CommentFragment;
import com.velderex.mobile.fragment.ContestGalleryFragment;
import com.velderex.mobile.fragment.ContestRequirementFragment;
import com.velderex.mobile.fragment.DialogPermissionCamera;
import com.velderex.mobile.fragment.DialogPermissionRecordAudio;
import com.velderex.mobile.fragment.DialogPermissionStorage;
import com.velderex.mobile.fragment.FeedStoryCategoryFragment;
import com.velderex.mobile.fragment.GroupCreateFragment;
import com.velderex.mobile.fragment.GroupDetailFragment;
import com.velderex.mobile.fragment.GroupInviteFragment;
import com.velderex.mobile.fragment.GroupInviteVelderexFragment;
import com.velderex.mobile.fragment.GroupJoinRequestFragment;
import com.velderex.mobile.fragment.GroupMemberFragment;
import com.velderex.mobile.fragment.GroupPostFragment;
import com.velderex.mobile.fragment.GroupSettingNotifFragment;
import com.velderex.mobile.fragment.HashtagFragment;
import com.velderex.mobile.fragment.InterestFragment;
import com.velderex.mobile.fragment.LikeFragment;
import com.velderex.mobile.fragment.MediaDetailFragment;
import com.velderex.mobile.fragment.ProfileFollowingFragment;
import com.velderex.mobile.fragment.ProfileFragment;
import com.velderex.mobile.fragment.RequestFollowFragment;
import com.velderex.mobile.fragment.ShareFragment;
import com.velderex.mobile.fragment.ShareGroupFragment;
import com.velderex.mobile.fragment.ShopStickerPreviewFragment;
import com.velderex.mobile.fragment.StoryDetailFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;
import com.velderex.mobile.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PermissionDialogCallback so the explanation dialogs can report consent back through
 * allowStorage, allowCamera and allowRecordAudio.
 */
public class SingleFragmentToolbarActivity extends DefaultActivity implements FeedCallback
		, PermissionDialogCallback, ProfileCallback {
	/**
	 * Last fragment created by onCreate or an open/callback method; each of those assigns it
	 * before replaceCurrentFragment runs, which reads it, so that order matters. After a
	 * back-stack pop it can differ from what is on screen.
	 */
	private Fragment fragment;
	/**
	 * Created in onCreate, so trackEvent and getMixpanelAPI rely on onCreate having run; flushed
	 * in onDestroy.
	 */
	private MixpanelAPI mixpanelAPI;

	/**
	 * shows the coming page is from external link or it originated from inside application
	 * true means external link
	 * false means coming from internal application
	 */
	private boolean isFromExternalLink = true;

	/**
	 * selects the page to open when no content uri is given
	 */
	private int targetPage = 0;

	/**
	 * Frame flag and content type saved by goToContestRequirement and read later by
	 * contestRequirementSubmited; framecat 0 selects the photo editor, any other value
	 * ContestFrameActivity.
	 */
	private int framecat = 0;
	private String content = "";
	/**
	 * Non-null only while the fragment switch posted by goToContestRequirement is pending; the
	 * runnable clears it.
	 */
	private Handler handler;
	/**
	 * Set by onRequestPermissionsResult when the system allows a rationale for a denied
	 * permission, and passed to the next Utils.requestPermission call.
	 */
	private boolean canShowRationale;
	/**
	 * REQ_PERMISSION filters onRequestPermissionsResult; REQ_APP_SETTINGS is used when opening the
	 * app's system settings page.
	 */
	private final int REQ_PERMISSION = 1;
	private final int REQ_APP_SETTINGS = 2;
	/**
	 * Permissions denied with no rationale available; they are removed from ungrantedPermissions
	 * so they are not asked again, and a non-empty set leads to the settings dialog.
	 */
	private Set<String> deniedPermissions;
	/**
	 * Permissions still to request for the current action, recomputed by each entry point:
	 * openPageVideo, openPhotoEditor, openGroupPictureChanger and onClickCameraProfile.
	 */
	private Set<String> ungrantedPermissions;
	/**
	 * Intent started once the permission flow completes; null means completion goes to
	 * groupPicChangerCallback or the profile camera instead.
	 */
	private Intent pendingAction;
	/**
	 * Set when the user accepts the matching explanation dialog; once true,
	 * processUngrantedPermissions skips that dialog and goes straight to the system request.
	 */
	private boolean isAllowPermissionStorage, isAllowPermissionCamera, isAllowPermissionAudio;
	/**
	 * Listener queued by openGroupPictureChanger; it fires once when permissions complete and is
	 * then cleared.
	 */
	private PermRequestListener groupPicChangerCallback;

	/**
	 * Callback for callers that need storage and camera access before continuing, as
	 * openGroupPictureChanger does.
	 */
	public interface PermRequestListener{
		void onAllPermsGranted();
	}

	/**
	 * Picks the initial fragment. Deep-link page names are tried first in a fixed order, with the
	 * id read from the link path. Otherwise the extras bundle decides: a "uri" parcelable is
	 * matched with VeldeRexContentProvider.sUriMatcher. Without a uri, targetPage 2, 3 or 4 maps
	 * to the same code, and any other value, including the default -1, maps to 1 (ShareFragment).
	 * For example, targetPage 3 with no uri gives uriMatch 3 and GroupPostFragment.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_toolbar_single_fragment);

		mixpanelAPI = MixpanelAPI.getInstance (
				this,
				"YOUR_MIXPANEL_TOKEN"
		);

		canShowRationale = false;
		deniedPermissions = new HashSet<>();
		ungrantedPermissions = new HashSet<>();
		// The detail, profile, comment and commentlist branches parse the path with Long.parseLong
		// or Long.valueOf, which throw NumberFormatException for a non-numeric path.
		if(Utils.deeplinkTargetPage(getIntent(), "detail")){
			fragment = MediaDetailFragment.newInstance(Media.CONTENT_URI, 0L, Long.parseLong(Utils.getPathTargetDeeplink(getIntent().getData())), "false", "", "");
		}else if(Utils.deeplinkTargetPage(getIntent(), "profile")){
			fragment = ProfileFragment.newInstance(User.buildUri(Long.parseLong(Utils.getPathTargetDeeplink(getIntent().getData())))
					, "", "");
		} else if(Utils.deeplinkTargetPage(getIntent(), "comment")) {
			fragment = CommentFragment.newIntance(Long.valueOf(Utils.getPathTargetDeeplink(getIntent().getData())).longValue()
					,
					"",
					0, false, "", "", "");
		}else if(Utils.deeplinkTargetPage(getIntent(), "group_comment")) {
			// The group_ variants pass the path as a String, selecting the String overload of
			// CommentFragment.newIntance instead of the long one.
			fragment = CommentFragment.newIntance(Utils.getPathTargetDeeplink(getIntent().getData())
					,
					"",
					0, false, "", "", "");
		}else if(Utils.deeplinkTargetPage(getIntent(), "share")
				|| Utils.deeplinkTargetPage(getIntent(), "group_share")) {
			fragment = ShareFragment.newInstance(
					Utils.getPathTargetDeeplink(getIntent().getData()),
					"",
					"",
					"", "");
		}else if(Utils.deeplinkTargetPage(getIntent(), "likelist")) {
			fragment = LikeFragment.newInstance(
					Like.CONTENT_URI,
					Utils.getPathTargetDeeplink(getIntent().getData()),
					false);
		}else if(Utils.deeplinkTargetPage(getIntent(), "grouplikelist")) {
			fragment = LikeFragment.newInstance(
					Like.CONTENT_URI,
					Utils.getPathTargetDeeplink(getIntent().getData()),
					true);
		}else if(Utils.deeplinkTargetPage(getIntent(), "commentlist")) {
			fragment = CommentFragment.newIntance(
					Long.valueOf(Utils.getPathTargetDeeplink(getIntent().getData())).longValue()
					,
					"",
					0, false, "", "", "");
		}else if(Utils.deeplinkTargetPage(getIntent(), "groupcommentlist")) {
			fragment = CommentFragment.newIntance(
					Utils.getPathTargetDeeplink(getIntent().getData())
					,
					"",
					0, false, "", "", "");
		}else if(Utils.deeplinkTargetPage(getIntent(), "hashtag")) {
			// Unlike the other deep links, the hashtag comes from an intent extra, not from the
			// link path.
			String hashtag = getIntent().getStringExtra("hashtag");
			fragment = HashtagFragment.newInstance(hashtag);
		}else {

			// Only the group links below set this back to true, so back from a plainly launched
			// screen just closes the activity.
			isFromExternalLink = false;

			// Reached only when no deep link matched. Missing extras are treated as an empty
			// bundle, since getParcelable is called on the bundle directly.
			Bundle bundle = getIntent().getExtras();
			if(bundle == null) {
				bundle = new Bundle();
			}
			int uriMatch ;


			Uri contentUri = bundle.getParcelable("uri");

			targetPage = bundle.getInt("targetPage", -1);

			if(getIntent().getData() != null) {
				List<String> segments = getIntent().getData().getPathSegments();
				// short group share link: /g/<share code>
				if(segments.size() == 2 && "g".equals(segments.get(0))) {
					// For a link /g/abc the segments are ["g", "abc"], so groupid becomes empty
					// and url_share becomes "abc"; the matcher's code for Group.CONTENT_URI then
					// picks the fragment.
					isFromExternalLink = true;
					contentUri = Group.CONTENT_URI;
					bundle.putString("groupid", "");
					bundle.putString("url_share", segments.get(1));
				} else if(Utils.deeplinkTargetPage(getIntent(), "group")){
					isFromExternalLink = true;
					contentUri = Group.CONTENT_URI;
					// Named group links carry the group id instead, with an empty share code.
					bundle.putString("groupid", Utils.getPathTargetDeeplink(getIntent().getData()));
					bundle.putString("url_share", "");

				}
			}

			// An explicit content uri overrides targetPage entirely.
			if(contentUri == null){

				if(targetPage == 3){
					uriMatch = 3;
				} else if(targetPage == 2){
					uriMatch = 2;
				} else if(targetPage == 4){
					uriMatch = 4;
				} else{
					uriMatch = 1;
				}

			} else {
				uriMatch = VeldeRexContentProvider.sUriMatcher.match(contentUri);
			}


			// Each case reads the extras its fragment needs from the same bundle, which the
			// group-link branches above may have extended with groupid and url_share.
			switch (uriMatch) {
				case 1:
					fragment = ShareFragment.newInstance(
							bundle.getString("photoid"),
							bundle.getString("photo"),
							bundle.getString("title"),
							bundle.getString("video"), bundle.getString("name"));

					break;

				case 2:
					fragment = GroupCreateFragment.newInstance(bundle.getInt("id", 0));
					break;

				case 3:
					fragment = GroupPostFragment.newInstance(bundle);
					break;

				case 100:
				case 101:
				case 102:
				case 220:

					fragment = MediaDetailFragment.newInstance(contentUri, bundle.getLong("uploader"), bundle.getLong("photoid"), bundle.getString("promoted", "false"), bundle.getString("Media Type", ""), bundle.getString("link", ""));
					break;

				case 150:
					fragment = LikeFragment.newInstance(contentUri, bundle.getString("photoid"), bundle.getBoolean("feedText", false));
					break;
				case 440:
					fragment = InterestFragment.newInstance(false, true);
					break;
				case 470:
					fragment = RequestFollowFragment.newInstance();
					break;

				case 490:
					fragment = FeedStoryCategoryFragment.newInstance(bundle.getInt("id", -1), bundle.getString("name", ""));
					break;
				case 510:
					fragment = GroupDetailFragment.newInstance(bundle.getString("url_share"),
							bundle.getString("groupid"), bundle.getInt("notifEvent", 0), bundle.getString("Role"), bundle.getString("Group Type"));
					break;
				/**
				 * comment list
				 */
				case 700:
					// A photoid that is 0 or absent selects the String overload keyed by
					// feedtextid; any other value selects the long overload keyed by the photo id.
					if (bundle.getLong("photoid", 0) == 0) {
						fragment = CommentFragment.newIntance(bundle.getString("feedtextid", ""), bundle.getString("username", ""), bundle.getInt("comment_list", 0),
								bundle.getBoolean("isKeyboardVisible", false), bundle.getString("avatar", ""), bundle.getString("name", ""), bundle.getString("photo", ""));

					} else {
						fragment = CommentFragment.newIntance(bundle.getLong("photoid"), bundle.getString("username", ""), bundle.getInt("comment_list", 0),
								bundle.getBoolean("isKeyboardVisible", false), bundle.getString("avatar", ""), bundle.getString("name", ""), bundle.getString("photo", ""));
					}
					break;
				case 1301:
					fragment = BoardDetailFragment.newInstance(contentUri);
					break;

				case 2001:
					fragment = ProfileFragment.newInstance(contentUri, bundle.getString("username"), bundle.getString("name"));
					break;

				case 3001:
					fragment = ContestGalleryFragment.newInstance(contentUri);
					break;
				case 4:
					fragment = ShareGroupFragment.newInstance(bundle.getString("groupSelected"));
					break;
				case 1001:
				case 1011:
				case 1021:
				case 4601:
				case 4801:
					// All these codes open StoryDetailFragment with the matched uri; here photoid
					// defaults to -1, not 0.
					fragment = StoryDetailFragment.newInstance(contentUri, bundle.getLong("uploader", 0), bundle.getString("name", ""), bundle.getString("title", ""),
							bundle.getLong("photoid", -1), bundle.getString("category", ""), bundle.getString("source", ""), bundle.getString("id", ""));
					break;
			}
		}



		 /* Add the initial fragment to the activity on first creation */
		if (savedInstanceState == null) {

			// On recreation the FragmentManager restores its own fragments, so adding again would
			// stack a duplicate. The tag is the class's full name, which the lookups in
			// callJavascript, optionsClicked and the profile camera code search for.
			CurrentFragmentHelper.transactAddFragment(
					this,
					R.id.group_fragment_container,
					fragment,
					fragment.getClass().getName(),
					false
					,true
			);
		}
	}


	@Override
	public void onDestroy() {
		// Sends queued Mixpanel events before the activity goes away.
		mixpanelAPI.flush();
		super.onDestroy();
	}

	/**
	 * Forwards to AnalyticsUtils with this activity's Mixpanel instance and context.
	 */
	public void trackEvent(String category, JSONObject mixpanelProperties, JSONObject analyticProperties) {

		AnalyticsUtils.trackEvent(mixpanelAPI, category, mixpanelProperties, analyticProperties, this);

	}

	public MixpanelAPI getMixpanelAPI() {
		return mixpanelAPI;
	}

	/**
	 * Looks up GroupDetailFragment by its full class name, the tag onCreate uses; if none is found
	 * the script is dropped without effect.
	 */
	public void callJavascript(String javascript){
		Fragment temp = getSupportFragmentManager().findFragmentByTag(GroupDetailFragment.class.getName());
		if(temp != null && temp instanceof GroupDetailFragment){
			((GroupDetailFragment)temp).callJavaScript(javascript);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves exactly like the back button, including the group FAB and
		// external-link handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Switches without animation.
	 */
	private void replaceCurrentFragment(final String fragmentTag) {
		replaceCurrentFragment(fragmentTag, false);
	}

	/**
	 * When a visible GroupDetailFragment is present and the new screen is one of the listed
	 * overlay types, the new fragment is added on top so the group screen stays attached;
	 * otherwise it replaces the container's content. The animation flag only reaches the replace
	 * path.
	 */
	private void replaceCurrentFragment(final String fragmentTag, final boolean addAnimation) {
		Fragment temp = getSupportFragmentManager().findFragmentByTag(GroupDetailFragment.class.getName());
		if(temp != null && temp instanceof GroupDetailFragment && temp.isVisible()
				&& ( fragment instanceof CommentFragment
				|| fragment instanceof ShareFragment
				|| fragment instanceof ProfileFragment
				|| fragment instanceof GroupMemberFragment
				|| fragment instanceof GroupSettingNotifFragment
				|| fragment instanceof GroupInviteFragment
				|| fragment instanceof GroupInviteVelderexFragment
				|| fragment instanceof LikeFragment
				|| fragment instanceof GroupCreateFragment)) {
			CurrentFragmentHelper.transactAddFragment(
					this,
					R.id.group_fragment_container,
					fragment,
					fragmentTag,
					true
					,false
			);
		}else{
			CurrentFragmentHelper.transactReplaceFragment(
					this,
					R.id.group_fragment_container,
					fragment,
					fragmentTag,
					true
					,false,
					addAnimation
			);
		}
	}

	/**
	 * This and the open/callback methods below assign fragment first, then call
	 * replaceCurrentFragment, which reads that field; the string becomes the fragment's tag.
	 */
	public void openGroupRequest(String groupId){
		fragment = GroupJoinRequestFragment.newInstance(groupId);
		replaceCurrentFragment("GroupJoinRequestFragment");
	}

	public void openGroupInvite(String groupId, String groupName, String groupPhoto, String groupType){
		fragment = GroupInviteFragment.newInstance(groupId, groupName, groupPhoto, groupType);
		replaceCurrentFragment("GroupInviteFragment");
	}

	public void openGroupInviteVeldeRex(String groupId){
		fragment = GroupInviteVelderexFragment.newInstance(groupId);
		replaceCurrentFragment("GroupInviteVelderexFragment");
	}

	@Override
	public void onMediaSelected(Uri contentUri, long uploader, long photoId, String isPromoted, String mediaType, String link) {
		fragment = MediaDetailFragment.newInstance(contentUri, uploader, photoId, isPromoted, mediaType, link);
		// Media detail, hashtag and profile are the only screens switched with animation.
		replaceCurrentFragment("MediaDetail", true);
	}

	public void onHashtagClicked(String hashtagName) {
		fragment = HashtagFragment.newInstance(hashtagName);
		replaceCurrentFragment("HashtagFragment", true);
	}

	@Override
	public void onUserSelected(Uri contentUri, String username, String name) {
		fragment = ProfileFragment.newInstance(contentUri, username, name);
		replaceCurrentFragment("Profile", true);
	}

	@Override
	public void onCommentSelected(long photoId, String username, int commentCount, boolean isKeyboardVisible, String avatar, String name, String photo) {
		fragment = CommentFragment.newIntance(photoId, username, commentCount, isKeyboardVisible, avatar, name, photo);
		replaceCurrentFragment("Comment");
	}

	@Override
	public void onCommentSelected(String photoId, String username, int commentCount, boolean isKeyboardVisible, String avatar, String name, String photo) {
		fragment = CommentFragment.newIntance(photoId, username, commentCount, isKeyboardVisible, avatar, name, photo);
		replaceCurrentFragment("Comment");
	}

	@Override
	public void onExpandLikeSelected(Uri contentUri, String photoId, boolean isFeedText) {
		fragment = LikeFragment.newInstance(contentUri, photoId, isFeedText);
		replaceCurrentFragment("Like");
	}

	@Override
	public void onShareClicked(String photoid, String photo, String title, String video, String name) {
		fragment = ShareFragment.newInstance(photoid, photo, title, video, name);
		replaceCurrentFragment("Share");
	}

	@Override
	public void onDetailArticleClicked(Uri contentUri, long uploader, String name, String title, long photoId, String category, String source, String id) {
		fragment = StoryDetailFragment.newInstance(contentUri, uploader, name, title, photoId, category, source, id);
		replaceCurrentFragment("ArticleDetail");
	}

	@Override
	public void onStickerDetailClicked(String idCategory) {
		fragment = ShopStickerPreviewFragment.newInstance(idCategory);
		replaceCurrentFragment("ShopDetailStickerFragment");
	}


	@Override
	public void onContestGalleryClicked(Uri contestId) {
		fragment = ContestGalleryFragment.newInstance(contestId);
		replaceCurrentFragment("ContestGalleryFragment" );

	}

	/**
	 * Stores framecat and content for the later submit, then posts the switch to the main looper
	 * instead of doing it inline; the runnable removes itself and drops the handler.
	 */
	@Override
	public void goToContestRequirement(Bundle bundle) {
		framecat = bundle.getInt("framecat",0);
		content = bundle.getString("content", "");
		fragment = ContestRequirementFragment.newInstance(bundle);
		handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				replaceCurrentFragment("ContestRequirementFragment" );
				handler.removeCallbacks(this);
				handler = null;
			}
		});

	}

	/**
	 * Pops the requirement screen first, then routes by the saved content. "photo" goes to the
	 * photo editor when framecat is 0, or to ContestFrameActivity on page 1 otherwise. "video"
	 * goes to video capture, and anything else goes to ChooseFrameActivity. Comparisons ignore
	 * case, so "Photo" also matches.
	 */
	@Override
	public void contestRequirementSubmited(int category, String rules, String categoryName, String option, String tiktok, String ig) {
		onBackPressed();
		if(content.equalsIgnoreCase("photo")){
			Bundle bundle = new Bundle();
			bundle.putInt("ctst", category);
			bundle.putString("contestRules", rules);
			bundle.putString("categoryName", categoryName);
			bundle.putString("contestAnswer", option);
			bundle.putString("contestInput1", tiktok);
			bundle.putString("contestInput2", ig);
			if(framecat==0) openPhotoEditor(bundle);
			else{
            	bundle.putInt("page", 1);

				startActivity(new Intent(this, ContestFrameActivity.class).putExtras(bundle));
			}
		} else if(content.equalsIgnoreCase("video")) {
			Bundle bundle = new Bundle();
			// The video flow uses different keys and passes the category as a String, so 7 becomes
			// "7".
			bundle.putString("categoryId", String.valueOf(category));
			bundle.putString("rules", rules);
			bundle.putString("categoryName", categoryName);
			bundle.putString("contestAnswer", option);
			bundle.putString("contestInput1", tiktok);
			bundle.putString("contestInput2", ig);
			openPageVideo(bundle);
		} else {
			Intent intent = new Intent(this, ChooseFrameActivity.class);
			intent.putExtra("isShowTutorial", false);
			startActivity(intent);
		}

	}

	@Override
	public void optionsClicked(String options) {
		// Forwards only to a visible GroupDetailFragment found under its full class name;
		// otherwise nothing happens.
		Fragment temp = getSupportFragmentManager().findFragmentByTag(GroupDetailFragment.class.getName());
		if(temp != null && temp instanceof GroupDetailFragment && temp.isVisible()){
			((GroupDetailFragment)temp).showOptionDialog(options);
		}
	}

	@Override
	public void detailGroupClicked(String urlShare, String groupId, String roleGroup) {
		fragment = GroupDetailFragment.newInstance(urlShare, groupId, roleGroup);
		replaceCurrentFragment("GroupDetailFragment");
	}

	@Override
	public void editGroutpClicked(String groupId) {
		fragment = GroupCreateFragment.newEditInstance(groupId);
		replaceCurrentFragment("GroupCreateFragment");
	}

	@Override
	public void settingNotifGroutpClicked(String groupId) {
		fragment = GroupSettingNotifFragment.newInstance(groupId);
		replaceCurrentFragment("GroupSettingNotifFragment");
	}

	@Override
	public void memberGroupClicked(String groupId) {
		fragment = GroupMemberFragment.newInstance(groupId);
		replaceCurrentFragment("GroupMemberFragment");
	}

	@Override
	public void onFollowingSelected(int isFollowing, int userId) {
		fragment = ProfileFollowingFragment.newInstance(isFollowing, userId);
		replaceCurrentFragment("ProfileFollowingFragment");
	}

	/**
	 * First lets an open group FAB close itself. Otherwise it pops one back-stack entry. With an
	 * empty stack, a screen reached by deep link relaunches MainActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP and finishes; an internal launch falls back to the default back
	 * action.
	 */
	@Override
	public void onBackPressed() {
		if(fragment instanceof GroupDetailFragment && ((GroupDetailFragment) fragment).getStatusFAB()){
			((GroupDetailFragment) fragment).callAnimation();
		}else {
			FragmentManager fragmentManager = getSupportFragmentManager();

			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStack();
			} else {
				if (isFromExternalLink) {
					startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


	/**
	 * Returns the chosen groups to the caller as a JSON string plus their count, so two groups
	 * give count 2, then finishes.
	 */
	public void selectGroupToShare(JSONArray groupArray, boolean isPrivate) {
		Intent intentResult = new Intent();
		intentResult.putExtra("groupSelected", groupArray.toString());
		intentResult.putExtra("count", groupArray.length());
		intentResult.putExtra("isPrivate", isPrivate);
		setResult(RESULT_OK, intentResult);
		finish();
	}

	/**
	 * Needs API 18 (JELLY_BEAN_MR2); older devices get a toast naming the device model and OS.
	 * Otherwise the capture intent starts at once if storage, camera and audio are all granted, or
	 * is queued in pendingAction while the permission flow runs.
	 */
	private void openPageVideo(Bundle output) {
		AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "video");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ungrantedPermissions = Utils.findUngrantedPermission(new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE
					, Manifest.permission.WRITE_EXTERNAL_STORAGE
					, Manifest.permission.CAMERA
					, Manifest.permission.RECORD_AUDIO
			});

			Intent iLaunchVideo = new Intent(this, VelderexVideoRecordOrGalleryActivity.class);
			iLaunchVideo.putExtras(output);
			if(ungrantedPermissions.size() > 0) {
				pendingAction = iLaunchVideo;
				processUngrantedPermissions();
			} else {
				startActivity(iLaunchVideo);
			}

		}else {
			Toast.makeText(this,
					String.format(getString(R.string.disable_share_video_info),
							VeldeRexApp.sDeviceModel,
							VeldeRexApp.sDeviceOS),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Handles the first permission still missing. Storage, camera and audio each first show their
	 * own explanation dialog unless already accepted, and the dialog's allow callback re-enters
	 * here; once accepted, the system request is made. The break limits each call to one dialog or
	 * request. When nothing is missing, the queued completion runs: pendingAction first, then
	 * groupPicChangerCallback (cleared after use), then the camera on a ProfileFragment.
	 */
	public void processUngrantedPermissions() {
		boolean isPermDialogShowing = false;
		for(String perm : ungrantedPermissions) {
			if(!Utils.hasPermission(perm)) {
				// Read and write storage share one flag, so a single storage dialog covers both.
				if(perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
						|| perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if(!isAllowPermissionStorage) {
						DialogPermissionStorage.newInstance(this).show(getSupportFragmentManager());;
						isPermDialogShowing = true;
						break;
					}
				} else if(perm.equals(Manifest.permission.CAMERA)) {
					if(!isAllowPermissionCamera) {
						DialogPermissionCamera.newInstance(this).show(getSupportFragmentManager());
						isPermDialogShowing = true;
						break;
					}
				} else if(perm.equals(Manifest.permission.RECORD_AUDIO)) {
					if(!isAllowPermissionAudio) {
						DialogPermissionRecordAudio.newInstance(this).show(getSupportFragmentManager());
						isPermDialogShowing = true;
						break;
					}
				}
				Utils.requestPermission(this, null, perm, REQ_PERMISSION, canShowRationale);
				isPermDialogShowing = true;
				break;
			}
		}

		if(!isPermDialogShowing) {
			if(pendingAction != null) {
				startActivity(pendingAction);
			} else if(groupPicChangerCallback != null) {
				groupPicChangerCallback.onAllPermsGranted();
				groupPicChangerCallback = null;
			} else {
				Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
				// The camera opens only when both the tagged fragment and the fragment field are a
				// ProfileFragment.
				if(currentFragment instanceof ProfileFragment && fragment instanceof ProfileFragment) {
					isActivityActive = true;
					((ProfileFragment) currentFragment).cameraSelected();
				}
			}
		}
	}

	/**
	 * A denied permission with a rationale available stays queued and sets canShowRationale for
	 * the next request; one denied without a rationale moves to deniedPermissions and leaves the
	 * queue. Granted ones stay in the set but processUngrantedPermissions skips them via
	 * Utils.hasPermission, so re-entering it reaches the completion. An empty queue means every
	 * remaining permission was permanently denied; then a dialog offers the settings page, or
	 * pendingAction starts if there were no denials.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// Reset on every result so a rationale flag applies only to the request right after it was
		// set.
		canShowRationale = false;
		if(requestCode == REQ_PERMISSION && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
						canShowRationale = true;
					} else {
						deniedPermissions.add(permissions[i]);
					}
				} else if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					new StringBuilder().append(grantResults[i]).append(" granted");
				}
			}
			ungrantedPermissions.removeAll(deniedPermissions);
		}

		if(ungrantedPermissions.size() > 0) {
			processUngrantedPermissions();
		} else {
			if(deniedPermissions.size() > 0){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.error_title);
				alertDialogBuilder.setMessage(getString(R.string.required_permission_error, getString(R.string.app_name)));
				alertDialogBuilder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system details page for the app's package, where permissions
						// can be changed manually.
						final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.velderex.mobile"));
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityForResult(i, REQ_APP_SETTINGS);
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.cancel_btn, null);
				alertDialogBuilder.create().show();
			} else if(pendingAction != null) {
				startActivity(pendingAction);
			}
		}
	}

	/**
	 * Clears pendingAction so that, after the permission flow, processUngrantedPermissions reaches
	 * the listener; with everything already granted the listener runs immediately.
	 */
	public void openGroupPictureChanger(PermRequestListener permRequestListener) {
		ungrantedPermissions = Utils.findUngrantedPermission(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE
				, Manifest.permission.WRITE_EXTERNAL_STORAGE
				, Manifest.permission.CAMERA
		});
		if(ungrantedPermissions.size() > 0) {
			groupPicChangerCallback = permRequestListener;
			pendingAction = null;
			processUngrantedPermissions();
		} else {
			permRequestListener.onAllPermsGranted();
			groupPicChangerCallback = null;
		}
	}

	/**
	 * Asks for the same permissions as the group picture changer, but the editor intent, carrying
	 * the contest bundle, becomes the pending action.
	 */
	private void openPhotoEditor(Bundle bundle) {
		ungrantedPermissions = Utils.findUngrantedPermission(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE
				, Manifest.permission.WRITE_EXTERNAL_STORAGE
				, Manifest.permission.CAMERA
		});

		Intent iLaunchPhotoEditor = new Intent(this, PictureEditorActivity.class);
		iLaunchPhotoEditor.putExtras(bundle);
		if(ungrantedPermissions.size() > 0) {
			pendingAction = iLaunchPhotoEditor;
			processUngrantedPermissions();
		} else {
			startActivity(iLaunchPhotoEditor);
		}
	}

	/**
	 * Clears pendingAction so completion falls through to the profile camera branch; with no
	 * missing permissions it opens the camera right away under the same ProfileFragment check.
	 */
	public void onClickCameraProfile() {
		ungrantedPermissions = Utils.findUngrantedPermission(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE
				, Manifest.permission.WRITE_EXTERNAL_STORAGE
				, Manifest.permission.CAMERA
		});
		if(ungrantedPermissions.size() > 0) {
			pendingAction = null;
			processUngrantedPermissions();
		} else {
			Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
			if(currentFragment instanceof ProfileFragment && fragment instanceof ProfileFragment) {
				((ProfileFragment) currentFragment).cameraSelected();
			}
		}
	}

	/**
	 * Each consent callback marks its group accepted and re-runs the flow, which now issues the
	 * system request instead of the dialog.
	 */
	@Override
	public void allowStorage() {
		isAllowPermissionStorage = true;
		processUngrantedPermissions();
	}

	@Override
	public void allowCamera() {
		isAllowPermissionCamera = true;
		processUngrantedPermissions();
	}

	@Override
	public void allowRecordAudio() {
		isAllowPermissionAudio = true;
		processUngrantedPermissions();
	}

	@Override
	public void allowLocation() {

	}
}
