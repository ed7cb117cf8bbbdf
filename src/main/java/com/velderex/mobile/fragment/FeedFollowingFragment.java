/*
 * Shows the following feed in a RecyclerView fed from the FollowingFeed content provider table,
 * and also sends the media queued in the DoUpload table. Pages come from loadData (with a session)
 * or loadFeedNoSession (without one). fromJSONArray turns each page into rows, a batch writes them
 * to the provider, and they reach the adapter only through the LOAD_FOLLOWING CursorLoader in
 * onLoadFinished. Queued uploads arrive through the LOAD_UPLOADING loader, are drawn by
 * setUploadingView and sent by doUpload through UploadingTask. Its callbacks insert the new post
 * at _id 1, then join a contest or share the post to the networks the user ticked. The paging
 * fields are shared by every load and reset together, and actions that need an account save their
 * arguments so onActivityResult can replay them after login.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.ReportActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.FeedFollowingAdapter;
import com.velderex.mobile.callback.FeedActionListener;
import com.velderex.mobile.callback.OptionFeedCallback;
import com.velderex.mobile.callback.UploadingCallback;
import com.velderex.mobile.data.Comment;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Like;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.Uploading;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.ImageUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.UploadingTask;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for the adapter's video, feed-action and option events, for
 * UploadingTask results and for the confirm dialog, so all of them call back into this one
 * fragment instance and share its fields.
 */
