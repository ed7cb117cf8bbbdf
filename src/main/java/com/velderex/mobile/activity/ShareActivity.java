/*
 * Runs the final step of posting a video: it takes the edited video, cover, contest and group data
 * from the launching intent and lets the user add a caption, hashtags, a venue, a contest, groups
 * and share targets before queuing the upload. The Share button runs doClickBtnShare, then share
 * to read the video metadata, then immediateUpload to fill the cover and video models, then
 * doPostGroup or doUpload, then updateNumUploaded, and finally handleUploadOrLogin, which leaves
 * the screen. Child screens report back through onActivityResult, keyed by request code. When a
 * login screen returns OK, the action that needed the login runs again. The pendingUri and
 * pendingIsPostGroup fields carry the queued upload across the interstitial ad, which may close
 * later and asynchronously.
 */
package com.velderex.mobile.activity;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.inmobi.sdk.InMobiSdk;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.codec.ConcatenateSequentialTest;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.model.CoverModel;
import com.velderex.mobile.model.VideoModel;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.videoutil.MediaScanner;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own click, focus and touch listener, so onClick picks the action by view id
 * rather than by listener object.
 */
public class ShareActivity extends DefaultActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {
	private final String		TAG							= ShareActivity.class.getSimpleName();
	/**
	 * Request codes for the login screen. When onActivityResult receives RESULT_OK for one of
	 * these codes, it calls the action that needed the login again.
	 */
	private final int			REQ_LOGIN_BTN_SHARE			= 11;
	private final int			REQ_LOGIN_SHARE_FB			= 12;
	private final int			REQ_LOGIN_SHARE_PATH		= 13;
	private final int			REQ_LOGIN_SHARE_IG			= 14;
	private final int			REQ_LOGIN_CONTEST			= 15;
	private final int			REQ_LOGIN_SHARE_TWITTER		= 16;
	
	private String				mRenderVideo				= null;
	
	private ImageView			mCoverVideo;
	private EditText			mCaption;
	private TextView			mLocation;
	private TextView			mContest;
	private TextView			addHashtag;
	
	private ImageView			mImgClose;
	
	private CoverModel			mCoverModel;
	private VideoModel			mVideoModel;
	private Context				mContext;
	
	private boolean				isHaveSound					= true;
	private boolean				isFit						= false;
	
	/**
	 * Fallback dimensions and bitrate, kept when share() cannot read the matching metadata key
	 * from the merged video.
	 */
	private int					videoWidth					= 640;
	private int					videoHeight					= 640;
	private int					orientation					= 0;
	private int					videoBitRate				= 2000000;
	private String				rotationStr					= "0";
	
	/**
	 * Defaults that share() overwrites with raw metadata strings, which may be null when a key is
	 * absent.
	 */
	private String				widthStr					= "1280";
	private String				heightStr					= "720";
	private String				hasAudio;
	private String				vBitRate;
	/**
	 * The "Active" flags say whether an account is connected and the "Clicked" flags say whether
	 * the user picked that target. doUpload passes both sets to DoUpload.
	 */
	private boolean				isFBActive					= false;
	private boolean				isTwitterActive				= false;
	private boolean				isPathActive				= false;
	
	private boolean				isFBClicked					= false;
	private boolean				isTwitterClicked			= false;
	private boolean				isPathClicked				= false;
	private boolean				isIgClicked					= false;
	
	/**
	 * Running count of chosen share targets. The Twitter and FB toggles add one when turning on
	 * and subtract one when turning off.
	 */
	private int					mWillShare					= 0;
	private Bundle				args;
	private boolean				isLoop;
	private JSONObject			objVenue;
	
	private TextView			txtOurTerms;
	private TextView			privacyPolice;
	
	private String				videoSourceLoop;
	/**
	 * Set when the contest terms screen returns a uri. onResume then opens the contest requirement
	 * screen and clears the flag.
	 */
	private boolean				isShowContestRequierement	= false;
	private boolean				isContestClicked			= false;
	private String				contestId;
	private String				contestTitle;
	private String				contestQuestionnaireAnswer;
	private String				contestInput1;
	private String				contestInput2;
	private String				contestRules;
	private LinearLayout		linContainer;
	
	private Toolbar				mToolbar;
	private boolean				isHint;
	
	private int					mPositionTheme;
	
	private TextView			shareGroup;
	private boolean				isPrivateGroupSelected		= false;
	
	private Button				mShareButton;
	private Uri					contestUri;
	
