/*
 * Runs the picture-editing flow in one activity. The intent's "type" extra picks the first
 * fragment: 0 is the editor, 2 the contest chooser, 3 the contest requirement screen, and any
 * other value the collage gallery. The editor, finishing, tag, contest and gallery fragments then
 * call back here to swap the next fragment into the mainContent container. The image path, frame
 * ids, tag list and the contest bundle bundleChangeContentContest are kept on the activity so each
 * later callback can build the next screen from them. In parallel, a GoogleApiClient connected in
 * onStart and dropped in onStop feeds the last location to VeldeRexApp, and an optional
 * interstitial ad reports its close or load failure to whichever fragment fills the container.
 */
package com.velderex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.inmobi.sdk.InMobiSdk;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GalleryCollageAdapter;
import com.velderex.mobile.callback.GetImageCallback;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.callback.ToDoAfterUtilDownloadCallback;
import com.velderex.mobile.callback.TutorialCallback;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.fragment.ContestChooseFragment;
import com.velderex.mobile.fragment.ContestRequirementFragment;
import com.velderex.mobile.fragment.DialogFragmentConfirmation;
import com.velderex.mobile.fragment.DialogFragmentPicturePicker;
import com.velderex.mobile.fragment.DialogPermissionLocation;
import com.velderex.mobile.fragment.FillContestRequirementFragment;
import com.velderex.mobile.fragment.GalleryChooserFragment;
import com.velderex.mobile.fragment.PictureEditorFragment;
import com.velderex.mobile.fragment.PictureFinishingFragment;
import com.velderex.mobile.fragment.PictureTagEditorFragment;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.imageeditor.TagInfo;
import com.velderex.mobile.service.WeakLocationListener;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.KeyboardUtils;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import lombok.val;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the callbacks of its fragments, dialogs and the location client, so most public
 * methods here are entry points called by those collaborators rather than by the activity itself.
 */
