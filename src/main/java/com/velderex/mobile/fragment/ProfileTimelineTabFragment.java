/*
 * Shows one user's posts as a vertical feed read from cached Media rows, and fetches further pages
 * from the server into that cache as the list scrolls. A CursorLoader (LOAD_TIMELINE) reads the
 * Media rows into the adapter. loadData fetches nine items per page starting at paramStart and
 * batch-inserts them, and the loader then reflects the new rows. When the viewer is this profile's
 * owner on a temporary session, two more loaders watch the pending-upload queue and the profile
 * row. setUploadingView and doUpload then send the oldest queued item through an UploadingTask,
 * whose callbacks insert the new post, bump the photo count, join a contest or share it, and
 * delete the queue row so the next one starts. Option-menu, like, share and video callbacks from
 * the adapter and dialogs are handled here too, mostly by server calls followed by updates to the
 * cached rows.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;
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
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.ReportActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.FeedFollowingAdapter;
import com.velderex.mobile.callback.FeedActionListener;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.callback.OptionFeedCallback;
import com.velderex.mobile.callback.UploadingCallback;
import com.velderex.mobile.data.Comment;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.data.FollowingFeed;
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
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTimelineTabFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, FeedFollowingAdapter.VideoPlayListener, FeedActionListener, OptionFeedCallback, UploadingCallback, DialogFragmentConfirmation.ConfirmListener {
    /**
     * Request codes passed to the login page; onActivityResult matches them to replay the like or
     * the share that was interrupted by the missing session.
     */
    private final int REQ_LOGIN_LIKE = 10;
    private final int REQ_LOGIN_SHARE = 11;

    /**
     * Offset sent as "start" in loadData; onLoadFinished sets it to the number of cached rows for
     * this uploader, and doRemovePic resets it to 0.
     */
    private int paramStart;
    private RecyclerView listFeed;
    private FeedFollowingAdapter feedFollowingAdapter;
    /**
     * Paging flag read by onLoadMore; loadData clears it when the server returns an empty "feeds"
     * array and sets it again on any non-empty page.
     */
    private boolean hasMore;
    private ProgressBar progressBarMain;
    private TextView text;
    private Uri userUri;
    private int userId;
    /**
     * unLike, photoId and likeCount hold the arguments of a like attempted without a session, so
     * onActivityResult can call onLikeClicked again after login.
     */
    private int unLike;
    private long photoId;
    private int likeCount;
    /**
     * photoIdShare, photo, title, video and name hold a share attempted without a session; a null
     * photoIdShare makes the replay in onActivityResult do nothing.
     */
    private String photoIdShare;
    private String photo;
    private String title;
    private String video;
    private String name;
    /**
     * Adapter position of the video that is currently playing, or -1 when none is; the scroll
     * listener, onPause, playVideo and the stop broadcast all look up the view holder at this
     * position.
     */
    private int videoPlayPosition = -1;
    private String username;
    /**
     * Set by loadSucceed and loadFailed, so once any server load has finished, an empty cursor
     * shows the empty text instead of the spinner.
     */
    private boolean isLoaded;
    /**
     * Loader ids; onCreateLoader and onLoadFinished branch on them, so each id must stay distinct.
     */
    private final int LOAD_TIMELINE = 0;
    private final int LOAD_UPLOADING = 1;
    private final int LOAD_PROFILE = 2;

    //begin upload
    private RelativeLayout uploadingContainer;
    private ImageView uploadingPhoto;
    private ProgressBar uploadingProgress;
    private ImageButton uploadingClose;
    private ImageButton uploadingReload;
    /**
     * True from the start of an upload task until its photo or video result arrives (or the close
     * button is pressed); while true, onLoadFinished ignores LOAD_UPLOADING results, so queue
     * changes made during the upload do not rebuild the list or start a second task.
     */
    private boolean isUploading = false;
    /**
     * Queue rows in the loader's order (_id descending); positionUploading is set to the last
     * index, the oldest row, and every upload callback reads that entry.
     */
    private List<Uploading> uploadings = new ArrayList<>();
    private int positionUploading;
    private UploadingTask uploadingTask;
    private LinearLayout toUpload;
    /**
     * Photo count read by LOAD_PROFILE; uploadedPicture increments it and writes it back to the
     * profile row.
     */
    private long countPhoto = 0L;

    //share to IG
    private boolean isVideoToShare;
    private File fileToShare;
    //end upload

    private BroadcastReceiver stopVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listFeed == null) return;
            // findViewHolderForAdapterPosition returns null when the item is not laid out or the
            // position is -1, so nothing is stopped for an off-screen or absent video.
            if (listFeed.findViewHolderForAdapterPosition(videoPlayPosition) != null) {
                FeedFollowingAdapter.ViewHolder lastView = (FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition);
                lastView.stopvideo();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registered here and unregistered in onStop, so broadcasts are received only while
            // the fragment is started.
            IntentFilter intentFilter = new IntentFilter("com.velderex.timelineprofile.STOP_VIDEO");
            getContext().registerReceiver(stopVideoReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that was never registered (for example, if registration
            // threw in onStart) raises an exception, which is logged rather than rethrown.
            getContext().unregisterReceiver(stopVideoReceiver);
        } catch (Exception e) {
            Log.e("ProfileTimelineTab", "Exception:" + e.getMessage());
        }

    }

    /**
     * Factory that packs the profile Uri and username into the arguments; onCreateView reads them
     * back under the same keys, so the keys must match.
     */
    public static ProfileTimelineTabFragment newInstanse(Uri uri, String username) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putString("username", username);

        ProfileTimelineTabFragment fragment = new ProfileTimelineTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 3;
        userUri = getArguments().getParcelable("uri");
        // parseId reads the last path segment of the Uri as a number, e.g. a Uri ending in "/42"
        // gives userId 42; a non-numeric last segment throws. The value is narrowed to int for the
        // loader selection and the request parameters.
        userId = (int) ContentUris.parseId(userUri);
        username = getArguments().getString("username");
        // Reset on every view creation, so a recreated view may page again even if an earlier
        // empty page had ended paging.
        hasMore = true;

        return inflateFragmentView(inflater, container, R.layout.fragment_profiletimelinetab);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pull-to-refresh from the base layout is switched off; new pages come only from
        // onLoadMore and the reloads after repost, set-popular and delete.
        mSwipeRefreshLayout.setEnabled(false);
        listFeed = (RecyclerView) view.findViewById(R.id.list_feed);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_bar);
        text = (TextView) view.findViewById(R.id.text);

        toUpload = (LinearLayout) view.findViewById(R.id.lnrUpload);
        uploadingContainer = (RelativeLayout) view.findViewById(R.id.rlvUpload);
        uploadingPhoto = (ImageView) view.findViewById(R.id.img_container);
        uploadingProgress = (ProgressBar) view.findViewById(R.id.pb_upload);
        uploadingClose = (ImageButton) view.findViewById(R.id.btn_close);
        uploadingReload = (ImageButton) view.findViewById(R.id.btn_reload);

        // The spinner is centred horizontally and pushed down by the profile header height, so it
        // appears below the header rather than behind it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.profile_header_height);
        progressBarMain.setLayoutParams(lp);

        // The adapter starts with no cursor; onLoadFinished for LOAD_TIMELINE supplies it through
        // swapCursor.
        feedFollowingAdapter = new FeedFollowingAdapter(getActivity(), null, getResources().getInteger(R.integer.feed_profile_timeline_min), "");
        feedFollowingAdapter.setFragment(this, this);
        loadMoreView = new LoadMoreView(getActivity());
        listFeed.setAdapter(feedFollowingAdapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listFeed.setLayoutManager(layoutManager);

        setReyclerView(listFeed);

        // Pauses the playing video once it has mostly scrolled out of view at either edge of the
        // list.
        listFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The two visible positions are compared with videoPlayPosition below to tell
                // whether the playing item is the top or the bottom visible row.
                int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                if (videoPlayPosition != -1 && (listFeed.findViewHolderForAdapterPosition(videoPlayPosition) != null)) {
                    // Child 0 and the last child of the layout manager are the attached views at
                    // the top and bottom, which correspond to the first and last visible positions
                    // checked below.
                    View viewFirst = layoutManager.getChildAt(0);
                    int totalItemCount = layoutManager.getChildCount();
                    View viewLast = layoutManager.getChildAt(totalItemCount - 1);
                    // pause the playing video once it is mostly scrolled out of view
                    if ((firstItemPosition == videoPlayPosition &&
                            Math.abs(viewFirst.getTop()) >= (viewFirst.getHeight() * 2 / 3))
                            || (lastItemPosition == videoPlayPosition &&
                            viewLast.getTop() >= (viewLast.getHeight() * 3 / 4))) {
                        ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).pausevideo();
                    }
                }

                super.onScrolled(recyclerView, dx, dy);

            }
        });

        uploadingReload.setOnClickListener(this);
        uploadingClose.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The timeline loader always starts. The upload and profile loaders start just when there
        // is no full session, a temporary session exists, and that session's user is the profile
        // being shown; otherwise the upload queue is never read here.
        getLoaderManager().initLoader(LOAD_TIMELINE, null, this);
        if (VeldeRexApp.getInstance().getSession() == null &&
                VeldeRexApp.getInstance().getSessionTemp() != null &&
                VeldeRexApp.getInstance().getSessionTemp().getUserid() == userId) {
            //Upload
            getLoaderManager().initLoader(LOAD_UPLOADING, null, this);
            getLoaderManager().initLoader(LOAD_PROFILE, null, this);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("profileid", userId);
        params.put("username", username);
        params.put("photo", 1);
        params.put("popular", 0);
        params.put("size", VeldeRexApp.sDisplayWidth / 3);
        params.put("ncc", VeldeRexApp.getISO3Country());
        params.put("mcc", VeldeRexApp.sMCC);
        params.put("start", paramStart);
        params.put("row", 9);

        VolleyRestClientUtils.get(getString(R.string.URL_GET_USER_TIMELINE), "ProfileTimelineTab", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Any status other than "000", a missing field that makes getString or
                    // getJSONArray throw, or any other exception in this block ends in the same
                    // generic failure message.
                    if ("000".equals(response.getString("status"))) {
                        ContentValues cv = User.fromJSONObject(response);
                        // The response itself is converted into a User row and inserted, so the
                        // profile data and the timeline page arrive in one request.
                        VeldeRexApp.getInstance().getContentResolver().insert(User.CONTENT_URI, cv);

                        final JSONArray feeds = response.getJSONArray("feeds");
                        if (feeds != null) {
                            // A non-empty page keeps paging on; an empty page stops further
                            // onLoadMore requests but is still reported as a success.
                            if (feeds.length() > 0) {
                                hasMore = true;
                                // Row conversion and the batch insert run off the main thread;
                                // loadSucceed or loadFailed runs back on the main thread in
                                // onPostExecute.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // Each feed item becomes a Media row, with -1L, the
                                        // profile username and the response's "subscribed" value
                                        // (null when absent) passed to the converter.
                                        List<ContentValues> cvs = Media.fromJSONArray(feeds, -1L, username, JSONUtils.getString(response, "subscribed", null));
                                        if (cvs.size() > 0) {
                                            try {
                                                // All rows go in as one applyBatch call, so a single
                                                // provider call covers the page; any exception there
                                                // returns false and the page is reported as failed
                                                // with no message.
                                                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                                for (int i = 0; i < cvs.size(); i++) {
                                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Media.CONTENT_URI);
                                                    builder.withValues(cvs.get(i));
                                                    operations.add(builder.build());
                                                }

                                                // The authority string must match the content
                                                // provider that serves Media.CONTENT_URI, or
                                                // applyBatch fails and the page counts as failed.
                                                VeldeRexApp.getInstance().getContentResolver().applyBatch("com.velderex.mobile.contentprovider", operations);
                                                return true;
                                            } catch (Exception e) {
                                                Log.e("ProfileTimelineTab", "Exception:" + e.getMessage());
                                                return false;
                                            }
                                        } else {
                                            // A page whose items produce no rows is still treated
                                            // as success.
                                            return true;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        if (result) {
                                            loadSucceed();
                                        } else {
                                            loadFailed(null);
                                        }
                                    }
                                }.execute();
                            } else {
                                hasMore = false;
                                loadSucceed();
                            }
                        } else {
                            loadFailed(getFormattedString(R.string.failed_to_retrieve, R.string.alert_status_message_3));
                        }
                    } else {
                        loadFailed(getFormattedString(R.string.failed_to_retrieve, R.string.alert_status_message_3));
                    }
                } catch (Exception e) {
                    loadFailed(getFormattedString(R.string.failed_to_retrieve, R.string.alert_status_message_3));
                }
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headersProvider, byte[] responseBody) {
                loadFailed(getFormattedString(R.string.failed_to_retrieve, R.string.alert_status_message_3));
            }

            @Override
            public void onJSONError(String message) {
                loadFailed(getFormattedString(R.string.failed_to_retrieve, R.string.alert_status_message_3));
            }
        });
    }

    @Override
    protected void onLoadMore() {
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
        isLoaded = true;
    }

    @Override
    protected void loadFailed(String errMessage) {
        super.loadFailed(errMessage);
        isLoaded = true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOAD_TIMELINE) {
            return new CursorLoader(getActivity(), Media.CONTENT_URI, new String[]{"*"}, "uploader='" + userId + "'", null, "media._id DESC");
        } else if (id == LOAD_UPLOADING) {
            return new CursorLoader(getActivity(), DoUpload.CONTENT_URI, new String[]{"*"}, "isfeedupload=?", new String[]{"1"}, "doupload._id DESC");
        } else if (id == LOAD_PROFILE) {
            // Reads getSessionTemp() directly; onActivityCreated creates this loader only after
            // checking that the temporary session exists.
            return new CursorLoader(getActivity(), User.buildUri(VeldeRexApp.getInstance().getSessionTemp().getUserid()), new String[]{"*"}, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Reads the parent ProfileFragment's load state, when there is one, to decide between the
        // spinner and the empty text.
        if (loader.getId() == LOAD_TIMELINE) {
            boolean parentLoaded = true;
            if (getParentFragment() instanceof ProfileFragment) {
                parentLoaded = ((ProfileFragment) getParentFragment()).isLoaded();
            }
            // The next page offset equals the cached row count, e.g. 9 cached rows make the next
            // request use start=9. Rows inserted locally by uploads for this uploader also count.
            paramStart = data.getCount();
            // With no cached posts, the empty text is shown only after this tab or the parent
            // profile has finished loading; until then the spinner stays. Outside a
            // ProfileFragment, parentLoaded stays true, so the empty text shows at once.
            if (paramStart == 0) {
                if (parentLoaded || isLoaded) {
                    progressBarMain.setVisibility(View.GONE);
                    listFeed.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                } else {
                    switchView(listFeed, progressBarMain);
                    text.setVisibility(View.GONE);
                }
            } else {
                text.setVisibility(View.GONE);
                switchView(progressBarMain, listFeed);
            }
            // The adapter receives the cursor after the visibility switch, for both the empty and
            // the non-empty case.
            feedFollowingAdapter.swapCursor(data);
        } else if (loader.getId() == LOAD_UPLOADING && !isUploading) {
            setUploadingView(data);
        } else if (loader.getId() == LOAD_PROFILE) {
            // Only the first row's "photos" value is kept, and the method returns at once; an
            // empty cursor leaves countPhoto unchanged.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                countPhoto = data.getLong(data.getColumnIndex("photos"));
                return;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onFeedClicked(long uploader, long mediaId, String name, String articleTitle, String feedType, String categoryId, String source, String id, String promoted, String mediaType, String link) {
        Uri mediaUri = Media.buildUri(mediaId);
        if (feedType.equals("article")) {
            ((FeedCallback) getActivity()).onDetailArticleClicked(mediaUri, uploader, name, articleTitle, mediaId, categoryId, source, id);
        } else {
            ((FeedCallback) getActivity()).onMediaSelected(mediaUri, uploader, mediaId, promoted, mediaType, link);
        }
    }

    @Override
    public void onUserClicked(long uploader, String username, String name) {
        // Builds the user Uri from the uploader id and hands it to the activity along with the
        // names.
        Uri userUri = ContentUris.withAppendedId(User.CONTENT_URI, uploader);
        ((FeedCallback) getActivity()).onUserSelected(userUri, username, name);
    }

    @Override
    public void onLikeClicked(long photoid, int unLike, int likeCount) {

        if (VeldeRexApp.getInstance().getSession() != null) {
            int state = 0;
            RequestParams params = new RequestParams();
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
            params.put("photoid", photoid);
            params.put("unlike", unLike);

            // unLike 0 is a like (state 1, and tracked in analytics); unLike 1 is an unlike (state
            // 0). Any other value leaves state 0.
            switch (unLike) {
                case 0:

                    state = 1;
                    AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_LIKE);
                    break;
                case 1:

                    state = 0;
                    break;
            }


            ContentValues media = new ContentValues();
            media.put("is_like", state);
            media.put("like_list", likeCount);
            // likeCount is written as given. The rollback in failedToLike shifts it back by one,
            // so callers pass the count that already includes this change.
            VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, media, "photoid='" + photoid + "'", null);

            VolleyRestClientUtils.get(getString(R.string.URL_LIKE), "ProfileTimelineTab", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The response may arrive after the fragment has left its activity; the guard
                    // stops getActivity-based work in that case.
                    if (!isActivityActive()) return;

                    try {
                        String status = response.getString("status");
                        if ("000".equals(status)) {
                            String info = "";
                            switch (unLike) {
                                case 0:
                                    info = getActivity().getResources().getString(R.string.Label_Info_Liked);

                                    break;
                                case 1:
                                    info = getActivity().getResources().getString(R.string.Label_Info_Unliked);

                                    break;
                            }
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                        } else {
                            // Among non-"000" statuses, only "009" triggers the rollback; other
                            // statuses leave the optimistic change in place with no message.
                            if ("009".equals(status))
                                failedToLike();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {
                    if (!isActivityActive()) return;
                    failedToLike();
                }

                @Override
                public void onJSONError(String errorMessage) {
                    if (!isActivityActive()) return;
                    failedToLike();
                }

                // Restores is_like to the unLike value and moves the count back one step, e.g. a
                // like sent with likeCount 5 is stored as is_like 0 and like_list 4.
                private void failedToLike() {
                    String info = "";
                    switch (unLike) {
                        case 0:
                            info = getActivity().getResources().getString(R.string.Alert_Failed_To_Like);
                            break;
                        case 1:
                            info = getActivity().getResources().getString(R.string.Alert_Failed_To_Unlike);
                            break;
                    }

                    showToast(info, Toast.LENGTH_SHORT);
                    int likeCountValue = 0;
                    switch (unLike) {
                        case 0:
                            likeCountValue = likeCount - 1;
                            break;
                        case 1:
                            likeCountValue = likeCount + 1;
                            break;
                    }

                    ContentValues media = new ContentValues();
                    media.put("is_like", unLike);
                    media.put("like_list", likeCountValue);
                    VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, media, "photoid='" + photoid + "'", null);
                }

            });
        } else {
            this.photoId = photoid;
            this.unLike = unLike;
            this.likeCount = likeCount;
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_LIKE);
        }
    }

    @Override
    public void onCommentClicked(long photoId, String username, boolean showKeyboard, String avatar, String name, String photo) {
        int commentCount = 0;
        Cursor cursor = VeldeRexApp.getInstance().getContentResolver().query(Media.CONTENT_URI, new String[]{"comment_list", "last_comment"}, "photoid = " + photoId, null, "media._id ASC");

        // Every matching Media row is processed; the count from the last row wins, and each row's
        // comments are saved.
        while (cursor.moveToNext()) {
            String commentList = cursor.getString(cursor.getColumnIndex("comment_list"));
            if (commentList != null && !commentList.equals("")) {
                // Integer.valueOf throws NumberFormatException on a non-numeric value, which would
                // escape this method.
                commentCount = Integer.valueOf(commentList);
            }
            String commentInString = cursor.getString(cursor.getColumnIndex("last_comment"));
            saveComment(commentInString, photoId);
        }
        cursor.close();
        ((FeedCallback) getActivity()).onCommentSelected(photoId, username, commentCount, showKeyboard, avatar, name, photo);
    }

    @Override
    public void onExpandLikeClicked(Uri uriMedia, String photoId) {
        boolean showList = false;
        ((FeedCallback) getActivity()).onExpandLikeSelected(uriMedia, photoId, showList);
    }

    @Override
    public void onOptionFeed(String photoVideo, int userId, long photoId, int isAllowRepost, String photoUrl, int mute, String allowComment) {
        // The options dialog calls back into this fragment through OptionFeedCallback (report,
        // repost, remove, set popular, notification and comment toggles).
        DialogFragmentOptionPost dialog = DialogFragmentOptionPost.newInstance(photoVideo, userId, photoId, isAllowRepost, photoUrl, false, "", false, mute, allowComment);
        dialog.setFragment(this);
        dialog.show(getFragmentManager(), "ProfileTimelineTab");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayPosition != -1 && (listFeed.findViewHolderForAdapterPosition(videoPlayPosition) != null)) {
            ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).pausevideo();
        }
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void onShareClicked(String photoIdShare, String photo, String title, String video, String name) {
        if (VeldeRexApp.getInstance().getSession() != null) {
            ((FeedCallback) getActivity()).onShareClicked(photoIdShare, photo, title, video, name);
        } else {
            this.photoIdShare = photoIdShare;
            this.photo = photo;
            this.title = title;
            this.video = video;
            this.name = name;
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SHARE);
        }
    }

    @Override
    public void onGroupClicked(String groupId, String groupName, String groupType) {
        // Forwards only when the activity implements FeedCallback; otherwise the tap is ignored.
        if (getActivity() instanceof FeedCallback) {
            ((FeedCallback) getActivity()).detailGroupClicked(groupId, groupName, groupType);
        }
    }

    @Override
    public void onLoginFollowingClicked() {

    }

    /**
     * Parses the inline comment array, bulk-inserts the comments for this photo, and then sets
     * last_comment to "[]". The next call finds no comments and inserts nothing twice. A JSON
     * parse error is logged and nothing is written.
     */
    private void saveComment(String commentInString, Long photoid) {
        List<ContentValues> commentCvs = null;
        ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
        try {
            commentCvs = Comment.fromJSONArray(new JSONArray(commentInString), String.valueOf(photoid));
            if (commentCvs.size() > 0) {
                // The array passed to toArray is resized by the list, so all converted rows are
                // inserted even though the template has length 1.
                contentResolver.bulkInsert(Comment.CONTENT_URI, commentCvs.toArray(new ContentValues[1]));
                ContentValues values = new ContentValues();
                values.put("last_comment", "[]");
                contentResolver.update(Media.CONTENT_URI, values, "photoid=" + photoid, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads getSession() without a check, so it is meant to be called while a full session exists.
     * On "000" it reloads from the current paramStart and shows a success toast.
     */
    public void doRepostpic(String photoid) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoid);
        params.put("devType", 2);

        AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_REPOST);

        VolleyRestClientUtils.get(getString(R.string.URL_REPOST_PIC), "ProfileTimelineTab", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        // The background step does nothing; the task exists so the reload and
                        // toast run in onPostExecute, after a second activity check.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                if (!isActivityActive()) return;
                                loadData();
                                showToast(getString(R.string.label_repost_success_info));
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                return null;
                            }
                        }.execute();
                    } else {
                        // "007" and "008" each get their own message; any other non-"000" status
                        // shows nothing.
                        if ("007".equals(status)) {
                            showToast(getString(R.string.alert_not_public_info));
                        } else if ("008".equals(status)) {
                            showToast(getString(R.string.label_failed_repost_info));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {
                Log.e(getClass().getName(), "status code : " + responseCode);
            }

            @Override
            public void onJSONError(String errorMessage) {
                Log.e(getClass().getName(), "failed : " + errorMessage);
            }
        });
    }

    /**
     * Records the deletion in analytics, then asks the server to delete the post using the full
     * session, or the temporary one when no full session exists. On "000" it removes the cached
     * Media row and resets paging.
     */
    public void doRemovePic(final String photoId, String mediaType) {

        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put("Event Name", "Delete Photo");
        analyticsParams.put("Photo ID", String.valueOf(photoId));
        AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_CUSTOM, null);

        RequestParams params = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSessionTemp().getSession());
        }

        params.put("photoid", photoId);

        try {
            JSONObject obj = new JSONObject();
            obj.put("Media Type", mediaType);
            obj.put("Media ID", photoId);
            // The date uses the device's default locale and time zone.
            String dateDeleted = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
            obj.put("Date Deleted", dateDeleted);
            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Delete Media", obj, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRestClientUtils.get(getString(R.string.URL_DELETE_PIC), "ProfileTimelineTab", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        if (!isActivityActive()) return;
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                if (!isActivityActive()) return;
                                // After a delete, paging restarts from zero; onLoadFinished then
                                // recomputes paramStart from the cursor that reflects the removed
                                // row.
                                isRequestMore = false;
                                paramStart = 0;
                                // Deleting the cached row is what removes the item from the list,
                                // through the LOAD_TIMELINE loader.
                                VeldeRexApp.getInstance().getContentResolver().delete(Media.CONTENT_URI, "photoid=?", new String[]{String.valueOf(photoId)});
                                showToast(getString(R.string.label_delete_succeed));
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                return null;
                            }
                        }.execute();
                    } else {
                        // Any non-"000" status shows the generic delete failure toast.
                        showToast(getString(R.string.alert_failed_to_delete));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {
                Log.e(getClass().getName(), "status code : " + responseCode);
            }

            @Override
            public void onJSONError(String errorMessage) {
                Log.e(getClass().getName(), "failed : " + errorMessage);
            }
        });
    }

    /**
     * Like doRepostpic, it reads getSession() without a check. On "000" it shows a success toast
     * and reloads from the current paramStart; any other status shows a failure toast.
     */
    public void doSetPopular(String photoId) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        VolleyRestClientUtils.get(getString(R.string.URL_SET_POPULAR), "ProfileTimelineTab", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                if (!isActivityActive()) return;
                                showToast(getString(R.string.Alert_body_Sucess));
                                loadData();
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                return null;
                            }
                        }.execute();
                    } else {
                        showToast(getString(R.string.Alert_body_Failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {
                Log.e(getClass().getName(), "status code : " + responseCode);
            }

            @Override
            public void onJSONError(String errorMessage) {
                Log.e(getClass().getName(), "failed : " + errorMessage);
            }
        });
    }

    @Override
    public void onReportClick(String id) {
        Intent intent = new Intent(getActivity(), ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("photoId", id);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onRepostClick(String photoId) {
        doRepostpic(photoId);
    }

    @Override
    public void onRemoveClick(String photoId, boolean isOwner, String title, String mediaType) {
        // Confirms before deleting; only the positive button calls doRemovePic with the post id
        // and media type.
        String message = getString(R.string.alert_message_confirm_remove);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(getActivity().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doRemovePic(photoId, mediaType);
            }
        }).setNegativeButton(getActivity().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alertDialog.show();
    }

    @Override
    public void onSetPopular(String photoId) {
        // Confirms before calling doSetPopular; the negative button just closes the dialog.
        String message = getString(R.string.label_set_popular_confirm);
        String positive = getActivity().getString(R.string.btn_yes);
        String negative = getActivity().getString(R.string.btn_no);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doSetPopular(photoId);
            }
        }).setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public void turnNotification(final String photoId, final int mute) {
        if (VeldeRexApp.getInstance().getSession() == null) return;

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("id", photoId);
        params.put("mute", mute == 0 ? "1" : "0");

        VolleyRestClientUtils.get(getString(R.string.URL_TURN_NOTIFICATION), "ProfileTimelineTab", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;

                if (JSONUtils.getString(response, "status", "").equals("000")) {
                    ContentValues values = new ContentValues();
                    if (mute == 0) {
                        values.put("mute", "1");
                        showToast(getString(R.string.label_turn_off_your_notification), Toast.LENGTH_SHORT);
                    } else {
                        values.put("mute", "0");
                        showToast(getString(R.string.label_turn_on_your_notification), Toast.LENGTH_SHORT);
                    }

                    VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, values, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, values, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, values, "photoid=?", new String[]{String.valueOf(photoId)});
                }
            }

            // Network and parse failures are ignored: no message, and the cached rows keep their
            // old value.
            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headersProvider, byte[] responseBody) {

            }

            @Override
            public void onJSONError(String message) {

            }
        });
    }

    @Override
    public void turnCommenting(final String photoId, final String allowComment) {
        if (VeldeRexApp.getInstance().getSession() == null) return;

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        params.put("allow_comment", allowComment.equals("0") ? "1" : "0");

        VolleyRestClientUtils.get(getString(R.string.URL_TURN_COMMENT), "ProfileTimelineTab", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;

                if (JSONUtils.getString(response, "status", "").equals("000")) {
                    ContentValues values = new ContentValues();
                    if (allowComment.equals("0")) {
                        values.put("allow_comment", "1");
                        showToast(getString(R.string.label_turn_on_comment));
                    } else {
                        values.put("allow_comment", "0");
                        showToast(getString(R.string.alert_comment_turn_off_message));
                    }

                    VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, values, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, values, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, values, "photoid=?", new String[]{String.valueOf(photoId)});
                }
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headersProvider, byte[] responseBody) {

            }

            @Override
            public void onJSONError(String message) {

            }
        });

    }

    @Override
    public void playVideo(int position) {
        if (videoPlayPosition != -1 && (listFeed.findViewHolderForAdapterPosition(videoPlayPosition) != null)) {
            ((FeedFollowingAdapter.ViewHolder) listFeed.findViewHolderForAdapterPosition(videoPlayPosition)).stopvideo();
        }
        videoPlayPosition = position;
    }

    @Override
    public void pauseVideo() {
        videoPlayPosition = -1;
    }

    @Override
    public void stopVideo() {
        videoPlayPosition = -1;
    }

    public void onReselected() {
        // Scrolls to the top when there are items; does nothing before the view exists or after it
        // is destroyed.
        if (listFeed != null && listFeed.getAdapter().getItemCount() > 0) {
            listFeed.scrollToPosition(0);
        }
    }

    // Upload Pict
    @Override
    public void uploadedPicture(JSONObject result, String userName, String userUserName, String userPhoto, int userId) {
        // Cleared first, so the queue reload that follows can start the next upload.
        isUploading = false;
        try {
            String status = result.getString("status");
            if ("999".equals(status)) {
                String photoid = JSONUtils.getString(result, "photoid", "");

                //status ok with photo ID
                JSONObject obj = new JSONObject();
                // optString falls back to "photo" only when "photo2" is missing, so an empty
                // "photo2" is stored as empty here. The share URL below treats empty the same as
                // missing.
                obj.put("photo", result.optString("photo2", result.getString("photo")));
                obj.put("thumb", result.getString("photo"));
                //insert media
                ContentValues cv = new ContentValues();
                cv.put("_id", result.getString("photoid"));
                cv.put("photoid", photoid);
                cv.put("media", obj.toString());
                // The caption, venue, tags and group come from the queued entry at
                // positionUploading, not from the server response.
                cv.put("title", uploadings.get(positionUploading).getTitle());
                cv.put("camera360", JSONUtils.getString(result, "camera360", ""));
                cv.put("venue", uploadings.get(positionUploading).getVenue());
                cv.put("photo_tags", uploadings.get(positionUploading).getPhotoTags());
                cv.put("groupcol", uploadings.get(positionUploading).getGroupSelected());
                cv.put("username", userUserName);
                cv.put("uploader", userId);
                cv.put("name", userName);
                cv.put("avatar", userPhoto);
                cv.put("is_private", 1);
                VeldeRexApp.getInstance().getContentResolver().insert(Media.CONTENT_URI, cv);

                //Profile update
                ContentValues profilePhotoValue = new ContentValues();
                // The stored count is the value read by the profile loader plus one, and the field
                // keeps that new value for the next upload.
                profilePhotoValue.put("photos", ++countPhoto);
                VeldeRexApp.getInstance().getContentResolver().update(User.CONTENT_URI, profilePhotoValue,
                        "_id=" + VeldeRexApp.getInstance().getSessionTemp().getUserid(),
                        null);

                // save_locked comes from the contest rules JSON of a contest entry; malformed
                // rules or a missing key leave it 0.
                int save_locked = 0;
                if (uploadings.get(positionUploading).getContestId() != 0
                        && !uploadings.get(positionUploading).getContestRules().isEmpty()) {
                    try {
                        JSONObject obj1 = new JSONObject(uploadings.get(positionUploading).getContestRules());
                        if (obj1.has("save_locked")) {
                            save_locked = obj1.getInt("save_locked");
                        }
                    } catch (Exception e) {
                        save_locked = 0;
                    }
                }

                // a locked contest entry must not stay in the gallery
                if (save_locked != 0) {
                    // fileToShare is the gallery copy doUpload made under the picture name, so it
                    // is deleted for a locked contest entry.
                    if (fileToShare != null && fileToShare.exists()) {
                        fileToShare.delete();
                    }
                }

                try {
                    String urlPhoto2;
                    // The share image prefers a non-empty "photo2" and otherwise uses "photo".
                    if (!result.has("photo2") || result.getString("photo2").isEmpty())
                        urlPhoto2 = result.getString("photo");
                    else
                        urlPhoto2 = result.getString("photo2");

                    if (!photoid.isEmpty() && urlPhoto2 != null) {
                        // A contest entry is submitted to its contest instead of being shared to
                        // the selected networks.
                        if (uploadings.get(positionUploading).getContestId() != 0) {
                            doJoinContest(photoid, VeldeRexApp.getInstance().getString(R.string.label_share_photo).toLowerCase(), uploadings.get(positionUploading).getContestTitle(), "Photo");
                        } else {
                            share(photoid, uploadings.get(positionUploading).getTitle(), urlPhoto2, userName, result.getString("photoid"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Deleting the finished queue row changes the LOAD_UPLOADING data. Restarting the
                // loader (while attached) makes setUploadingView rebuild the queue and start the
                // next upload, or hide the panel when the queue is empty.
                if (VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "_id=" + uploadings.get(positionUploading).getId(), null) > 0) {
                    if (isActivityActive()) {
                        getLoaderManager().restartLoader(LOAD_UPLOADING, null, this);
                    }
                }

                //Mixpanel events sent back by the server
                try {
                    // Each entry in the response's "mixpanel" array becomes one "Free MixCredit"
                    // event. Its "property" list is split by the "superProperty" flag. For
                    // example, [{name:a,value:1},{name:b,value:2,superProperty:"true"}] gives
                    // property {a:1} and superProperty {b:2}.
                    JSONArray jsonArray = JSONUtils.getArray(result, "mixpanel", new JSONArray("[]"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject mixpanelEntry = jsonArray.getJSONObject(i);
                        JSONArray jsonproperty = JSONUtils.getArray(mixpanelEntry, "property", new JSONArray("[]"));
                        JSONObject property = new JSONObject();
                        JSONObject superProperty = new JSONObject();

                        boolean hasProperty = false;
                        boolean hasSuperProperty = false;

                        for (int j = 0; j < jsonproperty.length(); j++) {
                            JSONObject jsonobject = jsonproperty.getJSONObject(j);
                            if (JSONUtils.getString(jsonobject, "superProperty", "false").equalsIgnoreCase("true")) {
                                superProperty.put(JSONUtils.getString(jsonobject, "name", ""), JSONUtils.getString(jsonobject, "value", ""));
                                hasSuperProperty = true;
                            } else {
                                property.put(JSONUtils.getString(jsonobject, "name", ""), JSONUtils.getString(jsonobject, "value", ""));
                                hasProperty = true;
                            }
                        }

                        // An object with no entries is passed as null rather than as an empty
                        // object.
                        if (!hasProperty) property = null;
                        if (!hasSuperProperty) superProperty = null;

                        // Events are sent only when the host is MainActivity.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).trackEvent("Free MixCredit", property, superProperty);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                uploadFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploadFailed();
        }
    }

    @Override
    public void uploadedCover(JSONObject result, String userName, String userUserName, String userPhoto, int userId) {
        boolean isUploaded = false;
        String coverId = "";
        try {
            String status = result.getString("status");
            if ("000".equals(status)) {
                isUploaded = true;
                coverId = result.getString("_id");
            } else {
                // A non-"000" status shows the failed-upload controls; a JSON error in the status
                // field leaves isUploaded false without showing them.
                uploadFailed();
                isUploaded = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isUploaded) {
            //video/:api
            List<String> paramName = new ArrayList<>();
            List<String> paramValue = new ArrayList<>();

            paramName.add("devType");
            paramValue.add("2");

            // The session id is added only when a temporary session exists.
            Session sessTemp = VeldeRexApp.getInstance().getSessionTemp();
            if (sessTemp != null) {
                paramName.add("session_id");
                paramValue.add(sessTemp.getSession());
            }

            paramName.add("public");
            paramValue.add(String.valueOf(uploadings.get(positionUploading).getIspublic()));

            paramName.add("title");
            paramValue.add(uploadings.get(positionUploading).getTitle());

            paramName.add("cover_id");
            paramValue.add(coverId);

            paramName.add("gid");
            paramValue.add(uploadings.get(positionUploading).getGid());

            paramName.add("venue");
            paramValue.add(uploadings.get(positionUploading).getVenue());

            paramName.add("video");
            paramValue.add(uploadings.get(positionUploading).getVideo());

            uploadingTask = new UploadingTask(this,
                    paramName,
                    paramValue,
                    "https://api.mediashare.example/video/" + VeldeRexApp.getInstance().getResources().getString(R.string.URL_POST_VIDEO),
                    false, false, true, 50,
                    userName, userUserName, userPhoto, userId, false);

            uploadingTask.execute();
        }
    }

    @Override
    public void uploadedVideo(JSONObject result, String userName, String userUserName, String userPhoto, int userId) {
        isUploading = false;

        try {
            String status = result.getString("status");
            if ("000".equals(status)) {
                //status OK - video uploaded
                AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_VIDEO_POSTED, VeldeRexApp.getInstance().getCountVideos());
                // The server "_id" is used both as the row _id and as photoid, and later as the
                // share id.
                String photoid = JSONUtils.getString(result, "_id", "");
                String photo = result.getString("cover");
                String thumb = result.getString("thumbnail");
                String title = result.getString("title");
                String video = result.getString("video");
                String venue = result.getString("venue");

                //insert media
                JSONObject obj = new JSONObject();
                obj.put("photo", photo);
                obj.put("thumb", thumb);
                obj.put("video", video);
                // Width and height come from the queued entry and are stored in the media JSON
                // next to the server URLs.
                obj.put("width", uploadings.get(positionUploading).getWidth());
                obj.put("height", uploadings.get(positionUploading).getHeight());

                ContentValues cv = new ContentValues();
                cv.put("_id", photoid);
                cv.put("photoid", photoid);
                cv.put("media", obj.toString());
                cv.put("title", title);
                cv.put("venue", venue);
                cv.put("username", userUserName);
                cv.put("uploader", userId);
                cv.put("name", userName);
                cv.put("avatar", userPhoto);
                cv.put("groupcol", uploadings.get(positionUploading).getGroupSelected());
                cv.put("is_private", 1);

                VeldeRexApp.getInstance().getContentResolver().insert(Media.CONTENT_URI, cv);

                // update picture to gallery
                int save_locked = 0;
                if (uploadings.get(positionUploading).getContestId() != 0
                        && !uploadings.get(positionUploading).getContestRules().isEmpty()) {
                    try {
                        JSONObject obj1 = new JSONObject(uploadings.get(positionUploading).getContestRules());
                        if (obj1.has("save_locked")) {
                            save_locked = obj1.getInt("save_locked");
                        }
                    } catch (Exception e) {
                        save_locked = 0;
                    }
                }

                // Unlike uploadedPicture, which deletes a copy, here a copy is made only when
                // saving is not locked.
                if (save_locked == 0) {
                    // The name has second resolution, so two saves within the same second target
                    // the same file.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "IMG_" + timeStamp + ".jpg";

                    Context context = VeldeRexApp.getInstance().getApplicationContext();
                    File mediaStorageDir = Utils.getPictureDir(context);
                    File freePic = new File(mediaStorageDir, imageFileName);
                    try {
                        // The queued "image" path (the cover) is copied, and the media scanner is
                        // told about the new file so gallery apps can list it.
                        Utils.copyFile(new File(uploadings.get(positionUploading).getImage()), freePic);
                        MediaScannerConnection.scanFile(context, new String[]{freePic.toString()}, null, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(context, getString(R.string.alert_err_failed_to_save), Toast.LENGTH_SHORT).show();
                    }
                }

                try {
                    String urlCover;
                    // A missing or empty "cover" leaves urlCover null, and shareFB then shares
                    // without an image URL.
                    if (!result.has("cover") || result.getString("cover").isEmpty()) {
                        urlCover = null;
                    } else {
                        urlCover = result.getString("cover");
                    }

                    if (!photoid.isEmpty()) {
                        if (uploadings.get(positionUploading).getContestId() != 0) {
                            doJoinContest(photoid, VeldeRexApp.getInstance().getString(R.string.label_share_video).toLowerCase(), uploadings.get(positionUploading).getContestTitle(), "Video");
                        } else {
                            // The share link and the tracking id both use the server id; a null
                            // urlCover is passed through to shareFB.
                            share(photoid, uploadings.get(positionUploading).getTitle(), urlCover, userName, photoid);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "_id=" + uploadings.get(positionUploading).getId(), null) > 0) {
                    if (isActivityActive()) {
                        getLoaderManager().restartLoader(LOAD_UPLOADING, null, this);
                    }
                }
            } else {
                // Among failing statuses, only "010" shows the failed-upload controls; others
                // leave the panel as it is, with isUploading already false.
                if ("010".equals(status)) {
                    uploadFailed();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploadFailed();
        }
    }

    @Override
    public void onProgress(int progress) {
        if (uploadingProgress != null) {
            uploadingProgress.setProgress(progress);
        }
    }

    @Override
    public void uploadFailed() {
        if (uploadingProgress != null) {
            uploadingProgress.setVisibility(View.GONE);
            uploadingClose.setVisibility(View.VISIBLE);
            uploadingReload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the queue from the cursor, shows the upload panel and thumbnails, and calls
     * doUpload. With the cursor ordered newest first, the last index is the oldest row: ids 7, 5,
     * 3 give positionUploading 2, so id 3 is uploaded and shown large while 7 and 5 appear in the
     * strip.
     */
    private void setUploadingView(Cursor cursor) {
        uploadings.clear();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow fails when the queue table lacks any of these columns, so the
            // column names must match the DoUpload schema.
            Uploading uploading = new Uploading(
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
            );
            uploadings.add(uploading);
        }

        if (uploadings.size() > 0) {
            // The strip of waiting items is shown only when at least two are queued, and its old
            // thumbnails are removed before new ones are added.
            if (uploadings.size() < 2) {
                toUpload.setVisibility(View.GONE);
            } else {
                toUpload.setVisibility(View.VISIBLE);
                toUpload.removeAllViews();
            }
            uploadingContainer.setVisibility(View.VISIBLE);
            uploadingProgress.setVisibility(View.VISIBLE);
            uploadingClose.setVisibility(View.GONE);
            uploadingReload.setVisibility(View.GONE);
            // The bar resumes from the app-wide upload progress, so a panel rebuilt mid-upload
            // shows where that upload stands.
            uploadingProgress.setProgress(VeldeRexApp.getInstance().getProgressUpload());
            for (int i = 0; i < uploadings.size(); i++) {
                Bitmap bm = null;

                try {
                    ImageUtils iu = new ImageUtils(getContext());
                    // Thumbnails target 80 dp (160 px at density 2.0). The sample size from
                    // ImageUtils shrinks the decode, and a failed decode just leaves the image
                    // empty.
                    int thumbSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, VeldeRexApp.getInstance().getResources().getDisplayMetrics()));
                    int sampleSize = iu.calculateBitmapSampleSize(uploadings.get(i).getImage(), thumbSize, thumbSize, 1);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    bm = BitmapFactory.decodeFile(uploadings.get(i).getImage(), options);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (i == uploadings.size() - 1) {
                    // Also sets the index the upload callbacks use, to the last entry.
                    positionUploading = uploadings.size() - 1;
                    if (bm != null)
                        uploadingPhoto.setImageBitmap(bm);
                } else {
                    View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_to_upload, toUpload, false);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.img_container);
                    if (bm != null)
                        imageView.setImageBitmap(bm);

                    toUpload.addView(itemView);
                }
            }

            //start upload
            doUpload();
        } else {
            // An empty queue hides both the panel and the strip.
            toUpload.setVisibility(View.GONE);
            uploadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the upload of the entry at positionUploading, but only when the app-wide upload
     * progress is 0; otherwise it returns without doing anything. Photos go to the photo endpoint
     * and report to uploadedPicture; videos send their cover first and report to uploadedCover.
     */
    private void doUpload() {
        if (VeldeRexApp.getInstance().getProgressUpload() == 0) {
            List<String> paramName = new ArrayList<>();
            List<String> paramValue = new ArrayList<>();

            paramName.add("devType");
            paramValue.add("2");

            paramName.add("session_id");
            // Reads the temporary session; onActivityCreated starts the queue loader only when it
            // exists.
            paramValue.add(VeldeRexApp.getInstance().getSessionTemp().getSession());

            paramName.add("ncc");
            paramValue.add(VeldeRexApp.getISO3Country());

            paramName.add("mcc");
            paramValue.add(String.valueOf(VeldeRexApp.sMCC));

            paramName.add("mnc");
            paramValue.add(String.valueOf(VeldeRexApp.sMNC));

            paramName.add("lat");
            paramValue.add(String.valueOf(VeldeRexApp.getLastLat()));

            paramName.add("lon");
            paramValue.add(String.valueOf(VeldeRexApp.getLastLon()));

            paramName.add("gid");
            paramValue.add(uploadings.get(positionUploading).getGid());

            String mediaType = "";
            boolean hasVenue;
            ContentValues cv = new ContentValues();
            cv.put("isuploading", 1);
            // Marks the row as in progress; the close button deletes queued rows by this flag.
            VeldeRexApp.getInstance().getContentResolver().update(DoUpload.CONTENT_URI, cv, "_id=" + uploadings.get(positionUploading).getId(), null);
            // An entry with a null or empty video path is treated as a photo.
            if (uploadings.get(positionUploading).getVideo() == null || uploadings.get(positionUploading).getVideo().isEmpty()) {
                //photo
                paramName.add("public");
                paramValue.add(String.valueOf(uploadings.get(positionUploading).getIspublic()));

                paramName.add("frameid");
                paramValue.add(uploadings.get(positionUploading).getFrameid());

                paramName.add("camera360");
                paramValue.add(String.valueOf(uploadings.get(positionUploading).getCamera360()));

                paramName.add("patternid");
                paramValue.add("0");

                paramName.add("title");
                paramValue.add(uploadings.get(positionUploading).getTitle());

                // Contest, venue and tag fields are sent only when set.
                if (uploadings.get(positionUploading).getContestId() != 0) {
                    paramName.add("contestcategoryid");
                    paramValue.add(String.valueOf(uploadings.get(positionUploading).getContestId()));
                }

                if (!uploadings.get(positionUploading).getVenue().isEmpty()) {
                    paramName.add("venue");
                    paramValue.add(uploadings.get(positionUploading).getVenue());
                    hasVenue = true;
                } else {
                    hasVenue = false;
                }

                if (!uploadings.get(positionUploading).getPhotoTags().isEmpty()) {
                    paramName.add("photo_tags");
                    paramValue.add(uploadings.get(positionUploading).getPhotoTags());
                }

                paramName.add("pic");
                paramValue.add(uploadings.get(positionUploading).getImage());

                isUploading = true;
                uploadingTask = new UploadingTask(this,
                        paramName,
                        paramValue,
                        "https://api.mediashare.example/api-v75/" + VeldeRexApp.getInstance().getResources().getString(R.string.URL_UPLOAD_PHOTO),
                        false, true, false, 0, VeldeRexApp.getInstance().getSessionTemp().getName(),
                        VeldeRexApp.getInstance().getSessionTemp().getUsername(),
                        VeldeRexApp.getInstance().getSessionTemp().getAvatar(),
                        VeldeRexApp.getInstance().getSessionTemp().getUserid(), false);

                uploadingTask.execute();


                isVideoToShare = false;
                Context context = VeldeRexApp.getInstance().getApplicationContext();
                File mediaStorageDir = Utils.getPictureDir(context);

                // A copy of the image is written to the picture folder under the entry's picture
                // name. It is the file offered to Instagram, and uploadedPicture deletes it for
                // locked contest entries.
                fileToShare = new File(mediaStorageDir, uploadings.get(positionUploading).getPictureName());
                try {
                    Utils.copyFile(new File(uploadings.get(positionUploading).getImage()), fileToShare);
                    MediaScannerConnection.scanFile(context, new String[]{fileToShare.toString()}, null, null);
                } catch (IOException e) {
                    // A failed copy is reported to Crashlytics and the upload continues.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

                mediaType = "Photo";

                hasVenue = !uploadings.get(positionUploading).getVenue().isEmpty();

            } else {
                //video
                paramName.add("cover");
                // For a video the first request carries the cover image; the video itself is
                // posted later by uploadedCover.
                paramValue.add(uploadings.get(positionUploading).getImage());

                isUploading = true;
                uploadingTask = new UploadingTask(this, paramName, paramValue,
                        "https://api.mediashare.example/api-v75/" + VeldeRexApp.getInstance().getResources().getString(R.string.URL_UPLOAD_VIDEO), true,
                        false, false, 0, VeldeRexApp.getInstance().getSessionTemp().getName(),
                        VeldeRexApp.getInstance().getSessionTemp().getUsername(),
                        VeldeRexApp.getInstance().getSessionTemp().getAvatar(),
                        VeldeRexApp.getInstance().getSessionTemp().getUserid(), false);
                uploadingTask.execute();


                // For video, the original video file is what gets shared, and no gallery copy is
                // made here.
                isVideoToShare = true;
                fileToShare = new File(uploadings.get(positionUploading).getVideo());
                mediaType = "Video";
                hasVenue = true;
            }

            // The Instagram prompt is shown right after the task starts, without waiting for the
            // upload to finish.
            if (uploadings.get(positionUploading).isIgClicked()) {
                if (fileToShare != null) {
                    shareInstagram();
                }
            }

            try {
                JSONObject event = new JSONObject();
                event.put("Caption used?", uploadings.get(positionUploading).getTitle());

                // Collects hashtags from the caption, e.g. "Sunset #beach #sea!" gives "#beach,
                // #sea!"; the trailing ", " is removed when any were found.
                String pattern = "#(\\S+)";
                Pattern r = Pattern.compile(pattern);
                // Now create matcher object.
                Matcher m = r.matcher(uploadings.get(positionUploading).getTitle());
                String hashtags = "";
                while (m.find()) {
                    hashtags += "#" + m.group(1) + ", ";
                }
                if (hashtags.length() > 0)
                    hashtags = hashtags.substring(0, hashtags.length() - 2);

                event.put("Hastags used", hashtags);
                // True only when the entry has a non-empty venue; for video hasVenue is always
                // true, so the venue alone decides.
                event.put("Location tagged?", uploadings.get(positionUploading).getVenue() != null && !uploadings.get(positionUploading).getVenue().isEmpty() && hasVenue);

                // Lists the selected networks joined by ", ", e.g. "Facebook, Twitter", after
                // removing the trailing separator.
                String shareNet = "";
                if (uploadings.get(positionUploading).isFbClicked()) {
                    shareNet += "Facebook, ";
                }
                if (uploadings.get(positionUploading).isTwClicked()) {
                    shareNet += "Twitter, ";
                }
                if (uploadings.get(positionUploading).isPathClicked()) {
                    shareNet += "Path, ";
                }
                if (uploadings.get(positionUploading).isIgClicked()) {
                    shareNet += "Instagram, ";
                }

                if (shareNet.length() > 0)
                    shareNet = shareNet.substring(0, shareNet.length() - 2);
                event.put("Share Network", shareNet);
                event.put("Media Type", mediaType);
                event.put("Filter", uploadings.get(positionUploading).getFilter());
                event.put("Sticker ID", uploadings.get(positionUploading).getStickerId());
                event.put("Frame ID", uploadings.get(positionUploading).getFrameid());
                event.put("Editing Tools", uploadings.get(positionUploading).getEditingTools());
                event.put("Background Pattern", uploadings.get(positionUploading).getBgPattern());
                event.put("Fit to Screen", uploadings.get(positionUploading).getAspectRatio());

                JSONObject profileProperties = new JSONObject();
                String dateUpload = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
                profileProperties.put("Date of Last Upload", dateUpload);
                int uploadCount = VeldeRexApp.getInstance().getUploadCount();
                profileProperties.put("Upload Count", uploadCount);

                // The upload event is sent only when the host is SingleFragmentToolbarActivity.
                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Upload", event, profileProperties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submits the uploaded post to the contest of the current queue entry, with its optional
     * inputs and answer, location and device id. On any status except "022" it records completion
     * and shows the joined toast; network or JSON errors show an error dialog.
     */
    private void doJoinContest(String photoId, String fromContestString, final String contestName, final String mediaType) {
        RequestParams params = new RequestParams();
        params.put("photoid", photoId);
        params.put("contestcategoryid", uploadings.get(positionUploading).getContestId());
        params.put("isClick", 1);

        if (uploadings.get(positionUploading).getContest1() != null)
            params.put("input1", uploadings.get(positionUploading).getContest1());
        if (uploadings.get(positionUploading).getContest2() != null)
            params.put("input2", uploadings.get(positionUploading).getContest2());
        if (uploadings.get(positionUploading).getContestQuestionnaireAnswer() != null)
            params.put("answer", uploadings.get(positionUploading).getContestQuestionnaireAnswer());

        // Coordinates go through Float.valueOf, so the stored values are converted to Float before
        // sending.
        params.put("lat", Float.valueOf(VeldeRexApp.getLastLat()));
        params.put("lon", Float.valueOf(VeldeRexApp.getLastLon()));
        params.put("devId", VeldeRexApp.sDeviceId);

        try {
            JSONObject content = new JSONObject();
            content.put("Media Type", mediaType);
            content.put("Contest", uploadings.get(positionUploading).getContestTitle());

            JSONObject profileProperties = new JSONObject();
            String dateContest = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
            profileProperties.put("Date of Last Contest", dateContest);

            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Contest", content, profileProperties);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getResources().getString(R.string.URL_JOIN_CONTEST),
                params,
                true,
                false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if (!"022".equals(response.getString("status"))) {
                                AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_CONTESTS_COMPLETED, VeldeRexApp.getInstance().getCountContest());
                                AnalyticsParams analyticsParams = new AnalyticsParams();
                                analyticsParams.put("Event Name", "Submit for Contest");
                                analyticsParams.put("Completed", "Yes");
                                analyticsParams.put("Content Type", mediaType);
                                analyticsParams.put("Contest", contestName);
                                AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_CUSTOM, null);
                                // The toast uses the application context, so it can show even if
                                // the fragment's activity is gone; getString here still reads
                                // through the fragment.
                                Toast.makeText(VeldeRexApp.getInstance(),
                                        String.format(getString(R.string.alert_join_contest_succeeded), fromContestString, contestName),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onJSONError(String errorMessage) {
                        showAlertDialog(R.string.alert_title_error, R.string.alert_status_message_11);
                    }

                    @Override
                    public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {
                        showAlertDialog(R.string.alert_title_error, R.string.alert_status_message_11);
                    }
                });
    }

    /**
     * Builds the public link from the Base64 of the id's UTF-8 bytes without line breaks (id "123"
     * gives "MTIz"). It then shares to each network flagged on the current queue entry.
     */
    private void share(String id, String description, String photo, String title, String photoID) {
        String url = null;
        try {
            byte[] data = id.getBytes("UTF-8");
            String basePath = Base64.encodeToString(data, Base64.NO_WRAP);
            url = "http://mediashare.example/a/" + basePath;

            if (uploadings.get(positionUploading).isFbClicked()) {
                shareFB(id, description, photo, title, photoID, url);
            }

            if (uploadings.get(positionUploading).isTwClicked()) {
                shareTwitter(description, url, title, id);
            }

            if (uploadings.get(positionUploading).isPathClicked()) {
                sharePath(id);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a link directly through ShareApi with the temporary session user's name as title. On
     * success it reports the share through postShare with the Facebook network id; cancel is
     * ignored and errors show a toast.
     */
    private void shareFB(final String id, String description, String photo, String title, String photoID, String url) {
        if (uploadings.get(positionUploading).isFbClicked()) {
            AnalyticsUtils.trackEvent("Share", title + " - " + photoID, "Facebook");

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .setContentTitle(VeldeRexApp.getInstance().getSessionTemp().getName())
                    .setImageUrl(photo != null ? Uri.parse(photo) : null)
                    .setContentDescription(description)
                    .build();

            ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (!isActivityActive()) return;
                    postShare(VeldeRexApp.getInstance().getResources().getInteger(R.integer.SOS_MED_FACEBOOK), id);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                    Toast.makeText(getActivity(), getFormattedString(R.string.title_share_failed, R.string.label_facebook), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Posts a status made of the caption and link. A caption longer than 139 minus the link length
     * is cut: with a 30-char link and a 120-char caption, 120 > 109, so 105 chars + "... " + the
     * link gives 139 chars.
     */
    private void shareTwitter(String description, String url, String title, String photoID) {
        if (uploadings.get(positionUploading).isTwClicked()) {
            AnalyticsUtils.trackEvent("Share", title + " - " + photoID, "Twitter");

            String tweet;
            if (description.length() > (139 - url.length()))
                tweet = description.substring(0, (140 - url.length() - 5)) + "... " + url;
            else
                tweet = description + " " + url;

            TwitterCore.getInstance().getApiClient().getStatusesService()
                    .update(tweet, null, null, null, null, null, null, null, null).enqueue(new Callback<com.twitter.sdk.android.core.models.Tweet>() {
                @Override
                public void success(Result<com.twitter.sdk.android.core.models.Tweet> result) {
                    // A successful tweet is reported through postShare with the Twitter network id
                    // and the post id.
                    postShare(VeldeRexApp.getInstance().getResources().getInteger(R.integer.SOS_MED_TWITTER), photoID);
                }

                @Override
                public void failure(TwitterException exception) {
                    Toast.makeText(getActivity(), getFormattedString(R.string.title_share_failed, R.string.label_twitter), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends the temporary session and post id to an external endpoint; every response is ignored.
     */
    private void sharePath(String photoId) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSessionTemp().getSession());
        params.put("photoid", photoId);

        VolleyRestClientUtils.postEksternal(VeldeRexApp.getInstance().getString(R.string.URL_PATH_AUTH),
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {

                    }

                    @Override
                    public void onJSONError(String errorMessage) {

                    }
                });
    }

    /**
     * Does nothing unless Instagram has a launch intent on the device. Otherwise it asks for
     * confirmation with id 0, and onConfirmedClicked sends fileToShare on confirmation.
     */
    private void shareInstagram() {
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (intent != null) {
            String title = VeldeRexApp.getInstance().getString(R.string.alert_title_share_instagram);
            String message = VeldeRexApp.getInstance().getString(R.string.alert_message_share_instagram);
            showConfirmDialog(title, message, 0, R.string.btn_confirm_share_instagram, R.string.dismiss, false);
        }
    }

    /**
     * Tells the server the post was shared on the given network; failures are ignored.
     */
    private void postShare(int sosmedId, String photoId) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSessionTemp().getSession());
        params.put("photoid", photoId);
        params.put("sosmed_id", sosmedId);
        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getString(R.string.URL_POST_PUSH_NOTIF), params, false, false, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(String errorMessage, int responseCode, Map<String, String> headersProvider, byte[] responseBody) {
            }

            @Override
            public void onJSONError(String errorMessage) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == uploadingReload) {
            uploadingProgress.setVisibility(View.VISIBLE);
            uploadingClose.setVisibility(View.GONE);
            uploadingReload.setVisibility(View.GONE);
            doUpload();
        } else if (view == uploadingClose) {
            isUploading = false;
            VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "isuploading=? AND isfeedupload=?", new String[]{"1", "1"});
        }
    }

    @Override
    public void onConfirmedClicked(int confirmid) {
        if (confirmid == 0) {
            Intent feedIntent = new Intent();
            feedIntent.setAction(Intent.ACTION_SEND);
            feedIntent.setPackage("com.instagram.android");

            try {
                feedIntent.putExtra(Intent.EXTRA_STREAM, Utils.getShareUri(fileToShare));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isVideoToShare) {
                feedIntent.setType("video/*");
            } else {
                feedIntent.setType("image/*");
            }
            startActivity(feedIntent);
        }
    }

    @Override
    public void onNotConfirmedClicked(int confirmid) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        super.clearRecyclerView();
        listFeed.getRecycledViewPool().clear();
        // Runs before uploadingContainer is set to null, since it needs the view.
        uploadingContainer.removeAllViews();
        listFeed = null;
        feedFollowingAdapter = null;
        progressBarMain = null;
        text = null;
        toUpload = null;
        uploadingContainer = null;
        uploadingPhoto = null;
        uploadingProgress = null;
        uploadingClose = null;
        uploadingReload = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_LOGIN_LIKE:
                    onLikeClicked(photoId, unLike, likeCount);
                    break;
                case REQ_LOGIN_SHARE:
                    // A share replay with no stored post id is dropped.
                    if (photoIdShare == null)
                        break;
                    onShareClicked(photoIdShare, photo, title, video, name);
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