	private Point				mSize;
	private float				density;
	/**
	 * Groups chosen for the post. The group picker receives it and DoUpload receives it with the
	 * upload.
	 */
	private JSONArray			groupSelected;
	/**
	 * Parsed from the "groupID" extra. When non-null, the upload goes through doPostGroup instead
	 * of doUpload(false).
	 */
	private JSONObject			currentGroup;
	private String				titlePost;
	private boolean				reqGroupPost;
	private String				bannerUrl;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home arrow goes through onBackPressed, so a typed caption is still saved as
		// a draft.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private List<Uri>			mListUri;
	private String				mUriMergeVideo;
	
	private ConcatenateSequentialTest test;
	private boolean				isFromRecord;
	
	private TextView			txtShareTw;
	private TextView			txtShareIg;
	private String				mUriCover;
	
	private float viewportX, viewportY;
	private ArrayList<float[]> viewportOffsetCoordList;
	private float[] preloadVals;
	/**
	 * Analytics values. LocLocation becomes the chosen venue name once a location is picked.
	 */
	private String LocLastStep = "Filter";
	private String LocLocation = "Not Set";
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		density = getResources().getDisplayMetrics().density;
		
        Display display = getWindowManager().getDefaultDisplay();
        mSize = new Point();
        // getRealSize includes system decoration areas and needs API 17, which is what the
        // TargetApi annotation on onCreate covers.
        display.getRealSize(mSize);
        
		setContentView(R.layout.activity_share);
		