public class PictureEditorActivity extends DefaultActivity implements GalleryCollageAdapter.CollageSelectedListener,
		PermissionDialogCallback, TutorialCallback, DialogFragmentConfirmation.ConfirmListener,
		DialogFragmentPicturePicker.OnPictureSelectedListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		PictureEditingListener {
	/**
	 * Text views of the first tutorial overlay; onCreate gives all five the font loaded from
	 * assets.
	 */
	private TextView txtDesc1, txtDesc2, txtDesc3, txtDesc4, txtDesc5;
	private String action;
	private int type;
	/**
	 * Starts as the velderex_default string resource, set in onCreate.
	 */
	public String chosenBucket;
	public String title;
	private boolean isShowTutorial = false;
	private RelativeLayout relTutorial,relTutorial2;
	/**
	 * Set to R.id.mainContent in onCreate. Every fragment transaction and both ad callbacks look
	 * up the shown fragment through this id.
	 */
	private int fragContainerId;
	private boolean isFirstStart;
	/**
	 * Holds the fragment most recently created by this activity, which is not always the one on
	 * screen. onActivityResult tests it to decide where to forward social-login results.
	 */
	private Fragment currFragment;
	/**
	 * Contest details built by onJoinContestClicked or onJoinContestFromFeed, extended by
	 * showContestRequirement, and handed to the editor, contest frame or video screens by
	 * onConfirmedClicked. showContestRequirement writes into it, so one of the join methods must
	 * run first.
	 */
	private Bundle bundleChangeContentContest;
	private Uri contestUri;
	private String contestId;
	private MixpanelAPI mixpanelAPI;
	/**
	 * Set true in onRequestPermissionsResult when a denied permission may still show a rationale,
	 * and passed to Utils.requestPermission on the next request.
	 */
	private boolean canShowRationale;
	private boolean fromConfirmDialog;
	/**
	 * Set by onActivityResult when the contest terms screen returns OK with no extras. onResume
	 * consumes it once and shows the choice 1 confirmation dialog.
	 */
	private boolean showConfirmContest;
	private boolean isAllowPermissionLocation;

	/**
	 * True only for the collage gallery start. onBackPressed deletes captured photos when leaving
	 * the editor only while this is false.
	 */
	private boolean isCollage;
	/**
	 * Uris added through listPhotoURItoDeleteLater and deleted by deleteAllCapturedPhotos whenever
	 * the flow is left or finished.
	 */
	private ArrayList<Uri> capturePhotoUriList;

	/**
	 * True after restore or resume and false after onSaveInstanceState.
	 * processUngrantedPermissions shows its dialog fragment only while this is true, so no
	 * fragment is shown after state has been saved.
	 */
	private boolean lifecycleCheckShowDialog = false;
	private String categoryName;

	/**
	 * Flag plus the needResult and content values captured in onActivityResult; onResumeFragments
	 * replays them as a requirement screen once fragment transactions are allowed again.
	 */
	private boolean showContestRequirement = false;
	private boolean needResult;
	private String content;
	/**
	 * Configured with priority and intervals in onConnected and reused for every update request.
	 */
	private LocationRequest mLocationRequest = LocationRequest.create();
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set by onFinishEditing and onStartTagEditing. frameCategory is compared with the contest
	 * rules' frm_cat in onJoinContestClicked, and imagePath is the file copied in
	 * onConfirmedClicked.
	 */
	private String imagePath, frameId, frameCategory;
	/**
	 * Filled only from the "photourl" extra of a type 2 start. Whether it is null decides between
	 * copying imagePath and downloading this url in onConfirmedClicked.
	 */
	private String imageUrl = null;
  /**
   * Null until onFinishEditing or resetTagInfosIfNull creates it; onFinishTagEditing appends to
   * it.
   */
  private ArrayList<TagInfo> tagInfos;
  /**
   * Created and loaded in onCreate only when VeldeRexApp says ads should be shown, so it stays
   * null otherwise.
   */
  private InterstitialAd postUploadAd;

  public boolean isFirstStart() {
    return isFirstStart;
  }

  public void setFirstStart(boolean isFirstStart) {
    this.isFirstStart = isFirstStart;
  }

  /**
   * Logs and returns the live list, not a copy, so callers see and change the activity's own tags.
   */
  public ArrayList<TagInfo> getTagInfos() {
    Utils.flog(tagInfos);
    return tagInfos;
  }

  /**
   * Replaces the list with a new empty one whether or not it was null, so any earlier tags are
   * dropped.
   */
  public void resetTagInfosIfNull() {
    tagInfos = new ArrayList<>();
  }

  /**
   * Sets up ads, layout, analytics, tutorial overlays and the first fragment from the intent, then
   * builds the location client and the contest progress dialog.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
		Utils.flog("on_create " + savedInstanceState);
		super.onCreate(savedInstanceState);
    InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
    // Loading starts here so the ad has had time to arrive when showInterstitialAd is called after
    // an upload.
    if (VeldeRexApp.getInstance().shouldShowAds()) {
      postUploadAd = new InterstitialAd(this);
      postUploadAd.setAdUnitId(getString(R.string.pic_editor_on_success_ad));
      AdRequest adRequest = new AdRequest.Builder().build();
      postUploadAd.loadAd(adRequest);
      postUploadAd.setAdListener(new AdListener() {
        @Override public void onAdClosed() {
          super.onAdClosed();
          // The fragment is looked up when the callback fires, not when the listener is made, so
          // the screen shown at that moment gets the notice.
          Fragment fragment = getSupportFragmentManager().findFragmentById(fragContainerId);
          if (fragment instanceof AdStateListener) {
            ((AdStateListener) fragment).onInterstitialClosed();
          }
        }

        @Override public void onAdFailedToLoad(int i) {
          super.onAdFailedToLoad(i);
          Fragment fragment = getSupportFragmentManager().findFragmentById(fragContainerId);
          if (fragment instanceof AdStateListener) {
            ((AdStateListener) fragment).onInterstitialFailedToLoad();
          }
        }
      });
    }
    fragContainerId = R.id.mainContent;
		setContentView(R.layout.activity_picture_editor_main);
		// The same Mixpanel instance is used by trackEvent and flushed in onDestroy.
		mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		capturePhotoUriList = new ArrayList<>();
		isFirstStart = true;
		chosenBucket = getString(R.string.velderex_default);
		canShowRationale = false;
		// Defaults to false, which hides the first overlay in the branch below; the second overlay
		// is shown later by onTriggerTutorial only while this stays true.
		isShowTutorial = getIntent().getBooleanExtra("isShowTutorial", false);
		relTutorial = (RelativeLayout) findViewById(R.id.rel_tutorial);
		relTutorial2 = (RelativeLayout) findViewById(R.id.rel_tutorial_2);

		relTutorial.setVisibility(View.VISIBLE);
		txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
		txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
		txtDesc3 = (TextView) findViewById(R.id.txt_desc3);
		txtDesc4 = (TextView) findViewById(R.id.txt_desc4);
		txtDesc5 = (TextView) findViewById(R.id.txt_desc5);
		Typeface externalfont = Typeface.createFromAsset(getAssets(), "fonts/ARCENA.ttf");
		txtDesc1.setTypeface(externalfont);
		txtDesc2.setTypeface(externalfont);
		txtDesc3.setTypeface(externalfont);
		txtDesc4.setTypeface(externalfont);
		txtDesc5.setTypeface(externalfont);
		if (isShowTutorial) {
			relTutorial.setVisibility(View.VISIBLE);
		} else {
			relTutorial.setVisibility(View.GONE);
		}
		// Kept as a string; onFinishEditing parses it with Integer.valueOf, so it must be numeric
		// when present.
		contestId = getIntent().getStringExtra("ctst");
		Utils.flog(getIntent().getExtras());

		// A missing extra reads as 0, which opens the plain editor.
		type = getIntent().getIntExtra("type", 0);
		String fragTag = "";

		if (type == 0)

		{
			isCollage = false;
			// The editor gets every intent extra unchanged.
			currFragment = PictureEditorFragment.newInstance((getIntent() != null) ? getIntent().getExtras() : null);
			fragTag = "PictureEditorFragment";
			// A share received without a session is kept on VeldeRexApp as a copy forced to type 0
			// with CLEAR_TOP.
			if (VeldeRexApp.getInstance().getSession() == null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
				Intent pendingIntent = new Intent(this, PictureEditorActivity.class).putExtra("type", 0).putExtras((getIntent() != null) ? getIntent().getExtras() : null);
				pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				VeldeRexApp.pendingShareIntent = pendingIntent;
			}
		} else if (type == 2) {
			setTitle(R.string.contests);
			Bundle arg = (getIntent() != null) ? getIntent().getExtras() : null;
			Utils.flog(arg);
			// arg cannot be null here, because type 2 was just read from these same extras.
			if (arg.containsKey("photourl")) {
				imageUrl = arg.getString("photourl");
			}
			currFragment = ContestChooseFragment.newInstance(arg);
			fragTag = "ContestChoose";
		} else if (type == 3) {
			// fragTag stays the empty string here, so later lookups by a named tag will not find
			// this fragment.
			currFragment = ContestRequirementFragment.newInstance((getIntent() != null) ? getIntent().getExtras() : null);
		} else {
			isCollage = true;
			// Mode 1; onBackPressed deletes captured photos when leaving a gallery in this mode.
			currFragment = GalleryChooserFragment.newInstance(1);
			fragTag = "GalleryChooserFragment";
		}

		// After recreation the FragmentManager restores its own fragments, so adding only on a
		// fresh start avoids stacking a second copy.
		if (!currFragment.isAdded() && savedInstanceState == null) {
			CurrentFragmentHelper.transactAddFragment(this, fragContainerId, currFragment, fragTag, false, true);
		}

		// Only built here; onStart connects it and onConnected starts location updates.
		buildGoogleApiClient();
		// Shown while onJoinContestFromFeed waits for the server and dismissed on every outcome of
		// that request.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.joining_contest));

	}

  /**
   * Returns true only when the ad was actually shown; false when ads are off, the ad was never
   * created, or it has not finished loading, so the caller can go on without waiting for
   * onInterstitialClosed.
   */
  public boolean showInterstitialAd() {
    if (!VeldeRexApp.getInstance().shouldShowAds()) return false;
    if (postUploadAd != null && postUploadAd.isLoaded()) {
      postUploadAd.show();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Analytics are flushed and the editor's filter bitmaps released before the activity is torn
   * down.
   */
  @Override public void onDestroy() {
		mixpanelAPI.flush();
		Fragment pictureEditorFragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
		if (pictureEditorFragment != null && pictureEditorFragment instanceof PictureEditorFragment) {
			((PictureEditorFragment) pictureEditorFragment).filterBitmapCleanup();
			System.gc();
		}
		super.onDestroy();
	}

	public void trackEvent(String eventName, JSONObject props, JSONObject superProps) {
		AnalyticsUtils.trackEvent(mixpanelAPI, eventName, props, superProps, this);
	}

	/**
	 * Builds a GoogleApiClient. Uses the addApi() method to request the
	 * LocationServices API.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	/**
	 * onStop unregisters both callbacks, so they are registered again here before each connect;
	 * any exception from the client is only logged.
	 */
	@Override public void onStart() {
		super.onStart();
		try {
			if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) mGoogleApiClient.registerConnectionCallbacks(this);
			if (!mGoogleApiClient.isConnectionFailedListenerRegistered(this)) mGoogleApiClient.registerConnectionFailedListener(this);
			mGoogleApiClient.connect();
     } catch (Exception e) {
        e.printStackTrace();
      }
  }

	/**
	 * Both restore overloads set the flag, so either platform path allows the permission dialog
	 * again.
	 */
	@Override public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		lifecycleCheckShowDialog = true;
	}

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    lifecycleCheckShowDialog = true;
  }

  @Override public void onResume() {
		super.onResume();
		lifecycleCheckShowDialog = true;
		// The flag is cleared before the dialog is built, so the dialog appears once per terms
		// result.
		if (showConfirmContest) {
			showConfirmContest = false;
			if (isActivityActive) {
				DialogFragmentConfirmation newFragment = DialogFragmentConfirmation.newInstance(getString(R.string.you_will_lose_all_edits), String.format(getString(R.string.are_you_sure_to_quit_the_editor_enter_this_contest), categoryName), 1, R.string.confirm, R.string.cancel);
				// Committed allowing state loss, because this can run close to a state save; the
				// dialog's confirm button comes back as choice 1.
				getSupportFragmentManager().beginTransaction().add(newFragment, null).commitAllowingStateLoss();
			}
		}

		// Updates are resumed only if they ran before and the client is already connected;
		// otherwise onConnected starts them.
		if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
			startLocationUpdates();
		}
    action = getIntent().getAction();
    // Coming back from the contest frame screen, the file and uri lists cached by goToContestFrame
    // are restored into the editor's image views when both are present.
    if (getIntent().getExtras().getBoolean("from_contest_frames", false)) {
      filesList = VeldeRexApp.getInstance().getCachedFiles();
      urisList = VeldeRexApp.getInstance().getCachedUris();
      if (filesList != null && urisList != null) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
        if (fragment instanceof PictureEditorFragment) {
          ((PictureEditorFragment) fragment).restoreImageViews(filesList, urisList);
        }
      }
    }
		Utils.flog(filesList+" "+urisList);
	}

  /**
   * Shared by goToContestFrame, which fills and caches them, and onResume, which reads them back
   * from the app cache.
   */
  private String[] filesList;
  private String[] urisList;

  /**
   * Both save overloads clear the flag, so no dialog fragment is shown until the next resume or
   * restore.
   */
  @Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		lifecycleCheckShowDialog = false;
	}

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    lifecycleCheckShowDialog = false;
  }

  @Override public void onStop() {
		super.onStop();
		try {
			// It is a good practice to remove location requests when the activity is in a paused or
			// stopped state. Doing so helps battery performance and is especially
			// recommended in applications that request frequent location updates.
			mGoogleApiClient.unregisterConnectionCallbacks(this);
			mGoogleApiClient.unregisterConnectionFailedListener(this);
			// The same weak wrapper used in requestLocationUpdates is passed, so removal matches
			// that registration before the client disconnects.
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, weakLocList);
			mGoogleApiClient.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after fragments resume, when a transaction is allowed, so the requirement screen asked
	 * for by onActivityResult is shown here as a non-joining entry: success false, no social
	 * flags, empty url and photo id 0.
	 */
	@Override public void onResumeFragments() {
		super.onResumeFragments();
		if (showContestRequirement) {
			showContestRequirement(false, false, false, "", 0, needResult, content);
			showContestRequirement = false;
		}
	}

	/**
	 * Puts the chosen layout and image paths into a "Collage" bundle and replaces the gallery with
	 * the editor, recording the step on the back stack.
	 */
	@Override
	public void onCollageSelected(String layout, String[] imgPath) {
		Bundle arg = new Bundle();
		arg.putString("LocFrame", "Collage");
		arg.putString("layout", layout);
		arg.putStringArray("collageImages", imgPath);

		currFragment = PictureEditorFragment.newInstance(arg);
		if (!currFragment.isAdded()) {
			CurrentFragmentHelper.transactReplaceFragment(PictureEditorActivity.this, fragContainerId, currFragment, "PictureEditorFragment", true, false);
		}
	}

	/**
	 * Path most recently picked by onFinishSingleGallery.
	 */
	private String activeViewReplacementPath;

	private boolean replacementPending = false;

	/**
	 * Pops the gallery added by goToSingleGallerySelector, then gives the picked path to the
	 * editor. The editor stayed added underneath, so it is found by tag even before the pop is
	 * applied.
	 */
	public void onFinishSingleGallery(final String path) {
		replacementPending = true;
		activeViewReplacementPath = path;
		getSupportFragmentManager().popBackStack();
		Fragment pictureEditorFragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
		if (pictureEditorFragment instanceof PictureEditorFragment) {
			((PictureEditorFragment) pictureEditorFragment).replaceActiveViewImage(path);
		}
	}

	/**
	 * Stores the edit results, starts a fresh tag list for this picture and stacks the finishing
	 * screen on top of the editor, so Back returns to editing.
	 */
	@Override
	public void onFinishEditing(String imgPath, String frameId, String frameCatId, Bundle bundle) {
		this.imagePath = imgPath;
		this.frameId = frameId;
		this.frameCategory = frameCatId;
		tagInfos = new ArrayList<>();

		if (bundle != null) bundle.putString("imgPath", imgPath);
		// Shown for 2500 ms through showToast rather than a fixed toast duration.
		showToast(getString(R.string.to_add_tags_tap_on_the_photo_in_the_next_screen), 2500);
		KeyboardUtils.forceHideSoftwareInput(this);
		if (contestId != null && bundle != null) {
			// Only when both are present; a non-numeric contestId would throw
			// NumberFormatException here.
			bundle.putInt("ctst", Integer.valueOf(contestId));
		}
		this.currFragment = PictureFinishingFragment.newInstance(bundle);
		if (!this.currFragment.isAdded()) {
			CurrentFragmentHelper.transactAddFragment(this, fragContainerId, this.currFragment, "PictureFinishing", true, false);
		}
		Utils.flog(getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Unlike onFinishEditing this keeps tagInfos, so tags from earlier tag sessions remain.
	 */
	@Override public void onStartTagEditing(String imgPath, String frameId, String frameCatId, Bundle bundle) {
		this.imagePath = imgPath;
		this.frameId = frameId;
		this.frameCategory = frameCatId;
		if (bundle != null) {
			bundle.putString("imgPath", imgPath);
		}
		this.currFragment = PictureTagEditorFragment.newInstance(imgPath, bundle);
		if (!this.currFragment.isAdded()) {
			CurrentFragmentHelper.transactAddFragment(this, fragContainerId, this.currFragment, "PictureTagEditor", true, false);
		}

	}

	/**
	 * Needs a non-null bundle and a tagInfos list already created by onFinishEditing or
	 * resetTagInfosIfNull. New tags are appended, the tag editor is popped, and the finishing
	 * screen is given the whole list.
	 */
	@Override public void onFinishTagEditing(ArrayList<TagInfo> tagInfos, Bundle bundle) {
		bundle.putString("imgPath", imagePath);
		this.tagInfos.addAll(tagInfos);
		getSupportFragmentManager().popBackStack();
		Fragment pictureFinishingFragment = getSupportFragmentManager().findFragmentByTag("PictureFinishing");
		if (pictureFinishingFragment instanceof PictureFinishingFragment) {
			((PictureFinishingFragment) pictureFinishingFragment).forceUpdateTagList(this.tagInfos);
		}
	}

	/**
	 * Opens the contest chooser for a local file: photo id 0, empty photo url, the lowercased
	 * contest_photo string as content and needResult false.
	 */
	@Override
	public void onChooseContest(String path) {
		Bundle bundle = new Bundle();
		bundle.putLong("photoid", 0);
		bundle.putString("photourl", "");
		bundle.putString("content", this.getString(R.string.contest_photo).toLowerCase());
		bundle.putString("filePath", path);
		bundle.putBoolean("needResult", false);
		currFragment = ContestChooseFragment.newInstance(bundle);
		if (!currFragment.isAdded()) {
			CurrentFragmentHelper.transactAddFragment(PictureEditorActivity.this, fragContainerId, currFragment, "ContestChoose", true, false);
		}
	}

	/**
	 * Decides from the contest rules whether the current frame fits, stores the contest in
	 * bundleChangeContentContest, then either asks for confirmation or opens the contest terms
	 * screen.
	 */
	@Override
	public void onJoinContestClicked(boolean needValidFrame, String type, String content, Uri uri, String banner, String rules, String frameCategoryId, String categoryName, boolean needResult) {
		boolean validFram = true;
		try {
			if(rules != null) {
				// Both frm_cat and frm_nm must exist for getString to succeed; a missing key, bad
				// JSON or a non-object value all land in the catch, which counts the frame as
				// valid.
				Object json = new JSONTokener(rules).nextValue();
				val rulesJson = (JSONObject) json;
				val frame = rulesJson.getString("frm_cat");
				val frameName = rulesJson.getString("frm_nm");

				// For example, frm_cat "5" with frameCategory "7" marks the frame invalid and
				// leads to choice 4 below; frm_cat "0" or "7" keeps it valid and leads to choice
				// 3.
				if (frame != null && !frame.equals("0") && !frame.equals(frameCategory)) {
					validFram = false;
				}
			}
		} catch (Exception e) {
			validFram = true;
		}
		this.categoryName = categoryName;
		this.fromConfirmDialog = needValidFrame;
		this.bundleChangeContentContest = new Bundle();
		bundleChangeContentContest.putString("bannerUrl", banner);
		bundleChangeContentContest.putString("rules", rules);
		// categoryId is the numeric last path segment of the contest uri, so uri must be non-null
		// and end in an id.
		bundleChangeContentContest.putString("categoryId", String.valueOf(ContentUris.parseId(uri)));
		bundleChangeContentContest.putString("categoryName", categoryName);
		bundleChangeContentContest.putParcelable("contestUri", uri);
		bundleChangeContentContest.putString("frameCategoryId", frameCategoryId);
		Utils.flog(type+" "+content+" "+String.valueOf(ContentUris.parseId(uri)));
		// A confirmation is asked when the contest type differs from non-empty content, or when
		// there is no banner. Otherwise the terms screen opens. With a null banner and empty
		// content neither dialog appears and nothing happens.
		if ((!type.equalsIgnoreCase(content) && !content.isEmpty()) || banner == null ) {
			// Choice 2 when the contest wants the lowercased video string; for the photo string,
			// choice 3 keeps the frame and choice 4 sends the user to pick a contest frame.
			if (content != null && !content.isEmpty() && getString(R.string.video).toLowerCase().equals(type)) {
				showConfirmDialog(getString(R.string.you_will_lose_edits), getString(R.string.are_you_sure_to_leave_editor_and_submit_your_creation), 2, R.string.yes, R.string.no);
			} else if (content != null && !content.isEmpty() && getString(R.string.photo).toLowerCase().equals(type)) {
				if (validFram)
					showConfirmDialog(getString(R.string.you_will_lose_edits), getString(R.string.photo_confirm_message), 3, R.string.yes, R.string.no);
				else
					showConfirmDialog(getString(R.string.you_will_lose_edits), getString(R.string.photo_confirm_message), 4, R.string.yes, R.string.no);
			}
		} else {
			Intent intent = new Intent(this, ContestTermActivity.class);
			intent.putExtra("url", banner);
			intent.putExtra("uri", uri);
			intent.putExtra("valid", validFram);
			intent.putExtra("needResult", needResult);
			intent.putExtra("content",content);
			// Request code 1 is what onActivityResult checks to replay the requirement screen or
			// the choice 1 dialog.
			startActivityForResult(intent, 1);
		}
	}


	/**
	 * The platform's two-argument startActivityForResult goes through this overload, so a failed
	 * launch, such as the terms or settings screen, is logged instead of crashing.
	 */
	@Override public void startActivityForResult(Intent intent, int i, @Nullable Bundle bundle) {
		try {
			super.startActivityForResult(intent, i, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the photo's media type already matches the contest type, the entry is submitted
	 * directly. Otherwise the user is asked to leave the editor. categoryId must be numeric
	 * because Long.valueOf parses it into the contest uri.
	 */
	@Override
	public void onJoinContestFromFeed(String content_created, String type, Uri uri, String categoryId, String frameCatId, String contestName,  String url, String imageUrl,
			long photoId, String input1, String input2, String answer, String rules) {
		if (uri != null) contestUri = uri;
		Utils.flog("content_created " + categoryId + " " +frameCatId);
		bundleChangeContentContest = new Bundle();
		bundleChangeContentContest.putString("bannerUrl", url);
		bundleChangeContentContest.putString("rules", rules);
		bundleChangeContentContest.putString("categoryId", categoryId);
		bundleChangeContentContest.putString("categoryName", contestName);
		bundleChangeContentContest.putParcelable("contestUri", Contest.buildUri(Long.valueOf(categoryId)));
		bundleChangeContentContest.putString("frameCategoryId", frameCatId);

		// Same content type: the entry is sent at once with the photo id, category, last known
		// location, device id and any non-empty answers.
		if (content_created.equals(type)) {
			progressDialog.show();
			RequestParams params = new RequestParams();
			params.put("photoid", photoId);
			params.put("contestcategoryid", categoryId);
			params.put("isClick", 1);
			// Latitude and longitude come from the values VeldeRexApp last got from this
			// activity's location listener.
			params.put("lat", VeldeRexApp.getLastLat());
			params.put("lon", VeldeRexApp.getLastLon());
			params.put("devId", VeldeRexApp.sDeviceId);
			if (input1 != null && !input1.isEmpty()) params.put("input1", input1);
			if (input2 != null && !input2.isEmpty()) params.put("input2", input2);
			if (answer != null && !answer.isEmpty()) params.put("answer", answer);
			try {
				JSONObject props = new JSONObject();
				props.put("Media Type", type);
				props.put("Contest", contestName);
				JSONObject superProps = new JSONObject();
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
				// The current day, in month/day/year form, is stored as a super property on the
				// Contest event.
				String dateFormated = df.format(Calendar.getInstance().getTime());
				superProps.put("Date of Last Contest", dateFormated);
				trackEvent("Contest", props, superProps);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			VolleyRestClientUtils.post(this.getResources().getString(R.string.url_api_submit_creation_contest_entry), params, true, false, new JsonHttpResponseHandler() {
				@Override public void onSuccess(JSONObject response) {
					// The response can arrive after the user left; handling is skipped then,
					// leaving the dialog as it is.
					if (isFinishing()) return;
					try {
						String status = response.getString("status");
						if ("022".equals(status)) { // need rules
							JSONObject rules = response.getJSONObject("rules");
							// Each rule field defaults to "" when absent, so only an explicit
							// "001" turns a flag on. Facebook counts as connected when either
							// shareFB or likedFBPage is "001", and Twitter likewise for shareTwt
							// or followTwt.
							String clicked = JSONUtils.getString(rules, "clicked", "");
							String followVelderex = JSONUtils.getString(rules, "followVelderex", "");
							String followTwt = JSONUtils.getString(rules, "followTwt", "");
							String frame = JSONUtils.getString(rules, "frame", "");
							String likedFBPage = JSONUtils.getString(rules, "likedFBPage", "");
							String shareFB = JSONUtils.getString(rules, "shareFB", "");
							String shareTwt = JSONUtils.getString(rules, "shareTwt", "");

							boolean isFollowsTw = "001".equals(followTwt);
							boolean isLikesFacebookPage = "001".equals(likedFBPage);
							boolean isConnectedFacebook = "001".equals(shareFB) || isLikesFacebookPage;
							boolean isConnectedTwitter = "001".equals(shareTwt) || isFollowsTw;

							// When frame is "003" the photo is downloaded first and the frame
							// requirement screen gets its local path under "imagePath"; any other
							// value opens the requirement screen with needResult true.
							if ("003".equals(frame)) {
								VolleyRestClientUtils.getImage(imageUrl, new GetImageCallback() {
									@Override public void onSuccess(String filePath) {
										if (isFinishing()) return;
										progressDialog.dismiss();
										bundleChangeContentContest.putString("imagePath", filePath);
                    goToFrameRequirement(bundleChangeContentContest);
									}

									@Override public void onError(String message) {
										showAlertDialog(R.string.contest, getString(R.string.error) + ": " + message);
										progressDialog.dismiss();
									}
								});
							} else {
								progressDialog.dismiss();
								showContestRequirement(true, isConnectedFacebook, isConnectedTwitter, imageUrl, photoId, true, content_created);
							}

						} else if ("015".equals(status)) {
							progressDialog.dismiss();
							Toast.makeText(VeldeRexApp.getInstance(), String.format(getString(R.string.horum_xxx_contest_already_joined), content_created, contestName), Toast.LENGTH_LONG).show();
						} else {
							AnalyticsParams params = new AnalyticsParams();
							params.put("Event Name", "Submit for Contest");
							params.put("Completed", "Yes");
							params.put("Content Type", "Photo");
							params.put("Contest", contestName);
							AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
							Toast.makeText(VeldeRexApp.getInstance(), String.format(getString(R.string.horum_xxx_contest_submitted), content_created, contestName), Toast.LENGTH_LONG).show();
              deleteAllCapturedPhotos();
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						progressDialog.dismiss();
						showAlertDialog(R.string.contest, getString(R.string.error) + ": " + e.getMessage());
					}
				}

				@Override public void onJSONError(String message) {
					progressDialog.dismiss();
					showAlertDialog(R.string.contest, R.string.error_parsing);
				}

				@Override public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] responseByte) {
					progressDialog.dismiss();
					showAlertDialog(R.string.contest, R.string.error_parsing);
				}
			});
		} else {
			// Type mismatch: video content asks with choice 2; photo content asks with choice 4
			// when a non-zero frame category is set, otherwise choice 3.
			if (type != null && !type.isEmpty() && getString(R.string.video).toLowerCase().equals(content_created)) {
				showConfirmDialog(getString(R.string.you_will_lose_edits), getString(R.string.are_you_sure_to_leave_editor_and_submit_your_creation), 2, R.string.yes, R.string.no);
			} else if (type != null && !type.isEmpty() && getString(R.string.photo).toLowerCase().equals(content_created)) {
				if (frameCatId != null && !frameCatId.isEmpty() && !frameCatId.equals("0"))
					showConfirmDialog(getString(R.string.you_will_lose_edits), getString(R.string.photo_confirm_message), 4, R.string.yes, R.string.no);
				else
					showConfirmDialog(getString(R.string.you_will_lose_edits), getString(R.string.photo_confirm_message), 3, R.string.yes, R.string.no);
			}
		}
	}

	/**
	 * The editor's file and uri lists are cached on VeldeRexApp before leaving, so onResume can
	 * restore them when the contest frame screen returns. The target page is always 1.
	 */
	@Override public void goToContestFrame(String path, Bundle bundle) {
		Intent intent = new Intent(this, ContestFrameActivity.class);
		Utils.flog(bundle);
		// When a bundle is given, page and image are written into that same bundle, so
		// bundleChangeContentContest carries them afterwards.
		if (bundle != null) {
			bundle.putInt("page", 1);
			bundle.putString("image", path);
			intent.putExtras(bundle);
		} else {
			Bundle arg = new Bundle();
			arg.putInt("page", 1);
			arg.putString("image", path);
			intent.putExtras(arg);
		}
		Fragment pictureEditorFragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
    Utils.flog(pictureEditorFragment);
    if (pictureEditorFragment != null && pictureEditorFragment instanceof PictureEditorFragment) {
      PictureEditorFragment peFrag = (PictureEditorFragment) pictureEditorFragment;
      // Only an editor found by tag has its lists cached; otherwise the previous filesList and
      // urisList stay as they were.
      filesList = peFrag.retrievePreviousStateData(PictureEditorFragment.RETRIEVE_FILES);
      urisList = peFrag.retrievePreviousStateData(PictureEditorFragment.RETRIEVE_URIS);
      VeldeRexApp.getInstance().cachePics(filesList, urisList);
    }
    Utils.flog(filesList+" " +urisList);
		startActivity(intent);
	}

	/**
	 * With needResult the caller gets the values back as extras and the activity finishes; the
	 * extras map contestName to "rules", contestFrame to "title" and photoId to "answer".
	 */
	@Override public void onContestRequirementSubmited(int contestId, String contestName, String contestFrame, String photoId, String input1, String input2, boolean success, boolean needResult) {

		if (needResult) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("contestId", contestId);
			returnIntent.putExtra("rules", contestName);
			returnIntent.putExtra("title", contestFrame);
			returnIntent.putExtra("answer", photoId);
			returnIntent.putExtra("input1", input1);
			returnIntent.putExtra("input2", input2);
			setResult(RESULT_OK, returnIntent);
      deleteAllCapturedPhotos();
			finish();
		} else {
			// Without needResult the finishing screen receives the contest choice and the
			// requirement screen is popped; nothing happens there if the finishing screen is not
			// in the manager.
			Fragment pictureFinishingFragment = getSupportFragmentManager().findFragmentByTag("PictureFinishing");
			if (pictureFinishingFragment instanceof PictureFinishingFragment) {
				((PictureFinishingFragment) pictureFinishingFragment).setJoinContest(contestId, contestName, contestFrame, photoId, input1, input2);
        backPressSafely();
			}
			Utils.flog("submitted " + contestId + " "+needResult + " " + pictureFinishingFragment +" "+fromConfirmDialog);
			// A type 3 start whose action, read in onResume, is SEND_DIRECT finishes with
			// RESULT_OK after the finishing screen update.
			if (type == 3 && "SEND_DIRECT".equals(action)) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Adds the join flags, photo url, photo id as a string, needResult and content to the shared
	 * contest bundle and stacks the requirement screen on top.
	 */
	public void showContestRequirement(boolean success, boolean isFacebookConnected, boolean isTwitterConnected, String photoIdImageUrl, long photoId, boolean needResult, String content) {
		bundleChangeContentContest.putBoolean("doJoin", success);
		bundleChangeContentContest.putBoolean("connectFb", isFacebookConnected);
		bundleChangeContentContest.putBoolean("connectTw", isTwitterConnected);
		bundleChangeContentContest.putString("photoUrl", photoIdImageUrl);
		bundleChangeContentContest.putString("photoId", String.valueOf(photoId));
		bundleChangeContentContest.putBoolean("needResult", needResult);
		bundleChangeContentContest.putString("content", content);
		currFragment = ContestRequirementFragment.newInstance(bundleChangeContentContest);
		if (!currFragment.isAdded()) {
			CurrentFragmentHelper.transactAddFragment(PictureEditorActivity.this, fragContainerId, currFragment, "ContestRequirement", true, false);
		}
	}

	/**
	 * Replaces the container instead of adding, recorded on the back stack so Back restores the
	 * previous screen.
	 */
	@Override public void goToFrameRequirement(Bundle bundle) {
    currFragment = FillContestRequirementFragment.newInstance(bundle);
    if (!currFragment.isAdded()) {
      CurrentFragmentHelper.transactReplaceFragment(PictureEditorActivity.this, fragContainerId, currFragment, "FillContestRequirementFragment", true, false);
    }
	}

	/**
	 * Choice codes come from the dialogs in this class: 0 discard, 1 leave editor for a contest
	 * after its terms, 2 switch to video, 3 reopen the editor with the contest, 4 pick a contest
	 * frame. Any other code takes the else branch.
	 */
	@Override
	public void onConfirmedClicked(int choice) {
		if (choice == 1) {

      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      // The file is named IMG_ plus the current time in yyyyMMdd_HHmmss, placed in the app's
      // picture folder.
      String imageFileName = "IMG_" + timeStamp + ".jpg";
      final Context context = VeldeRexApp.getInstance().getApplicationContext();
      File appFolder = Utils.getPictureDir(context);
      final File out = new File(appFolder, imageFileName);
			// A local edit with no remote url is copied, the original deleted, and both paths
			// scanned so the media store drops the old file and lists the new one.
			if (imagePath != null && imageUrl == null) {
				File original = new File(imagePath);
        try {
          Utils.copyFile(original, out);
					if (original.exists()) original.delete();
          MediaScannerConnection.scanFile(context, new String[] { out.toString(), original.toString() }, null, null);
					// Runs only after a successful copy; an IOException leaves the user on the
					// current screen.
					goToContestFrame(out.getPath(), bundleChangeContentContest);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Otherwise imageUrl is downloaded into the new file, and the callback
					// continues to the contest frame screen with that path.
					Utils.downloadFileManually(imageUrl, out, new ToDoAfterUtilDownloadCallback() {
						@Override
						public void toDoAfterDownload(File file) {
							try {
								MediaScannerConnection.scanFile(context, new String[] { String.valueOf(file) }, null, null);
								imagePath = String.valueOf(file);
								BitmapFactory.Options options = new BitmapFactory.Options();
								InputStream input = getContentResolver().openInputStream(Uri.fromFile(file));
								try {
									// The decode fills outWidth and outHeight, which are only
									// logged; the stream is closed in finally even when decoding
									// fails.
									BitmapFactory.decodeStream(input, null, options);
								} finally {
									input.close();
								}
								Utils.flog(Uri.fromFile(file) + " " + options.outWidth + " " + options.outHeight );
                goToContestFrame(imagePath, bundleChangeContentContest);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (choice == 3) {
      // Replaces without a back stack entry, so the editor reopened with contest details is the
      // new base screen.
      currFragment = PictureEditorFragment.newInstance(bundleChangeContentContest);
      if (!currFragment.isAdded()) {
        CurrentFragmentHelper.transactReplaceFragment(PictureEditorActivity.this, fragContainerId, currFragment, "PictureEditorFragment", false, false);
      }
    } else if (choice == 4) {
			// Goes to frame selection with an empty image path.
			goToContestFrame("", bundleChangeContentContest);
		} else if (choice == 2) {
			// The video screen takes over with the contest bundle, and this activity cleans up and
			// finishes.
			startActivity(new Intent(PictureEditorActivity.this, VelderexVideoRecordOrGalleryActivity.class).putExtras(bundleChangeContentContest));
      deleteAllCapturedPhotos();
			finish();
		} else {
      // Reached by choice 0 from the discard dialog: captured photos are deleted before going
      // back.
      deleteAllCapturedPhotos();
			backPressSafely();
		}
	}

	/**
	 * Cancelling a contest dialog (2, 3 or 4) acts like Back; cancelling 0 or 1 only closes the
	 * dialog.
	 */
	@Override public void onNotConfirmedClicked(int choice) {
		if (choice == 3 || choice == 4 || choice == 2) {
			onBackPressed();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.flog(requestCode);
		Utils.flog("request:" + requestCode + ", result:" + resultCode);
		if (resultCode == Activity.RESULT_OK) {

			// Work is deferred through flags, because a fragment transaction here could come
			// before state is restored; onResumeFragments or onResume acts on them.
			if (requestCode == 1) {

				if (data.getExtras() != null) {

					contestUri = data.getExtras().getParcelable("uri");
					needResult = data.getExtras().getBoolean("needResult");
					content = data.getExtras().getString("content");
					showContestRequirement = true;

				} else showConfirmContest = true;
			} else {
				// These two request codes are forwarded to the requirement fragment only when it
				// is the last fragment this activity created.
				if ((requestCode == 64206 || requestCode == 140) && currFragment instanceof ContestRequirementFragment) {
					((ContestRequirementFragment) currFragment).onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private int getFragmentCount() {
		return getSupportFragmentManager().getBackStackEntryCount();
	}

	/**
	 * Returns the name of the top back stack entry, or null when the stack is empty.
	 */
	private String getLastFragmentName() {
		int count = getFragmentCount();
		if (count > 0) {
			FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
			if (backStackEntry != null) return backStackEntry.getName();
		}

		return null;
	}

	/**
	 * Back is handled per screen: the editor cancels its submenu or asks to discard, the gallery
	 * closes its groups list first, and the tag editor refreshes the finishing screen after
	 * popping.
	 */
	@Override public void onBackPressed() {

		String lastFragmentName = getLastFragmentName();

		Fragment pictureEditorFragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
		// The editor counts as current when it is the top back stack entry, or when the stack is
		// empty and it was added at start.
		if ("PictureEditorFragment".equals(lastFragmentName) || (lastFragmentName == null && pictureEditorFragment instanceof PictureEditorFragment)) {
			if (((PictureEditorFragment) pictureEditorFragment).isSubMenuVisible()) {
				((PictureEditorFragment) pictureEditorFragment).backBtnCancel();
			} else {
				// Confirming this dialog comes back as choice 0, which deletes captured photos and
				// goes back.
				DialogFragmentConfirmation dialogFragment = DialogFragmentConfirmation.newInstance(getString(R.string.are_you_sure), getString(R.string.are_you_sure_want_to_discard_picture), 0, R.string.yes, R.string.cancel);
				dialogFragment.show(getSupportFragmentManager(), "discardconfirm");
			}
		} else {
			// Checks what actually fills the container, not the currFragment field.
			Fragment currFragment = getSupportFragmentManager().findFragmentById(fragContainerId);
			if (currFragment instanceof GalleryChooserFragment) {

				GalleryChooserFragment currentFragment = (GalleryChooserFragment) currFragment;
				// An open groups list just closes and Back stops there; otherwise a mode 1 gallery
				// deletes captured photos and folder loading is cancelled before leaving.
				if (currentFragment.isGroupsListVisible()) {
					currentFragment.closeGroupsList();
					return;
				} else {
					if (currentFragment.getMode() == 1)
						deleteAllCapturedPhotos();

					currentFragment.cancelLoadFolderListTask();
				}

			} else if (currFragment instanceof PictureEditorFragment && !isCollage) {
				KeyboardUtils.forceHideSoftwareInput(this);
				deleteAllCapturedPhotos();
			} else if (currFragment instanceof PictureTagEditorFragment) {
				backPressSafely();
				Handler handler = new Handler();
				// Posted so it runs after the pop has been applied and the finishing screen is
				// back in the container; return skips the second back press below.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Fragment pictureFinishingFragment = getSupportFragmentManager().findFragmentById(fragContainerId);
						if (pictureFinishingFragment instanceof PictureFinishingFragment) {
							((PictureFinishingFragment) pictureFinishingFragment).forceUpdateTagList(tagInfos);
						}
					}
				});
				return;
			}
			backPressSafely();
		}
	}

	/**
	 * Skipped while stopped, because popping after state is saved makes the FragmentManager throw
	 * IllegalStateException.
	 */
	private void backPressSafely() {
		if (!isActivityStopped()) super.onBackPressed();
	}

	/**
	 * Opens the gallery in mode 0 on top of the current screen. In delayed mode it checks every
	 * 100 ms until the activity is no longer stopped; for example, a 250 ms stop adds the gallery
	 * at the third check, near 300 ms.
	 */
	public void goToSingleGallerySelector(boolean delayed) {
		currFragment = GalleryChooserFragment.newInstance(0);
    if (delayed) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Retry until the activity is no longer stopped
					if (isActivityStopped()) {
						handler.postDelayed(this, 100);
						return;
					} else {
						CurrentFragmentHelper.transactAddFragment(PictureEditorActivity.this, fragContainerId, currFragment, "GalleryChooserFragment", true, false);
					}
					// Clears any other pending copy of this runnable once the gallery is added.
					handler.removeCallbacks(this);
				}
			}, 100);
		} else {
			CurrentFragmentHelper.transactAddFragment(PictureEditorActivity.this, fragContainerId, currFragment, "GalleryChooserFragment", true, false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's home button runs the same path as Back.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onConnected(Bundle bundle) {
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Set the update interval to 30 seconds
		mLocationRequest.setInterval(the_Interval);
		// Note that location updates may be throttled by the system
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// Connection is the earliest point where the fused API accepts the request.
		startLocationUpdates();
	}

	@Override public void onConnectionSuspended(int i) {

	}

	@Override public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Hides the first tutorial overlay when it is tapped.
	 */
	public void onTutorialClicked(View v) {
		relTutorial.setVisibility(View.GONE);
	}

	/**
	 * Shows the second overlay once per start; clearing the flag stops later calls from showing it
	 * again.
	 */
	@Override public void onTriggerTutorial() {
		if (isShowTutorial) {
			relTutorial2.setVisibility(View.VISIBLE);
			isShowTutorial = false;
		}
	}

	public void onTutorialClicked2(View v) {
		relTutorial2.setVisibility(View.GONE);
	}

	/**
	 * Needs the app permission check and at least one of fine or coarse location granted. The last
	 * known location seeds VeldeRexApp at once, then periodic updates follow and the flag lets
	 * onResume restart them.
	 */
	private void startLocationUpdates() {
		if (Utils.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (myLocation != null) VeldeRexApp.setLastLocation(myLocation);
			// Request location updates
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, weakLocList);
			mRequestingLocationUpdates = true;
		} else {
			processUngrantedPermissions();
		}
	}

	/**
	 * Intervals in milliseconds: updates about every 30 seconds, never faster than every 5
	 * seconds.
	 */
	private static final long the_Interval = 30000;
	private static final long FASTEST_INTERVAL = 5000;

	private Location myLocation;
	private boolean mRequestingLocationUpdates;

	/**
	 * Every update goes to VeldeRexApp, whose last latitude and longitude are sent with contest
	 * entries.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override public void onLocationChanged(Location location) {
			myLocation = location;
			// new location data received
			VeldeRexApp.setLastLocation(myLocation);
		}
	};

	private WeakLocationListener weakLocList = new WeakLocationListener(locationListener);

	/**
	 * Acts only on Android M and above, and only when location is not granted and not denied for
	 * good. The explanation dialog comes first unless the user already accepted it or state is
	 * saved; otherwise the system request is made directly with request code 0.
	 */
	public void processUngrantedPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (!Utils.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) && !Utils.isForeverDeniedUntilSettings(this,android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (!isAllowPermissionLocation && lifecycleCheckShowDialog)
					DialogPermissionLocation.newInstance(this).show(getSupportFragmentManager());
				else Utils.requestPermission(this, null, android.Manifest.permission.ACCESS_FINE_LOCATION, 0,canShowRationale);
			}
		}
	}

	/**
	 * Denied with a rationale allowed, the request flow runs again; denied for good, a dialog
	 * offers the app settings page. Granted fine location starts updates, and other grants go to
	 * the editor's own permission handling.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		canShowRationale = false;
		if (grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
						canShowRationale = true;
						processUngrantedPermissions();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.permission_need);
						builder.setMessage(getString(R.string.this_permission_is_required_on_settings_to,  getString(R.string.location_request_permission)));
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override public void onClick(DialogInterface dialog, int which) {
								// Opens the details settings page for this fixed package name in a
								// new task.
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.velderex.mobile"));
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivityForResult(intent, 0);
							}
						});
						builder.setNegativeButton(R.string.cancel, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				} else if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permission.equalsIgnoreCase(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					startLocationUpdates();
				} else {
					Fragment pictureEditorFragment = getSupportFragmentManager().findFragmentByTag("PictureEditorFragment");
					if (pictureEditorFragment instanceof PictureEditorFragment) {
						((PictureEditorFragment) pictureEditorFragment).processUngrantedPermissions();
					}
				}
			}
		}
	}

	@Override public void allowCamera() {

	}

	@Override public void allowStorage() {

	}

	/**
	 * Called when the user accepts the location explanation dialog; the flag makes the next pass
	 * send the system request instead of the dialog.
	 */
	@Override public void allowLocation() {
		isAllowPermissionLocation = true;
		processUngrantedPermissions();
	}

	@Override public void allowRecordAudio() {

	}

	/**
	 * Duplicates are kept, each entry is deleted once per cleanup.
	 */
	public void listPhotoURItoDeleteLater(Uri uri) {
		Utils.flog(uri);
		capturePhotoUriList.add(uri);
	}

	/**
	 * Deletes each recorded file that exists and scans its path so the media store forgets it,
	 * then clears the app's cached editor pictures. The list itself is kept, so a later call goes
	 * over the same uris again.
	 */
	public void deleteAllCapturedPhotos() {
		for (int i = 0; i < capturePhotoUriList.size(); i++) {
			capturePhotoUriList.get(i).getPath();
			File file = new File(capturePhotoUriList.get(i).getPath());
			if (file.exists()) file.delete();
			MediaScannerConnection.scanFile(this, new String[] { capturePhotoUriList.get(i).getPath() }, null, null);
		}
    VeldeRexApp.getInstance().cachePics(null,null);
	}

	/**
	 * The toast is shown again on every one-second tick and cancelled when the timer ends, so it
	 * lasts about timeInMilliSec (2500 ms from onFinishEditing) instead of the fixed LENGTH_LONG.
	 */
	public void showToast(final String msg, final int timeInMilliSec) {
		final Toast mToastToShow = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		CountDownTimer counter = new CountDownTimer(timeInMilliSec, 1000) {
			public void onTick(long millisUntilFinished) {
				mToastToShow.show();
			}

			public void onFinish() {
				mToastToShow.cancel();
			}
		};
		mToastToShow.show();
		counter.start();
	}

	/**
	 * The three picture picker callbacks are passed on only when the editor is the active
	 * fragment, and ignored otherwise.
	 */
	@Override
	public void onGallerySelected() {
		Fragment fragment = CurrentFragmentHelper.getActiveFragment(this, fragContainerId);
		if (fragment instanceof PictureEditorFragment) {
			((PictureEditorFragment) fragment).onGallerySelected();
		}
	}

	@Override
	public void onCameraSelected() {
		Fragment fragment = CurrentFragmentHelper.getActiveFragment(this, fragContainerId);
		if (fragment instanceof PictureEditorFragment) {
			((PictureEditorFragment) fragment).onCameraSelected();
		}
	}

	@Override
	public void onCancelDialog() {
		Fragment fragment = CurrentFragmentHelper.getActiveFragment(this, fragContainerId);
		if (fragment instanceof PictureEditorFragment) {
			((PictureEditorFragment) fragment).onCancelDialog();
		}
	}

  /**
   * Implemented by fragments in the container that must know when the post-upload interstitial
   * closes or fails to load.
   */
  public interface AdStateListener {
    void onInterstitialClosed();

    void onInterstitialFailedToLoad();
  }
}