public class FeedFollowingFragment extends DefaultRecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        FeedFollowingAdapter.VideoPlayListener, FeedActionListener,
        OptionFeedCallback, UploadingCallback, DialogFragmentConfirmation.ConfirmListener {

    private LinearLayoutManager layoutManager;
    private RecyclerView listFeed;
    private ProgressBar progressBarMain;
    private LinearLayout toUpload;
    private RelativeLayout uploadingContainer;
    private ImageView uploadingPhoto;
    private ProgressBar uploadingProgress;
    private ImageButton uploadingClose;
    private ImageButton uploadingReload;
    /**
     * photoId, unLike and likeCount keep the arguments of a like tapped without a session; after
     * REQ_LOGIN_LIKE returns RESULT_OK, onActivityResult calls onLikeClicked again with them, and
     * this time the session check lets the request through.
     */
    private long photoId;
    private int unLike;
    private int likeCount;
    /**
     * Filled in onUserClicked before the session check, so a profile tap made while signed out can
     * still open that profile once REQ_LOGIN_PROFILE comes back with RESULT_OK.
     */
    private Bundle bundleProfile;
    /**
     * Photo id of the most recent repost tap, saved whether or not a session exists, so
     * REQ_LOGIN_REPOST can repeat doRepostpic for it after login; a null value skips the replay.
     */
    private String photoID;
    /**
     * Set by the updateFeed broadcast and consumed in onResume, where it is cleared before
     * onRefreshed restarts paging from the top.
     */
    private boolean needRefresh;
    /**
     * photoIdShare through name hold the arguments of a share tapped without a session;
     * REQ_LOGIN_SHARE replays onShareClicked with them, but only when photoIdShare is non-null.
     */
    private String photoIdShare;
    private String photo;
    private String title;
    private String video;
    private String name;
    /**
     * Local file used when sharing an upload: the gallery copy of a picture made in doUpload, or
     * the queued video file itself. onConfirmedClicked streams it with a video or image MIME type
     * chosen by isVideoToShare, and uploadedPicture deletes it when the contest rules lock saving.
     */
    private File fileToShare;
    private boolean isVideoToShare;
    /**
     * pendingPhotoId through pendingMediaType record the contest entry that doJoinContest could
     * not complete with status 022, filled just before PictureEditorActivity is opened for the
     * user to connect profiles.
     */
    private String pendingPhotoId;
    private String pendingContent;
    private String pendingContestTitle;
    private String pendingMediaType;
    /**
     * Value sent as start: zero for a first page, then the number of feed array entries received
     * so far, ads and unparsable entries included. Pages of 15 and then 12 entries leave it at 15
     * and then 27.
     */
    private int paramStart;
    /**
     * Value sent as after: the photoid of the last non-ad row of the previous page, or zero to
     * begin at the top. When both this and paramStart are zero, the next successful page clears
     * the feed table before inserting.
     */
    private int paramAfter;
    /**
     * Value sent as recent, replaced after each successful page by the response's recent value
     * (zero when absent), and reset to zero with the other paging fields.
     */
    private int paramRecent;
    /**
     * Turns false when a page holds no rows or only ad rows; onLoadMore then fetches nothing until
     * onRefreshed or onCreateView sets it back to true.
     */
    private boolean hasMore;
    /**
     * Set after the first successful page; onLoadFinished uses it to tell an empty table before
     * any load apart from an empty result after one.
     */
    private boolean dataRefreshed;

    /**
     * Request codes given to Utils.goToLoginPageWithResult; onActivityResult maps each one to the
     * action it replays after a successful login.
     */
    private final int REQ_LOGIN_LIKE = 10;
    private final int REQ_LOGIN_REPOST = 11;
    private final int REQ_LOGIN_SHARE = 12;
    private final int REQ_LOGIN_BUTTON = 13;
    private final int REQ_LOGIN_PROFILE = 14;

    /**
     * _id of the last row written so far, passed to fromJSONArray as start so that each page is
     * numbered after the previous one; zero makes the next page number as a first page.
     */
    private int lastId = 0;

    /**
     * Ad positions from the last authenticated response's admob array, cleared and refilled on
     * each such page and handed to the adapter whenever the feed cursor is non-empty.
     */
    private List<Integer> admob = new ArrayList<Integer>();
    /**
     * Adapter position of the video now playing, or -1 for none. playVideo sets it, pauseVideo and
     * stopVideo reset it, and onPause, the scroll listener and stopVideoReceiver use it to find
     * the holder to act on.
     */
    private int videoPlayPosition = -1;
    private FeedFollowingAdapter feedFollowingAdapter;
    /**
     * Queued feed uploads read from DoUpload newest first. positionUploading points at the last
     * entry, the oldest, which is the one being sent and the one every upload callback, share and
     * contest step reads.
     */
    private List<Uploading> uploadings = new ArrayList<>();
    private int positionUploading;
    private UploadingTask uploadingTask;
    /**
     * Photoid of a just-uploaded post that the next top-of-feed reload must keep. Empty means none
     * is pending; an upload callback sets it; fromJSONArray sets it to null when the server copy
     * arrives, and loadData sets it back to empty after deleting every other row. Both null and
     * empty count as none.
     */
    private String photoidUploaded = "";
    /**
     * Loader ids; onCreateLoader builds a different query for each and onLoadFinished branches on
     * them.
     */
    private final int LOAD_FOLLOWING = 0;
    private final int LOAD_UPLOADING = 1;
    /**
     * True while an UploadingTask started by doUpload is running. onLoadFinished ignores
     * upload-queue cursors meanwhile, so the row updates made during an upload do not rebuild the
     * queue view or start a second upload.
     */
    private boolean isUploading = false;
    /**
     * Stops the playing video when the stop broadcast arrives. The holder is looked up by adapter
     * position and is null when that row has no bound view, and listFeed is null once the view is
     * destroyed, so both are checked.
     */
    private BroadcastReceiver stopVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(listFeed!=null) {
                if(listFeed.findViewHolderForAdapterPosition(videoPlayPosition)!=null) {
                    ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).stopvideo();
                }
            }
        }
    };
    /**
     * Only raises needRefresh; the reload itself waits for the next onResume, so a broadcast
     * received while the screen is in the background starts no network work.
     */
    private BroadcastReceiver updateFeed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needRefresh = true;
        }
    };
    private boolean adViewIsSet;
    private boolean nativeAdViewUsedUp;
    private boolean isPendingAdRefresh;
    public long startMillis;
    private boolean isVisible;
    private boolean isCacheTimerStarted;
    private boolean isProcessCacheGoing;
    public long delay;
    /**
     * The queued upload whose contest entry came back refused, saved together with the pending
     * fields before PictureEditorActivity opens.
     */
    private Uploading pendingUploadIfContestFail = null;
    /**
     * Request code for that PictureEditorActivity launch; onActivityResult returns at once when it
     * comes back with RESULT_OK.
     */
    private final int CONNECT_PROFILES_REQUEST_CODE = 10000;

    /**
     * Pauses rather than stops the playing video so it can resume, then clears Glide's in-memory
     * cache so the decoded feed images are released while the screen is not in front.
     */
    @Override public void onPause() {
        super.onPause();
        if(videoPlayPosition!=-1) {
            if (listFeed.findViewHolderForAdapterPosition(videoPlayPosition) != null) {
                ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).pausevideo();
            }
            }
        Glide.get(getContext()).clearMemory();
    }

    /**
     * Empties the recycled view pool and drops the adapter and list references. Code that may
     * still run afterwards, such as stopVideoReceiver and onReselected, checks listFeed for null
     * before using it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listFeed.getRecycledViewPool().clear();
        feedFollowingAdapter = null;
        listFeed = null;
    }



    /**
     * updateFeed stays registered from onStart until here, so refresh broadcasts are still
     * recorded while the fragment is stopped. The catch covers unregistering a receiver that is
     * not registered.
     */
    @Override
    public void onDestroy() {
        try {
            getContext().unregisterReceiver(updateFeed);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Registers both receivers each time the fragment starts. stopVideoReceiver is unregistered
     * again in onStop and updateFeed in onDestroy; a failed registration is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            IntentFilter intentFilter = new IntentFilter("com.velderex.feedfollowing.STOP_VIDEO");
            getContext().registerReceiver(stopVideoReceiver, intentFilter);
            getContext().registerReceiver(updateFeed, new IntentFilter("com.velderex.feed.REFRESH_FEED"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getContext().unregisterReceiver(stopVideoReceiver);
        } catch (Exception e) {
            Log.e("FeedFollowingFragment", "Exception:" + e.getMessage());
        }
    }

    public FeedFollowingFragment() {
        super();
    }

    public static FeedFollowingFragment newInstance(String label){
        FeedFollowingFragment fragment = new FeedFollowingFragment();
        return fragment;
    }

    /**
     * Resets paging, ad and visibility flags every time the view is rebuilt, so a fragment that
     * returns from the back stack starts with hasMore true. visibleThreshold is a field of the
     * superclass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 5;
        hasMore = true;
        nativeAdViewUsedUp = false;
        adViewIsSet = false;
        isVisible = false;
        startMillis = System.currentTimeMillis();
        delay = 0;
        isCacheTimerStarted = false;
        isPendingAdRefresh = false;
        return inflateFragmentView(inflater, container, R.layout.fragment_feed_following);
    }

    /**
     * Binds the views, attaches a new adapter that has no cursor yet, and starts a refresh when
     * the app reports this screen stale or when another screen asked for the following feed to
     * refresh.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        isProcessCacheGoing = false;
        listFeed = (RecyclerView)view.findViewById(R.id.list_feed);
        progressBarMain = (ProgressBar)view.findViewById(R.id.progress_bar_main);
        toUpload = (LinearLayout) view.findViewById(R.id.to_upload);
        uploadingContainer = (RelativeLayout) view.findViewById(R.id.uploading);
        uploadingPhoto = (ImageView) view.findViewById(R.id.image_grid_editor);
        uploadingProgress = (ProgressBar) view.findViewById(R.id.uploading_progress);
        uploadingClose = (ImageButton) view.findViewById(R.id.uploading_close);
        uploadingReload = (ImageButton) view.findViewById(R.id.uploading_reload);
        Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The adapter starts with a null cursor; the real cursor is swapped in by onLoadFinished
        // when the LOAD_FOLLOWING loader delivers.
        feedFollowingAdapter = new FeedFollowingAdapter(getContext(), null,
                VeldeRexApp.getInstance().getResources().getInteger(R.integer.fragment_label_feed_following),
                VeldeRexApp.getInstance().getResources().getString(R.string.mixpanel_id));
        feedFollowingAdapter.setFragment(this, this);
        loadMoreView = new LoadMoreView(getActivity());
        listFeed.setAdapter(feedFollowingAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listFeed.setLayoutManager(layoutManager);
        // The refresh-following flag is cleared before requestRefresh, so the check in onResume
        // that follows does not start a second refresh for the same request.
        if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 120000) || VeldeRexApp.getInstance().isRefreshFollowing()) {
            VeldeRexApp.getInstance().setRefreshFollowing(0);
            requestRefresh(false);
        }

        setReyclerView(listFeed);

        // Stops the playing video once its row is mostly scrolled away. For a 600 px row at the
        // top, stopping starts when its top reaches -400 (two thirds of its height); for a 600 px
        // row at the bottom, when its top is 450 px or more below the top of the list (three
        // quarters).
        listFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (videoPlayPosition != -1) {
                    if (listFeed.findViewHolderForAdapterPosition(videoPlayPosition)!=null) {
                        // The first and last children of the layout manager are taken as the rows
                        // at the first and last visible positions.
                        View firstView = layoutManager.getChildAt(0);
                        int lastPos = layoutManager.getChildCount() - 1;
                        View lastView = layoutManager.getChildAt(lastPos);
                        if ((firstVisiblePosition == videoPlayPosition && Math.abs(firstView.getTop()) >= ((firstView.getHeight() * 2) / 3))
                                || (lastVisiblePosition == videoPlayPosition && (lastView.getTop() >= ((lastView.getHeight() * 3) / 4)))) {
                            ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).stopvideo();
                        }
                    }
                }
                super.onScrolled(recyclerView, dx,
                        dy);
            }
        });
        // Both upload buttons are handled by onClick, which tells them apart by comparing the
        // clicked view with these fields.
        uploadingReload.setOnClickListener(this);
        uploadingClose.setOnClickListener(this);
    }

    /**
     * The feed loader always starts; the upload-queue loader starts only with a session, so
     * nothing is uploaded from a screen that opened signed out.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getLoaderManager().initLoader(LOAD_FOLLOWING, null, this);
        if(VeldeRexApp.getInstance().getSession()!=null) getLoaderManager().initLoader(LOAD_UPLOADING, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh broadcast received since the last resume restarts paging from the top through
        // onRefreshed.
        if (needRefresh) {
            needRefresh = false;
            onRefreshed();
        }
        publishScreenViewEvent();
        // A refresh requested elsewhere in the app is honored here too. The flag is cleared
        // afterwards, and isRequestMore is a superclass field set alongside requestRefresh.
        if (VeldeRexApp.getInstance().isRefreshFollowing()) {
            requestRefresh(false);
            isRequestMore = true;
            VeldeRexApp.getInstance().setRefreshFollowing(0);
        }

        // When the adapter reports that it was stopped, the flag is cleared and every row is
        // rebound.
        if (feedFollowingAdapter.isStopped()) {
            feedFollowingAdapter.setStopped(false);
            feedFollowingAdapter.notifyDataSetChanged();
        }

        // Sends a screen event carrying the app's running screen count, and only when the host is
        // MainActivity; a JSON error is only logged.
        try {
            JSONObject Screen = new JSONObject();
            Screen.put("Screen Name", "Following Page");
            Screen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if(getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).trackEvent("Screen", Screen, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        publishScreenViewEvent();
    }

    /**
     * Tags the screen only when the fragment is both the visible page and resumed. It is called
     * from onResume and from setUserVisibleHint, so whichever of the two happens last sends the
     * event, and a hidden pager page sends nothing.
     */
    private void publishScreenViewEvent() {
        if (getUserVisibleHint() && isResumed()) {
            AnalyticsUtils.tagScreen(getActivity(), "Following Page");
            AnalyticsUtils.trackPage("com.velderex.mobile.FollowingFeed");
        }
    }

    /**
     * Turns one page of feed JSON into provider rows whose _id numbers continue from start,
     * reserving _id 1 for the post that was just uploaded. Entries that throw JSONException are
     * skipped, so the list can be shorter than the array.
     */
    public List<ContentValues> fromJSONArray(JSONArray jsonArray, long start) {
        List<ContentValues> values = new ArrayList<>();
        // With an upload pending, a first page starts numbering one higher, which keeps _id 2 free
        // as well as the reserved _id 1.
        if(start==0 && photoidUploaded!=null && !photoidUploaded.isEmpty()) start = 1;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // ids are i+start+2. A first page with no pending upload gets 2, 3, 4...; with one
                // pending it gets 3, 4, 5...; a page loaded after lastId 16 gets 18, 19.... A
                // negative start gives every row the same id, start+1.
                long _id = start<0? start+1 : i+start+2;
                ContentValues cv = Media.fromJSONObject(jsonObject, _id, false, "", JSONUtils.getString(jsonObject, "subscribed", "0"));
                // The server copy of the just-uploaded post takes _id 1, the slot used by the
                // local row that uploadedPicture or uploadedVideo inserted. The pending id is
                // cleared so that only the first match is moved.
                if(photoidUploaded!=null && photoidUploaded.equals(cv.getAsString("photoid"))) {
                    cv.put("_id", 1);
                    photoidUploaded = null;
                }
                values.add(cv);
                // The ads flag is set after the row is added, which still affects the listed row
                // because it is the same object; loadData reads the flag and then removes it
                // before inserting. An entry whose ads value is not an integer throws here after
                // being added, so it stays in the list without the flag.
                if(jsonObject.has("ads")&&jsonObject.getInt("ads")==1) {
                    cv.put("ads", 1);
                }else{
                    cv.put("ads", 0);
                }
            } catch (JSONException e) {
            }
        }
        return values;
    }

    /**
     * Fetches one page of the following feed for the signed-in user and stores it in
     * FollowingFeed. A first page replaces the table; later pages append. Success or failure is
     * reported to the superclass through loadSucceed or loadFailed.
     */
    @Override
    protected void loadData() {
        super.loadData();
        // Without a session the anonymous endpoint is used instead, with the same paging
        // parameters.
        if(VeldeRexApp.getInstance().getSession()==null) {
            loadFeedNoSession();
            return;
        }
        // row is fixed at 15, and start, after and recent carry the paging state described at the
        // fields.
        RequestParams params = new RequestParams();
        params.put("row", 15);
        params.put("devType", 2);
        params.put("start", paramStart);
        params.put("after", paramAfter);
        params.put("recent", paramRecent);
        // The superclass's refresh generation at request time. A result from a request overtaken
        // by a newer refresh is dropped, both before parsing and before any success or failure is
        // reported.
        final int generation = refreshGeneration;

        VolleyRestClientUtils.get(
                VeldeRexApp.getInstance().getString(R.string.api_following),
                getClass().getSimpleName(),
                params,
                true,
                true,
                true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A response that arrives after the activity is gone is ignored before any
                        // state is changed.
                        if (!isActivityActive()) {
                            return;
                        }

                        try {
                            String cover = JSONUtils.getString(response, "cover", "");
                            // Fills the session's cover only while it is still empty, so a cover
                            // that is already set is never replaced.
                            if(VeldeRexApp.getInstance().getSession()!=null && VeldeRexApp.getInstance().getSession().getCover().isEmpty()) VeldeRexApp.getInstance().getSession().setCover(cover);
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                final JSONArray jsonArray = response.getJSONArray("feeds");
                                paramRecent = JSONUtils.getInt(response, "recent", 0);
                                // getJSONArray throws when admob is missing; the outer catch then
                                // reports the load as failed before any row is written.
                                JSONArray admobArray = response.getJSONArray("admob");
                                admob.clear();
                                for (int i = 0; i < admobArray.length(); i++){
                                    admob.add((Integer)admobArray.get(i));
                                }
                                if (jsonArray != null) {
                                    // Parsing and the provider batch run off the main thread; the
                                    // Boolean result selects loadSucceed or loadFailed in
                                    // onPostExecute.
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // Returns null for a stale generation. onPostExecute
                                            // checks the generation again before reading the
                                            // result, so this null is never unboxed.
                                            if (generation != refreshGeneration) return null;
                                            List<ContentValues> values = fromJSONArray(jsonArray, lastId);
                                            if (values.size() > 0) {
                                                // lastId moves to the last row's id before the
                                                // write, so even if the batch fails, the next page
                                                // is numbered after this one.
                                                lastId = values.get(values.size() - 1).getAsInteger("_id");
                                                try {
                                                    ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                                    // Both paging params at zero mean a first page. The
                                                    // table is emptied, except for rows with the pending
                                                    // upload's photoid, which are kept; the pending id
                                                    // is then reset to empty.
                                                    if(paramStart==0 && paramAfter==0) {
                                                        if(photoidUploaded==null || photoidUploaded.isEmpty())
                                                            resolver.delete(FollowingFeed.CONTENT_URI, null, null);
                                                        else {
                                                            resolver.delete(FollowingFeed.CONTENT_URI, "photoid!=?", new String[]{photoidUploaded});
                                                            photoidUploaded = "";
                                                        }
                                                        // paramStart counts array entries rather than stored
                                                        // rows, so ads and entries that failed to parse
                                                        // still advance it.
                                                        paramStart = jsonArray.length();
                                                    }
                                                    else {
                                                        paramStart += jsonArray.length();
                                                    }

                                                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                                                    // lastPhotoId ends as the photoid of the last non-ad
                                                    // row. If every row is an ad it stays 0, and paging
                                                    // stops.
                                                    int lastPhotoId = 0;
                                                    for (int i = 0; i < values.size(); i++) {
                                                        ContentValues cv = values.get(i);
                                                        if(cv.getAsInteger("ads")==0) {
                                                            lastPhotoId = cv.getAsInteger("photoid");
                                                        }
                                                        // ads is only a marker for this loop and is removed
                                                        // so that it is not written to the table.
                                                        cv.remove("ads");

                                                        ops.add(ContentProviderOperation.newInsert(FollowingFeed.CONTENT_URI)
                                                                .withValues(values.get(i)).build());
                                                    }

                                                    resolver.applyBatch("com.velderex.mobile.contentprovider", ops);

                                                    // The next page is asked for after the last real
                                                    // post of this page, not after an ad.
                                                    if(lastPhotoId==0) hasMore = false;
                                                    else{
                                                        hasMore = true;
                                                        paramAfter = lastPhotoId;
                                                    }

                                                    // Notification settings from the same response are
                                                    // stored as booleans, each true when its value is
                                                    // above zero, except allow_opened_pm, which is
                                                    // stored as true when its value is 0. A missing key
                                                    // throws into the generic catch, so the method
                                                    // returns false and the load is reported failed even
                                                    // though the batch has already been applied.
                                                    SharedPreferences preferences = getContext().getSharedPreferences(getContext().getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.putBoolean("allow_comment_notif", response.getInt("allow_comment_notif") > 0);
                                                    editor.putBoolean("allow_comment_also_notif", response.getInt("allow_comment_also") > 0);
                                                    editor.putBoolean("allow_like_notif", response.getInt("allow_like_notif") > 0);
                                                    editor.putBoolean("allow_follow_notif", response.getInt("allow_follow_notif") > 0);
                                                    editor.putBoolean("allow_mention_notif", response.getInt("allow_mention_notif") > 0);
                                                    editor.putBoolean("allow_repost_notif", response.getInt("allow_repost_notif") > 0);
                                                    editor.putBoolean("allow_pm_notif", response.getInt("allow_pm_notif") > 0);
                                                    editor.putBoolean("allow_opened_pm", (response.getInt("allow_opened_pm") == 0));
                                                    editor.commit();
                                                    // Group and upload counts from the response default
                                                    // to 0 when absent.
                                                    VeldeRexApp.getInstance().setGroupJoined(JSONUtils.getInt(response, "group_count", 0));
                                                    VeldeRexApp.getInstance().setUploadCount(JSONUtils.getInt(response, "upload_count", 0));
                                                    return true;
                                                } catch (RemoteException ex) {
                                                    // Error updating database
                                                    ex.printStackTrace();
                                                } catch (OperationApplicationException ex) {
                                                    ex.printStackTrace();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }else{
                                                // A page with no usable rows still counts as
                                                // success; it only ends paging.
                                                hasMore = false;
                                                return true;
                                            }
                                            return false;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            if (generation != refreshGeneration) return;
                                            // When nothing more is left to fetch, a notice says
                                            // so. The app then records this class as refreshed,
                                            // which feeds the isNeedRefresh check in
                                            // onViewCreated.
                                            if (aBoolean) {
                                                if(!hasMore) {
                                                    showToast(getFormattedString(R.string.message_has_fetch_all_data, 0), Toast.LENGTH_LONG);
                                                }
                                                VeldeRexApp.getInstance().setRefreshed(FeedFollowingFragment.class.getName());
                                                dataRefreshed = true;
                                                loadSucceed();
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                                }
                            } else if ("006".equals(status)) {
                                VeldeRexApp.getInstance().clearSession();
                                Intent it = new Intent(getActivity(), AuthActivity.class);
                                startActivity(it);
                                getActivity().finish();
                            } else {
                                loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                            }
                        } catch (Exception e) {
                            loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                        loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                    }

                    @Override
                    public void onJSONError(String error) {
                        loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                    }
                }
        );
    }

    /**
     * Fetches the same paged feed without a session through postEksternal and the no-auth
     * endpoint. It stores pages exactly as loadData does, but it does not check whether the
     * activity is active, and it skips ad positions, the cover, notification settings and counts.
     */
    private void loadFeedNoSession() {
        RequestParams params = new RequestParams();
        params.put("row", 15);
        params.put("devType", 2);
        params.put("start", paramStart);
        params.put("after", paramAfter);
        params.put("recent", paramRecent);
        final int generation = refreshGeneration;

        VolleyRestClientUtils.postEksternal(
                VeldeRexApp.getInstance().getString(R.string.api_following_noauth),
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                final JSONArray jsonArray = response.getJSONArray("feeds");
                                paramRecent = JSONUtils.getInt(response, "recent", 0);
                                if (jsonArray != null) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // The same stale-generation guard as in loadData;
                                            // onPostExecute checks again before unboxing.
                                            if (generation != refreshGeneration) return null;
                                            List<ContentValues> values = fromJSONArray(jsonArray, lastId);
                                            if (values.size() > 0) {
                                                lastId = values.get(values.size() - 1).getAsInteger("_id");
                                                try {
                                                    ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                                    // A first page replaces the table except for the
                                                    // pending upload's rows, exactly as in loadData.
                                                    if(paramStart==0 && paramAfter==0) {
                                                        if(photoidUploaded==null || photoidUploaded.isEmpty())
                                                            resolver.delete(FollowingFeed.CONTENT_URI, null, null);
                                                        else {
                                                            resolver.delete(FollowingFeed.CONTENT_URI, "photoid!=?", new String[]{photoidUploaded});
                                                            photoidUploaded = "";
                                                        }
                                                        paramStart = jsonArray.length();
                                                    }
                                                    else {
                                                        paramStart += jsonArray.length();
                                                    }

                                                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                                                    int lastPhotoId = 0;
                                                    for(int i = 0; i < values.size(); i++) {
                                                        ContentValues cv = values.get(i);
                                                        if(cv.getAsInteger("ads")==0) {
                                                            lastPhotoId = cv.getAsInteger("photoid");
                                                        }
                                                        cv.remove("ads");

                                                        ops.add(ContentProviderOperation.newInsert(FollowingFeed.CONTENT_URI)
                                                                .withValues(values.get(i)).build());
                                                    }


                                                    resolver.applyBatch("com.velderex.mobile.contentprovider", ops);

                                                    // Paging stops when the page held only ads;
                                                    // otherwise the next request continues after the
                                                    // last real photoid.
                                                    if(lastPhotoId==0) hasMore = false;
                                                    else{
                                                        hasMore = true;
                                                        paramAfter = lastPhotoId;
                                                    }
                                                    return true;
                                                } catch (RemoteException ex) {
                                                    // Error updating database
                                                    ex.printStackTrace();
                                                } catch (OperationApplicationException ex) {
                                                    ex.printStackTrace();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }else{
                                                hasMore = false;
                                                return true;
                                            }
                                            return false;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            if (generation != refreshGeneration) return;
                                            if (aBoolean) {
                                                if(!hasMore) {
                                                    showToast(getFormattedString(R.string.message_has_fetch_all_data, 0), Toast.LENGTH_LONG);
                                                }
                                                VeldeRexApp.getInstance().setRefreshed(FeedFollowingFragment.class.getName());
                                                dataRefreshed = true;
                                                loadSucceed();
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                                }
                            } else {
                                loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                        loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                    }

                    @Override
                    public void onJSONError(String error) {
                        loadFailed(getFormattedString(R.string.message_no_content_received, R.string.following_feed));
                    }
                }
        );
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String message) {
        super.loadFailed(message);
    }

    /**
     * Resets all paging state so that the next successful page clears the table and numbers rows
     * from 2 again, then loads that page.
     */
    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        hasMore = true;
        lastId = 0;
        paramStart = 0;
        paramAfter = 0;
        paramRecent = 0;
        loadData();
    }

    /**
     * Once hasMore is false, neither super.onLoadMore nor loadData runs, so scrolling to the end
     * asks for nothing.
     */
    @Override
    protected void onLoadMore() {
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    /**
     * The feed is sorted by _id ascending, so _id 1, the fresh upload, comes first and pages
     * follow in arrival order. The queue lists only feed uploads, newest first. An unknown id
     * returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(id==LOAD_FOLLOWING) {
            return new CursorLoader(getActivity(), FollowingFeed.CONTENT_URI, new String[]{"*"}, null, null,
                    "following_feed._id ASC");
        }
        else if(id==LOAD_UPLOADING){
            return new CursorLoader(getActivity(), DoUpload.CONTENT_URI, new String[]{"*"}, "isfeedupload=?", new String[]{"1"},
                    "doupload._id DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId()==LOAD_FOLLOWING) {
            // An empty table before any successful load and an empty table after one call
            // switchView with the two views in opposite orders.
            if (data.getCount() == 0) {
                if (!dataRefreshed) {
                    switchView(listFeed, progressBarMain);
                } else {
                    switchView(progressBarMain, listFeed);
                }
            } else {
                switchView(progressBarMain, listFeed);
            }
            // oldCount is the row count of the cursor just delivered; ads are handed to the
            // adapter only when it is non-zero.
            int oldCount = data.getCount();
            feedFollowingAdapter.swapCursor(data);
            if (oldCount > 0) {
                // A 0 entry is moved to position 10 before the ads are handed over: [0, 5] becomes
                // [5, 10] and [0, 10] becomes [10].
                if (admob.contains(0)) {
                    admob.remove((Integer)0);
                    if(!admob.contains(10)) admob.add(10);
                }
                feedFollowingAdapter.addAds(admob);
            }
        }
        else if(!isUploading && loader.getId()==LOAD_UPLOADING){
            // A queue left over after the session ended is deleted and both upload views are
            // hidden.
            if(VeldeRexApp.getInstance().getSession()==null) {
                if (data.getCount() > 0) {
                    VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, null, null);
                }
                toUpload.setVisibility(View.GONE);
                uploadingContainer.setVisibility(View.GONE);
            }
            else setUploadingView(data);
        }
    }

    /**
     * Articles open with a uri built for the single post plus article extras; every other type
     * opens with the whole feed uri plus the promoted, media type and link extras.
     */
    @Override
    public void onFeedClicked(long uploader, long photoid, String name, String articleTitle, String feedType, String categoryId, String source, String id, String promoted, String mediaType, String link) {
        if(feedType.equals("article")) {
            startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
                    .putExtra("uri", FollowingFeed.buildUri(photoid))
                    .putExtra("photoid", photoid)
                    .putExtra("uploader", uploader)
                    .putExtra("name", name)
                    .putExtra("article_title", articleTitle)
                    .putExtra("category", categoryId)
                    .putExtra("source", source)
                    .putExtra("id", id));
        }
        else {
            startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
                    .putExtra("uri", FollowingFeed.CONTENT_URI)
                    .putExtra("uploader", uploader)
                    .putExtra("photoid", photoid)
                    .putExtra("promoted", promoted)
                    .putExtra("Media Type", mediaType)
                    .putExtra("link", link));
        }
    }

    /**
     * The bundle is built before the session check, so the same extras can open the profile after
     * REQ_LOGIN_PROFILE.
     */
    @Override
    public void onUserClicked(long userId, String username, String name) {
        bundleProfile = new Bundle();
        bundleProfile.putParcelable("uri", User.buildUri(userId));
        bundleProfile.putString("username", username);
        bundleProfile.putString("name", name);
        if(VeldeRexApp.getInstance().getSession()==null) Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_PROFILE);
        else startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
                .putExtras(bundleProfile));
    }

    /**
     * Copies the feed row's preview comments into the Comment table and opens the comment screen
     * with the stored comment count, so that screen has local comments to show at once.
     */
    @Override
    public void onCommentClicked(final long photoId,
                                 final String username,
                                 boolean showKeyboard,
                                 final String avatar,
                                 final String name,
                                 String photo)
    {
        int comment_count = 0;
        // Reads the stored count and preview JSON for this photo; the photoid is concatenated into
        // the selection.
        Cursor cursor = getActivity().getContentResolver().query(FollowingFeed.CONTENT_URI,
                new String[]{"comment_list", "last_comment"},
                "photoid = " + photoId, null, "following_feed._id ASC");
        while (cursor.moveToNext()) {
            String strCommentCount = cursor.getString(cursor.getColumnIndex("comment_list"));
            // comment_list holds the count as text; a null or empty value leaves 0, and with
            // several matching rows the last one wins.
            if (strCommentCount != null && !strCommentCount.equals("")) comment_count = Integer.valueOf(strCommentCount);
            String commentsJSON = cursor.getString(cursor.getColumnIndex("last_comment"));
            // saveComment also empties the preview on the feed row, so a second tap does not
            // insert the same comments again.
            saveComment(commentsJSON, photoId);
        }
        cursor.close();

        Intent intent = new Intent(getActivity(), SingleFragmentToolbarActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", Comment.CONTENT_URI);
        bundle.putLong("photoid", photoId);
        bundle.putString("username", username);
        bundle.putInt("comment_list", comment_count);
        bundle.putBoolean("isKeyboardVisible", showKeyboard);
        bundle.putString("avatar", avatar);
        bundle.putString("name", name);
        bundle.putString("photo", photo);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onExpandLikeClicked(Uri uri, String photoId) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putString("photoid", photoId);
        startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class).putExtras(bundle));
    }

    /**
     * setFragment(this) lets the option dialog call back into this fragment for the action the
     * user picks.
     */
    @Override
    public void onOptionFeed(String photoVideo, int userId, long photoId, int isAllowRepost, String photoUrl, int mute, String allowComment) {
        DialogFragmentOptionPost dfo = DialogFragmentOptionPost.newInstance(photoVideo, userId, photoId, isAllowRepost,
                photoUrl, false, "", false, mute, allowComment);
        dfo.setFragment(this);
        dfo.show(getFragmentManager(), FeedFollowingFragment.class.getSimpleName());
    }

    /**
     * Without a session the arguments are saved and login opens; with one, the share screen opens
     * with them.
     */
    @Override
    public void onShareClicked(String photoId, String photo, String title, String video, String name) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            photoIdShare = photoId;
            this.photo = photo;
            this.title = title;
            this.video = video;
            this.name = name;
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SHARE);
        } else {
            Intent intent = new Intent(getActivity(), SingleFragmentToolbarActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("photoid", photoId);
            bundle.putString("photo", photo);
            bundle.putString("title", title);
            bundle.putString("video", video);
            bundle.putString("name", name);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onGroupClicked(String gId, String groupRole, String groupType) {
        startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
                .putExtra("uri", Group.CONTENT_URI)
                .putExtra("groupid", gId)
                .putExtra("Role", groupRole)
                .putExtra("Group Type", groupType));
    }

    @Override
    public void onLoginFollowingClicked() {
        Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_BUTTON);
    }

    /**
     * Applies a like or unlike to the local tables first, then sends the request, and rolls the
     * feed row back if the server rejects it or the call fails. unLike 0 likes, 1 unlikes, and
     * likeCount must already be the count after the action.
     */
    @Override
    public void onLikeClicked(final long photoId, int unLike, int likeCount) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            this.photoId = photoId;
            this.unLike = unLike;
            this.likeCount = likeCount;
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_LIKE);
            return;
        } else {
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Like");
            params.put("Photoid", String.valueOf(photoId));
            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        }

        // session_id comes from the session, which the check above guarantees exists on this path.
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        params.put("unlike", unLike);

        // The local Like table is changed before the request: a like inserts the current user's
        // row and an unlike deletes it, matching by user id and photoid.
        switch (unLike) {
            case 0: //Make an action to like the post
                AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_LIKE);
                ContentValues values = new ContentValues();
                values.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
                values.put("avatar", VeldeRexApp.getInstance().getSession().getAvatar());
                values.put("name", VeldeRexApp.getInstance().getSession().getName());
                values.put("username", VeldeRexApp.getInstance().getSession().getUsername());
                values.put("photoid", photoId);
                getActivity().getContentResolver().insert(Like.CONTENT_URI, values);
                break;
            case 1: //Make an action to unlike the post
                getActivity().getContentResolver().delete(Like.CONTENT_URI, "userid=" + VeldeRexApp.getInstance().getSession().getUserid() + " AND photoid=?", new String[]{String.valueOf(photoId)});
                break;
        }
        // likeCount is stored as given, and is_like becomes 1 for a like and 0 for an unlike, so
        // the row shows the new state before the server answers.
        ContentValues post = new ContentValues();
        int is_like = 0;
        if (unLike == 0) {
            is_like = 1;
        }
        else is_like = 0;
        post.put("is_like", is_like);
        post.put("like_list", likeCount);
        VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, post, "photoid = " + photoId, null);

        VolleyRestClientUtils.get(VeldeRexApp.getInstance().getString(R.string.url_like), getClass().getSimpleName(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;
                try {
                    String status = response.getString("status");
                    // Statuses 000 and 009 both count as success and show the matching toast; any
                    // other status rolls back.
                    if ("000".equals(status) || "009".equals(status)) {
                        String msg = "";
                        switch (unLike) {
                            case 0:
                                msg = VeldeRexApp.getInstance().getResources().getString(R.string.successLikePost);
                                break;
                            case 1:
                                msg = VeldeRexApp.getInstance().getResources().getString(R.string.successUnlikePost);
                                break;
                        }
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        failedToLike();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    failedToLike();
                }
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                failedToLike();
            }

            @Override
            public void onJSONError(String error) {
                failedToLike();
            }

            // Restores the feed row's like state. A failed like of a post shown at 5 writes 4 with
            // is_like 0; a failed unlike of a post shown at 3 writes 4 with is_like 1.
            private void failedToLike() {
                if (!isActivityActive()) return;
                String msg = "";
                int rollbackLikeCount = 0;
                switch (unLike) {
                    case 0:
                        msg = VeldeRexApp.getInstance().getResources().getString(R.string.failedToLike);
                        rollbackLikeCount = likeCount - 1; //Di rollback ke awal
                        break;
                    case 1:
                        msg = VeldeRexApp.getInstance().getResources().getString(R.string.failedToUnlike);
                        rollbackLikeCount = likeCount + 1;
                        break;
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                //Rollback Unlike
                ContentValues values = new ContentValues();
                values.put("is_like", unLike);
                values.put("like_list", rollbackLikeCount);
                getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI, values, "photoid = " + photoId, null);
            }
        });
    }
    /**
     * Parses the preview JSON, bulk-inserts it into Comment under this photoid, then sets
     * last_comment to "[]" on the feed row. An empty array changes nothing, and invalid JSON is
     * only logged.
     */
    private void saveComment(String jsonString, Long photoid) {
        ContentResolver cr = getActivity().getContentResolver();
        try {
            List<ContentValues> valuesList = Comment.fromJSONArray(new JSONArray(jsonString),
                    String.valueOf(photoid));
            if (valuesList.size() > 0) {
                ContentValues val = new ContentValues();
                cr.bulkInsert(Comment.CONTENT_URI, valuesList.toArray(new ContentValues[]{val}));
                ContentValues values = new ContentValues();
                values.put("last_comment", "[]");
                cr.update(FollowingFeed.CONTENT_URI, values, "photoid=" + photoid, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a live session, since session_id is read from it without a check; onRepostClick and
     * the login replay call it only then.
     */
    public void doRepostpic(String photoId) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        params.put("devType", 2);
        AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_REPOST);
        VolleyRestClientUtils.get(VeldeRexApp.getInstance().getString(R.string.url_repost_feed),
                getClass().getSimpleName(),
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                if (!isActivityActive()) return;
                                // The empty background step only defers the reload and toast to
                                // onPostExecute, where the activity is checked once more.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        if (!isActivityActive()) return;
                                        // loadData runs with the current paging values, so it
                                        // fetches the page after the last one loaded rather than
                                        // reloading from the top.
                                        loadData();
                                        showToast(getString(R.string.post_has_been_reposted), Toast.LENGTH_SHORT);
                                    }
                                }.execute();
                            } else if ("007".equals(status)) {
                                showToast(getString(R.string.gids_disabled), Toast.LENGTH_SHORT);
                            } else if ("008".equals(status)) {
                                showToast(getString(R.string.expired_contest), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                        Log.e(getClass().getName(), "status code : " + statusCode);
                    }

                    @Override
                    public void onJSONError(String error) {
                        Log.e(getClass().getName(), "failed : " + error);
                    }
                });
    }

    /**
     * Sends two analytics events and then the delete request; on success the post disappears
     * locally without another fetch. Needs a live session.
     */
    public void doRemovePic(final String photoId, String mediaType) {
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Delete Photo");
        params.put("Photo ID", String.valueOf(photoId));
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        RequestParams requestParams = new RequestParams();
        requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        requestParams.put("photoid", photoId);

        try {
            JSONObject deleteMedia = new JSONObject();
            deleteMedia.put("Media Type", mediaType);
            deleteMedia.put("Media ID", photoId);
            // The delete date is written as month/day/year, for example 03/07/2024 for 7 March.
            String dateString = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
            deleteMedia.put("Date Deleted", dateString);
            if(getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).trackEvent("Delete Media", deleteMedia, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRestClientUtils.get(VeldeRexApp.getInstance().getString(R.string.url_remove_pic),
                getClass().getSimpleName(),
                requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if("000".equals(status)) {
                                if(!isActivityActive()) return;
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        if(!isActivityActive())
                                            return;
                                        // Only the paging state is reset and the row deleted
                                        // locally. Nothing is fetched here, so the next loadData
                                        // starts from the top and clears the table.
                                        lastId = 0;
                                        paramStart = 0;
                                        paramAfter = 0;
                                        paramRecent = 0;
                                        VeldeRexApp.getInstance().getContentResolver().delete(FollowingFeed.CONTENT_URI, "photoid=?", new String[]{String.valueOf(photoId)});
                                        showToast(getString(R.string.message_success_delete_media), Toast.LENGTH_SHORT);
                                    }
                                }.execute();

                            }else{
                                showToast(getString(R.string.message_failed_delete_media), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                        Log.e(getClass().getName(), "status code : " + statusCode);
                    }

                    @Override
                    public void onJSONError(String error) {
                        Log.e(getClass().getName(), "failed : " + error);
                    }
                });
    }

    /**
     * Asks the server to mark the post popular and on success fetches the next page with the
     * current paging values; needs a live session.
     */
    public void doSetPopular(String photoId) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        VolleyRestClientUtils.get(VeldeRexApp.getInstance().getString(R.string.url_set_popular),
                getClass().getSimpleName(),
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if("000".equals(status)) {
                                if(!isActivityActive()) return;
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        if(!isActivityActive())
                                            return;
                                        loadData();
                                        showToast(getString(R.string.message_success_set_popular), Toast.LENGTH_SHORT);
                                    }
                                }.execute();

                            }else{
                                showToast(getString(R.string.message_failed_set_popular), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                        Log.e(getClass().getName(), "status code : " + statusCode);
                    }

                    @Override
                    public void onJSONError(String error) {
                        Log.e(getClass().getName(), "failed : " + error);
                    }
                });
    }

    @Override
    public void onReportClick(String photoId) {
        Intent report = new Intent(getActivity(), ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("photoId", photoId);
        report.putExtras(bundle);
        startActivity(report);
    }

    /**
     * photoID is stored even when signed in, so the field always holds the last repost target.
     */
    @Override
    public void onRepostClick(final String photoID) {
        this.photoID = photoID;
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_REPOST);
        } else {
            doRepostpic(photoID);
        }
    }

    /**
     * Asks for confirmation first; only the positive button calls doRemovePic.
     */
    @Override
    public void onRemoveClick(final String photoId, boolean isMine, String photoOwner, final String mediaType) {
        String message = VeldeRexApp.getInstance().getString(R.string.message_confirm_delete_media);
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(VeldeRexApp.getInstance().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doRemovePic(photoId, mediaType);
                    }
                })
                .setNegativeButton(VeldeRexApp.getInstance().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onSetPopular(final String photoId) {
        String message = VeldeRexApp.getInstance().getString(R.string.message_confirm_set_popular);
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(VeldeRexApp.getInstance().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSetPopular(photoId);
                    }
                })
                .setNegativeButton(VeldeRexApp.getInstance().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * mute holds the current state: 0 sends and stores "1", any other value sends and stores "0".
     * The stored value is copied to the Media, PopularFeed and FollowingFeed tables so every list
     * showing the post agrees. Failures change nothing and show nothing.
     */
    @Override
    public void turnNotification(final String photoId, final int mute) {
        if (VeldeRexApp.getInstance().getSession() == null) return;
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("id", photoId);
        // mute equal to 1 means un-mute
        // mute equal to 0 means mute
        String muteValue = (mute == 0 ? "1" : "0");
        params.put("mute", muteValue);
        VolleyRestClientUtils.get(getString(R.string.url_turn_notification), getClass().getSimpleName(), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isActivityActive()) return;
                        String status = JSONUtils.getString(response, "status", "");
                        if (status.equals("000")) {
                            ContentValues values = new ContentValues();
                            if (mute == 0) {
                                values.put("mute", "1");
                                showToast(getString(R.string.activated_mute), Toast.LENGTH_SHORT);
                            } else {
                                values.put("mute", "0");
                                showToast(getString(R.string.turned_off_mute), Toast.LENGTH_SHORT);
                            }
                            VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI,
                                    values,
                                    "photoid=?",
                                    new String[]{String.valueOf(photoId)});

                            VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI,
                                    values,
                                    "photoid=?",
                                    new String[]{String.valueOf(photoId)});

                            VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI,
                                    values,
                                    "photoid=?",
                                    new String[]{String.valueOf(photoId)});
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {

                    }

                    @Override
                    public void onJSONError(String error) {

                    }
                });
    }

    /**
     * commentAllowed "0" sends and stores "1"; any other value sends and stores "0". As with mute,
     * the new value goes to all three feed tables, and only after status 000.
     */
    @Override
    public void turnCommenting(final String photoId, final String commentAllowed) {
        if (VeldeRexApp.getInstance().getSession() == null) return;
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        String commentMode = commentAllowed.equals("0") ? "1" : "0";
        params.put("allow_comment", commentMode);
        VolleyRestClientUtils.get(getString(R.string.api_allow_comment), getClass().getSimpleName(), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(!isActivityActive())
                            return;
                        String status = JSONUtils.getString(response, "status", "");
                        if(status.equals("000")){
                            ContentValues values = new ContentValues();
                            if(commentAllowed.equals("0")) {
                                values.put("allow_comment", "1");
                                showToast(getString(R.string.message_activate_comment), Toast.LENGTH_SHORT);
                            }
                            else {
                                values.put("allow_comment", "0");
                                showToast(getString(R.string.message_turned_off_comment), Toast.LENGTH_SHORT);
                            }

                            VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI,
                                    values,
                                    "photoid=?",
                                    new String[]{String.valueOf(photoId)});

                            VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI,
                                    values,
                                    "photoid=?",
                                    new String[]{String.valueOf(photoId)});

                            VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI,
                                    values,
                                    "photoid=?",
                                    new String[]{String.valueOf(photoId)});
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {

                    }

                    @Override
                    public void onJSONError(String error) {

                    }
                });
    }

    @Override
    public void playVideo(int position) {
        try {
            // For a real position the holder of the previous video is stopped first, so only one
            // video plays at a time; position -1 just clears the record. Exceptions are reported
            // to Crashlytics instead of crashing the list.
            if (position != -1) {
                if (listFeed.findViewHolderForAdapterPosition(videoPlayPosition) != null) {
                    ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).stopvideo();
                }
            }
            videoPlayPosition = position;
        }catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * pauseVideo and stopVideo only forget the position; the holder has already acted on its own
     * video.
     */
    @Override public void pauseVideo() {
        videoPlayPosition = -1;
    }

    @Override
    public void stopVideo() {
        videoPlayPosition = -1;
    }

    /**
     * Handles the single-request picture upload. On status 999 it inserts the post locally at _id
     * 1, applies contest save rules and temp cleanup, then joins the contest or shares, and sends
     * the tracking events from the response. Any other status or a JSON error shows the retry
     * controls.
     */
    @Override
    public void uploadedPicture(JSONObject json, String name, String username, String imageUrl, int uploaderId) {
        // Cleared first, so queue changes from the steps below are handled by onLoadFinished
        // again.
        isUploading = false;
        try {
            String status = json.getString("status");
            int camera360 = 0;
            if("999".equals(status)){
                JSONObject media = new JSONObject();
                media.put("thumb", json.getString("photo"));
                media.put("width", uploadings.get(positionUploading).getWidth());
                media.put("height", uploadings.get(positionUploading).getHeight());
                // Non-square uploads use the server's photo3 as the full image and square ones
                // photo2; the thumb is the plain photo value.
                media.put("photo", json.getString(uploadings.get(positionUploading).getWidth()!=uploadings.get(positionUploading).getHeight()?"photo3":"photo2"));

                ContentValues values = new ContentValues();
                // _id 1 is the slot fromJSONArray reserves, so the new post sorts first until a
                // first-page reload replaces it with the server copy.
                values.put("_id", 1);
                values.put("photoid", json.getString("photoid"));
                values.put("camera360", JSONUtils.getString(json, "camera360", ""));
                values.put("media", media.toString());
                values.put("title", uploadings.get(positionUploading).getTitle());
                values.put("venue", uploadings.get(positionUploading).getVenue());
                values.put("photo_tags", uploadings.get(positionUploading).getPhotoTags());
                values.put("groupcol", uploadings.get(positionUploading).getGroupSelected());
                values.put("username", username);
                values.put("uploader", uploaderId);
                values.put("name", name);
                values.put("avatar", imageUrl);
                VeldeRexApp.getInstance().getContentResolver().insert(FollowingFeed.CONTENT_URI, values);

                camera360 = uploadings.get(positionUploading).getCamera360();
                int disableSave = 0;
                // A non-zero save_locked in the contest rules deletes the gallery copy made in
                // doUpload; rules that cannot be read count as unlocked.
                if(uploadings.get(positionUploading).getContestId() != 0 && !uploadings.get(positionUploading).getContestRules().isEmpty()) {
                    try {
                        JSONObject contestRule = new JSONObject(uploadings.get(positionUploading).getContestRules());
                        if(contestRule.has("save_locked"))
                            disableSave = contestRule.getInt("save_locked");
                    }catch (Exception e) {
                        disableSave = 0;
                    }
                }
                if(disableSave!=0 && fileToShare!=null && fileToShare.exists()) fileToShare.delete();

                // camera360 uploads leave temp files whose path contains camera360_temp in the app
                // temp dir, and all of them are deleted here.
                if(camera360==1) {
                    for (File file: Utils.getTempDir(getContext()).listFiles()) {
                        if(file.getPath().contains("camera360_temp")) {
                            file.delete();
                        }
                    }
                }

                // photoidUploaded is set before the contest or share step so that the next
                // first-page reload keeps this post and gives its server copy _id 1.
                photoidUploaded = null;
                try {
                    photoidUploaded = json.getString("photoid");
                    // The shared image prefers photo2 and falls back to photo when photo2 is
                    // missing or empty.
                    String finalPhoto = json.has("photo2")&&!json.getString("photo2").isEmpty()?json.getString("photo2"):json.getString("photo");
                    if(photoidUploaded!=null && finalPhoto!=null) {
                        // Contest uploads go through doJoinContest, which deletes the queue row
                        // only on a successful entry; other uploads are shared, and their queue
                        // row is deleted at once.
                        if(uploadings.get(positionUploading).getContestId() != 0) {
                                doJoinContest(photoidUploaded, VeldeRexApp.getInstance().getString(R.string.photo).toLowerCase(), uploadings.get(positionUploading).getContestTitle(), "Photo");
                        } else {
                            share(photoidUploaded, uploadings.get(positionUploading).getTitle(), finalPhoto, name, json.getString("photoid"));
                            VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "_id=" + uploadings.get(positionUploading).getId(), null);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Each entry of the response's tracking array becomes one event. Properties marked
                // superProperty true go to the super-property object and the rest to the plain
                // one; an object that received nothing is passed as null.
                JSONArray mixpanels = JSONUtils.getArray(json, "mixpanel", new JSONArray("["+"]"));
                for(int i = 0; i < mixpanels.length(); i++){
                    JSONObject mixpanel = mixpanels.getJSONObject(i);
                    JSONArray prop = JSONUtils.getArray(mixpanel,"property", new JSONArray("["+"]"));
                    JSONObject properties = new JSONObject();
                    JSONObject superProperties = new JSONObject();
                    boolean isProperties = false, isSuperProperties = false;
                    for(int j = 0; j < prop.length(); j++){
                        JSONObject property = prop.getJSONObject(j);
                        String isSuper = JSONUtils.getString(property, "superProperty", "false");
                        if(isSuper.equalsIgnoreCase("true")){
                            superProperties.put(JSONUtils.getString(property, "name", ""), JSONUtils.getString(property, "value",""));
                            isSuperProperties = true;
                        }else{
                            properties.put(JSONUtils.getString(property, "name", ""), JSONUtils.getString(property, "value",""));
                            isProperties = true;
                        }
                    }

                    if(!isProperties) properties = null;
                    if(!isSuperProperties) superProperties = null;
                    if(getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).trackEvent("Free MixCredit", properties, superProperties);
                }
            }else{
                uploadFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploadFailed();
        }
    }

    /**
     * First half of a video upload. On status 000 the returned _id becomes cover_id, and a second
     * UploadingTask sends the video with it; isUploading stays true on success because the upload
     * is still running.
     */
    @Override
    public void uploadedCover(JSONObject json, String name, String username, String imageUrl, int uploaderId) {
        boolean isSuccess = false;
        String cover_id = "";
        try {
            String status = json.getString("status");
            if ("000".equals(status)) {
                isSuccess = true;
                cover_id = json.getString("_id");

            } else {
                uploadFailed();
                isSuccess = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isSuccess = false;
            isUploading = false;
            uploadFailed();
        }
        if(isSuccess) {
            // The cover is uploaded first; the video upload follows with the returned cover id
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();

            // The video request repeats the queue entry's public flag, title, isyoyo, gid, venue
            // and video path, and adds session_id only when a session exists.
            keys.add("devType");
            values.add("2");
            Session session = VeldeRexApp.getInstance().getSession();
            if (session != null) {
                keys.add("session_id");
                values.add(session.getSession());
            }
            keys.add("public");
            values.add(String.valueOf(uploadings.get(positionUploading).getIspublic()));
            keys.add("title");
            values.add(uploadings.get(positionUploading).getTitle());
            keys.add("cover_id");
            values.add(cover_id);
            keys.add("isyoyo");
            values.add(uploadings.get(positionUploading).getIsYoyo());
            keys.add("gid");
            values.add(uploadings.get(positionUploading).getGid());
            keys.add("venue");
            values.add(uploadings.get(positionUploading).getVenue());
            keys.add("video");
            values.add(uploadings.get(positionUploading).getVideo());

            uploadingTask = new UploadingTask(FeedFollowingFragment.this, keys, values, "https://api.photofeed.example/video/"+VeldeRexApp.getInstance().getResources().getString(R.string.upload_video),
                    false, false, true, 50, name, username, imageUrl, uploaderId, false);
            uploadingTask.execute();
        }
    }

    /**
     * Second half of a video upload. On status 000 it inserts the post locally at _id 1, marks it
     * pending for the next reload, joins the contest or shares, and always deletes the queue row.
     */
    @Override
    public void uploadedVideo(JSONObject json, String name, String username, String imageUrl, int uploaderId) {
        isUploading = false;
        try {
            String status = json.getString("status");
            if("000".equals(status)) {
                AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_VIDEO_POSTED, VeldeRexApp.getInstance().getCountVideos());
                String videoId = json.getString("_id");
                String cover = json.getString("cover");
                String thumbnail = json.getString("thumbnail");
                String title = json.getString("title");
                String video = json.getString("video");
                String venue = json.getString("venue");

                JSONObject media = new JSONObject();
                media.put("photo", cover);
                media.put("thumb", thumbnail);
                media.put("video", video);
                media.put("width", uploadings.get(positionUploading).getWidth());
                media.put("height", uploadings.get(positionUploading).getHeight());

                ContentValues values = new ContentValues();
                // The same reserved _id 1 slot as a picture upload, so the new video sorts first.
                values.put("_id", 1);
                values.put("photoid", videoId);
                values.put("media", media.toString());
                values.put("title", title);
                values.put("venue", venue);
                values.put("username", username);
                values.put("uploader", uploaderId);
                values.put("name", name);
                values.put("avatar", imageUrl);
                values.put("groupcol", uploadings.get(positionUploading).getGroupSelected());
                VeldeRexApp.getInstance().getContentResolver().insert(FollowingFeed.CONTENT_URI, values);

                boolean save_locked = false;
                if(uploadings.get(positionUploading).getContestId() != 0 && !uploadings.get(positionUploading).getContestRules().isEmpty()) {
                    try {
                        JSONObject contestRule = new JSONObject(uploadings.get(positionUploading).getContestRules());
                        if(contestRule.has("save_locked"))
                            save_locked = contestRule.getInt("save_locked")!=0;
                    }catch (Exception e) {}
                }

                photoidUploaded = null;
                try {
                    photoidUploaded = json.getString("_id");
                    // finalCover is null when the response's cover is empty, and shareFB then
                    // builds its content without an image.
                    String finalCover = json.has("cover")&&!json.getString("cover").isEmpty()?json.getString("cover"):null;
                    if(photoidUploaded!=null) {
                        if(uploadings.get(positionUploading).getContestId() != 0) {
                            doJoinContest(photoidUploaded, VeldeRexApp.getInstance().getString(R.string.video).toLowerCase(), uploadings.get(positionUploading).getContestTitle(), "Video");
                        } else {
                            share(photoidUploaded, uploadings.get(positionUploading).getTitle(), finalCover, name, videoId);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Unlike the picture path, the queue row is deleted for every successful video
                // upload, contest entry or not.
                VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "_id=" + uploadings.get(positionUploading).getId(), null);
            }else{
                uploadFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploadFailed();
        }
    }

    /**
     * Progress reports from UploadingTask go straight to the bar.
     */
    @Override
    public void onProgress(int progress) {
        uploadingProgress.setProgress(progress);
    }

    /**
     * Swaps the progress bar for the close and reload buttons: reload runs doUpload again, close
     * deletes the queued row being sent.
     */
    @Override
    public void uploadFailed() {
        uploadingProgress.setVisibility(View.GONE);
        uploadingClose.setVisibility(View.VISIBLE);
        uploadingReload.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds uploadings from the queue cursor, shows the oldest entry large with its progress
     * and the others as small thumbnails, then calls doUpload. An empty queue hides both panels.
     */
    private void setUploadingView(Cursor cursor) {
        uploadings.clear();
        // Each DoUpload row becomes an Uploading built from its columns in this exact order; a
        // missing column throws from getColumnIndexOrThrow.
        while (cursor.moveToNext()) {
            uploadings.add(new Uploading(
                    cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("public")),
                    cursor.getString(cursor.getColumnIndexOrThrow("frameid")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("patternid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("title")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("contestcategoryid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("venue")),
                    cursor.getString(cursor.getColumnIndexOrThrow("photo_tags")),
                    cursor.getString(cursor.getColumnIndexOrThrow("video")),
                    cursor.getString(cursor.getColumnIndexOrThrow("contestRules")),
                    cursor.getString(cursor.getColumnIndexOrThrow("contestInput1")),
                    cursor.getString(cursor.getColumnIndexOrThrow("contestInput2")),
                    cursor.getString(cursor.getColumnIndexOrThrow("contestQuestionnaireAnswer")),
                    cursor.getString(cursor.getColumnIndexOrThrow("isfbclicked")),
                    cursor.getString(cursor.getColumnIndexOrThrow("istwclicked")),
                    cursor.getString(cursor.getColumnIndexOrThrow("ispathclicked")),
                    cursor.getString(cursor.getColumnIndexOrThrow("isigclicked")),
                    cursor.getString(cursor.getColumnIndexOrThrow("isfbactive")),
                    cursor.getString(cursor.getColumnIndexOrThrow("istwactive")),
                    cursor.getString(cursor.getColumnIndexOrThrow("ispathactive")),
                    cursor.getString(cursor.getColumnIndexOrThrow("image")),
                    cursor.getString(cursor.getColumnIndexOrThrow("contestname")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("width")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("height")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("isuploading")),
                    cursor.getString(cursor.getColumnIndexOrThrow("groupid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("pictureName")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("camera360")),
                    cursor.getString(cursor.getColumnIndexOrThrow("stickerid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("filter")),
                    cursor.getString(cursor.getColumnIndexOrThrow("isyoyo")),
                    cursor.getString(cursor.getColumnIndexOrThrow("editingtools")),
                    cursor.getString(cursor.getColumnIndexOrThrow("backgroundpattern")),
                    cursor.getString(cursor.getColumnIndexOrThrow("aspectratio"))
            ));
        }
        if (uploadings.size() > 0) {
            // The thumbnail strip appears only with two or more queued items, and is emptied
            // before it is refilled.
            if(uploadings.size()<2) toUpload.setVisibility(View.GONE);
            else{
                toUpload.setVisibility(View.VISIBLE);
                toUpload.removeAllViews();
            }
            uploadingContainer.setVisibility(View.VISIBLE);
            uploadingProgress.setVisibility(View.VISIBLE);
            uploadingClose.setVisibility(View.GONE);
            uploadingReload.setVisibility(View.GONE);
            // Progress is restored from the app-wide value, so an upload started before the view
            // was rebuilt shows its current progress.
            uploadingProgress.setProgress(VeldeRexApp.getInstance().getProgressUpload());
            for (int i=0; i<uploadings.size(); i++) {
                Bitmap b = null;
                try {
                    ImageUtils imageUtils = new ImageUtils(getContext());
                    // Thumbnails are decoded with a sample size aimed at 80 dp squares to keep
                    // memory low; a failed decode leaves the bitmap null and that slot empty.
                    int thumbSizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, VeldeRexApp.getInstance().getResources().getDisplayMetrics()));
                    int sampleSize = imageUtils.calculateBitmapSampleSize(uploadings.get(i).getImage(), thumbSizePx, thumbSizePx, 1);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    b = BitmapFactory.decodeFile(uploadings.get(i).getImage(), options);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The last entry, the oldest queued item, becomes positionUploading and fills the
                // large preview; the others are inflated into the strip.
                if (i==uploadings.size()-1) {
                    positionUploading = uploadings.size()-1;
                    if (b!=null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) uploadingPhoto.getLayoutParams();
                        float photoSize = getResources().getDimension(R.dimen.uploading_photo_size);
                        float maxSize = Math.max(b.getWidth(), b.getHeight());
                        // Scaled so that the longer side equals uploading_photo_size; a 400x200
                        // bitmap with a 120 px size becomes 120x60.
                        params.width = (int)(photoSize*b.getWidth()/maxSize);
                        params.height = (int)(photoSize*b.getHeight()/maxSize);
                        new StringBuilder().append(params.width).append(" ").append(params.height);
                        uploadingPhoto.setLayoutParams(params);
                        uploadingPhoto.setImageBitmap(b);
                    }
                } else {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_grid_photo_editor, toUpload, false);
                    ImageView image_grid_editor = (ImageView) view.findViewById(R.id.image_grid_editor);
                    if (b!=null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image_grid_editor.getLayoutParams();
                        float photoSize = getResources().getDimension(R.dimen.uploading_photo_size);
                        float maxSize = Math.max(b.getWidth(), b.getHeight());
                        params.width = (int)(photoSize*b.getWidth()/maxSize);
                        params.height = (int)(photoSize*b.getHeight()/maxSize);
                        new StringBuilder().append(params.width).append(" ").append(params.height);
                        image_grid_editor.setLayoutParams(params);
                        image_grid_editor.setImageBitmap(b);
                    }
                    toUpload.addView(view);
                }
            }
            // doUpload runs on every queue change but starts nothing while the app-wide upload
            // progress is non-zero.
            doUpload();
        } else {
            toUpload.setVisibility(View.GONE);
            uploadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the upload of the entry at positionUploading. A video goes in two steps, cover first
     * through uploadedCover and then the video; a picture goes in one request to uploadedPicture.
     * It then records the file to share, offers an Instagram share, and sends an upload analytics
     * event. Needs a live session.
     */
    private void doUpload() {
        if(VeldeRexApp.getInstance().getProgressUpload()==0) {
            List<String> keys = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            keys.add("devType");
            values.add("2");
            keys.add("session_id");
            values.add(VeldeRexApp.getInstance().getSession().getSession());
            keys.add("ncc");
            values.add(VeldeRexApp.getISO3Country());
            keys.add("mcc");
            values.add(String.valueOf(VeldeRexApp.sMCC));
            keys.add("mnc");
            values.add(String.valueOf(VeldeRexApp.sMNC));
            keys.add("lat");
            values.add(String.valueOf(VeldeRexApp.getLastLat()));
            keys.add("lon");
            values.add(String.valueOf(VeldeRexApp.getLastLon()));
            keys.add("gid");
            values.add(uploadings.get(positionUploading).getGid());

            // Marking the row isuploading=1 is what the close button's delete later matches.
            ContentValues contentValues = new ContentValues();
            contentValues.put("isuploading", 1);
            VeldeRexApp.getInstance().getContentResolver().update(DoUpload.CONTENT_URI, contentValues, "_id=" + uploadings.get(positionUploading).getId(), null);

            boolean tagLocation = false;
            String mediaType;
            // A queue entry with a non-empty video path takes the two-step path; everything else
            // is sent as a picture.
            if(uploadings.get(positionUploading).getVideo()!=null && !uploadings.get(positionUploading).getVideo().isEmpty()) {
                // The media type reported to analytics is Yoyo when isyoyo is "1" and Video
                // otherwise.
                mediaType = "1".equals(uploadings.get(positionUploading).getIsYoyo())?"Yoyo":"Video";

                keys.add("isyoyo");
                values.add(uploadings.get(positionUploading).getIsYoyo());
                keys.add("cover");
                values.add(uploadings.get(positionUploading).getImage());
                isUploading = true;
                uploadingTask = new UploadingTask(FeedFollowingFragment.this, keys, values, "https://api.photofeed.example/api-v75/"+VeldeRexApp.getInstance().getResources().getString(R.string.upload_cover),
                        true, false, false, 0, VeldeRexApp.getInstance().getSession().getName(), VeldeRexApp.getInstance().getSession().getUsername(),
                        VeldeRexApp.getInstance().getSession().getAvatar(), VeldeRexApp.getInstance().getSession().getUserid(), false);
                uploadingTask.execute();
                isVideoToShare = true;
                fileToShare = new File(uploadings.get(positionUploading).getVideo());
                tagLocation = true;
            }
            else {
                keys.add("public");
                values.add(String.valueOf(uploadings.get(positionUploading).getIspublic()));
                keys.add("frameid");
                values.add(uploadings.get(positionUploading).getFrameid());
                new StringBuilder().append(uploadings.get(positionUploading).getFrameid());
                keys.add("camera360");
                values.add(String.valueOf(uploadings.get(positionUploading).getCamera360()));
                keys.add("patternid");
                values.add("0");
                keys.add("title");
                values.add(uploadings.get(positionUploading).getTitle());
                // contestcategoryid, venue and photo_tags are sent only when set, while patternid
                // is always 0.
                if (uploadings.get(positionUploading).getContestId() != 0) {
                    keys.add("contestcategoryid");
                    values.add(String.valueOf(uploadings.get(positionUploading).getContestId()));
                }
                if(!uploadings.get(positionUploading).getVenue().isEmpty()) {
                    keys.add("venue");
                    values.add(uploadings.get(positionUploading).getVenue());
                    tagLocation = true;
                }
                if (!uploadings.get(positionUploading).getPhotoTags().isEmpty()) {
                    keys.add("photo_tags");
                    values.add(uploadings.get(positionUploading).getPhotoTags());
                }
                keys.add("pic");
                values.add(uploadings.get(positionUploading).getImage());
                isUploading = true;
                uploadingTask = new UploadingTask(FeedFollowingFragment.this, keys, values, "https://api.photofeed.example/api-v75/"+VeldeRexApp.getInstance().getResources().getString(R.string.upload_pic),
                        false, true, false, 0, VeldeRexApp.getInstance().getSession().getName(), VeldeRexApp.getInstance().getSession().getUsername(),
                        VeldeRexApp.getInstance().getSession().getAvatar(), VeldeRexApp.getInstance().getSession().getUserid(), false);
                uploadingTask.execute();
                isVideoToShare = false;
                // The picture is copied into the picture dir under its pictureName and scanned
                // into the media store, so it shows in the gallery. This copy is the file shared
                // and the one removed for save-locked contests; a failed copy is only logged.
                File dir = Utils.getPictureDir(VeldeRexApp.getInstance().getApplicationContext());
                fileToShare = new File(dir, uploadings.get(positionUploading).getPictureName());
                tagLocation = true;
                try {
                    Utils.copyFile(new File(uploadings.get(positionUploading).getImage()), fileToShare);
                    MediaScannerConnection.scanFile(VeldeRexApp.getInstance().getApplicationContext(), new String[]{fileToShare.toString()}, null, null);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                mediaType = "Photo";
            }

            // Offers an Instagram share when that option was ticked; the dialog's positive button
            // reaches onConfirmedClicked with request code 0.
            if(uploadings.get(positionUploading).isIgClicked() && fileToShare!=null)
                shareInstagram();

            try {
                JSONObject uploadNoContest = new JSONObject();
                uploadNoContest.put("Caption used?", uploadings.get(positionUploading).getTitle());
                String currentValue = uploadings.get(positionUploading).getTitle();
                // Collects every #word in the caption: "Sunset #beach #sky" yields "#beach, #sky"
                // once the trailing comma and space are cut.
                String regex = "#(\\S+)";
                Matcher m = Pattern.compile(regex).matcher(currentValue);
                String hashtag = "";
                while (m.find()) {
                    hashtag = hashtag +"#"+ m.group(1)+", "; //[0] for including hashtag
                }
                if(hashtag.length()>0) hashtag = hashtag.substring(0, hashtag.length()-2);
                uploadNoContest.put("Hastags used", hashtag);
                // Location tagged is reported true only when the entry has a venue.
                uploadNoContest.put("Location tagged?", (uploadings.get(positionUploading).getVenue()==null || uploadings.get(positionUploading).getVenue().isEmpty()?false:tagLocation));
                // Names of ticked networks are joined the same way, for example "Facebook,
                // Twitter".
                String shareNetwork = "";
                if(uploadings.get(positionUploading).isFbClicked()) {
                    shareNetwork = shareNetwork +"Facebook"+ ", ";
                }
                if(uploadings.get(positionUploading).isTwClicked()) {
                    shareNetwork = shareNetwork+"Twitter"+", ";
                }
                if(uploadings.get(positionUploading).isPathClicked()) {
                    shareNetwork = shareNetwork + "Path"+", ";
                }
                if(uploadings.get(positionUploading).isIgClicked()) {
                    shareNetwork = shareNetwork + "Instagram"+", ";
                }
                if(shareNetwork.length()>0) shareNetwork = shareNetwork.substring(0, shareNetwork.length()-2);
                uploadNoContest.put("Share Network", shareNetwork);
                uploadNoContest.put("Media Type", mediaType);
                uploadNoContest.put("Filter", uploadings.get(positionUploading).getFilter());
                uploadNoContest.put("Sticker ID", uploadings.get(positionUploading).getStickerId());
                uploadNoContest.put("Frame ID", uploadings.get(positionUploading).getFrameid());
                uploadNoContest.put("Editing Tools", uploadings.get(positionUploading).getEditingTools());
                uploadNoContest.put("Background Pattern", uploadings.get(positionUploading).getBgPattern());
                uploadNoContest.put("Fit to Screen", uploadings.get(positionUploading).getAspectRatio());
                JSONObject superProperties = new JSONObject();
                String dateString = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
                superProperties.put("Date of Last Upload", dateString);
                superProperties.put("Upload Count", VeldeRexApp.getInstance().getUploadCount());
                if(getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).trackEvent("Upload", uploadNoContest, superProperties);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submits the uploaded post to the queue entry's contest and sends a contest analytics event.
     * A successful entry deletes the queue row; a 022 refusal with the share or follow rule unmet
     * saves the pending state and opens PictureEditorActivity.
     */
    private void doJoinContest(String photoid, String mediatype, String contestTitle, final String media) {
        final int contestId = uploadings.get(positionUploading).getContestId();
        RequestParams requestParams = new RequestParams();
        requestParams.put("photoid", photoid);
        requestParams.put("contestcategoryid", contestId);
        requestParams.put("isClick", 1);

        // input1, input2 and answer are added only when the entry holds them.
        if (uploadings.get(positionUploading).getContest1() != null)
            requestParams.put("input1", uploadings.get(positionUploading).getContest1());

        if (uploadings.get(positionUploading).getContest2() != null)
            requestParams.put("input2", uploadings.get(positionUploading).getContest2());

        if (uploadings.get(positionUploading).getContestQuestionnaireAnswer() != null)
            requestParams.put("answer", uploadings.get(positionUploading).getContestQuestionnaireAnswer());

        requestParams.put("lat", VeldeRexApp.getLastLat());
        requestParams.put("lon", VeldeRexApp.getLastLon());
        requestParams.put("devId", VeldeRexApp.sDeviceId);
        try {
            JSONObject uploadContest = new JSONObject();
            uploadContest.put("Media Type", media);
            uploadContest.put("Contest", uploadings.get(positionUploading).getContestTitle());
            JSONObject contestSuperProperties = new JSONObject();
            String dateStr = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
            contestSuperProperties.put("Date of Last Contest", dateStr);
            if(getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).trackEvent("Contest", uploadContest, contestSuperProperties);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getResources().getString(R.string.api_joinContest),
                requestParams, true, false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // rules is read before the status is checked, so a response without it
                            // throws and is only logged.
                            JSONObject rules = response.getJSONObject("rules");
                            // Any status other than 022 counts as a completed entry: a profile
                            // tag, a custom event and a toast follow, and the queue row is
                            // deleted.
                            if(!"022".equals(status)){
                                AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_CONTESTS_COMPLETED, VeldeRexApp.getInstance().getCountContest());

                                AnalyticsParams params = new AnalyticsParams();
                                params.put("Event Name", "Submit for Contest");
                                params.put("Completed", "Yes");
                                params.put("Content Type", "Photo");
                                params.put("Contest", contestTitle);
                                AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
                                String successMessage = String.format(getString(R.string.message_success_join_contest), mediatype, contestTitle);
                                Toast.makeText(VeldeRexApp.getInstance(), successMessage, Toast.LENGTH_LONG).show();
                                VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "_id=" + uploadings.get(positionUploading).getId(), null);
                            }else{
                                // With 022, a shareFB of 019 or a followTwt of 020 saves the entry
                                // in the pending fields and opens PictureEditorActivity in
                                // send-direct mode with the contest id, photo id and rules as
                                // text; any other 022 answer does nothing.
                                String shareFb = rules.getString("shareFB");
                                String followTwt = rules.getString("followTwt");
                                if(shareFb.equals("019") || followTwt.equals("020")) {
                                    pendingUploadIfContestFail = uploadings.get(positionUploading);
                                    pendingPhotoId = photoid;
                                    pendingContent = mediatype;
                                    pendingContestTitle = contestTitle;
                                    pendingMediaType = media;
                                    // The editor opens only while the fragment is attached to an
                                    // activity.
                                    if(getActivity()!=null) {
                                        Intent editor = new Intent(getActivity(), PictureEditorActivity.class);
                                        editor.putExtra("type", 3);
                                        editor.setAction("SEND_DIRECT");
                                        editor.putExtra("categoryId", "" + contestId);
                                        editor.putExtra("photoId", photoid);
                                        editor.putExtra("rules_status", String.valueOf(rules));
                                        startActivityForResult(editor, CONNECT_PROFILES_REQUEST_CODE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onJSONError(String error) {
                        showAlertDialog(R.string.warning, R.string.error_connection2);
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                        showAlertDialog(R.string.warning, R.string.error_connection2);
                    }
                }

        );
    }

    /**
     * Builds one public link from the photoid encoded as UTF-8 Base64 with no line breaks ("123"
     * becomes MTIz) and sends it to each network ticked on the current queue entry.
     */
    private void share(String photoid, String title, String finalPhoto, String name, String photoIdString) {
        try {
            String linkShare;
            linkShare = "http://photofeed.example/a/"+ Base64.encodeToString(photoid.getBytes("UTF-8"), Base64.NO_WRAP);
            if(uploadings.get(positionUploading).isFbClicked()) {
                shareFB(photoid, title, finalPhoto, name, photoIdString, linkShare);
            }
            if(uploadings.get(positionUploading).isTwClicked()) {
                shareTwitter(title, linkShare, name, photoid);
            }
            if(uploadings.get(positionUploading).isPathClicked()) {
                sharePath(photoid);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the link through ShareApi, titled with the user's name, described by the caption and
     * showing the image when one is given. Success records the share through postShare, cancel
     * does nothing, and an error shows a toast.
     */
    private void shareFB(final String photoId, String title, String photoUrl, String name, String photoIdString, String linkShare) {
        if(uploadings.get(positionUploading).isFbClicked()) {
            AnalyticsUtils.trackEvent("Share", name+" - "+photoIdString, "Facebook");
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(linkShare))
                    .setContentTitle(VeldeRexApp.getInstance().getSession().getName())
                    .setImageUrl(photoUrl != null ? Uri.parse(photoUrl) : null)
                    .setContentDescription(title)
                    .build();
            FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if(!isActivityActive()) return;
                    postShare(VeldeRexApp.getInstance().getResources().getInteger(R.integer.from_facebook), photoId);
                }

                @Override
                public void onCancel() {}

                @Override
                public void onError(FacebookException e) {
                    Toast.makeText(getActivity(), getFormattedString(R.string.message_failed_to_share, R.string.facebook), Toast.LENGTH_SHORT).show();
                }
            };
            ShareApi.share(content, facebookCallback);
        }
    }

    /**
     * Fits caption and link into one tweet. With a 40-character link, a 120-character caption is
     * longer than 99, so it becomes its first 95 characters plus "... " and the link, 139 in all;
     * a shorter caption is joined to the link with a space.
     */
    private void shareTwitter(String title, String linkShare, String name, final String photoID) {
        if(uploadings.get(positionUploading).isTwClicked()) {
            AnalyticsUtils.trackEvent("Share", name + " - " + photoID, "Twitter");
            String tweet = "";
            if(title.length()>139-linkShare.length()) {
                tweet = title.substring(0, 140-linkShare.length()-5)+"... "+linkShare;
            } else tweet = title+" "+linkShare;
            TwitterCore.getInstance().getApiClient().getStatusesService()
                    .update(tweet, null, null, null, null, null, null, null, null)
                    .enqueue(new Callback<Tweet>() {
                        @Override
                        public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
                            // Only a successful tweet is reported through postShare.
                            postShare(VeldeRexApp.getInstance().getResources().getInteger(R.integer.from_twitter), photoID);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            Toast.makeText(getActivity(), getFormattedString(R.string.message_failed_to_share, R.string.twitter), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Sends the share request for the isPathClicked option and ignores every outcome.
     */
    private void sharePath(String photoId) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        requestParams.put("photoid", photoId);

        VolleyRestClientUtils.postEksternal(VeldeRexApp.getInstance().getString(R.string.url_share_path), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {

            }

            @Override
            public void onJSONError(String error) {

            }
        });
    }

    /**
     * The offer appears only when a launch intent for that package exists, meaning the app is
     * installed.
     */
    private void shareInstagram() {
        if(getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android")!=null)
            showConfirmDialog(VeldeRexApp.getInstance().getString(R.string.share_now), VeldeRexApp.getInstance().getString(R.string.message_warning_share_ig), 0, R.string.ok, R.string.close, false);
    }

    @Override
    public void onClick(View v) {
        // Reload shows the progress bar again and calls doUpload, which starts only while the
        // app-wide progress is zero.
        if (v == uploadingReload){
            uploadingProgress.setVisibility(View.VISIBLE);
            uploadingClose.setVisibility(View.GONE);
            uploadingReload.setVisibility(View.GONE);
            doUpload();
        } else if (v == uploadingClose){
            isUploading = false;
            // Close deletes only the feed upload marked as in progress. Clearing isUploading first
            // lets onLoadFinished handle the reload that follows, showing the next queued item or
            // hiding the panel.
            VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "isuploading=? AND isfeedupload=?", new String[]{"1", "1"});
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Tells the server that a share happened; from is the network's integer resource value, and
     * failures are ignored.
     */
    private void postShare(int from, String photoId) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        requestParams.put("photoid", photoId);
        requestParams.put("sosmed_id", from);
        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getString(R.string.url_post_share), requestParams, false, false, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {

            }

            @Override
            public void onJSONError(String error) {

            }
        });
    }

    /**
     * Request code 0 comes from shareInstagram's dialog; the file is sent to Instagram with a
     * video or image type.
     */
    @Override
    public void onConfirmedClicked(int requestCode) {
        if(requestCode==0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage("com.instagram.android");
            try {
                // If building the share uri fails, the error is logged and the intent is still
                // sent without a stream.
                intent.putExtra(Intent.EXTRA_STREAM, Utils.getShareUri(fileToShare));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(isVideoToShare)
                intent.setType("video/*");
            else intent.setType("image/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no activity accepts the intent, an alert is shown instead of a crash.
                showAlertDialog(R.string.information, R.string.message_failed_to_initialize_camera);
            }
        }
    }

    @Override
    public void onNotConfirmedClicked(int requestCode) {

    }

    /**
     * On RESULT_OK, replays the action saved before login for each login request code; any other
     * result or code goes to the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The profile-connection editor needs no follow-up here.
            if(requestCode == CONNECT_PROFILES_REQUEST_CODE) {
                return;
            }
            switch (requestCode) {
                // The saved like arguments are replayed; now that a session exists, the request is
                // sent straight away.
                case REQ_LOGIN_LIKE:
                    onLikeClicked(photoId, unLike, likeCount);
                    notifParentLoginAdmin();
                    break;
                case REQ_LOGIN_REPOST:
                    if (photoID != null) doRepostpic(photoID);
                    notifParentLoginAdmin();
                    break;
                case REQ_LOGIN_SHARE:
                    if (photoIdShare != null)
                        onShareClicked(photoIdShare, photo, title, video, name);
                    notifParentLoginAdmin();
                    break;
                case REQ_LOGIN_BUTTON:
                    // The feed's login button reloads from the top, so the signed-in feed replaces
                    // the anonymous one.
                    onRefreshed();
                    notifParentLoginAdmin();
                    break;
                case REQ_LOGIN_PROFILE:
                    if(bundleProfile != null) {
                        startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
                                .putExtras(bundleProfile));
                    }
                    break;
                // Codes this class does not know are passed to the superclass.
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The parent fragment must be a FeedFragment; the cast throws otherwise.
     */
    private void notifParentLoginAdmin() {
        if(!"andgo".equals("prod"))
            ((FeedFragment)getParentFragment()).notifPagerAdapter();
    }

    /**
     * Scrolls back to the top when the tab is picked again, and only when the list exists and has
     * items.
     */
    public void onReselected() {
        if(listFeed!=null && listFeed.getAdapter().getItemCount()>0) {
            listFeed.scrollToPosition(0);
        }
    }
}