		mContext = this;
		AnalyticsUtils.trackPage("share video");
		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
		// The interstitial starts loading here so it may be ready by upload time. When it closes,
		// the flow goes on with the values stored in pendingUri and pendingIsPostGroup.
		if (VeldeRexApp.getInstance().shouldShowAds()) {
			postUploadAd = new InterstitialAd(this);
			postUploadAd.setAdUnitId(getString(R.string.admob_full_screen_unit_id));
			postUploadAd.loadAd(new AdRequest.Builder().build());
			postUploadAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					handleUploadOrLogin(pendingUri, pendingIsPostGroup);
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}
			});
		}
		
		// The launching intent must carry extras, because args is dereferenced at once and again
		// in showContestRequirement.
		args = getIntent().getExtras();
		isLoop = getIntent().getBooleanExtra("isLoop", false);
		if (isLoop) {
			videoSourceLoop = getIntent().getStringExtra("videoSource");
		}
		String groupJson = args.getString("groupID");
		// Only text that looks like a JSON object is parsed. Anything else, or a JSONException,
		// leaves currentGroup null, and the post is then not a group post.
		if (groupJson != null && !groupJson.isEmpty() && groupJson.startsWith("{") && groupJson.endsWith("}")) {
			try {
				currentGroup = new JSONObject(groupJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		titlePost = args.getString("param_title_post");
		reqGroupPost = args.getBoolean("param_group_post_request", false);
		mUriMergeVideo = args.getString("param_uri_merge_video");
		isHint = args.getBoolean("param_hint_video");
		contestTitle = args.getString("categoryName");
		contestId = args.getString("categoryId");
		bannerUrl = args.getString("bannerUrl");
		contestRules = args.getString("rules");
		contestUri = args.getParcelable("contestUri");
		
		this.viewportX = args.getFloat("gl_x");
		this.viewportY = args.getFloat("gl_y");
		this.preloadVals = args.containsKey("filter_param_values") ? args.getFloatArray("filter_param_values") : new float[0];
		this.viewportOffsetCoordList = args.containsKey("gl_x_array") ? (ArrayList<float[]>) args.getSerializable("gl_x_array") : new ArrayList<float[]>();
		// An empty list gets one entry: {-1,-1} when the video is not a hint video and {0,0} when
		// it is.
		if (viewportOffsetCoordList.size() == 0) viewportOffsetCoordList.add(! this.isHint? new float[]{-1,-1} : new float[]{0,0});
		// A hint video is treated as recorded, so it brings its list of clip uris. Otherwise it
		// came from the gallery, and only the fit flag is read.
		isFromRecord = isHint;
		if (isFromRecord) {
			mListUri = (List<Uri>) getIntent().getSerializableExtra("param_list_uri_video");
		} else {
			isFit = args.getBoolean("param_isfit");
		}
		isHaveSound = args.getBoolean("param_sound_video");
		mPositionTheme = args.getInt("param_position");
		
		mUriCover = args.getString("param_cover");
		mCoverModel = new CoverModel();
		mVideoModel = new VideoModel();
		
		// The public setting defaults to true when unset, which gives "1" on the video model.
		boolean postPublic = getSharedPreferences(getString(R.string.private_prefs), MODE_PRIVATE).getBoolean("post_public", true);
		mVideoModel.setIsPublic(postPublic ? "1" : "0");
		test = new ConcatenateSequentialTest(this);
		
		initview();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The contest label is refreshed on every resume, because a returning 777 result may have
		// changed contestTitle.
		if (contestTitle != null && !contestTitle.isEmpty()) {
			mContest.setText(contestTitle);
		}
		
		// Opening the requirement screen is deferred from the 666 result to here, so it starts
		// once this activity is resumed again.
		if (isShowContestRequierement) {
			showContestRequirement();
			isShowContestRequierement = false;
		}
	}
	
	/**
	 * Passes the original launch extras plus needResult and type 3. The answer comes back under
	 * request 777.
	 */
	public void showContestRequirement() {
		args.putBoolean("needResult", true);
		args.putInt("type", 3);
		startActivityForResult(new Intent(this, PictureEditorActivity.class).putExtras(args), 777);
	}
	
	private void initview() {
		mCoverVideo = (ImageView) findViewById(R.id.img_cover_video);
		mCaption = (EditText) findViewById(R.id.caption);
		mLocation = (TextView) findViewById(R.id.set_location);
		mContest = (TextView) findViewById(R.id.set_contest);
		addHashtag = (TextView) findViewById(R.id.addHashTag);
		mShareButton = (Button) findViewById(R.id.btn_share);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		
		txtShareTw = (TextView) findViewById(R.id.txtShareTw);
		txtShareIg = (TextView) findViewById(R.id.txtShareIg);
		txtOurTerms = (TextView) findViewById(R.id.txtOurTerms);
		shareGroup = (TextView) findViewById(R.id.share_group);
		privacyPolice = (TextView) findViewById(R.id.txt_privacy_police);
		linContainer = (LinearLayout) findViewById(R.id.lin_main);
		mImgClose = (ImageView) findViewById(R.id.img_close);
		
		mCaption.requestFocus();
		
		setSupportActionBar(mToolbar);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		
		mShareButton.setOnClickListener(this);
		mImgClose.setOnClickListener(this);
		
		// The cover comes from the path in the "param_cover" extra, which immediateUpload also
		// uses as the cover file.
		mCoverVideo.setImageURI(Uri.parse(mUriCover));
		
		mCoverVideo.setOnClickListener(this);
		addHashtag.setOnClickListener(this);
		txtShareTw.setOnClickListener(this);
		txtShareIg.setOnClickListener(this);
		txtOurTerms.setOnClickListener(this);
		linContainer.setOnTouchListener(this);
		mCaption.setOnFocusChangeListener(this);
		shareGroup.setOnClickListener(this);
		setTxtTwitter();
		// Restores a draft caption saved by onBackPressed. doUpload clears the draft once a post
		// is queued.
		if (VeldeRexApp.getInstance().getTitleVideoUploading() != null && VeldeRexApp.getInstance().getTitleVideoUploading().length() > 0) {
			mCaption.setText(VeldeRexApp.getInstance().getTitleVideoUploading());
		}
		groupSelected = new JSONArray();
		// A preselected group counts as one selection. A type of 3 or 2 marks it private, which
		// picks the privacy caption in setDescPost.
		if (currentGroup != null) {
			shareGroup.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.accent_color));
			shareGroup.setText(String.format(getString(R.string.count_group_selected), Integer.valueOf(1)));
			groupSelected.put(currentGroup);
			
			try {
				int type = currentGroup.getInt("type");
				if (type == 3 || type == 2) {
					isPrivateGroupSelected = true;
				} else {
					isPrivateGroupSelected = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setDescPost(isPrivateGroupSelected, 1);
		}
		
		// A user with only a temporary session sees the share button labelled as account creation,
		// but the button still runs doClickBtnShare.
		if (VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() != null) {
			mShareButton.setText(getString(R.string.create_account));
		}
	}
	
	private void setTxtTwitter() {
		// isTwitterActive is re-read from the Twitter session manager on every call. The label and
		// icon follow only isTwitterClicked.
		isTwitterActive = TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
		if (isTwitterClicked) {
			txtShareTw.setTextColor(getResources().getColor(R.color.green));
			txtShareTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checklist2, 0, 0, 0);
		} else {
			txtShareTw.setTextColor(getResources().getColor(R.color.empty_views));
			txtShareTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unchecklist2, 0, 0, 0);
		}
	}
	
	private void setTxtIg() {
		if (isIgClicked) {
			txtShareIg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ig_active, 0, 0, 0);
		} else {
			txtShareIg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ig_inactive, 0, 0, 0);
		}
	}
	
	/**
	 * Fills the video model with the raw caption, the cover model's session id and device type
	 * "2", and clears the venue. immediateUpload later replaces the title with the trimmed caption
	 * and the venue with the picked one.
	 */
	private void share() {
		mVideoModel.setTitle(mCaption.getText().toString());
		mVideoModel.setSessionId(mCoverModel.getSessionId());
		mVideoModel.setDevType("2");
		
		mVideoModel.setVenue("");
		
		// Any failure here, such as an unreadable path or a non-numeric value in Integer.valueOf,
		// is caught, and the fields keep their earlier values. For example, width "1920", height
		// "1080" and rotation "90" give videoWidth 1920, videoHeight 1080 and orientation 90.
		MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
		try {
			mRetriever.setDataSource(mUriMergeVideo);
			rotationStr = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			widthStr = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			heightStr = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			hasAudio = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
			vBitRate = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			
			if (widthStr != null) {
				videoWidth = Integer.valueOf(widthStr);
			}
			if (heightStr != null) {
				videoHeight = Integer.valueOf(heightStr);
			}
			if (rotationStr != null) {
				orientation = Integer.valueOf(rotationStr);
			}
			if (vBitRate != null) {
				videoBitRate = Integer.valueOf(vBitRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The retriever is released whether or not reading succeeded.
			try { mRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
		}
		
		// A missing has-audio key counts the same as "no", so the video is then treated as silent.
		if (hasAudio == null || hasAudio.equalsIgnoreCase("no")) {
			isHaveSound = false;
		}
		
		// On Lollipop and later a recorded video clears isHint. For a gallery video stored
		// landscape with rotation "90", for example 1920x1080, isHint becomes false on Lollipop
		// and later and true below it. The new value reaches PlayActivity when the cover is
		// tapped.
		if (isFromRecord) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				isHint = false;
			}
		} else {
			 if (videoWidth > videoHeight && "90".equalsIgnoreCase(rotationStr)) {
				 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					 isHint = false;
				 } else {
					 isHint = true;
				 }
			 }
		}
		immediateUpload();
	}
	
	/**
	 * Starts a media scan of the merged video, then points the cover and video models at their
	 * files before the upload is queued.
	 */
	public void immediateUpload() {
		new MediaScanner(mContext, new File(mUriMergeVideo));
		File coverFile = new File(mUriCover);
		mCoverModel.setCover(coverFile);
		mCoverModel.setCoverPath(mUriCover);
		if (mCaption.getText().toString().trim().length() > 0) {
			mVideoModel.setTitle(mCaption.getText().toString().trim());
		} else {
			mVideoModel.setTitle("");
		}
		mVideoModel.setVideo(new File(mUriMergeVideo));
		mVideoModel.setVideoPath(mUriMergeVideo);
		
		// Drops several venue keys before the venue is serialized into the model. Any error here
		// is ignored, leaving the empty venue set in share().
		if (objVenue != null) {
			try {
				objVenue.remove("stats");
				objVenue.remove("specials");
				objVenue.remove("hereNow");
				objVenue.remove("referralId");
				mVideoModel.setVenue(objVenue.toString());
			} catch (Exception e) {
			}
		}
		
		// A group post may hand off to the group screen instead of queuing here. See doPostGroup.
		if (currentGroup != null) {
			doPostGroup();
		} else {
			doUpload(false);
		}
	}
	
	private InterstitialAd postUploadAd;
	/**
	 * Poll counter for the ad wait. It is reset to 0 once waiting stops, so a later call starts a
	 * full wait again.
	 */
	int iterationsUntilKillHandler = 0;
	boolean handlerKilled = false;
	/**
	 * Continues the upload flow at once when the ad is neither loaded nor loading.
	 */
	public void showInterstitialAd() {
		// For example, if the ad finishes loading after about 0.3 seconds, the runnable reposts
		// itself about six times and then shows the ad. onAdClosed then continues the flow.
		if (postUploadAd.isLoaded()) {
			postUploadAd.show();
		} else if (postUploadAd.isLoading()) {
			// Poll every 0.05 seconds, up to 100 times (about 5 seconds),
			// for the interstitial ad to finish loading
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// If the ad hasn't loaded then check again in 0.05 seconds
					if (!postUploadAd.isLoaded() && iterationsUntilKillHandler < 100) {
						handler.postDelayed(this, 50);
						iterationsUntilKillHandler++;
					} else {
						// Stop waiting. A shown ad continues the upload flow from onAdClosed,
						// otherwise the flow continues here
						iterationsUntilKillHandler = 0;
						handlerKilled = true;
						if (postUploadAd.isLoaded()) {
							postUploadAd.show();
						} else {
							handleUploadOrLogin(pendingUri, pendingIsPostGroup);
						}
						// Drops any queued copy of this runnable. Nothing reposts it on this path,
						// so polling ends here.
						handler.removeCallbacks(this);
					}
				}
			});
		} else {
			// For example, if loading failed and the ad is idle, nothing is shown and the upload
			// flow goes on at once.
			handleUploadOrLogin(pendingUri, pendingIsPostGroup);
		}
	}
	
	/**
	 * When reqGroupPost is set, the video path and title go to the group screen (target page 3,
	 * request 1) and nothing is inserted here. This activity is also not finished on that path.
	 */
	private void doPostGroup() {
		if (reqGroupPost) {
			Intent intent = new Intent(this, SingleFragmentToolbarActivity.class);
			intent.putExtra("targetPage", 3);
			intent.putExtra("groupID", currentGroup.toString());
			intent.putExtra("path", mUriMergeVideo);
			intent.putExtra("titlePost", titlePost);
			intent.putExtra("request", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			doUpload(true);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Tapping the background takes focus from the caption, which makes onFocusChange hide the
		// keyboard. Returning false lets the touch continue to other handlers.
		if (v == linContainer) {
			mCaption.clearFocus();
			linContainer.requestFocus();
		}
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if ((v == mCaption) && (hasFocus == false)) {
			hideKeyboard(v);
		}
	}
	
	public void hideKeyboard(View v) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		// A non-empty caption is kept as a draft for the next visit. The screen then closes with
		// RESULT_CANCELED.
		if (mCaption.getText().toString() != null && !mCaption.getText().toString().isEmpty()) {
			VeldeRexApp.getInstance().saveTitleVideoUploading(mCaption.getText().toString());
		}
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	public void onLocationClicked(View v) {
		// The location search returns a "venue" JSON string under request 999.
		startActivityForResult(new Intent(this, SearchLocationActivity.class), 999);
	}
	
	public void onContestClicked(View v) {
		// Contests need a full session, and a temporary session alone is not enough. After login,
		// REQ_LOGIN_CONTEST calls this again with a null view, which the method never reads.
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_CONTEST);
			return;
		}
		Intent i = new Intent(this, PictureEditorActivity.class);
		i.putExtra("type", 2);
		i.putExtra("content", getString(R.string.content_video).toLowerCase());
		i.putExtra("filepath", mUriCover);
		i.putExtra("needresult", true);
		startActivityForResult(i, 777);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_share:
				doClickBtnShare();
				break;
			case R.id.img_close:
				// Close sets the refresh flag and finishes with no result set and no draft saved,
				// unlike the back action.
				VeldeRexApp.getInstance().setRefreshProgress(true);
				finish();
				break;
			case R.id.img_cover_video:
				// The preview gets the current isHint, which share() may already have changed.
				Intent intentComfirm = new Intent(mContext, PlayActivity.class);
				intentComfirm.putExtra("param_uri_merge_video", mUriMergeVideo);
				intentComfirm.putExtra("param_position", mPositionTheme);
				intentComfirm.putExtra("param_hint_video", isHint);
				intentComfirm.putExtra("param_isfit", isFit);
				startActivity(intentComfirm);
				break;
			case R.id.addHashTag:
				Intent intent = new Intent(this, ChooseHashtagActivity.class);
				startActivityForResult(intent, 888);
				break;
			case R.id.txtShareTw:
				doClickShareTwitter();
				break;
			case R.id.txtShareIg:
				doClickShareIG();
				break;
			case R.id.txtOurTerms:
				Intent iWeb = new Intent(ShareActivity.this, WebViewActivity.class);
				iWeb.putExtra("url", getString(R.string.our_terms_url));
				iWeb.putExtra("target_page", 4);
				startActivity(iWeb);
				break;
			case R.id.share_group:
				
				// The group picker receives the current selection and answers under request 555.
				Intent i = new Intent(this, SingleFragmentToolbarActivity.class);
				i.putExtra("targetPage", 4);
				i.putExtra("groupSelected", groupSelected.toString());
				startActivityForResult(i, 555);
				break;
			default:
				break;
		}
	}
	
	private void doClickShareTwitter() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_SHARE_TWITTER);
			return;
		}
		// With Twitter connected, the toggle flips and mWillShare moves with it, for example off
		// to on takes it from 0 to 1. Without a connection, the settings connect page opens. When
		// it returns OK, onActivityResult clicks this label again if the account is now active.
		if (isTwitterActive) {
			if (isTwitterClicked) {
				mWillShare--;
			} else {
				mWillShare++;
			}
			isTwitterClicked = !isTwitterClicked;
			setTxtTwitter();
		} else {
			openAccountSetting(SettingActivity.PAGE_CONNECT_TW);
		}
	}
	
	/**
	 * The IG toggle only needs a login. There is no connection check, and it does not change
	 * mWillShare.
	 */
	private void doClickShareIG() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_SHARE_IG);
			return;
		}
		
		
		isIgClicked = !isIgClicked;
		setTxtIg();
	}
	
	/**
	 * Follows the same toggle and count rules as Twitter but refreshes no label. Its connect
	 * result is handled in onActivityResult without a follow-up click.
	 */
	private void doClickShareFB() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_SHARE_FB);
			return;
		}
		if (isFBActive) {
			if (isFBClicked) {
				mWillShare--;
			} else {
				mWillShare++;
			}
			isFBClicked = !isFBClicked;
		} else {
			openAccountSetting(SettingActivity.PAGE_CONNECT_FB);
		}
	}
	
	private void doClickBtnShare() {
		// Unlike the contest and target toggles, sharing accepts a temporary session as well as a
		// full one.
		if (VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() == null) {
			Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_BTN_SHARE);
			return;
		}
		
		// The edit event is tagged on every tap that gets past the login check. That includes a
		// second tap after the contest terms are accepted without a returned uri.
		AnalyticsParams params = new AnalyticsParams();
		params.put("Event Name", "Edit Video");
		params.put("Completed", "Yes");
		params.put("Last Step", LocLastStep);
		params.put("Video Source", isFromRecord? "Camera" : "Gallery");
		
		AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
		
		params = new AnalyticsParams();
		
		// A contest uri that has not been confirmed yet opens the terms screen under request 666.
		// Otherwise the upload starts.
		if (!isContestClicked && contestUri != null) {
			Intent i = new Intent(this, ContestTermActivity.class);
			i.putExtra("valid", true);
			i.putExtra("url", bannerUrl);
			i.putExtra("uri", contestUri);
			i.putExtra("content", getString(R.string.content_video).toLowerCase());
			
			startActivityForResult(i, 666);
		} else {
			share();
		}
	}
	
	/**
	 * The settings page constant also serves as the request code, which is how onActivityResult
	 * recognises the connect results.
	 */
	private void openAccountSetting(int page) {
		Intent i = new Intent(this, SettingActivity.class);
		i.putExtra(SettingActivity.ARGS_PAGE, page);
		startActivityForResult(i, page);
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A cancelled child screen leaves all state as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == 999) {
				String venue = data.getStringExtra("venue");
				if (venue != null) {
					try {
						// objVenue is assigned before the name is read. If "name" is missing, the
						// venue still goes into the upload, but the label and LocLocation do not
						// change.
						objVenue = (JSONObject) new JSONTokener(venue).nextValue();
						String venueName = objVenue.getString("name");
						LocLocation = venueName;
						mLocation.setText(venueName);
						mLocation.setTextColor(getResources().getColor(R.color.black));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == 888) {
				String tag = data.getStringExtra("tag");
				if (tag != null && !"".equals(tag.trim())) {
					// For example, caption "hello" with tag " fun " becomes "hello #fun". An empty
					// caption becomes "#fun", and "hello " becomes "hello #fun".
					String strInput = mCaption.getText().toString();
					// The tag gets a '#' prefix and, when the caption needs one, a space before it.
					// The cursor is then moved to the end.
					if (!strInput.equals("") && !strInput.endsWith(" ")) {
						strInput += " ";
					}
					strInput += "#" + tag.trim();
					mCaption.setText(strInput);
					mCaption.setSelection(mCaption.getText().length());
					mCaption.clearFocus();
					linContainer.requestFocus();
				}
			} else if (requestCode == SettingActivity.PAGE_CONNECT_FB || requestCode == SettingActivity.PAGE_CONNECT_TW || requestCode == SettingActivity.PAGE_CONNECT_PATH) {
				// Re-reads isTwitterActive after a connect page returns. On the Twitter page, a
				// now-active session finishes the user's original tap by clicking the label.
				setTxtTwitter();
				if (requestCode == SettingActivity.PAGE_CONNECT_FB) {
				} else if (requestCode == SettingActivity.PAGE_CONNECT_TW) {
					if (isTwitterActive) {
						txtShareTw.callOnClick();
					}
				}
			} else if (requestCode == 777) {
				// An absent contestId extra becomes "0". Setting isContestClicked lets the next
				// share tap skip the terms screen.
				contestId = String.valueOf(data.getIntExtra("contestId", 0));
				contestTitle = data.getStringExtra("title");
				contestQuestionnaireAnswer = data.getStringExtra("answer");
				contestInput1 = data.getStringExtra("input1");
				contestInput2 = data.getStringExtra("input2");
				contestRules = data.getStringExtra("rules");
				isContestClicked = true;
			} else if (requestCode == 666) {
				// If the terms screen returns extras, its uri is kept and the requirement screen
				// opens on resume. If it returns no extras, the terms count as accepted.
				if (data.getExtras() != null) {
					contestUri = data.getExtras().getParcelable("uri");
					isShowContestRequierement = true;
				} else {
					isContestClicked = true;
				}
			} else if (requestCode == 555 && resultCode == RESULT_OK) {
				// The count and privacy flag drive the caption text and the label. The selection
				// is replaced only by text that looks like a JSON array and parses, so bad JSON
				// keeps the old selection.
				int count = data.getIntExtra("count", 0);
				String groupsJson = data.getStringExtra("groupSelected");
				boolean isPrivate = data.getBooleanExtra("isPrivate", false);
				setDescPost(isPrivate, count);
				
				if (groupsJson != null && !groupsJson.isEmpty() && groupsJson.startsWith("[") && groupsJson.endsWith("]")) {
					try {
						groupSelected = new JSONArray(groupsJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (count > 0) {
					shareGroup.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.accent_color));
					shareGroup.setText(String.format(getString(R.string.count_group_selected), Integer.valueOf(count)));
				} else {
					shareGroup.setTextColor(ContextCompat.getColor(ShareActivity.this, R.color.empty_views));
					shareGroup.setText(getString(R.string.create_new_group));
				}
			} else if (requestCode == REQ_LOGIN_BTN_SHARE) {
				// Login succeeded, so the tap that asked for it runs again.
				doClickBtnShare();
			} else if (requestCode == REQ_LOGIN_SHARE_FB) {
				doClickShareFB();
			} else if (requestCode == REQ_LOGIN_SHARE_IG) {
				doClickShareIG();
			} else if (requestCode == REQ_LOGIN_CONTEST) {
				onContestClicked(null);
			} else if (requestCode == REQ_LOGIN_SHARE_TWITTER) {
				doClickShareTwitter();
			}
		}
	}
	
	/**
	 * Private with more than one group gives the "more" text, private with 0 or 1 group gives the
	 * "only one" text, and otherwise the public text is shown.
	 */
	private void setDescPost(boolean isPrivate, int count) {
		if (isPrivate) {
			if (count > 1) {
				privacyPolice.setText(getString(R.string.private_group_more));
			} else {
				privacyPolice.setText(getString(R.string.private_group_only_one));
			}
		} else {
			privacyPolice.setText(getString(R.string.private_group));
		}
	}
	
	/**
	 * Null contest fields become "" and "0", so the later length() calls and
	 * Integer.valueOf(contestId) get values to work on. contestId must hold decimal integer text,
	 * and only JSONException is caught here.
	 */
	private void doUpload(boolean isGroupPost) {
		try {
			if (contestTitle == null) contestTitle = "";
			if (contestRules == null) contestRules = "";
			if (contestQuestionnaireAnswer == null) contestQuestionnaireAnswer = "";
			if (contestInput1 == null) contestInput1 = "";
			if (contestInput2 == null) contestInput2 = "";
			if (contestId == null) contestId = "0";
			// A draft caption is cleared once a post is being queued.
			if (VeldeRexApp.getInstance().getTitleVideoUploading() != null && VeldeRexApp.getInstance().getTitleVideoUploading().length() > 0) {
				VeldeRexApp.getInstance().saveTitleVideoUploading("");
			}
			
			if (mRenderVideo != null) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mRenderVideo);
				String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				if (w != null) {
					Integer.parseInt(w);
				}
				if (h != null) {
					Integer.parseInt(h);
				}
			}
			
			int isPrivate;
			String groupIDs;
			// A current group gives isPrivate 0 and that group's "groupid". Without one, isPrivate
			// is 1 and the group id string is empty.
			if (currentGroup != null) {
				isPrivate = 0;
				groupIDs = JSONUtils.getString(currentGroup, "groupid", "");
			} else {
				isPrivate = 1;
				groupIDs = "";
			}
			
			ContentValues values = DoUpload.contentValuesVideo(mCoverModel.getCoverPath(), mVideoModel.getVideoPath(), mVideoModel.getTitle(), mVideoModel.getIsPublic(), mVideoModel.getVenue(), isFBClicked, isFBActive, isTwitterClicked, isTwitterActive, contestTitle, Integer.valueOf(contestId).intValue(), contestRules, contestInput1, contestInput2, contestQuestionnaireAnswer, videoWidth, videoHeight, isPathActive, isPathClicked, isIgClicked, groupSelected, isPrivate, groupIDs, isLoop);
			// The insert into the DoUpload provider queues the upload. The returned uri is passed
			// on, and its last path segment identifies the queued row to the login page.
			Uri uri = getContentResolver().insert(DoUpload.CONTENT_URI, values);
			
			AnalyticsParams params = new AnalyticsParams();
			params.put("Event Name", "Share Content");
			params.put("Completed", "Yes");
			params.put("Content Type", "Video");
			// An empty contest title is reported as "None", and a non-empty title also triggers
			// the contest submission event below.
			params.put("Contest", contestTitle.length() > 0 ? contestTitle : "None");
			params.put("Share to Facebook", isFBClicked? "Yes" : "No");
			params.put("Share to Instagram", isIgClicked ? "Yes" : "No");
			params.put("Share to Twitter", isTwitterClicked ? "Yes" : "No");
			params.put("Location", LocLocation);
			
			AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
			
			if (contestTitle.length() > 0) {
				params = new AnalyticsParams();
				params.put("Event Name", "Submit for Contest");
				params.put("Completed", "Yes");
				params.put("Content Type", "Photo");
				params.put("Contest", contestTitle);
				AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
			}
			
			updateNumUploaded(uri, isGroupPost);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	Uri pendingUri;
	boolean pendingIsPostGroup;
	/**
	 * The count is read with a default of -1 and raised by one, so the first stored value is 0.
	 * Tracing from unset gives 0 (no ad), 1 (ad), 2 to 4 (no ad), then 5 and 10 (ad).
	 */
	private void updateNumUploaded(Uri uri, boolean isGroupPost) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
		int count = sharedPreferences.getInt("VeldeRexApp.todayUploadedPhotoNumber", -1);
		count++;
		sharedPreferences.edit().putInt("VeldeRexApp.todayUploadedPhotoNumber", count).apply();
		
		if (VeldeRexApp.getInstance().shouldShowAds()) {
		// show ad on the first
		// upload and every 5 upload after that.
			if (count == 1 || count % 5 == 0) {
				// Stored before showInterstitialAd, because both onAdClosed and the polling
				// runnable read these fields later.
				pendingUri = uri;
				pendingIsPostGroup = isGroupPost;
				showInterstitialAd();
			} else {
				handleUploadOrLogin(uri, isGroupPost);
			}
		} else {
			handleUploadOrLogin(uri, isGroupPost);
		}
	}

	/**
	 * Sets RESULT_OK first. With no session of either kind, it opens the login page with the
	 * upload row id and finishes. Otherwise a group post opens the group screen for the current
	 * group's "groupid", and a normal post opens MainActivity, on menu 12 for a temporary session.
	 * CLEAR_TOP applies in both cases.
	 */
	private void handleUploadOrLogin(Uri uri, boolean isGroupPost) {
		setResult(RESULT_OK, null);
		if (VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() == null) {
			Utils.goToLoginPage(this, uri.getLastPathSegment());
			finish();
		} else {
			Intent intent;
			if (isGroupPost) {
				intent = new Intent(VeldeRexApp.getInstance().getApplicationContext(), SingleFragmentToolbarActivity.class);
				intent.putExtra("uri", Group.CONTENT_URI);
				intent.putExtra("groupid", JSONUtils.getString(currentGroup, "groupid", ""));
			} else {
				intent = new Intent(VeldeRexApp.getInstance().getApplicationContext(), MainActivity.class);
				intent.putExtra("isFromShare", true);
				if (VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() != null) {
					intent.putExtra("targetLeftMenu", 12);
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				super.startActivityForResult(intent, requestCode, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
