/*
 * Shows one feed item (a photo, video or article) in detail, and lets the viewer like, comment,
 * follow, share, repost, report, edit or remove it. loadData fetches the item from the server and
 * writes it into the local content provider. Three CursorLoaders then feed the item row to
 * showData, the like rows to the like adapter and the comment rows to refreshComment. Likes,
 * follows and comment deletions are applied locally first, and the network callback undoes them on
 * failure. Actions that need a session send the user to login with a request code, and
 * onActivityResult replays the action after a successful login. Flags, counts, links and click
 * areas that showData copies into fields are read later by the click, touch and menu handlers, so
 * those handlers act on the most recently loaded row.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.ReportActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.adapter.LikeAdapter;
import com.velderex.mobile.adapter.MediaDetailCommentAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Comment;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Like;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VideoDownloader;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.videoutil.FeedVideoView;
import com.velderex.mobile.view.FlowLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The class implements the player, loader, click, touch, adapter, confirmation and download
 * callbacks, so this one object receives every event of the screen.
 */
public class MediaDetailFragment extends DefaultFragment implements
	MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, LoaderManager.LoaderCallbacks<Cursor>,
	View.OnClickListener, View.OnTouchListener, LikeAdapter.OnItemClickListener,MediaDetailCommentAdapter.OnItemClickListener,
	DialogFragmentConfirmation.ConfirmListener, VideoDownloader.VideoDownloaderListener, FeedVideoView.MediaPlayerListener{
	private final String TAG = MediaDetailFragment.class.getSimpleName();
	/**
	 * These are loader ids; id 0 is the item row itself. onCreateLoader and onLoadFinished branch
	 * on these values, so they must differ from 0 and from each other.
	 */
	private static int LOADER_LIKE = 111;
	private static int LOADER_COMMENT = 222;
	/**
	 * These request codes are passed to the login screen, and onActivityResult maps each one back
	 * to the action that the missing session interrupted.
	 */
	private final int REQ_LOGIN_SHARE = 11;
	private final int REQ_LOGIN_FOLLOW = 12;
	private final int REQ_LOGIN_LIKE = 13;
	private final int REQ_LOGIN_REPOST = 14;
	private final int REQ_LOGIN_PROFILE = 15;


	private Context context;
	/**
	 * Content URI of the item table, read from the arguments; loader 0 queries it and loadData
	 * writes the server result into it.
	 */
	private Uri mediaUri;
	private ImageView profilePicture;
	private TextView name;
	private TextView username;
	private TextView title;
	private TextView go;
	private TextView description;
	private TextView countLike;
	private TextView count_comment;
	private TextView venue;
	private LinearLayout commentList;
	private ImageView followed;
	private ImageView btnShare;
	private ImageView btnComment;
	private ImageView btnExpand;
	private ImageView btnLike;
	private TextView viewed, created, createdPromote;
	private RelativeLayout photoContainer;
	private RelativeLayout header;
	private LinearLayout bottomButton;
	private LinearLayout pictureNotFound;
	private NestedScrollView scrollview;
	private ImageView photo,downloading;
	private ImageButton play;
	private TextView repost, repostGroup;
	private RecyclerView likeList;
	private LikeAdapter likeAdapter;
	private MediaDetailCommentAdapter commentAdapter;
	private Toolbar toolbar;
	private FeedVideoView videoview;

	private GestureDetector gestureDetector;

	/**
	 * Video address from the row's media JSON; an empty value or the text "null" means the item is
	 * a photo, and the same test is repeated in onPause, the edit menu and removal.
	 */
	private String videoUrl;
	private String mPhoto;
	private String mPhotoID;
	private String userName;
	private String nameTxt, avatar;
	private String mTitle, desc, shortDesc;
	private String promoted;
	private String mediaType;
	private String linkPromote;
	/**
	 * Follow state as "1" or "0"; onClickFollowed flips it before the server answers, and
	 * failedToFollow flips it back.
	 */
	private String isFollowed;
	/**
	 * Id of the comment chosen in onDeleteComment, read later by the dialog's positive button
	 * through deleteComment.
	 */
	private String commentId;
	/**
	 * Target of the last profile request, kept so that onActivityResult can open it once login
	 * succeeds.
	 */
	private Uri tempProfileUri;
	private String tempProfileUsername;
	private String tempProfileName;
	/**
	 * 1 when the viewer likes the item, 0 otherwise; it is also sent to the server as the "unlike"
	 * flag just before it is flipped.
	 */
	private int isLike;
	private int likeCount;
	private int commentCount;
	private long photoId;
	private String repostFrom;
	/**
	 * allow_repost from the row; a value of 1 lets non-owners see the repost menu item.
	 */
	private int isAllow;
	private String statusPrivate;
	/**
	 * "1" marks a pending follow request; handleFollow then ignores taps and setIconFollow shows
	 * the request icon.
	 */
	private String statusRequest;
	/**
	 * Five fixed slots for the groups this item was posted to; setViewGroups fills index i from
	 * the i-th JSON entry, and onClick passes the same index back.
	 */
	private LinearLayout[] groupItem = new LinearLayout[5];
	private ImageView[] avatarGroup = new ImageView[5];
	private TextView[] nameGroup = new TextView[5];
	private View lineGroup;
	private FlowLayout containerGroup;
	private String[] groupId = new String[5];
	private String[] role = new String[5];
	private String[] groupType = new String[5];
	private int maxWidthGroup;
	/**
	 * Tag labels and markers that Utils.setTag adds over the photo; entries at the same index
	 * belong together and onTouch toggles them as pairs.
	 */
	private List<TextView> textViews = new ArrayList<TextView>();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private TextView readMore;
	private String titleArticle;
	private String type;
	boolean isFrombackstack = true;
	/**
	 * These row flags start as empty strings so that their equals checks in the menu and like code
	 * work before showData has run.
	 */
	private String allowComment = "";
	private String allowUnlike = "";
	private String shareLocked = "";
	/**
	 * 0 means notifications are on; turnNotification sends the opposite value, and the menu title
	 * names the next choice.
	 */
	private int mute;
	/**
	 * Stops showData from adding the photo tags again each time the row reloads; onPause clears
	 * it.
	 */
	private boolean isAddTag = false;
	/**
	 * Clickable rectangles on the photo, read from promotedDetails, each with fromX, fromY, toX
	 * and toY in percent plus a link; when this array is empty, taps toggle the tags and a double
	 * tap likes instead.
	 */
	private JSONArray positionClickPhoto = new JSONArray();
	/**
	 * Stays true for 500 ms after a tap on the photo; a second tap inside that window triggers the
	 * like.
	 */
	private boolean doubleClick;
	/**
	 * Snapshot of the comment being deleted, taken by successDelete so that failedDelete can put
	 * it back.
	 */
	private JSONObject tempComment;
	/**
	 * Parsed camera360 object; it is an empty object when the value is absent or invalid, so the
	 * click handler's "url" lookup falls back to an empty string.
	 */
	private JSONObject camera360;
	private TextView camera360View;
	/**
	 * Number of visible bottom buttons; updateWidthBottomButton divides the screen width by it.
	 */
	private int sumBottomButton;
	/**
	 * True once the video view has a data source; playvideo sets a new source only when this is
	 * false, and onPause and onVideoEnd reset it.
	 */
	private boolean isSetVideo = false;
	private AnimationDrawable animationDrawable;
	private File fileVideo;
	/**
	 * Confirmation type ids passed to showConfirmDialog and returned to onConfirmedClicked.
	 */
	private final int UNFOLLOW = 0;
	private final int DELETE_PIC = 2;
	/**
	 * Uploader user id read from the row; used to open the profile and to send follow requests.
	 */
	private int uploader;
	/**
	 * Number of automatic replays so far; onVideoEnd replays the video while this is below 2.
	 */
	private int countPlayVideo;
	private VideoDownloader videoDownloader;
	/**
	 * action field from promotedDetails; "3" takes the click areas from deeplinkArea and sends
	 * links to the in-app scheme handler.
	 */
	private String action;
	private String categoryArticle="", sourceArticle="", articleId="";
	/**
	 * One listener serves both buttons of the delete-comment dialog; only the positive button
	 * deletes, using the commentId stored by onDeleteComment.
	 */
	DialogInterface.OnClickListener dialogDeleteComment = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				deleteComment();
				break;
			}
		}
	};

	/**
	 * Builds the fragment with its arguments and returns null when mediaUri is null, so callers
	 * must check the result. The uploader id is stored as a string because onCreateView reads it
	 * with getString, and a new instance starts with isFrombackstack false.
	 */
	public static MediaDetailFragment newInstance(Uri mediaUri, long uploader, long photoId, String promoted, String mediaType,String link) {
		if (mediaUri == null) {
			return null;
		}

		Bundle args = new Bundle();
		args.putParcelable("uri", mediaUri);
		args.putString("uploader", String.valueOf(uploader));
		args.putLong("photoid", photoId);
		args.putString("promoted", promoted);
		args.putString("Media Type",mediaType);
		args.putString("link", link);
		MediaDetailFragment f = new MediaDetailFragment();
		f.setArguments(args);
		f.isFrombackstack = false;
		return f;
	}

	/**
	 * Turns on the options menu so that onCreateOptionsMenu runs for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Inflates the layout and copies the arguments into fields. The "promoted" argument must not
	 * be null, because equals is called on it. For promoted items it sends a "Promoted" tracking
	 * event through the host when the host is a SingleFragmentToolbarActivity, and adds the user
	 * id and username only when a session exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_media_detail, container, false);
		mediaUri = getArguments().getParcelable("uri");
		userId = getArguments().getString("uploader");
		photoId = getArguments().getLong("photoid");
		// Starts unmuted until showData reads the stored mute flag.
		mute = 0;
		// Clears the app-wide refresh flag; onClickFollowed sets it to 1 when a follow changes.
		VeldeRexApp.getInstance().setRefreshFollowing(0);

		promoted = getArguments().getString("promoted");
		mediaType = getArguments().getString("Media Type");
		linkPromote =  (getArguments().getString("link"));
		if(promoted.equals("true")){
			try {
				JSONObject params = new JSONObject();
				params.put("URL", linkPromote);
				params.put("Media Type", mediaType);
				params.put("Media ID", photoId);

				JSONObject superProperties = new JSONObject();
				if(VeldeRexApp.getInstance().getSession()!=null){
					params.put("Userid", VeldeRexApp.getInstance().getSession().getUserid());
					params.put("username", VeldeRexApp.getInstance().getSession().getUsername());
				}
				if(getActivity() instanceof SingleFragmentToolbarActivity){
					((SingleFragmentToolbarActivity)getActivity()).trackEvent("Promoted", params, superProperties);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	/**
	 * Binds every view, wires the listeners, sizes the bottom buttons and starts the server fetch.
	 * The loaders start later, in onActivityCreated, so when showData runs these views are already
	 * bound.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AnalyticsUtils.trackPage("photo detail");
		context = getActivity();

		profilePicture = (ImageView) view
				.findViewById(R.id.profile_picture);
		name = (TextView) view.findViewById(R.id.name);
		username = (TextView) view.findViewById(R.id.username);
		title = (TextView) view.findViewById(R.id.title);
		description = (TextView) view.findViewById(R.id.description);
		photoContainer = (RelativeLayout) view
				.findViewById(R.id.photo_container);
		scrollview = (NestedScrollView) view.findViewById(R.id.nested_scroll);
		header = (RelativeLayout) view.findViewById(R.id.header);
		bottomButton = (LinearLayout) view.findViewById(R.id.bottom_button);
		pictureNotFound = (LinearLayout) view.findViewById(R.id.picturenotfound);
		created = (TextView) view.findViewById(R.id.created);
		createdPromote = (TextView) view.findViewById(R.id.created_promote);
		viewed = (TextView) view.findViewById(R.id.viewed);
		countLike = (TextView) view.findViewById(R.id.count_like);
		count_comment = (TextView) view.findViewById(R.id.count_comment);


		followed = (ImageView) view
				.findViewById(R.id.followed);
		btnExpand = (ImageView) view
				.findViewById(R.id.btn_expand);
		btnLike = (ImageView) view
				.findViewById(R.id.btn_like);
		btnComment = (ImageView) view
				.findViewById(R.id.btn_comment);
		btnShare = (ImageView) view
				.findViewById(R.id.btn_share);
		venue = (TextView) view.findViewById(R.id.venue);

		repost = (TextView) view.findViewById(R.id.repost);
		commentList = (LinearLayout) view.findViewById(R.id.comment_list);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);

		videoview = (FeedVideoView) view.findViewById(R.id.videoview);
		downloading = (ImageView) view.findViewById(R.id.downloading);
		play = (ImageButton) view.findViewById(R.id.play_btn);

		photo = (ImageView) view.findViewById(R.id.picture);
		go = (TextView) view.findViewById(R.id.go);
		readMore = (TextView) view.findViewById(R.id.read_more);
		camera360View = (TextView) view.findViewById(R.id.camera360);

		repostGroup = (TextView) view.findViewById(R.id.repostGroup);
		containerGroup = (FlowLayout) view.findViewById(R.id.container_group);
		groupItem[0] = (LinearLayout) view.findViewById(R.id.item0);
		groupItem[1] = (LinearLayout) view.findViewById(R.id.item1);
		groupItem[2] = (LinearLayout) view.findViewById(R.id.item2);
		groupItem[3] = (LinearLayout) view.findViewById(R.id.item3);
		groupItem[4] = (LinearLayout) view.findViewById(R.id.item4);
		avatarGroup[0] = (ImageView) view.findViewById(R.id.avatar_group0);
		avatarGroup[1] = (ImageView) view.findViewById(R.id.avatar_group1);
		avatarGroup[2] = (ImageView) view.findViewById(R.id.avatar_group2);
		avatarGroup[3] = (ImageView) view.findViewById(R.id.avatar_group3);
		avatarGroup[4] = (ImageView) view.findViewById(R.id.avatar_group4);
		nameGroup[0] = (TextView) view.findViewById(R.id.name_group0);
		nameGroup[1] = (TextView) view.findViewById(R.id.name_group1);
		nameGroup[2] = (TextView) view.findViewById(R.id.name_group2);
		nameGroup[3] = (TextView) view.findViewById(R.id.name_group3);
		nameGroup[4] = (TextView) view.findViewById(R.id.name_group4);
		lineGroup = view.findViewById(R.id.linegroup);


		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.title_fragment_detail));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		likeList = (RecyclerView) view.findViewById(R.id.likelist);
		// The like list starts with a null cursor and gets real rows from LOADER_LIKE in
		// onLoadFinished.
		likeAdapter = new LikeAdapter(getActivity(),null, this,getResources().getInteger(R.integer.column_like_detail));
		likeList.setAdapter(likeAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		likeList.setLayoutManager(layoutManager);


		profilePicture.setOnClickListener(this);
		name.setOnClickListener(this);
		username.setOnClickListener(this);
		btnExpand.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		followed.setOnClickListener(this);
		photo.setOnTouchListener(this);
		play.setOnClickListener(this);
		videoview.setOnTouchListener(this);
		videoview.setListener(this);

		go.setOnClickListener(this);
		repost.setOnClickListener(this);
		readMore.setOnClickListener(this);
		camera360View.setOnClickListener(this);
		groupItem[0].setOnClickListener(this);
		groupItem[1].setOnClickListener(this);
		groupItem[2].setOnClickListener(this);
		groupItem[3].setOnClickListener(this);
		groupItem[4].setOnClickListener(this);
		// Each group name may use half the screen minus 54 dp; at 1080 px wide and density 3 that
		// is 540 - 162 = 378 px.
		maxWidthGroup = (int) (VeldeRexApp.sDisplayWidth / 2 - context.getResources().getDisplayMetrics().density * 54);
		for(int i = 0; i< nameGroup.length; i++){
			nameGroup[i].setMaxWidth(maxWidthGroup);
		}
		// Shows the normal layout until the server reports otherwise.
		statusLayoutMedia(View.VISIBLE,View.GONE);
		loadData();
		// Three buttons is a provisional count; showData recounts once the row's flags are known.
		sumBottomButton = 3;
		updateWidthBottomButton();

		// Only onSingleTapUp returns true, so gestureDetector.onTouchEvent reports true just for a
		// completed single tap; onTouch relies on this to ignore drags and long presses.
		gestureDetector = new GestureDetector(context, new android.view.GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		// The spinner animation is the view's background drawable, kept so that the video
		// callbacks can start and stop it.
		downloading.setBackgroundResource(R.drawable.animation_downloading);
		animationDrawable = (AnimationDrawable) downloading.getBackground();

	}

	/**
	 * Each bottom button gets screen width / sumBottomButton; 1080 / 3 = 360. When no button is
	 * counted, the widths are left as they are.
	 */
	private void updateWidthBottomButton() {
		if (sumBottomButton <= 0) {
			return;
		}
		ViewGroup.LayoutParams likeParams = btnLike.getLayoutParams();
		likeParams.width = VeldeRexApp.sDisplayWidth/sumBottomButton;
		ViewGroup.LayoutParams commParams = btnComment.getLayoutParams();
		commParams.width = VeldeRexApp.sDisplayWidth/sumBottomButton;
		ViewGroup.LayoutParams shareParams = btnShare.getLayoutParams();
		shareParams.width = VeldeRexApp.sDisplayWidth/sumBottomButton;
	}

	/**
	 * Starts the three loaders; their selections use photoId, which onCreateView has already read
	 * from the arguments.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(LOADER_LIKE, null, this);
		getLoaderManager().initLoader(LOADER_COMMENT, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Copies the first row from loader 0 into fields and views; an empty cursor changes nothing.
	 * It recounts the bottom buttons, sizes the photo and picks the article, described or plain
	 * layout. It moves the embedded like and comment lists into their tables and reads the
	 * promoted click areas and the camera360 link. Last, it rebuilds the menu from the new flags.
	 */
	private void showData(Cursor cursor){
		if(cursor.moveToFirst()){

			mute = cursor.getInt(cursor.getColumnIndexOrThrow("mute"));
			allowComment = cursor.getString(cursor.getColumnIndexOrThrow("allow_comment"));
			allowUnlike = cursor.getString(cursor.getColumnIndexOrThrow("allow_unlike"));
			shareLocked = cursor.getString(cursor.getColumnIndexOrThrow("share_locked"));
			// The recount starts at zero. Comment counts when allowComment is not "0", share
			// counts when shareLocked is "0", and refreshLikeButton adds the like button later.
			// With comments allowed, sharing locked and the item not liked, the total is 2, so
			// each button gets 1080 / 2 = 540 px.
			sumBottomButton = 0;
			if(allowComment.equals("0")){
				btnComment.setVisibility(View.GONE);
			}else{
				btnComment.setVisibility(View.VISIBLE);
				sumBottomButton++;
			}
			if(shareLocked.equals("0")){
				btnShare.setVisibility(View.VISIBLE);
				sumBottomButton++;
			}else{
				btnShare.setVisibility(View.GONE);
			}

			avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			Glide.with(this)
					.load(avatar)
					.transform(new CircleTransform(getActivity()))
					.into(profilePicture);

			nameTxt = cursor.getString(cursor
					.getColumnIndex("name"));
			userName = cursor.getString(cursor
					.getColumnIndex("username"));
			// A leading @ is removed so the stored username has the same form that onDeleteComment
			// compares against.
			if(userName!=null && !userName.isEmpty() && userName.charAt(0) == '@'){
				userName = userName.substring(1);
			}
			username.setText(Utils.formatUsername(userName));

			// A verified name gets three trailing spaces with an ImageSpan over the last two, so
			// the badge sits one space after the name.
			if(cursor.getString(cursor.getColumnIndex("verified")).equals("1")){
				SpannableStringBuilder ssBuilder = new SpannableStringBuilder(nameTxt+"   ");
				Drawable d = context.getResources().getDrawable(R.drawable.ic_verified_normal);
				d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
				ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				ssBuilder.setSpan(
						imageSpan, 
						ssBuilder.length()-2, 
						ssBuilder.length(), 
						Spanned.SPAN_INCLUSIVE_INCLUSIVE
						);
				name.setText(ssBuilder, TextView.BufferType.SPANNABLE);
			} else {
				name.setText(nameTxt);
			}

			isFollowed  = cursor.getString(cursor
					.getColumnIndex("followed"));
			statusPrivate = cursor.getString(cursor.getColumnIndexOrThrow("is_private"));
			statusRequest = cursor.getString(cursor.getColumnIndexOrThrow("status_request"));
			setIconFollow();
			isAllow = cursor.getInt(cursor.getColumnIndex("allow_repost"));

			ViewGroup.LayoutParams params;
			try {
				JSONObject resultJson = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("media")));
				mPhoto = JSONUtils.getString(resultJson, "photo", "");
				videoUrl = JSONUtils.getString(resultJson, "video", "");
				// A missing width or height falls back to the screen width, which gives a square
				// box.
				int width = JSONUtils.getInt(resultJson, "width", VeldeRexApp.sDisplayWidth);
				int height = JSONUtils.getInt(resultJson, "height", VeldeRexApp.sDisplayWidth);
				params = photo.getLayoutParams();
				// Portrait or zero-sized media get a square box, while landscape media keep their
				// ratio: 1600 x 900 on a 1080 px screen gives 1080 * 900 / 1600 = 607 px high. The
				// zero checks keep the division off a zero width.
				if(width < height || width == 0 || height == 0 ){
					params.width = VeldeRexApp.sDisplayWidth;
					params.height = VeldeRexApp.sDisplayWidth;
				}else{
					params.width = VeldeRexApp.sDisplayWidth;
					params.height = VeldeRexApp.sDisplayWidth *height/width;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The video view is a full-width square whatever the media ratio.
			params = videoview.getLayoutParams();
			params.width = VeldeRexApp.sDisplayWidth;
			params.height = VeldeRexApp.sDisplayWidth;

			mTitle = cursor.getString(cursor.getColumnIndex("title"));
			desc = cursor.getString(cursor.getColumnIndexOrThrow("desc"));
			mPhotoID = cursor.getString(cursor.getColumnIndex("photoid"));
			// DiskCacheStrategy.SOURCE makes Glide cache only the original downloaded data on
			// disk.
			Glide.with(this)
					.load(mPhoto)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(photo);

			long viewCount = cursor.getLong(cursor.getColumnIndex("viewed"));
			// Counts of 10000 and above use Utils.format; smaller counts use Utils.thousandFormat.
			if(viewCount >= 10000){
				viewed.setText(Utils.format(viewCount)+" "+getResources().getString(R.string.views));
			}else {
				viewed.setText(Utils.thousandFormat(viewCount)+" "+getResources().getString(R.string.views));
			}
			// A private item replaces the view count with the private label and icon.
			if(statusPrivate.equalsIgnoreCase("1")){
				viewed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_view_private, 0, 0, 0);
				viewed.setText(getString(R.string.view_inprivate));
			}
			created.setText(Utils.createdFormat(getActivity(),cursor.getInt(cursor
					.getColumnIndex("created"))));
			createdPromote.setText(Utils.createdFormat(getActivity(),cursor.getInt(cursor
					.getColumnIndex("created"))));


			String venueString = cursor.getString(cursor
					.getColumnIndex("venue"));
			// The venue is a JSON object whose name is shown; an empty, non-object or malformed
			// value hides it.
			if (venueString == null || venueString.isEmpty()) {
				venue.setVisibility(View.GONE);
			} else {
				try {
					Object json = new JSONTokener(venueString).nextValue();
					if (json instanceof JSONObject) {
						venueString = ((JSONObject) json).getString("name");
						venue.setVisibility(View.VISIBLE);
						venue.setText(venueString);
					} else {
						venue.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					venue.setVisibility(View.GONE);
				}
			}

			linkPromote = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			// A link marks a promoted item, so the go button and the promoted date replace the
			// plain date.
			if (linkPromote == null || linkPromote.isEmpty()) {
				go.setVisibility(View.GONE);
				createdPromote.setVisibility(View.GONE);
				created.setVisibility(View.VISIBLE);
			} else {
				go.setVisibility(View.VISIBLE);
				createdPromote.setVisibility(View.VISIBLE);
				created.setVisibility(View.GONE);
			}
			type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			// An article shows its own title and short text plus a read-more button labelled from
			// article_action, and hides the go button.
			if(type.equals("article")){
				shortDesc = cursor.getString(cursor.getColumnIndexOrThrow("shortDesc"));
				titleArticle = cursor.getString(cursor.getColumnIndexOrThrow("article_title"));
				categoryArticle = cursor.getString(cursor.getColumnIndexOrThrow("category"));
				sourceArticle = cursor.getString(cursor.getColumnIndexOrThrow("source"));
				articleId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
				description.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				readMore.setVisibility(View.VISIBLE);
				readMore.setText(cursor.getString(cursor.getColumnIndexOrThrow("article_action")));
				go.setVisibility(View.GONE);
				title.setText(titleArticle);
				description.setText(shortDesc);
			}else {
				// The text "null" counts as no description.
				if(desc!=null && !desc.isEmpty() && !desc.equals("null")){
					title.setVisibility(View.VISIBLE);
					title.setText(mTitle);
					Utils.setStatusText(context, description, desc , false,new SpannableString(desc));
					// The line count is known only after layout, so a one-shot layout listener
					// checks it, and removes itself first so that it does not run again.
					description.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							final ViewTreeObserver observer = description.getViewTreeObserver();
							if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								observer.removeGlobalOnLayoutListener(this);
							} else {
								observer.removeOnGlobalLayoutListener(this);
							}
							// Truncate long descriptions after nine lines and append a "see more" link
							if (description.getLineCount()>9) {
								int endIndexOfLastLine = description.getLayout().getLineEnd(8);
								// getLineEnd(8) is the end of the ninth line, and 15 characters
								// before it are dropped to make room for the see-more text; an end
								// of 500 keeps characters 0 to 484.
								String str= description.getText().toString().substring(0, endIndexOfLastLine-15) + getString(R.string.see_more);
								SpannableString ss = new SpannableString(str);
								ClickableSpan clicks = new ClickableSpan() {
									@Override
									public void onClick(View textView) {
										// Tapping the link puts the full description back.
										Utils.setStatusText(context, description, desc , false,new SpannableString(desc));
									}

									@Override
									public void updateDrawState(TextPaint ds) {
										ds.setColor(ContextCompat.getColor(context, R.color.red));
										ds.setUnderlineText(false);
									}
								};
								// The clickable span, drawn red and not underlined, covers only
								// the last 8 characters.
								ss.setSpan(clicks, ss.length()-8, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								Utils.setStatusText(context, description, str , false,ss);
							}
						}
					});
				} else {
					title.setVisibility(View.GONE);
					// Without a description, the title, if there is one, is shown in the
					// description view instead.
					if(TextUtils.isEmpty(mTitle)){
						description.setVisibility(View.GONE);
					} else {
						description.setVisibility(View.VISIBLE);
						Utils.setStatusText(context, description, mTitle, false,new SpannableString(mTitle));
					}
				}
			}
			repostFrom = cursor.getString(cursor.getColumnIndex("repost"));
			int devType = cursor.getInt(cursor.getColumnIndex("devType"));
			Utils.setPosted(getActivity(), repost, repostFrom, devType,0, 0L);
			setViewGroups(cursor.getString(cursor.getColumnIndexOrThrow("groupcol")));

			String commentCountTxt = cursor.getString(cursor.getColumnIndex("comment_list"));
			// A null or empty count reads as 0; any other text must parse as an integer.
			if (commentCountTxt == null || commentCountTxt.equals("")) {
				commentCount = 0;
			} else {
				commentCount = Integer.valueOf(commentCountTxt);
			}
			count_comment.setText(commentCount+" "+context.getResources().getString(R.string.comments));

			isLike = cursor.getInt(cursor.getColumnIndex("is_like"));

			String likeCountString = cursor.getString(cursor.getColumnIndex("like_list"));
			if (likeCountString.equals("")) {
				likeCount = 0;
			} else {
				likeCount = Integer.valueOf(likeCountString);
			}

			// A video item gets a cache file named after photoId in the video cache directory,
			// which is created if missing, and starts playing at once; playvideo chooses between
			// that file and streaming.
			if(videoUrl == null || videoUrl.isEmpty() || videoUrl.equals("null")){
				mediaType = "Photo";
			}else{
				File fileDir = FileCache.getDirCacheVideo(getActivity());
				if (!fileDir.exists()){
					fileDir.mkdir();
				}
				mediaType = "Video";
				fileVideo = FileCache.getFileCacheVideo(fileDir, String.valueOf(photoId));
				playvideo();
			}
			uploader = cursor.getInt(cursor.getColumnIndex("uploader"));
			photoId = cursor.getLong(cursor.getColumnIndex("photoid"));

			String lastComment = cursor.getString(cursor.getColumnIndex("last_comment"));
			// Comments embedded in the row are moved into the comment table before the comment
			// loader restarts.
			loadComment(lastComment);

			String lastLike = cursor.getString(cursor.getColumnIndex("last_like"));
			try {
				ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
				// Likes embedded in last_like go into the like table, and last_like is then set to
				// "[]" in all three feed tables so that a later reload of the row does not insert
				// them again.
				if (lastLike != null && !lastLike.isEmpty()) {
					List<ContentValues> listLike = Like.fromJSONArray(new JSONArray(lastLike), String.valueOf(photoId));
					if(listLike.size()>0){
						cr.bulkInsert(
								Like.CONTENT_URI, 
								listLike.toArray(new ContentValues[] {
										new ContentValues()
								})
								);

						ContentValues cv = new ContentValues();
						cv.put("last_like", "[]");
						cr.update(PopularFeed.CONTENT_URI, cv, "photoid=" + photoId, null);
						cr.update(Media.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
						cr.update(FollowingFeed.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
					}
				}
				// The like query is restarted even when nothing was inserted, so it runs again
				// with the row's photoId.
				restartLikeLoader();

				String tags = cursor.getString(cursor.getColumnIndex("photo_tags"));
				// Tags are drawn over the photo container only once until the next pause; isAddTag
				// blocks repeats on later reloads.
				if(!isAddTag){
					if(tags != null && !tags.isEmpty()){
						JSONArray tagsArray = new JSONArray(tags);
						Utils.setTag(getActivity(), tagsArray, photoContainer, VeldeRexApp.sDisplayWidth, textViews, imageViews , 0.0f , 0.0f);
						isAddTag = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// On the viewer's own item the follow button is hidden.
			if (VeldeRexApp.getInstance().getSession() != null && String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()).equals(userId)) {
				followed.setVisibility(View.GONE);
			}

			promoted = cursor.getString(cursor.getColumnIndexOrThrow("promoted"));
			String promotedDetail = cursor.getString(cursor.getColumnIndexOrThrow("promotedDetails"));
			// promotedDetails is parsed only when it looks like a JSON object.
			if (promotedDetail.startsWith("{") && promotedDetail.endsWith("}")) {
				try {
					JSONObject promotedObject = new JSONObject(promotedDetail);
					String area = JSONUtils.getString(promotedObject, "area", "");
					String deeplinkArea = JSONUtils.getString(promotedObject, "deeplinkArea", "");
					String button_colour = JSONUtils.getString(promotedObject, "button_colour", "");
					String text = JSONUtils.getString(promotedObject, "text", "");
					String text_colour = JSONUtils.getString(promotedObject, "text_colour", "");
					action = JSONUtils.getString(promotedObject, "action", "0");
					// For action "3" the click areas come from deeplinkArea and the link from the
					// object's own link, falling back to the current one; otherwise the areas come
					// from area. The text "null" counts as absent.
					if (action.equals("3")) {
						if (deeplinkArea != null && !deeplinkArea.isEmpty() && !deeplinkArea.equals("null")){
							positionClickPhoto = new JSONArray(deeplinkArea);
						}
						linkPromote = JSONUtils.getString(promotedObject, "link", linkPromote);
					} else {
						if (area != null && !area.isEmpty() && !area.equals("null")){
							positionClickPhoto = new JSONArray(area);
						}
					}
					// A non-empty text relabels and shows the go button, even when no link was
					// found above.
					if (text != null && !text.isEmpty()) {
						go.setText(text);
						go.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// refreshLikeButton also adds the like button to the count before the widths are set.
			refreshLikeButton();
			updateWidthBottomButton();
			getActivity().invalidateOptionsMenu();
			//===========handler camera360===========
			String camera360Str = cursor.getString(cursor.getColumnIndexOrThrow("camera360"));
			// An invalid camera360 string falls back to an empty object and hides the view, the
			// same as a missing one.
			if (camera360Str != null && !camera360Str.isEmpty() && !camera360Str.equalsIgnoreCase("null")) {
				try {
					camera360 = new JSONObject(camera360Str);
					camera360View.setVisibility(View.VISIBLE);
					camera360View.setText(JSONUtils.getString(camera360, "text", ""));
				} catch (JSONException e) {
					camera360 = new JSONObject();
					camera360View.setVisibility(View.GONE);
					e.printStackTrace();
				}
			} else {
				camera360 = new JSONObject();
				camera360View.setVisibility(View.GONE);
			}
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Fills the group slots from a JSON array and works out, for each group, the viewer's role and
	 * the group's type for later clicks. Empty, null or "null" input hides the whole group
	 * section.
	 */
	private void setViewGroups(String groups){
		if(groups == null || groups.isEmpty() || groups.equals("null")){
			repostGroup.setVisibility(View.GONE);
			containerGroup.setVisibility(View.GONE);
			lineGroup.setVisibility(View.GONE);
		} else {
			try {
				repostGroup.setVisibility(View.VISIBLE);
				containerGroup.setVisibility(View.VISIBLE);
				lineGroup.setVisibility(View.VISIBLE);
				JSONArray array = new JSONArray(groups);
				for(int i =0; i < array.length(); i++){
					JSONObject object = array.getJSONObject(i);
					nameGroup[i].setText(JSONUtils.getString(object, "name", ""));
					String avatarString = JSONUtils.getString(object, "icon", "");
					Glide.with(getActivity())
							.load(avatarString)
							.transform(new CircleTransform(getActivity()))
							.into(avatarGroup[i]);
					groupId[i] = JSONUtils.getString(object, "groupid", "");
					String adminString = JSONUtils.getString(object, "admin", "");
					String groupAdmin = "";
					// Only when admin holds a JSON object is its userid read; otherwise groupAdmin
					// stays empty and no viewer matches as admin.
					if(adminString!=null && !adminString.isEmpty() && adminString.startsWith("{")&& adminString.endsWith("}")){
						try{
							JSONObject adminObject = new JSONObject(adminString);
							groupAdmin = JSONUtils.getString(adminObject, "userid", "");
						} catch(JSONException e){
							e.printStackTrace();
						}

					}
					String is_member = JSONUtils.getString(object, "is_member", "0");
					// A session user matching the admin id wins over membership; everyone else is
					// Non Member, including a logged-out viewer.
					if(VeldeRexApp.getInstance().getSession() != null && String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()).equals(groupAdmin)){
						role[i] = "Admin";
					} else if(is_member.equals("1")){
						role[i] = "Member";
					} else {
						role[i] = "Non Member";
					}

					// Type 2 is labelled Close, type 3 Private, and anything else Public.
					int type = JSONUtils.getInt(object, "type", 0);
					if(type == 2){
						groupType[i] = "Close";
					} else if(type == 3){
						groupType[i] = "Private";
					} else {
						groupType[i] = "Public";
					}
				}
				// Slots whose groupid is empty or was never set are hidden.
				for(int j = 4; j >=0 ; j--){
					if(groupId[j] == null || groupId[j].isEmpty()){
						groupItem[j].setVisibility(View.GONE);
					} else {
						groupItem[j].setVisibility(View.VISIBLE);
					}
				}
				// The plural heading is used for two or more groups.
				if(array.length()>1){
					repostGroup.setText(getString(R.string.view_group_repost_plural));
				}else {
					repostGroup.setText(getString(R.string.view_group_repost_singular));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the query for each loader id: likes and comments for photoId, with comments newest
	 * first by timecreated, and for any other id the item row at mediaUri.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == LOADER_LIKE) {
			loader = new CursorLoader(getActivity(), Like.CONTENT_URI,
					new String[] { "*" }, "photoid = " + photoId, null, null);
		} else if(id == LOADER_COMMENT){
			loader = new CursorLoader(getActivity(), Comment.CONTENT_URI,
					new String[] { "*" }, "photoid = " + photoId, null, "comment.timecreated DESC");
		} else {
			loader = new CursorLoader(getActivity(), mediaUri,
					new String[] { "*" }, "photoid='" + photoId + "'", null, null);
		}
		return loader;
	}

	/**
	 * Likes go straight to the adapter, comments are rebuilt as views, and the item row is drawn
	 * by showData.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_LIKE) {
			likeAdapter.swapCursor(cursor);
		} else if(loader.getId() == LOADER_COMMENT){
			refreshComment(cursor);
		} else {
			showData(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Routes each tapped view to its action. Profile, read-more and group taps need a FeedCallback
	 * host. Share checks the session here and resumes through REQ_LOGIN_SHARE; like, follow and
	 * profile do their own session checks.
	 */
	@Override
	public void onClick(View v) {
		if (v == profilePicture || v == name || v == username) {
			if (getActivity() instanceof FeedCallback) {
				isFrombackstack = true;
				openProfile(ContentUris.withAppendedId(User.CONTENT_URI, uploader),userName,nameTxt);
			}
		} else if (v == btnExpand) {
			isFrombackstack = true;
			onClickExpandLike();
		} else if (v == btnLike) {
			onClickLike();
		} else if (v == btnComment) {
			isFrombackstack = true;
			onClickComment();
		} else if (v == btnShare) {
			if (VeldeRexApp.getInstance().getSession() == null) {
				Utils.goToLoginPageWithResult(getActivity(), this,
						REQ_LOGIN_SHARE);
				return;
			}
			onClickShare();
		} else if (v == followed) {
			handleFollow();
		} else if(v == play){
			// A manual play resets the replay counter so the video can loop twice more.
			countPlayVideo = 0;
			playvideo();
		}else if(v == go){
			if (linkPromote!=null) {
				openLink(linkPromote);
			}
		}else if(v == repost){
			// repostFrom holds the original poster as JSON with userid, username and name; an
			// empty value or "[]" means the item is not a repost.
			if(repostFrom!=null &&!repostFrom.isEmpty() && !repostFrom.equals("[]")){
				try {
					JSONObject obj = new JSONObject(repostFrom);
					openProfile(ContentUris.withAppendedId(User.CONTENT_URI, obj.getLong("userid"))
							, obj.getString("username"), obj.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (v == readMore){
			if (getActivity() instanceof FeedCallback) {
				((FeedCallback) getActivity()).onDetailArticleClicked(Media.buildUri(photoId), uploader, nameTxt, titleArticle, photoId, categoryArticle, sourceArticle, articleId);
			}
		} else if(v == groupItem[0]){
			// Each group slot sends its own id, role and type as worked out in setViewGroups.
			if (getActivity() instanceof FeedCallback) {
				((FeedCallback) getActivity()).detailGroupClicked(groupId[0], role[0], groupType[0]);
			}
		} else if(v == groupItem[1]){
			if (getActivity() instanceof FeedCallback) {
				((FeedCallback) getActivity()).detailGroupClicked(groupId[1], role[1], groupType[1]);
			}
		} else if(v == groupItem[2]){
			if (getActivity() instanceof FeedCallback) {
				((FeedCallback) getActivity()).detailGroupClicked(groupId[2], role[2], groupType[2]);
			}
		} else if(v == groupItem[3]){
			if (getActivity() instanceof FeedCallback) {
				((FeedCallback) getActivity()).detailGroupClicked(groupId[3], role[3], groupType[3]);
			}
		} else if(v == groupItem[4]){
			if (getActivity() instanceof FeedCallback) {
				((FeedCallback) getActivity()).detailGroupClicked(groupId[4], role[4], groupType[4]);
			}
		}else if(v == camera360View){
			// The url comes from camera360 and defaults to an empty string; a failure to start the
			// intent is logged to Crashlytics instead of crashing.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(JSONUtils.getString(camera360, "url", "")));
				startActivity(intent);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Decides what a tap on the follow button does. Without a session it goes to login; a null or
	 * pending request ("1") ignores the tap. A followed user is asked for confirmation first, and
	 * the UNFOLLOW answer comes back through onConfirmedClicked. Otherwise the follow is sent at
	 * once, with private accounts marked as requested first.
	 */
	private void handleFollow() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(getActivity(), this,
					REQ_LOGIN_FOLLOW);
			return;
		}
		if(statusRequest == null || statusRequest.equals("1")){
			return;
		}
		if(isFollowed.equals("1")){
			showConfirmDialog(R.string.following,R.string.are_you_sure,UNFOLLOW,R.string.yes_button,R.string.cancel_button,true);
		}else{
			if(statusPrivate.equals("1")){
				statusRequest = "1";
			}
			onClickFollowed();
		}

	}



	/**
	 * Rebuilds the menu from the row flags; showData calls invalidateOptionsMenu so that this runs
	 * again after the row loads. Owners, matched by session or temporary session id, get remove,
	 * commenting and, with a full session, edit. Others get report, plus repost if reposting is
	 * allowed. Remove for others and delete are for admins only. Any exception is logged, and the
	 * menu keeps whatever was set up to that point.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!isAdded()) {
			return;
		}
		super.onCreateOptionsMenu(menu, inflater);
		try{
			menu.clear();
			inflater.inflate(R.menu.menu_fragment_media, menu);

			MenuItem reportPhotoItem = menu.findItem(R.id.action_report_photo);
			MenuItem repostPhotoItem = menu.findItem(R.id.action_repost);
			MenuItem removePhotoItem = menu.findItem(R.id.action_remove_photo);
			MenuItem editPhotoItem = menu.findItem(R.id.action_edit_photo);
			MenuItem delPhotoItem = menu.findItem(R.id.action_delete);
			MenuItem muteItem = menu.findItem(R.id.action_mute);
			MenuItem commentItem = menu.findItem(R.id.action_commenting);
			boolean isAdmin = Utils.isAdmin();
			commentItem.setVisible(false);
			if (VeldeRexApp.getInstance().getSession() != null && userId.equals(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid())) ||
					VeldeRexApp.getInstance().getSessionTemp() != null && userId.equals(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()))){
				reportPhotoItem.setVisible(false);
				repostPhotoItem.setVisible(false);
				removePhotoItem.setVisible(true);
				commentItem.setVisible(true);
				if (VeldeRexApp.getInstance().getSession() != null) {
					editPhotoItem.setVisible(true);
				} else {
					editPhotoItem.setVisible(false);
				}
				delPhotoItem.setVisible(isAdmin);
				// The title names the switch the user can make next, so it reads turn on while
				// commenting is off.
				if(allowComment.equals("0")){
					commentItem.setTitle(getString(R.string.comment_turn_on));
				}else{
					commentItem.setTitle(getString(R.string.comment_turn_off));
				}
			} else {
				if(isAllow == 1){
					repostPhotoItem.setVisible(true);
				}else{
					repostPhotoItem.setVisible(false);
				}
				reportPhotoItem.setVisible(true);
				editPhotoItem.setVisible(false);
				removePhotoItem.setVisible(isAdmin);
				delPhotoItem.setVisible(isAdmin);
				// When neither admin actions nor repost are offered, report becomes a red flag
				// shown in the bar if there is room.
				if(!isAdmin && isAllow != 1){
					reportPhotoItem.setIcon(R.drawable.ic_flag_red);
					reportPhotoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
			}
			if (mute == 0) {
				muteItem.setTitle(VeldeRexApp.getInstance().getString(R.string.mute_on));
			} else {
				muteItem.setTitle(VeldeRexApp.getInstance().getString(R.string.mute_off));
			}
		} catch(Exception e){
			Log.e(TAG, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Handles the media menu; unknown ids fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent startEditor;
		switch (item.getItemId()) {
		case R.id.action_report_photo:
			// Reporting without a session goes to plain login, so the report does not resume
			// afterwards.
			if (VeldeRexApp.getInstance().getSession() == null) {
				Utils.goToLoginPage(getActivity());
			} else {
				Intent intent = new Intent(getActivity(), ReportActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("photoId", String.valueOf(photoId));
				intent.putExtras(bundle);

				startActivity(intent);
			}
			return true;

		case R.id.action_edit_photo:
			// The editor opens with type 2 and a title that says picture or video, using the same
			// videoUrl test as elsewhere.
			String content = getString(R.string.edit_picture_title);
			if (videoUrl != null && !videoUrl.isEmpty() && !videoUrl.equals("null")) {
				content = getString(R.string.edit_video_title);
			}
			startEditor = new Intent(getActivity(), PictureEditorActivity.class).putExtra("type", 2).putExtra("photoid",
					photoId).putExtra("photourl", mPhoto).putExtra("content", content);
			startActivity(startEditor);
			return true;
		case R.id.action_repost:
			if (VeldeRexApp.getInstance().getSession() == null) {
				Utils.goToLoginPageWithResult(getActivity(), this,
						REQ_LOGIN_REPOST);
				return true;
			}
			doRepostpic(photoId);
			return true;

		case R.id.action_delete:
			showConfirmDialog(R.string.delete_this_photo,R.string.are_you_sure_delete_this_photo,1,R.string.yes_button,R.string.cancel_button,true);
			return true;
		case R.id.action_remove_photo:
			authRemove();
			return true;
		case R.id.action_commenting:
			turnCommenting();
			return true;
		case R.id.action_mute:
			turnNotification();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the server to flip allow_comment, and on status "000" writes the new value into the
	 * media, popular and following tables. Both the value sent and the value stored come from
	 * allowComment as it was before the request. Without a session nothing happens, and failures
	 * pass silently.
	 */
	private void turnCommenting() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		params.put("photoid", photoId);
		params.put("allow_comment", allowComment.equals("0") ? "1" : "0" );
		VolleyRestClientUtils.get(getString(R.string.server_media_allow_comment), TAG, params, new JsonHttpResponseHandler() {

			@Override
			public void onJSONError(String error) {

			}

			@Override
			public void onSuccess(JSONObject response) {
				// Callbacks may arrive after the screen is gone; isActivityActive stops them from
				// touching views or resources.
				if (!isActivityActive()) {
					return;
				}
				if (JSONUtils.getString(response, "status", "").equals("000")) {
					ContentValues commenting = new ContentValues();
					if(allowComment.equals("0")){
						commenting.put("allow_comment", "1");
						showToast(getString(R.string.toast_commenting_on),Toast.LENGTH_SHORT);
					}else{
						commenting.put("allow_comment", "0");
						showToast(getString(R.string.toast_commenting_off),Toast.LENGTH_SHORT);
					}

					VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, commenting, "photoid=?", new String[] { String.valueOf(photoId) });
					VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, commenting, "photoid=?", new String[] { String.valueOf(photoId) });
					VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, commenting, "photoid=?", new String[] { String.valueOf(photoId) });
				}
			}

			@Override
			public void onFailure(String errorMsg, int code,
					Map<String, String> headers, byte[] responseBody) {

			}
		});
	}

	/**
	 * Follows the same pattern for notifications: it sends the opposite of mute, and on "000"
	 * stores that value in the three tables and shows a toast naming the new state.
	 */
	private void turnNotification() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		params.put("id", photoId);
		params.put("mute", mute == 0 ? "1" : "0");
		VolleyRestClientUtils.get(getString(R.string.server_media_mute), TAG, params, new JsonHttpResponseHandler() {

			@Override
			public void onJSONError(String error) {

			}

			@Override
			public void onSuccess(JSONObject response) {
				if (!isActivityActive()) {
					return;
				}
				if (JSONUtils.getString(response, "status", "").equals("000")) {
					ContentValues notification = new ContentValues();
					if (mute == 0) {
						notification.put("mute", "1");
						showToast(getString(R.string.toast_mute_on));
					} else {
						notification.put("mute", "0");
						showToast(getString(R.string.toast_mute_off));
					}

					VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, notification, "photoid=?", new String[] { String.valueOf(photoId) });
					VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, notification, "photoid=?", new String[] { String.valueOf(photoId) });
					VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, notification, "photoid=?", new String[] { String.valueOf(photoId) });
				}
			}

			@Override
			public void onFailure(String errorMsg, int code,
					Map<String, String> headers, byte[] responseBody) {

			}
		});
	}

	/**
	 * Follows or unfollows optimistically. The request carries the old isFollowed as "unfollow";
	 * the field is then flipped, the local follow state and icon are updated, and the server
	 * answer keeps or undoes the change. With isFollowed "0", for example, the request sends
	 * unfollow=0, the icon turns to following, and a failure sets it back to "0" with a
	 * follow-failed toast.
	 */
	private void onClickFollowed() {
		// Marks the following lists for refresh elsewhere in the app.
		VeldeRexApp.getInstance().setRefreshFollowing(1);
		if(isFollowed.equals("0")){
			AnalyticsParams paramsFollowed = new AnalyticsParams();
			paramsFollowed.put("Event Name", "Follow");
			paramsFollowed.put("Source", "Media Detail Page");
			paramsFollowed.put("Userid", String.valueOf(uploader));
			AnalyticsUtils.tagEvent(paramsFollowed, AnalyticsUtils.EVENT_CUSTOM, null);
		}

		RequestParams params = new RequestParams();
		if (VeldeRexApp.getInstance().getSession() != null) {
			params.put("session_id", VeldeRexApp.getInstance().getSession()
					.getSession());
		}
		params.put("followingid", uploader);
		// Read before the flip below, so the server gets the state the user is leaving.
		params.put("unfollow", isFollowed);

		if (isFollowed.equals("1")) {
			isFollowed = "0";
		} else {
			isFollowed = "1";
			AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);
			try {
				JSONObject properties = new JSONObject();
				properties.put("UserID Followed", uploader);
				if(getActivity() instanceof SingleFragmentToolbarActivity){
					((SingleFragmentToolbarActivity)getActivity()).trackEvent("Follow", properties, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Utils.updateFollow(statusPrivate, "1", isFollowed, String.valueOf(uploader));

		setIconFollow();

		VolleyRestClientUtils.get(
				getString(R.string.server_follow),
				TAG,
				params,
				new JsonHttpResponseHandler() {

					@Override
					public void onJSONError(String error) {
						failedToFollow();
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							final String status = response.getString("status");
							// Statuses "000" and "049" keep the new state; any other status undoes
							// it.
							if ("000".equals(status)) {

							} else if ("049".equals(status)) {

							} else {
								failedToFollow();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorMsg, int code,
							Map<String, String> headers, byte[] responseBody) {
						failedToFollow();
					}

					// Undoes the flip: a failed follow returns to "0" and a failed unfollow to
					// "1", and the stored follow state and icon are updated to match.
					private void failedToFollow() {
						if (!isActivityActive()) {
							return;
						}
						String message = "";
						if (isFollowed.equals("1")) {
							message = getActivity().getResources().getString(
									R.string.toast_follow_failed);
							isFollowed = "0";
						} else {
							message = getActivity().getResources().getString(
									R.string.toast_unfollow_failed);
							isFollowed = "1";
						}
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_SHORT).show();
						
						Utils.updateFollow(statusPrivate, "0", isFollowed, String.valueOf(uploader));
						setIconFollow();
					}
				});
	}

	/**
	 * Opens the full like list for this photo; the host must implement FeedCallback, because the
	 * cast is made without a check.
	 */
	private void onClickExpandLike() {
		((FeedCallback) getActivity()).onExpandLikeSelected(Like.CONTENT_URI,
				String.valueOf(photoId), false);
	}

	/**
	 * Toggles the like optimistically, then confirms with the server. With 5 likes and isLike 0, a
	 * tap sets isLike 1 and the count to 6, inserts the viewer's like row, updates the three feed
	 * tables and sends unlike=0. A failure later brings it back to 5 and 0. Without a session it
	 * goes to login and resumes through REQ_LOGIN_LIKE.
	 */
	private void onClickLike() {
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(getActivity(), this,
					REQ_LOGIN_LIKE);
			return;
		}
		final ContentValues cvLike = new ContentValues();
		cvLike.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
		cvLike.put("avatar", VeldeRexApp.getInstance().getSession().getAvatar());
		cvLike.put("name", VeldeRexApp.getInstance().getSession().getName());
		cvLike.put("username", VeldeRexApp.getInstance().getSession().getUsername());
		cvLike.put("photoid", photoId);

		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		params.put("photoid", photoId);
		// Sent before isLike flips: 1 asks the server to unlike, 0 to like.
		params.put("unlike", isLike);
		switch (isLike) {
		case 0:
			isLike = 1;
			likeCount++;
			getActivity().getContentResolver().insert(Like.CONTENT_URI, cvLike);
			//-------hide btn_like-----------------
			if(allowUnlike.equals("0")){
				btnLike.setVisibility(View.GONE);
				sumBottomButton--;
				updateWidthBottomButton();
			}
			AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_LIKE);
			AnalyticsParams paramsLike = new AnalyticsParams();
			paramsLike.put("Event Name", "Like");
			paramsLike.put("Photoid", String.valueOf(photoId));
			AnalyticsUtils.tagEvent(paramsLike, AnalyticsUtils.EVENT_CUSTOM, null);
			break;
		case 1:
			isLike = 0;
			likeCount--;
			getActivity().getContentResolver().delete(
					Like.CONTENT_URI,
					"userid='"
							+ VeldeRexApp.getInstance().getSession().getUserid()
							+ "' AND photoid = '" + photoId + "'",
					null);
			break;
		default:
			break;
		}
		// The new state and count are written to all three feed tables so that lists elsewhere
		// show the same values.
		ContentValues cvlikecount = new ContentValues();
		cvlikecount.put("is_like", isLike);
		cvlikecount.put("like_list", likeCount);

		getActivity().getContentResolver().update(PopularFeed.CONTENT_URI,
				cvlikecount,
				"photoid = " + photoId, null);

		getActivity().getContentResolver().update(Media.CONTENT_URI,
				cvlikecount, "photoid = " + photoId, null);
		getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI,
				cvlikecount, "photoid = " + photoId, null);

		refreshLikeButton();
		restartLikeLoader();

		VolleyRestClientUtils.get(
				getString(R.string.server_like),
				TAG,
				params,
				new JsonHttpResponseHandler() {

					@Override
					public void onJSONError(String error) {
						failedToLike();
					}

					@Override
					public void onSuccess(JSONObject response) {
						if (!isActivityActive()) {
							return;
						}
						try {
							final String status = response.getString("status");
							// On "000" the toast follows the already-flipped isLike; "009" is
							// treated as a failure, and other statuses keep the optimistic state.
							if ("000".equals(status)) {
								switch (isLike) {
								case 0:
									showToast(getActivity().getResources()
											.getString(
													R.string.toast_unlike_succeed),
													Toast.LENGTH_SHORT);
									break;
								case 1:
									showToast(getActivity().getResources()
											.getString(
													R.string.toast_like_succeed),
													Toast.LENGTH_SHORT);
									break;
								default:
									break;
								}
							} else if ("009".equals(status)) {
								failedToLike();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorMsg, int code,
							Map<String, String> headers, byte[] responseBody) {
						failedToLike();
					}

					// Reverses the optimistic change based on the flipped isLike: a failed unlike
					// reinserts the saved like row and adds one, and a failed like deletes the
					// row, subtracts one and brings the button back if it was hidden. Both write
					// the restored values to the three tables.
					private void failedToLike() {
						if (!isActivityActive()) {
							return;
						}
						int countLike = 0;
						switch (isLike) {
						case 0:
							// The unlike failed: restore the removed like
							showToast(getActivity().getResources().getString(
									R.string.toast_unlike_failed), Toast.LENGTH_SHORT);
							countLike = likeCount + 1;
							getActivity().getContentResolver().insert(
									Like.CONTENT_URI, cvLike);
							isLike = 1;
							break;
						case 1:
							// The like failed: remove the inserted like
							showToast(getActivity().getResources().getString(
									R.string.toast_like_failed), Toast.LENGTH_SHORT);
							countLike = likeCount - 1;
							getActivity().getContentResolver()
							.delete(Like.CONTENT_URI,
									"userid='"
											+ VeldeRexApp.getInstance()
											.getSession()
											.getUserid()
											+ "' AND photoid = '" + photoId + "'", null);
							//-------show btn_like-----------------
							if(allowUnlike.equals("0")){
								btnLike.setVisibility(View.VISIBLE);
								sumBottomButton++;
								updateWidthBottomButton();
							}
							isLike = 0;
							break;
						default:
							break;
						}
						ContentValues cvlikecount = new ContentValues();
						cvlikecount.put("is_like", isLike);
						cvlikecount.put("like_list", countLike);
						getActivity().getContentResolver().update(
								PopularFeed.CONTENT_URI, cvlikecount,
								"photoid = " + photoId, null);

						getActivity().getContentResolver().update(
								Media.CONTENT_URI, cvlikecount,
								"photoid = " + photoId, null);
						getActivity()
						.getContentResolver()
						.update(FollowingFeed.CONTENT_URI,
								cvlikecount,
								"photoid = "
										+ photoId, null);
						likeCount = countLike;
						refreshLikeButton();
					}
				});
	}

	/**
	 * Hands the comment screen the photo, uploader, count and images through the FeedCallback
	 * host.
	 */
	private void onClickComment() {
		((FeedCallback) getActivity()).onCommentSelected(photoId, userName,
				commentCount, false, avatar,nameTxt,mPhoto);
	}

	/**
	 * Shares by photo id, image, title, video url and author name through the FeedCallback host.
	 */
	private void onClickShare() {
		((FeedCallback) getActivity()).onShareClicked(mPhotoID, mPhoto, mTitle, videoUrl, nameTxt);
	}

	/**
	 * Moves the comments embedded in the row's last_comment JSON into the comment table, then sets
	 * last_comment to "[]" in all three feed tables so the same comments are not inserted on the
	 * next reload. A null or empty string returns without restarting the comment loader, and a
	 * parse error is logged and skips the restart as well.
	 */
	private void loadComment(String lastComment){
		if (lastComment == null || lastComment.isEmpty()) {
			return;
		}

		final ContentResolver cr = getActivity().getContentResolver();
		try {
			List<ContentValues> comment = Comment.fromJSONArray(
					new JSONArray(lastComment), String.valueOf(photoId));
			if(comment.size()>0){
				// toArray fills the given one-element array only when there is exactly one
				// comment; otherwise it allocates an array of the right size.
				cr.bulkInsert(
						Comment.CONTENT_URI, 
						comment.toArray(new ContentValues[] {
								new ContentValues()
						})
						);

				ContentValues cv = new ContentValues();
				cv.put("last_comment", "[]");
				cr.update(PopularFeed.CONTENT_URI, cv, "photoid=" + photoId, null);
				cr.update(Media.CONTENT_URI, cv, "photoid=" + photoId, null);
				cr.update(FollowingFeed.CONTENT_URI, cv, "photoid=" + photoId, null);
			}
			restartCommentLoader();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the like icon and count from isLike and likeCount, and adds the like button to
	 * sumBottomButton whenever the button is left visible.
	 */
	private void refreshLikeButton() {
		if (isLike == 1) {
			btnLike.setImageResource(R.drawable.ic_fav_on);
			//-------hide btn_like-----------------
			if(allowUnlike.equals("0")){
				btnLike.setVisibility(View.GONE);
			}else{
				btnLike.setVisibility(View.VISIBLE);
				sumBottomButton++;
			}
		} else {
			btnLike.setImageResource(R.drawable.ic_fav_off);
			sumBottomButton++;
		}
		countLike.setText(String.valueOf(likeCount));
	}

	/**
	 * Restarts the like query; any exception is logged to Crashlytics and printed rather than
	 * thrown.
	 */
	private void restartLikeLoader() {
		try {
			getLoaderManager().restartLoader(LOADER_LIKE, null, this);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	private void restartCommentLoader() {
		try {
			getLoaderManager().restartLoader(LOADER_COMMENT, null, this);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the comment section from the cursor. Each row becomes a CommentModel with the
	 * comment_otherusername text before the username, and the adapter's views are added to the
	 * LinearLayout one by one, with no recycling. Rows arrive newest first from the loader's sort
	 * order, and reading starts from the cursor's current position through moveToNext.
	 */
	private void refreshComment(Cursor cursor){

		final List<MediaDetailCommentAdapter.CommentModel> data = new ArrayList<MediaDetailCommentAdapter.CommentModel>();
		commentAdapter = new MediaDetailCommentAdapter(context, this);
		while (cursor.moveToNext()) {
			data.add(commentAdapter.new CommentModel(cursor.getString(cursor.getColumnIndexOrThrow("commentid")),
					cursor.getString(cursor.getColumnIndex("avatar")), 
					cursor.getString(cursor.getColumnIndex("name")), 
					getResources().getString(R.string.comment_otherusername) + cursor.getString(cursor.getColumnIndex("username")),
					cursor.getString(cursor.getColumnIndex("comment")),
					cursor.getInt(cursor.getColumnIndex("timecreated")),
					cursor.getString(cursor.getColumnIndex("stamp")),
					cursor.getLong(cursor.getColumnIndex("userid"))));

		}
		commentAdapter.updateData(data);
		commentList.removeAllViews();
		for (int i = 0; i < commentAdapter.getCount(); i++) {
			View item = commentAdapter.getView(i, null, commentList);
			commentList.addView(item);
		}
	}

	/**
	 * Set icon follow
	 */
	private void setIconFollow() {

		// A follow takes priority over a pending request; statusRequest must not be null when this
		// branch is reached.
		if (isFollowed.equals("1")) {
			followed.setImageResource(R.drawable.following);
		}else {
			if(statusRequest.equals("1")){
				followed.setImageResource(R.drawable.ic_request);
			}else{
				followed.setImageResource(R.drawable.follow);
			}

		}
	}

	/**
	 * On every resume it resets the replay counter and reports the screen to analytics along with
	 * the app's screen count.
	 */
	@Override
	public void onResume() {
		super.onResume();
		countPlayVideo=0;
		AnalyticsUtils.tagScreen(getActivity(), "Feed Detail Page");
		try {
			JSONObject superProperties = new JSONObject();
			superProperties.put("Screen Name", "Feed Detail Page");
			superProperties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
			if(getActivity() instanceof SingleFragmentToolbarActivity){
				((SingleFragmentToolbarActivity)getActivity()).trackEvent("Screen", superProperties, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the item from the server, sending the user id and session only when logged in, and
	 * stores it locally on a background thread. Status "000" keeps the content layout, "003"
	 * switches to the not-found layout, and other statuses and errors are only logged.
	 */
	protected void loadData() {
		RequestParams params = new RequestParams();
		if (VeldeRexApp.getInstance().getSession() != null) {
			params.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
			params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		}
		params.put("row", 10);
		params.put("photoid", photoId);
		VolleyRestClientUtils.get(
				getString(R.string.server_media_detail),
				TAG,
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(String errorMsg, int code,
							Map<String, String> headers, byte[] responseBody) {
						Log.e(getClass().getName(), "status code : " + code);
					}

					@Override
					public void onJSONError(String error) {
						Log.e(getClass().getName(), "failed : " + error);
					}

					@Override
					public void onSuccess(final JSONObject response) {
						if (!isActivityActive()) {
							return;
						}
						try {
							final String status = response.getString("status");
							if ("000".equals(status)) {
								statusLayoutMedia(View.VISIBLE,View.GONE);
								new AsyncTask<Void, Void, Void>() {
									int count = 0;

									@Override
									protected Void doInBackground(Void... params) {
										String media = "";
										ContentValues cv = null;
										try {
											// The media JSON is taken out of the values before the
											// update so that an existing row keeps its media
											// column; it goes back in only when the row has to be
											// inserted.
											cv = Media.fromJSONObjectFeedDetail(response, -1, true);
											media = cv.getAsString("media");
											cv.remove("media");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (isActivityActive()) {
											if (cv != null && cv.size() > 0) {
												ContentResolver cr = VeldeRexApp
														.getInstance()
														.getContentResolver();
												count = cr.update(
														mediaUri,
														cv,
														"photoid='"
														+ photoId
														+ "'", null);
												// When no row is updated the item is not stored yet,
												// so it is inserted with _id set to photoId.
												if (count == 0) {
													cv.put("_id", photoId);
													cv.put("media", media);
													cr.insert(mediaUri, cv);
												}
											}
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										if (isActivityActive()) {
											// Loader 0 is restarted only after an insert, so the
											// new row gets queried.
											if (count == 0) {
												getLoaderManager()
												.restartLoader(
														0,
														null,
														MediaDetailFragment.this);
											}
										}
									}
								}.execute();
							} else if("003".equals(status)){
								// Status "003" hides the content and shows the picture-not-found
								// layout.
								statusLayoutMedia(View.GONE,View.VISIBLE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Shows either the content views or the not-found view; callers pass the two visibilities as
	 * opposite pairs.
	 */
	private void statusLayoutMedia(int visible, int notVisible){
		header.setVisibility(visible);
		bottomButton.setVisibility(visible);
		scrollview.setVisibility(visible);
		pictureNotFound.setVisibility(notVisible);
	}

	/**
	 * Stores the target before checking the session, so that a login started here can reopen the
	 * same profile through REQ_LOGIN_PROFILE.
	 */
	private void openProfile(Uri uri,String username,String name){
		tempProfileUri = uri;
		tempProfileUsername = username;
		tempProfileName = name;
		if (VeldeRexApp.getInstance().getSession() == null) {
			Utils.goToLoginPageWithResult(getActivity(), this,
					REQ_LOGIN_PROFILE);
			return;
		}else {
			((FeedCallback) getActivity()).onUserSelected(uri,username,name);
		}
	}

	@Override
	public void onItemClick(Uri uri, String username, String name) {
		openProfile(uri,username,name);
	}

	/**
	 * Offers deletion when the viewer is the item's uploader, the comment's author (compared
	 * without a leading @) or an admin, and otherwise does nothing. The chosen id is kept in
	 * commentId for the dialog's positive button.
	 */
	@Override
	public void onDeleteComment(String username, String commentid) {
		if (VeldeRexApp.getInstance().getSession() == null) {
			return;
		}
		this.commentId = commentid;
		String myUsername = VeldeRexApp.getInstance().getSession().getUsername();
		String usernameComment = username;
		if(username!=null && !username.isEmpty() && username.charAt(0) == '@'){
			usernameComment = username.substring(1);
		}
		if(myUsername.equals(userName) || myUsername.equals(usernameComment)||Utils.isAdmin()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
			.setMessage(
					getResources().getString(
							R.string.delete_comment_message))
							.setPositiveButton(
									getResources().getString(R.string.yes_button),
									dialogDeleteComment)
									.setNegativeButton(
											getResources().getString(
													R.string.cancel_button),
													dialogDeleteComment);
			dialog.show();
		}
	}
	@Override
	public void onStickerDetailClicked(String stickerId) {
		if (getActivity() instanceof FeedCallback) {
			((FeedCallback) getActivity()).onStickerDetailClicked(stickerId);
		}
	}

	/**
	 * Removes the comment locally through successDelete, which also saves it, before the request,
	 * so tempComment already exists when any failure arrives. A "000" status keeps the removal;
	 * any other status, a JSON error or a network failure restores the comment through
	 * failedDelete.
	 */
	private void deleteComment(){
		successDelete();
		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		params.put("commentid", commentId);
		VolleyRestClientUtils.get(
				getString(R.string.server_delete_comment),
				TAG,
				params,
				new JsonHttpResponseHandler() {

					@Override
					public void onJSONError(String error) {
						failedDelete();
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							final String status = response.getString("status");
							if ("000".equals(status)) {

							} else {
								failedDelete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorMsg, int code,
							Map<String, String> headers, byte[] responseBody) {
						failedDelete();
					}
				});
	}

	/**
	 * Reinserts the saved tempComment into the comment table, restarts the comment loader and adds
	 * one back to the count.
	 */
	private void failedDelete(){
		if (!isActivityActive()) {
			return;
		}
		showToast(getResources().getString(R.string.failed_delete_comment),Toast.LENGTH_SHORT);
		try {
			ContentValues cv = Comment.fromJSONObject(tempComment, String.valueOf(photoId));
			getActivity().getContentResolver().insert(Comment.CONTENT_URI, cv);
			restartCommentLoader();
			commentCount++;
			count_comment.setText(commentCount+" "+context.getResources().getString(R.string.comments));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the comment row into tempComment, lowers the count, deletes the row and restarts the
	 * comment loader. If several rows match, the last one is kept. The cursor is closed in
	 * finally, and any error while closing is ignored.
	 */
	private void successDelete(){
		String[] proj = {"*"};
		Cursor cursor = getActivity().getContentResolver().query(Comment.CONTENT_URI, proj, "commentid = " + commentId, null, null);
		try {
			while (cursor.moveToNext()) {
				tempComment = new JSONObject();
				tempComment.put("_id", cursor.getInt(cursor
						.getColumnIndex("_id")));
				tempComment.put("userid", cursor.getString(cursor
						.getColumnIndex("userid")));
				tempComment.put("comment", cursor.getString(cursor
						.getColumnIndex("comment")));
				tempComment.put("commentid", cursor.getString(cursor
						.getColumnIndex("commentid")));
				tempComment.put("timecreated", cursor.getInt(cursor
						.getColumnIndex("timecreated")));
				tempComment.put("name", cursor.getString(cursor
						.getColumnIndex("name")));
				tempComment.put("username", cursor.getString(cursor
						.getColumnIndex("username")));
				tempComment.put("avatar", cursor.getString(cursor
						.getColumnIndex("avatar")));
				tempComment.put("photoid", cursor.getLong(cursor
						.getColumnIndex("photoid")));
			}
			commentCount--;
			count_comment.setText(commentCount+" "+context.getResources().getString(R.string.comments));
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally{
			try{
				cursor.close();
			}catch(Exception e){
			}
		}
		VeldeRexApp.getInstance().getContentResolver().delete(Comment.CONTENT_URI, "commentid = " + commentId, null);
		restartCommentLoader();
	}

	/**
	 * Consumes every touch on the photo and the video, and acts only on the single taps that
	 * gestureDetector reports.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (v == photo && gestureDetector.onTouchEvent(ev)) {
			if (positionClickPhoto.length()>0) {
				try {
					// Click areas are given in percent of the display width
					for (int i = 0; i < positionClickPhoto.length(); i++) {
						JSONObject object = positionClickPhoto.getJSONObject(i);
						int fromX = object.getInt("fromX");
						int fromY = object.getInt("fromY");
						int toX = object.getInt("toX");
						int toY = object.getInt("toY");
						final String link = object.getString("link");
						// Coordinates become a percent of the screen width on both axes, so a tap
						// at (540, 270) on a 1080 px screen gives (50, 25). The bounds are strict,
						// so a tap exactly on an edge misses, and each area that contains the tap
						// opens its link.
						int touchLeft = (int) ev.getX() * 100 / VeldeRexApp.sDisplayWidth;
						int touchTop = (int) ev.getY() * 100 / VeldeRexApp.sDisplayWidth;
						if (touchLeft>fromX && touchLeft < toX && touchTop>fromY && touchTop<toY) {
							openLink(link);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Without click areas, a second tap within 500 ms toggles the like, and the first
				// tap shows or hides each tag label together with its marker.
				if (doubleClick) {
					onClickLike();
				} else {
					doubleClick = true;
					for(int i = 0; i<textViews.size(); i++){
						if(textViews.get(i).getVisibility() == View.VISIBLE ){
							textViews.get(i).setVisibility(View.GONE);
							imageViews.get(i).setVisibility(View.GONE);
						}else{
							textViews.get(i).setVisibility(View.VISIBLE);
							imageViews.get(i).setVisibility(View.VISIBLE);
						}
					}
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							doubleClick = false;
						}
					}, 500);
				}
			}

		} else if (v == videoview && gestureDetector.onTouchEvent(ev)) {
			// A tap on the video pauses it and brings back the play button.
			pausevideo();
		}
		return true;
	}

	/**
	 * Clears isAddTag so the tags are drawn again when the row is next shown. For a video it shows
	 * the photo again, pauses, cancels any running download, stops and releases the player, and
	 * clears isSetVideo so the next play sets a fresh source.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isAddTag = false;
		if(videoUrl!=null && !videoUrl.isEmpty() && !videoUrl.equals("null")){
			photo.setVisibility(View.VISIBLE);
			pausevideo();
			if (videoDownloader!=null) {
				videoDownloader.cancel(true);
			}
			videoview.stop();
			videoview.release();
			isSetVideo = false;
		}
	}

	/**
	 * Switches from the photo to the video view and starts playback. The first call uses the
	 * cached file if it exists, or else streams from videoUrl while VideoDownloader fills the
	 * cache file; later calls with isSetVideo true reuse the current source. showData must set
	 * fileVideo before this runs.
	 */
	private void playvideo() {
		if (photo.getVisibility() == View.VISIBLE) {
			photo.setVisibility(View.GONE);
		}
		videoview.setVisibility(View.VISIBLE);
		if(fileVideo.exists() && !isSetVideo){
			videoview.setDataSource(fileVideo.getPath());
			isSetVideo = true;
		} else if(! isSetVideo){
			downloading.setVisibility(View.VISIBLE);
			animationDrawable.start();
			isSetVideo = true;
			videoview.setDataSourceStream(videoUrl, this, this);
			videoDownloader = new VideoDownloader(fileVideo, this);
			videoDownloader.execute(videoUrl);
		}
		play.setVisibility(View.GONE);
		videoview.setWidthScreen(VeldeRexApp.sDisplayWidth);
		videoview.setScaleType(FeedVideoView.ScaleType.NONE);
		if (videoview != null) {
			videoview.playFromFeed();
		}
	}

	private void pausevideo() {
		play.setVisibility(View.VISIBLE);
		videoview.pause();
	}

	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reposts the item; it needs a session, which its callers check first. Network and JSON errors
	 * are only logged.
	 */
	public void doRepostpic(final long photoid) {
		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession()
				.getSession());
		params.put("photoid", photoid);
		params.put("devType", 2);
		AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_REPOST);
		VolleyRestClientUtils.get(
				getString(R.string.server_media_repost),
				TAG,
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(String errorMsg, int code,
							Map<String, String> headers, byte[] responseBody) {
						Log.e(getClass().getName(), "status code : " + code);
					}

					@Override
					public void onJSONError(String error) {
						Log.e(getClass().getName(), "failed : " + error);
					}

					@Override
					public void onSuccess(final JSONObject response) {
						if (!isActivityActive()) {
							return;
						}
						try {
							final String status = response.getString("status");
							if ("000".equals(status)) {
								if (isActivityActive()) {
									// The empty background task only moves the toast into
									// onPostExecute on the main thread, after one more activity
									// check.
									new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(
												Void... params) {
											return null;
										}

										@Override
										protected void onPostExecute(Void result) {
											if (!isActivityActive()) {
												return;
											}
											showToast(getString(R.string.toast_repost_privacy));
										}
									}.execute();
								}
							} else if ("007".equals(status)) {
								showToast(getString(R.string.toast_cant_exceeded_post));
							} else if ("008".equals(status)) {
								showToast(getString(R.string.toast_cant_repost));

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}

	/**
	 * Removes the item on the server using the full or the temporary session, after tagging
	 * analytics with the id, the media type and the date in MM/dd/yyyy. On "000" the item is
	 * deleted from the media and following tables, a photo or video toast is shown and the screen
	 * closes through onBackPressed. Every other outcome shows the failure toast.
	 */
	public void doRemovePic(final long photoid) {
		AnalyticsParams params = new AnalyticsParams();
		params.put("Event Name", "Delete Photo");
		params.put("Photo ID", String.valueOf(photoid));
		AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
		RequestParams para = new RequestParams();
		if (VeldeRexApp.getInstance().getSession() != null) {
			para.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		} else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
			para.put("session_id", VeldeRexApp.getInstance().getSessionTemp().getSession());
		}
		para.put("photoid", photoid);
		try {
			JSONObject properties = new JSONObject();
			properties.put("Media Type", mediaType);
			properties.put("Media ID", photoid);
			SimpleDateFormat dfReg = new SimpleDateFormat("MM/dd/yyyy");
			Calendar cal=Calendar.getInstance();
			String strDate = dfReg.format(cal.getTime());
			properties.put("Date Deleted", strDate);
			if(getActivity() instanceof SingleFragmentToolbarActivity){
				((SingleFragmentToolbarActivity)getActivity()).trackEvent("Delete Media", properties, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyRestClientUtils.get(getString(
				R.string.server_remove_photo), 
				TAG, 
				para, 
				new JsonHttpResponseHandler() {
			@Override
			public void onJSONError(String error) {
				if (!isActivityActive()) {
					return;
				}
				showToast(getString(R.string.toast_failed_delete_photo));
			}

			@Override
			public void onSuccess(JSONObject response) {
				if (!isActivityActive()) {
					return;
				}
				try {
					final String status = response.getString("status");

					if("000".equals(status)) {

						if (isActivityActive()) {
							VeldeRexApp.getInstance().getContentResolver().delete(Media.CONTENT_URI, "photoid='" + photoid + "'", null);
							VeldeRexApp.getInstance().getContentResolver().delete(FollowingFeed.CONTENT_URI, "photoid='" + photoid + "'", null);
							if (videoUrl != null && !videoUrl.isEmpty() && !videoUrl.equals("null")) {
								showToast(getString(R.string.toast_success_delete_video));
							} else {
								showToast(getString(R.string.toast_success_delete_photo));
							}
							getActivity().onBackPressed();
						}
					} else {
						showToast(getString(R.string.toast_failed_delete_photo));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(String errorMsg, int code, Map<String, String> headers, byte[] responseBody) {
				if (!isActivityActive()) {
					return;
				}
				showToast(getString(R.string.toast_failed_delete_photo));
			}
		});
	}

	/**
	 * Asks the server to put the item on the popular list and needs a session. "000" shows the
	 * success toast through the same empty background task, any other status shows the failure
	 * toast, and network errors are only logged.
	 */
	public void doSetPopular(final long photoid) {
		if (!isActivityActive()) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession()
				.getSession());
		params.put("photoid", photoid);
		VolleyRestClientUtils.get(
				getString(R.string.server_set_on_popular),
				TAG,
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(String errorMsg, int code,
							Map<String, String> headers, byte[] responseBody) {
						Log.e(getClass().getName(), "status code : " + code);
					}

					@Override
					public void onJSONError(String error) {
						Log.e(getClass().getName(), "failed : " + error);
					}

					@Override
					public void onSuccess(final JSONObject response) {
						if (!isActivityActive()) {
							return;
						}
						try {
							final String status = response.getString("status");
							if ("000".equals(status)) {
								if (isActivityActive()) {
									new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(
												Void... params) {
											return null;
										}

										@Override
										protected void onPostExecute(Void result) {
											if (!isActivityActive()) {
												return;
											}
											showToast(getString(R.string.toast_request_popular_succes));
										}
									}.execute();
								}
							} else {
								showToast(getString(R.string.toast_request_popular_failed));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}

	/**
	 * Points fileVideo at the finished download, so the next replay, with isSetVideo cleared,
	 * plays from the file.
	 */
	@Override
	public void onSuccesDownload(File fileMedia) {
		fileVideo = fileMedia;
	}

	/**
	 * Asks for confirmation in video or photo wording; the DELETE_PIC answer leads to doRemovePic.
	 */
	public void authRemove() {	
		if (videoUrl != null && !videoUrl.isEmpty() && !videoUrl.equals("null")) {
			showConfirmDialog(R.string.remove_video_title,R.string.remove_video_content,DELETE_PIC,R.string.yes_button,R.string.cancel_button,true);
		} else {
			showConfirmDialog(R.string.remove_photo_title,R.string.remove_photo_content,DELETE_PIC,R.string.yes_button,R.string.cancel_button,true);
		}

	}

	/**
	 * Drops the drawables, child views and references to the old view tree, so the fragment
	 * object, which can outlive its view, does not keep that tree. onViewCreated finds every view
	 * again, and the group arrays and tag lists are replaced with fresh ones.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		photoContainer.removeAllViews();
		profilePicture.setImageDrawable(null);
		downloading.setImageDrawable(null);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			downloading.setBackground(null);
		} else {
			downloading.setBackgroundDrawable(null);
		}
		likeList.getRecycledViewPool().clear();
		btnExpand.setImageDrawable(null);
		followed.setImageDrawable(null);
		btnLike.setImageDrawable(null);
		btnComment.setImageDrawable(null);
		btnShare.setImageDrawable(null);
		commentList.removeAllViews();
		photo.setImageDrawable(null);
		scrollview.removeAllViews();
		header.removeAllViews();
		bottomButton.removeAllViews();
		pictureNotFound.removeAllViews();
		play.setImageDrawable(null);
		photo.setImageDrawable(null);
		containerGroup.removeAllViews();

		textViews.clear();
		imageViews.clear();

		photoContainer = null;
		profilePicture = null;
		downloading = null;
		name = null;
		username = null;
		title = null;
		readMore = null;
		description = null;
		likeList = null;
		btnExpand = null;
		viewed = null;
		created = null;
		createdPromote = null;
		repost = null;
		countLike = null;
		count_comment = null;
		followed = null;
		btnLike = null;
		btnComment = null;
		btnShare = null;
		venue = null;
		camera360View = null;
		commentList = null;
		scrollview = null;
		header = null;
		bottomButton = null;
		pictureNotFound = null;
		toolbar = null;
		videoview = null;
		play = null;
		photo = null;
		go = null;
		repostGroup = null;
		containerGroup = null;
		groupItem = new LinearLayout[5];
		avatarGroup = new ImageView[5];
		nameGroup = new TextView[5];
		lineGroup = null;
		likeAdapter = null;
		commentAdapter = null;
		textViews = new ArrayList<TextView>();
		imageViews = new ArrayList<ImageView>();
	}

	/**
	 * Receives the confirmation type that was passed to showConfirmDialog and runs the matching
	 * action.
	 */
	@Override
	public void onConfirmedClicked(int typeConfirm) {
		switch (typeConfirm) {
		case UNFOLLOW:
			onClickFollowed();
			break;

		case 1:
			doSetPopular(photoId);
			break;

		case DELETE_PIC:
			doRemovePic(photoId);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNotConfirmedClicked(int typeConfirm) {

	}

	/**
	 * An unknown error with an I/O extra shows the spinner, as during buffering. Returning true
	 * marks every error as handled, so MediaPlayer does not go on to report completion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			if (extra == MediaPlayer.MEDIA_ERROR_IO) {
				if (downloading.getVisibility() == View.GONE) {
					downloading.setVisibility(View.VISIBLE);
					animationDrawable.start();
				}
			}
		}
		return true;
	}

	/**
	 * Buffering start shows and animates the spinner, and buffering end stops and hides it; the
	 * visibility checks keep repeated events from restarting the animation.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			if (downloading.getVisibility() == View.GONE) {
				downloading.setVisibility(View.VISIBLE);
				animationDrawable.start();
			}
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			if (downloading.getVisibility() == View.VISIBLE) {
				animationDrawable.stop();
				downloading.setVisibility(View.GONE);
			}
		}
		return true;
	}

	/**
	 * Links from the go button and from the photo's click areas end up here; those not passed to
	 * the in-app scheme handler open in WebViewActivity under the url extra.
	 */
	private void openLink(String link) {
		Uri uri = Uri.parse(link);
		// Action "3" marks an in-app deeplink
		if (action != null && action.equals("3")) {
			Utils.handleUriVelderexScheme(uri, context);
		} else {
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", link);
			context.startActivity(intent);
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {

	}

	/**
	 * Once the player is ready, the poster photo, the play button and the spinner are all hidden.
	 */
	@Override
	public void onVideoPrepared() {
		if (photo != null) {
			photo.setVisibility(View.GONE);
		}
		play.setVisibility(View.GONE);
		animationDrawable.stop();
		downloading.setVisibility(View.GONE);
	}

	/**
	 * After each end it clears isSetVideo and pauses, then plays again while countPlayVideo is
	 * below 2. Starting from 0, the video runs three times in all before the play button stays. A
	 * null view means the view tree is already gone.
	 */
	@Override
	public void onVideoEnd() {
		if (videoview == null) {
			return;
		}
		if(videoview.getVisibility() == View.VISIBLE){
			isSetVideo = false;
			pausevideo();
			if(countPlayVideo<2){
				playvideo();
				countPlayVideo++;
			}
		}
	}

	/**
	 * A successful login replays the action whose request code started it; unknown codes and
	 * cancelled logins go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final boolean isLogined = resultCode == Activity.RESULT_OK;
		if (isLogined) {
			switch (requestCode) {
			case REQ_LOGIN_SHARE:
				onClickShare();
				break;
			case REQ_LOGIN_FOLLOW:
				handleFollow();
				break;
			case REQ_LOGIN_LIKE:
				onClickLike();
				break;
			case REQ_LOGIN_REPOST:
				doRepostpic(photoId);
				break;
			case REQ_LOGIN_PROFILE :
				openProfile(tempProfileUri, tempProfileUsername, tempProfileName);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
}
