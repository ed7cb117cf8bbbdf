/*
 * Shows one group's page in a WebView inside a nested scroll view, and for the "feeds" type also
 * uploads the group's queued photos and videos and displays their progress. onCreate starts two
 * loaders: one reads the group's pending upload rows, the other reads its join-request count.
 * onLoadFinished fills the uploadings queue and hands its head to doUpload. UploadingTask reports
 * back through the UploadingCallback methods, which share the result to the chosen networks or
 * submit it to a contest, refresh the post in the page through JavaScript and delete the finished
 * rows. The page and the fragment also talk through injected JavaScript variables, scroll events
 * and two broadcast receivers that run scripts or reload the page.
 */
package com.velderex.mobile.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.velderex.mobile.BuildConfig;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.UploadingCallback;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.Uploading;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.ImageUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.UploadingTask;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as loader callback, click listener, upload callback and confirmation-dialog listener, so
 * every one of those events comes back to this one instance and its shared fields.
 */
public class GroupDetailWebviewFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, UploadingCallback, DialogFragmentConfirmation.ConfirmListener {

    private WebView webView;
    private NestedScrollView scrollView;
    private ProgressBar progressBar;
    private RelativeLayout uploadingContainer;
    private ImageView uploadingPhoto;
    private ProgressBar uploadingProgress;
    private ImageButton uploadingClose, uploadingReload;
    private RelativeLayout requestContaier;
    private TextView txtRequest;

    private RelativeLayout container;
    private ImageView imageError;
    private TextView descError1, descError2, descError3;

    /**
     * Copied from the arguments in onCreate; url is both the first page loaded and the reference
     * the error handlers compare failing requests against.
     */
    private String url, type, groupId;
    private boolean isAdmin;
    /**
     * Join-request count read by loader 1 and shown only to admins by updateNotifRequest.
     */
    private int request_count = 0;
    /**
     * Pending uploads ordered by row id; index 0 is always the item being uploaded, and the
     * callbacks remove it only after a successful upload.
     */
    private List<Uploading> uploadings = new ArrayList<>();
    /**
     * True while a task started by doUpload is running; onLoadFinished ignores upload-queue
     * reloads while it is set, so the queue head cannot be swapped mid-upload.
     */
    private boolean isUploading = false;
    private UploadingTask uploadingTask;
    /**
     * Sent with the initial load and with every refresh; it carries the session header only if a
     * session existed when the view was created.
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();
    /**
     * Filled in onPause and restored in onViewCreated, so a recreated view shows the saved page
     * state instead of loading url again.
     */
    private Bundle webViewBundle;
    /**
     * Page zoom factor used to convert native pixels to page pixels; starts at 1 and never becomes
     * zero because setWebviewScale ignores zero.
     */
    private float webviewScale = 1.0f;
    /**
     * "1" means the group is flagged as having new feeds; the first scroll clears the flag in the
     * database and then here.
     */
    private String newFeeds = "0";
    private boolean isResume = true;
    /**
     * Describe the media the Instagram share intent sends: for a video the video file itself, for
     * a photo the copy placed in the pictures folder.
     */
    private boolean isVideoToShare;
    private File fileToShare;

    /**
     * Packs every value into the argument bundle, which onCreate reads back, so the values survive
     * the fragment being recreated.
     */
    public static GroupDetailWebviewFragment newInstance(String url, boolean admin, String type, String groupId, String newFeeds){
        GroupDetailWebviewFragment fm = new GroupDetailWebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("admin", admin);
        bundle.putString("type", type);
        bundle.putString("groupId", groupId);
        bundle.putString("newFeeds", newFeeds);
        fm.setArguments(bundle);
        return fm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString("url");
        isAdmin = getArguments().getBoolean("admin", false);
        type = getArguments().getString("type");
        groupId = getArguments().getString("groupId");
        newFeeds = getArguments().getString("newFeeds");

        // Loaders start only for the "feeds" type, so upload handling and the request badge are
        // live only on that page; the comparison throws if no type was passed.
        if (type.toLowerCase().equals("feeds")){
            getLoaderManager().initLoader(0, null, this);
            getLoaderManager().initLoader(1, null, this);
        }
        isResume = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131492968, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webview);
        scrollView = view.findViewById(R.id.nestedScrollView);
        progressBar = view.findViewById(R.id.progressBar);
        uploadingContainer = view.findViewById(R.id.uploadingContainer);
        requestContaier = view.findViewById(R.id.requestContainer);
        txtRequest = view.findViewById(R.id.txtRequest);
        uploadingPhoto = view.findViewById(R.id.uploadingPhoto);
        uploadingProgress = view.findViewById(R.id.uploadingProgress);
        uploadingClose = view.findViewById(R.id.uploadingClose);
        uploadingReload = view.findViewById(R.id.uploadingReload);
        container = view.findViewById(R.id.container);
        imageError = view.findViewById(R.id.page_not_found_image);
        descError1 = view.findViewById(R.id.description_page_not_found1);
        descError2 = view.findViewById(R.id.description_page_not_found2);
        descError3 = view.findViewById(R.id.description_page_not_found3);

        // Sizes the error image as a square one third of the display width, for example 360 by 360
        // px on a display 1080 px wide.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageError.getLayoutParams();
        params.width = VeldeRexApp.sDisplayWidth / 3;
        params.height = VeldeRexApp.sDisplayWidth / 3;

        requestContaier.setOnClickListener(this);
        uploadingClose.setOnClickListener(this);
        uploadingReload.setOnClickListener(this);

        // The session header is added only when a session exists; without it, pages load with no
        // session header.
        if (VeldeRexApp.getInstance().getSession() != null) {
            extraHeaders.put("VELDEREX_SESS", VeldeRexApp.getInstance().getSession().getSession());
        }
        Utils.settingWebview(webView.getSettings(), getActivity());
        webView.setWebViewClient(new WebClient());

        // Shows JavaScript alerts as short toasts and confirms them at once, so the page script
        // continues without waiting for a dialog.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                showToast(message, Toast.LENGTH_SHORT);
                result.confirm();
                return true;
            }
        });

        // Remote debugging of page content is turned on only for debug builds on KitKat or later,
        // where the API exists.
        if (BuildConfig.BUILD_TYPE.equals("debug") && Build.VERSION.SDK_INT >= Build.VERSION_CODES
                .KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // scale used to convert native scroll offsets for the page
        setWebviewScale(webView.getScale());
        // Every native scroll is forwarded to the page as a dispatched scrollEvent whose scrollY
        // is in page units; for example scrollY 300 at scale 1.5 sends 200.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int scrollOffY = scrollY;
                if (webviewScale != 0f) {
                    scrollOffY = (int) (scrollOffY / webviewScale);
                }
                callJavaScript("scrollEvent.scrollY = " + scrollOffY + ";" +
                    " window.dispatchEvent(scrollEvent);");

                // Clears the group's new-feeds flag on the first scroll; the local value changes
                // only if a row was updated, so a failed update is retried on the next scroll.
                if (newFeeds.equals("1")) {
                    ContentValues values = new ContentValues();
                    values.put("new_feeds", "0");
                    int count = VeldeRexApp.getInstance().getContentResolver().update(Group.CONTENT_URI, values, "groupid=?", new String[]{groupId});

                    if (count > 0) {
                        newFeeds = "0";
                    }
                }
            }
        });

        // With no saved state this is the first view, so the page is fetched with the session
        // header; otherwise the state saved in onPause is restored.
        if (webViewBundle == null) {
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.restoreState(webViewBundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The scripts come from the app's own screens only, so their broadcast stays inside it.
            IntentFilter jsFilter = new IntentFilter("com.velderex.group.UPDATE_JS");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(jsUpdateReceiver, jsFilter);

            // Unlike the script receiver, this one is registered on the context itself rather than
            // the local broadcast manager; either broadcast makes the page run a script or reload.
            IntentFilter refreshFilter = new IntentFilter("com.velderex.group.REFRESH_WEBVIEW");
            getContext().registerReceiver(webviewRefreshReceiver, refreshFilter);
        } catch (Exception e) {
            Log.e("GroupDetailWebview", "Exception:" + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics for screen views are sent only for the feeds page, and the event with
        // properties only when the host is a SingleFragmentToolbarActivity.
        if(type != null && type.equalsIgnoreCase("feeds")) {
            AnalyticsUtils.trackPage("Group Timeline");
            AnalyticsUtils.tagScreen(getActivity(), "Group Timeline");

            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("Screen Name", "Group Home");
                    properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", properties, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        webView.onResume();
    }

    /**
     * The badge shows only for admins with a positive count, for example "3 request" when
     * request_count is 3; otherwise it is hidden.
     */
    private void updateNotifRequest(){
        if (!isAdmin || request_count <= 0) {
            requestContaier.setVisibility(View.GONE);
        } else {
            requestContaier.setVisibility(View.VISIBLE);
            txtRequest.setText(request_count + " request");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id){
            case 0:
                String selection = "currentgroupid=? AND isfeedupload=?";
                String[] selectionArgs = new String[]{groupId, "0"};
                String sortOrder = "doupload._id ASC";
                loader = new CursorLoader(getActivity(), DoUpload.CONTENT_URI, new String[]{"*"}, selection, selectionArgs, sortOrder);
                break;
            case 1:
                String[] projection = new String[]{"request_count"};
                String groupSelection = "groupid=?";
                String[] groupSelectionArgs = new String[]{groupId};

                loader = new CursorLoader(getActivity(), Group.CONTENT_URI, projection, groupSelection, groupSelectionArgs, null);

                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            // A reload delivered while an upload runs is ignored; otherwise the queue is rebuilt
            // from the cursor, which is rewound first because a loader can deliver the same cursor
            // more than once.
            if (!isUploading) {
                uploadings.clear();
                cursor.moveToPosition(-1);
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

                // With pending items, the panel resets to its progress state, starts at the
                // app-wide group upload progress, shows an 80 dp thumbnail of the head item and
                // calls doUpload. With none, the panel is hidden.
                if (uploadings.size() > 0){
                    uploadingContainer.setVisibility(View.VISIBLE);
                    uploadingProgress.setVisibility(View.VISIBLE);
                    uploadingClose.setVisibility(View.GONE);
                    uploadingReload.setVisibility(View.GONE);
                    uploadingProgress.setProgress(VeldeRexApp.getInstance().getProgressUploadGroup());
                    Uploading uploading = uploadings.get(0);
                    // set photo uploading
                    try{
                        ImageUtils imageUtils = new ImageUtils(getContext());
                        // The sample size is computed for an 80 dp target, so the thumbnail is
                        // decoded at reduced resolution rather than at full size; decoding
                        // failures only leave the thumbnail unset.
                        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, VeldeRexApp.getInstance().getResources().getDisplayMetrics()));
                        int inSampleSize = imageUtils.calculateBitmapSampleSize(uploading.getImage(), px, px, 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = inSampleSize;
                        Bitmap bmp = BitmapFactory.decodeFile(uploading.getImage(), options);
                        uploadingPhoto.setImageBitmap(bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doUpload();
                } else {
                    uploadingContainer.setVisibility(View.GONE);
                }
            }
        } else if (loader.getId() == 1) {
            // A missing group row counts as zero requests, which hides the badge.
            if (cursor.getCount() > 0 && cursor.moveToFirst()){
                request_count = cursor.getInt(cursor.getColumnIndex("request_count"));
            } else {
                request_count = 0;
            }
            updateNotifRequest();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh bundle is saved on every pause so the next onViewCreated restores the latest
        // page state.
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
        webView.onPause();
        isResume = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(jsUpdateReceiver);
            getContext().unregisterReceiver(webviewRefreshReceiver);
        } catch (Exception e) {
            Log.e("GroupDetailWebview", "Exception:" + e.getMessage());
        }
    }

    /**
     * The confirmation dialog opens only if the Instagram package has a launch intent; confirming
     * with id 0 leads to onConfirmedClicked, which sends fileToShare.
     */
    private void shareInstagram() {
        PackageManager pm = getActivity().getPackageManager();
        boolean appInstalled;
        Intent instagramShareIntent = pm.getLaunchIntentForPackage("com.instagram.android");
        if (instagramShareIntent == null) {
            appInstalled = false;
        } else {
            appInstalled = true;
        }
        if (appInstalled) {
            showConfirmDialog(VeldeRexApp.getInstance().getString(2131756060), VeldeRexApp.getInstance().getString(2131756062), 0, 2131755852, 2131755261, false);
        }
    }

    /**
     * Builds the contest entry from the queue head, so it must run before the head is removed; the
     * optional inputs and questionnaire answer are sent only when not null.
     */
    private void doJoinContest(final String photoId, final String postName, final String contestTitle, final String eventName) {
        RequestParams rp = new RequestParams();
        rp.put("photoid", photoId);
        rp.put("contestcategoryid", uploadings.get(0).getContestId());
        rp.put("isClick", 1);

        if (uploadings.get(0).getContest1() != null) {
            rp.put("input1", uploadings.get(0).getContest1());
        }
        if (uploadings.get(0).getContest2() != null) {
            rp.put("input2", uploadings.get(0).getContest2());
        }
        if (uploadings.get(0).getContestQuestionnaireAnswer() != null) {
            rp.put("answer", uploadings.get(0).getContestQuestionnaireAnswer());
        }
        rp.put("lat", VeldeRexApp.getLastLat());
        rp.put("lon", VeldeRexApp.getLastLon());
        rp.put("devId", VeldeRexApp.sDeviceId);

        try {
            JSONObject params = new JSONObject();
            params.put("Media Type", eventName);
            params.put("Contest", uploadings.get(0).getContestTitle());

            JSONObject superProperties = new JSONObject();
            // Records the submission day as month/day/year as a super property alongside the
            // contest event.
            superProperties.put("Date of Last Contest", new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime()));

            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Contest", params, superProperties);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getResources().getString(2131755107), rp, true, false, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Status "022" skips the analytics and the confirmation toast; any other
                    // status is treated as accepted, and request or parse errors show the alert
                    // dialog.
                    if (!"022".equals(response.getString("status"))) {
                        AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_CONTESTS_COMPLETED,
                                                       VeldeRexApp.getInstance().getCountContest());

                        AnalyticsParams analyticsParams = new AnalyticsParams();
                        analyticsParams.put("Event Name", "Submit for Contest");
                        analyticsParams.put("Completed", "Yes");
                        analyticsParams.put("Content Type", "Photo");
                        analyticsParams.put("Contest", contestTitle);
                        AnalyticsUtils.tagEvent(analyticsParams,
                                                AnalyticsUtils.EVENT_CUSTOM, null);


                        Toast.makeText(VeldeRexApp.getInstance(), String.format(getString(2131756089),
                                postName, contestTitle), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String errorMsg) {
                showAlertDialog(2131755489, 2131755490);
            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] throwable) {
                showAlertDialog(2131755489, 2131755490);
            }
        });
    }

    /**
     * Each network flag on the queue head is checked on its own, so one upload can go to several
     * networks; the share link ends in the Base64 of the photo id's UTF-8 bytes without line
     * breaks, for example "123" gives "MTIz".
     */
    private void share(String idPhoto, String title, String photos, String eventName, String name) {
        String shareUrl = null;
        try {
            shareUrl = "http://photoshare.example/a/" + Base64.encodeToString(idPhoto.getBytes("UTF-8"), Base64.NO_WRAP);

            if (uploadings.get(0).isFbClicked()) {
                shareFB(idPhoto, title, photos, eventName, name, shareUrl);
            }

            if (uploadings.get(0).isTwClicked()) {
                shareTwitter(title, shareUrl, eventName, idPhoto);
            }

            if (uploadings.get(0).isPathClicked()) {
                sharePath(idPhoto);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The share title is the session user's name and the description is the caption; the image is
     * set only when a photo URL was given.
     */
    private void shareFB(String idPhoto, String title, String photos, String eventName, String name, String shareUrl) {
        if (uploadings.get(0).isFbClicked()) {
            AnalyticsUtils.trackEvent("Share", eventName + " - " + name, "Facebook");

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .setContentTitle(VeldeRexApp.getInstance().getSession().getName())
                    .setImageUrl(photos != null ? Uri.parse(photos) : null)
                    .setContentDescription(title)
                    .build();
            ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // A success that arrives after the activity is gone is not reported to the
                    // server.
                    if (!isActivityActive())
                        return;

                    postShare(VeldeRexApp.getInstance().getResources().getInteger(2131361798), idPhoto);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    Toast.makeText(getActivity(), getFormattedString(2131755514, 2131755523), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Tweets are kept to 139 characters or fewer: for example with a 40-character link, a title
     * over 99 characters is cut to 95, then "... " and the link are added, totalling 139.
     */
    private void shareTwitter(String title, String shareUrl, String eventName, String idPhoto) {
        if (uploadings.get(0).isTwClicked()) {
            AnalyticsUtils.trackEvent("Share", eventName + " - " + idPhoto, "Twitter");

            String tweetToShare = "";
            if (title.length() > 139 - shareUrl.length())
                tweetToShare = title.substring(0, 140 - shareUrl.length() - 5) + "... " + shareUrl;
            else
                tweetToShare = title + " " + shareUrl;
            TwitterCore.getInstance().getApiClient().getStatusesService().update(tweetToShare, null, null, null, null, null, null, null, null).enqueue(new Callback<com.twitter.sdk.android.core.models.Tweet>() {
                @Override
                public void success(Result<com.twitter.sdk.android.core.models.Tweet> result) {
                    postShare(VeldeRexApp.getInstance().getResources().getInteger(2131361803), idPhoto);
                }

                @Override
                public void failure(TwitterException e) {
                    Toast.makeText(getActivity(), getFormattedString(2131755514, 2131756150), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Posts the session and photo id to an external endpoint; every response is ignored.
     */
    private void sharePath(String idPhoto) {
        RequestParams rpShare = new RequestParams();
        rpShare.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        rpShare.put("photoid", idPhoto);
        VolleyRestClientUtils.postEksternal(VeldeRexApp.getInstance().getString(2131755082), rpShare, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onJSONError(String errorMsg) {

            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] throwable) {

            }
        });
    }

    /**
     * Tells the server which network the photo was shared to; the network id comes from an integer
     * resource chosen by the caller, and responses are ignored.
     */
    private void postShare(final int sosmedId, final String idPhoto){
        RequestParams rp = new RequestParams();
        rp.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        rp.put("photoid", idPhoto);
        rp.put("sosmed_id", sosmedId);

        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getString(2131755100), rp, false, false, new JsonHttpResponseHandler() {
            @Override
            public void onJSONError(String errorMsg) {

            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] throwable) {

            }
        });
    }

    /**
     * Works on the queue head and runs only while the app-wide group upload progress is zero;
     * otherwise it returns without starting a task.
     */
    private void doUpload(){
        final Uploading uload = uploadings.get(0);
        if (VeldeRexApp.getInstance().getProgressUploadGroup() == 0) {
            List<String> paramKeys = new ArrayList<>();
            List<Object> paramValues = new ArrayList<>();

            // common params
            String devType = "2";
            paramKeys.add("devType");
            paramValues.add(devType);

            Session session = VeldeRexApp.getInstance().getSession();
            if (session != null) {
                paramKeys.add("session_id");
                paramValues.add(session.getSession());
            }

            paramKeys.add("ncc");
            paramValues.add(VeldeRexApp.getISO3Country());
            paramKeys.add("mcc");
            paramValues.add(String.valueOf(VeldeRexApp.sMCC));
            paramKeys.add("mnc");
            paramValues.add(String.valueOf(VeldeRexApp.sMNC));
            paramKeys.add("lat");
            paramValues.add(String.valueOf(VeldeRexApp.getLastLat()));
            paramKeys.add("lon");
            paramValues.add(String.valueOf(VeldeRexApp.getLastLon()));
            if (uload.getGid() != null && !uload.getGid().isEmpty()) {
                paramKeys.add("gid");
                paramValues.add(uload.getGid());
            }

            // The row is marked isuploading=1 before the task runs, which is the flag the later
            // delete statements match on.
            isUploading = true;
            ContentValues values = new ContentValues();
            values.put("isuploading", 1);
            String selection = "_id=?";
            String[] selectionArgs = new String[]{String.valueOf(uload.getId())};
            VeldeRexApp.getInstance().getContentResolver().update(DoUpload.CONTENT_URI, values, selection, selectionArgs);

            String eventName;
            boolean isVenueTagged = true;
            // A non-empty video path picks the video flow, which first sends the cover image with
            // the video details; otherwise the photo flow sends the picture with frame, caption,
            // venue and tags.
            if (uload.getVideo() != null && !uload.getVideo().isEmpty()) {
                // video
                paramKeys.add("isyoyo");
                paramValues.add(uload.getIsYoyo());
                paramKeys.add("cover");
                paramValues.add(uload.getImage());

                isUploading = true;
                uploadingTask = new UploadingTask(this, paramKeys, paramValues, "http://api.photoshare.example/api-v75/" +
                        VeldeRexApp.getInstance().getResources().getString(2131755116), true, false, false, 0,
                        VeldeRexApp.getInstance().getSession().getName(),
                        VeldeRexApp.getInstance().getSession().getUsername(),
                        VeldeRexApp.getInstance().getSession().getAvatar(),
                        VeldeRexApp.getInstance().getSession().getUserid(),
                        true);
                uploadingTask.execute();

                isVideoToShare = true;
                fileToShare = new File(uload.getVideo());

                eventName = "Video";
            } else {
                paramKeys.add("frameid");
                paramValues.add(uload.getFrameid());
                paramKeys.add("patternid");
                // patternid is always sent as "0", whatever the queued row holds.
                paramValues.add("0");
                paramKeys.add("title");
                paramValues.add(uload.getTitle());
                // Venue and tags go only when non-empty, so the server never gets empty values for
                // them.
                if (!uload.getVenue().isEmpty()) {
                    paramKeys.add("venue");
                    paramValues.add(uload.getVenue());
                }
                if (!uload.getPhotoTags().isEmpty()) {
                    paramKeys.add("photo_tags");
                    paramValues.add(uload.getPhotoTags());
                }
                paramKeys.add("pic");
                paramValues.add(uload.getImage());

                uploadingTask = new UploadingTask(this, paramKeys, paramValues,
                        "http://api.photoshare.example/api-v75/" + VeldeRexApp.getInstance().getResources().getString(2131755078),
                        false, true, false, 0,
                        VeldeRexApp.getInstance().getSession().getName(),
                        VeldeRexApp.getInstance().getSession().getUsername(),
                        VeldeRexApp.getInstance().getSession().getAvatar(),
                        VeldeRexApp.getInstance().getSession().getUserid(),
                        true);
                uploadingTask.execute();

                isVideoToShare = false;

                // The photo is copied into the pictures folder under its stored name and scanned
                // so it appears in the media store; a failed copy is logged and the upload
                // continues.
                File picturesDir = Utils.getPictureDir(VeldeRexApp.getInstance().getApplicationContext());
                fileToShare = new File(picturesDir, uload.getPictureName());

                // scan file in the MediaStore
                try {
                    Utils.copyFile(new File(uload.getImage()), fileToShare);
                    MediaScannerConnection.scanFile(VeldeRexApp.getInstance().getApplicationContext(), new String[]{fileToShare.toString()}, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                eventName = "Photo";
            }

            // The Instagram prompt appears right after the task starts, before the upload result
            // is known.
            if (uload.isIgClicked() && fileToShare != null) {
                shareInstagram();
            }

            try {
                JSONObject properties = new JSONObject();
                properties.put("Caption used?", uload.getTitle());
                String hashtags = "";
                // Gathers every "#word" in the caption as a comma list, for example "Sun #beach
                // #fun" gives "#beach, #fun"; the trailing ", " is trimmed.
                Pattern MY_PATTERN = Pattern.compile("#(\\S+)");
                Matcher mat = MY_PATTERN.matcher(uload.getTitle());
                while (mat.find()) {
                    hashtags += "#" + mat.group(1) + ", ";
                }
                if (hashtags.length() > 0)
                    hashtags = hashtags.substring(0, hashtags.length() - 2);
                properties.put("Hastags used", hashtags);
                // Because isVenueTagged is always true, this reports true exactly when a non-empty
                // venue was given.
                properties.put("Location tagged?", uload.getVenue() != null && !uload.getVenue().isEmpty() ? isVenueTagged : false);

                // Lists the chosen networks in a fixed order, for example Facebook and Instagram
                // give "Facebook, Instagram".
                String shareNetwork = "";
                if (uload.isFbClicked())
                    shareNetwork += "Facebook, ";
                if (uload.isTwClicked())
                    shareNetwork += "Twitter, ";
                if (uload.isPathClicked())
                    shareNetwork += "Path, ";
                if (uload.isIgClicked())
                    shareNetwork += "Instagram, ";
                if (shareNetwork.length() > 0)
                    shareNetwork = shareNetwork.substring(0, shareNetwork.length() - 2);
                properties.put("Share Network", shareNetwork);

                properties.put("Media Type", eventName);

                // filter, sticker, frame, group ID, editing tool, background pattern, fit to screen
                properties.put("Filter", uload.getFilter());
                properties.put("Sticker ID", uload.getStickerId());
                properties.put("Frame ID", uload.getFrameid());
                properties.put("Group ID", groupId);
                properties.put("Editing Tools", uload.getEditingTools());
                properties.put("Background Pattern", uload.getBgPattern());
                properties.put("Fit to Screen", uload.getAspectRatio());

                JSONObject superProperties = new JSONObject();
                superProperties.put("Date of Last Upload", new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime()));
                superProperties.put("Upload Count", VeldeRexApp.getInstance().getUploadCount());

                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Upload", properties, superProperties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void uploadedPicture(JSONObject object, String eventName, String name, String username, int userid) {
        // Cleared before the activity check so that the next queue reload is processed even if
        // this result is dropped.
        isUploading = false;
        if (!isActivityActive()) return;

        try {
            if ("999".equals(object.getString("status"))) {
                boolean isPhotoLocked = false;
                // Contest rules are parsed as JSON; a nonzero save_locked removes the copy placed
                // in the pictures folder, and unparsable rules count as unlocked.
                if (uploadings.get(0).getContestId() != 0 && !uploadings.get(0).getContestRules().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(uploadings.get(0).getContestRules());
                        if (json.has("save_locked")) {
                            isPhotoLocked = json.getInt("save_locked") == 0 ? false : true;
                        }
                    } catch (Exception e) {
                        isPhotoLocked = false;
                    }
                }
                if (isPhotoLocked && fileToShare != null && fileToShare.exists()) {
                    fileToShare.delete();
                }

                try {
                    final String idPhoto = object.getString("photoid");
                    // Prefers a non-empty photo2 URL and otherwise uses photo for the shared
                    // image.
                    final String photos = object.has("photo2") && !object.getString("photo2").isEmpty() ? object.getString("photo2") : object.getString("photo");
                    if (idPhoto != null && photos != null) {
                        // Contest uploads are submitted to the contest instead of being shared to
                        // networks.
                        if (uploadings.get(0).getContestId() != 0) {
                            doJoinContest(idPhoto, VeldeRexApp.getInstance().getString(2131755904).toLowerCase(), uploadings.get(0).getContestTitle(), "Photo");
                        } else {
                            share(idPhoto, uploadings.get(0).getTitle(), photos, eventName, object.getString("photoid"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // update js
                String feedsId = JSONUtils.getString(object, "feeds_id", "");

                // When the server returns a feeds id, the page's doRefresh function is called with
                // it to update that post.
                if (feedsId != null && !feedsId.isEmpty()) {
                    callJavaScript("doRefresh(\"post\", \"" + feedsId + "\")");
                }

                // Deletes every in-progress non-feed row of this group and then drops the queue
                // head, so the rows and the list stay in step.
                VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI,
                                                                    "isfeedupload =? AND isuploading =? AND currentgroupid =?",
                                                                    new String[]{"0", "1", groupId});
                uploadings.remove(0);

                // mixpanel benefit event
                JSONArray arrMixpanelObject = JSONUtils.getArray(object, "mixpanel", new JSONArray("[]"));
                JSONObject json;

                // Each server-sent entry under "mixpanel" becomes one event: properties whose
                // superProperty is "true" (any case) go to the super set, the rest to the normal
                // set, and an empty set is passed as null.
                for (int i = 0; i < arrMixpanelObject.length(); i++) {
                    json = arrMixpanelObject.getJSONObject(i);
                    JSONArray arrPropertyObject = JSONUtils.getArray(json, "property", new JSONArray("[]"));
                    JSONObject jsonValue;

                    boolean isPropertySuperProperty = false;
                    JSONObject param = new JSONObject();
                    boolean paramContain = false;

                    JSONObject superParam = new JSONObject();
                    boolean superParamContain = false;

                    for (int j = 0; j < arrPropertyObject.length(); j++) {
                        jsonValue = arrPropertyObject.getJSONObject(j);
                        isPropertySuperProperty = JSONUtils.getString(jsonValue, "superProperty", "false").equalsIgnoreCase("true") ? true : false;

                        if (isPropertySuperProperty) {
                            superParam.put(JSONUtils.getString(jsonValue, "name", ""), JSONUtils.getString(jsonValue, "value", ""));
                            superParamContain = true;
                        } else {
                            param.put(JSONUtils.getString(jsonValue, "name", ""), JSONUtils.getString(jsonValue, "value", ""));
                            paramContain = true;
                        }
                    }

                    if (!paramContain)
                        param = null;
                    if (!superParamContain)
                        superParam = null;

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).trackEvent("Free MixCredit", param, superParam);
                    }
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
    public void uploadedCover(JSONObject object, final String eventName, String name, String username, final int userid) {
        String _id = "";
        boolean success = false;

        try {
            if ("000".equals(object.getString("status"))) {
                success = true;
                _id = object.getString("_id");
            } else {
                uploadFailed();
                success = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (success) {
            List<String> paramKeys = new ArrayList<>();
            List<Object> paramValues = new ArrayList<>();

            // common params
            String devType = "2";
            paramKeys.add("devType");
            paramValues.add(devType);

            Session session = VeldeRexApp.getInstance().getSession();
            if (session != null) {
                paramKeys.add("session_id");
                paramValues.add(session.getSession());
            }

            // Every field of the video request comes from the queue head, so the head must stay in
            // place until uploadedVideo finishes.
            paramKeys.add("gid");
            paramValues.add(uploadings.get(0).getGid());
            paramKeys.add("title");
            paramValues.add(uploadings.get(0).getTitle());
            paramKeys.add("cover_id");
            paramValues.add(_id);
            paramKeys.add("isyoyo");
            paramValues.add(uploadings.get(0).getIsYoyo());
            paramKeys.add("venue");
            paramValues.add(uploadings.get(0).getVenue());
            paramKeys.add("video");
            paramValues.add(uploadings.get(0).getVideo());

            uploadingTask = new UploadingTask(this, paramKeys, paramValues, "http://api.photoshare.example/video/" +
                    VeldeRexApp.getInstance().getResources().getString(2131755117), false, false, true, 50,
                    eventName,
                    name,
                    username,
                    userid,
                    true);
            uploadingTask.execute();
        }
    }

    @Override
    public void uploadedVideo(JSONObject object, final String eventName, String name, String username, final int userid) {
        // Unlike uploadedPicture, this returns before clearing isUploading when the activity is
        // gone.
        if (!isActivityActive()) return;

        isUploading = false;

        try {
            String strStatus = object.getString("status");
            // "000" means the video is stored; "010" shows the retry buttons; any other status
            // changes nothing beyond clearing isUploading.
            if ("000".equals(strStatus)) {
                AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_VIDEO_POSTED,
                        VeldeRexApp.getInstance().getCountVideos());

                final String idPhoto = object.getString("_id");
                String photo = null;

                boolean isPhotoLocked = false;
                if (uploadings.get(0).getContestId() != 0 && !uploadings.get(0).getContestRules().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(uploadings.get(0).getContestRules());
                        if (json.has("save_locked")) {
                            isPhotoLocked = json.getInt("save_locked") == 0 ? false : true;
                        }
                    } catch (Exception e) {
                        isPhotoLocked = false;
                    }
                }

                // Unless the contest locks saving, the cover image is copied into the pictures
                // folder under IMG_ plus a yyyyMMdd_HHmmss timestamp and scanned into the media
                // store, with a toast if the copy fails.
                if (!isPhotoLocked) {
                    String dateFormat = "yyyyMMdd_HHmmss";
                    String timeStamp = new SimpleDateFormat(dateFormat).format(new Date());
                    String imageFileName = "IMG_" + timeStamp + ".jpg";

                    Context context = VeldeRexApp.getInstance().getApplicationContext();

                    File picturesDir = Utils.getPictureDir(context);
                    File file = new File(picturesDir, imageFileName);

                    // scan file in the MediaStore
                    try {
                        Utils.copyFile(new File(uploadings.get(0).getImage()), file);
                        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(context, getString(2131755543), Toast.LENGTH_SHORT).show();
                    }
                }

                try {
                    // The cover URL is shared when present and non-empty, otherwise no image is
                    // attached; a blank _id skips both contest entry and sharing.
                    photo = object.has("cover") && !object.getString("cover").isEmpty() ? object.getString("cover") : null;
                    if (idPhoto != null && !idPhoto.isEmpty()) {
                        if (uploadings.get(0).getContestId() != 0) {
                            doJoinContest(idPhoto, VeldeRexApp.getInstance().getString(2131756174).toLowerCase(), uploadings.get(0).getContestTitle(), "Video");
                        } else {
                            share(idPhoto, uploadings.get(0).getTitle(), photo, eventName, idPhoto);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Removes the in-progress rows and the queue head, as in the photo flow, after the
                // page refresh has been requested.
                VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI,
                        "isfeedupload =? AND isuploading =? AND currentgroupid =?",
                        new String[]{"0", "1", groupId});

                // update js
                String feedsId = JSONUtils.getString(object, "feeds_id", "");

                if (feedsId != null && !feedsId.isEmpty()) {
                    callJavaScript("doRefresh(\"post\", \"" + feedsId + "\")");
                }

                uploadings.remove(0);
            } else if ("010".equals(strStatus)) {
                uploadFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            uploadFailed();
        }
    }

    @Override
    public void onProgress(int progress) {
        uploadingProgress.setProgress(progress);
    }

    /**
     * Switches the panel from progress to the close and reload buttons; the queue head stays, so
     * reload can try it again.
     */
    @Override
    public void uploadFailed() {
        uploadingProgress.setVisibility(View.GONE);
        uploadingClose.setVisibility(View.VISIBLE);
        uploadingReload.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfirmedClicked(int id) {
        // Id 0 is the Instagram prompt; the stream URI comes from fileToShare and the MIME type
        // follows isVideoToShare. A failure to build the URI is logged and the intent is still
        // started.
        if (id == 0) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.instagram.android");

            try {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getShareUri(fileToShare));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isVideoToShare) {
                shareIntent.setType("video/*");
            } else {
                shareIntent.setType("image/*");
            }

            startActivity(shareIntent);
        }
    }

    @Override
    public void onNotConfirmedClicked(int id) {

    }

    @Override
    public void onClick(View view) {
        // The request badge assumes the host is a SingleFragmentToolbarActivity; reload restores
        // the progress state and reruns doUpload on the same head, and close clears isUploading
        // and deletes the group's in-progress rows.
        if (view == requestContaier){
            ((SingleFragmentToolbarActivity) getActivity()).openGroupRequest(groupId);
        } else if (view == uploadingReload) {
            uploadingProgress.setVisibility(View.VISIBLE);
            uploadingClose.setVisibility(View.GONE);
            uploadingReload.setVisibility(View.GONE);
            doUpload();
        } else if (view == uploadingClose) {
            isUploading = false;
            VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI,
                                                                "isfeedupload =? AND isuploading =? AND currentgroupid =?",
                                                                new String[]{"0", "1", groupId});
        }
    }

    /*
     * WebViewClient
     */

    class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            // send window height to website
            int windowHeight = Math.round(scrollView.getHeight() / webviewScale);
            String jsWindowHeight = "androidWindowHeight=" + windowHeight + ";";
            callJavaScript(jsWindowHeight);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from navigating itself; this newer overload and the
            // older one below both use load.
            load(request.getUrl().toString());
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            load(url);
            return true;
        }

        /**
         * Links with the velderex scheme are handled inside the app; every other link opens in a
         * separate WebViewActivity.
         */
        private void load(String url) {
            // intercept velderex url scheme
            String urlScheme = Uri.parse(url).getScheme();
            if (urlScheme.equalsIgnoreCase("velderex")) {
                Utils.handleUriVelderexScheme(Uri.parse(url), getActivity());
            } else {
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // When the page starting is the empty marker page loaded by the error handlers, the
            // progress bar and error views are left as they are so the error stays visible.
            if(url == null || !url.contains("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>")){
                progressBar.setVisibility(View.VISIBLE);
                imageError.setVisibility(View.GONE);
                descError1.setVisibility(View.GONE);
                descError2.setVisibility(View.GONE);
                descError3.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            // send window height to website
            int windowHeight = Math.round(scrollView.getHeight() / webviewScale);
            // Declares the variable as the page starts, while onPageFinished later assigns it
            // again with the current height.
            String jsWindowHeight = "var androidWindowHeight=" + windowHeight + ";";
            callJavaScript(jsWindowHeight);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the request, so a page with a certificate problem does not
            // load.
            handler.cancel();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Here url is the fragment's field, so only a failure of the page this fragment loaded
            // shows the error; failures of its other resources are ignored.
            if(url != null && url.equals(request.getUrl().toString())){
                imageError.setVisibility(View.VISIBLE);
                descError1.setVisibility(View.VISIBLE);
                descError2.setVisibility(View.VISIBLE);
                descError3.setVisibility(View.VISIBLE);
                //clear webview
                webView.loadData("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>", "", "");
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            imageError.setVisibility(View.VISIBLE);
            descError1.setVisibility(View.VISIBLE);
            descError2.setVisibility(View.VISIBLE);
            descError3.setVisibility(View.VISIBLE);
            //clear webview
            webView.loadData("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>", "", "");
            webView.setVisibility(View.GONE);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // HTTP error statuses likewise show the error view only when they come for the
            // fragment's own page.
            if(url != null && url.equals(request.getUrl().toString())){
                imageError.setVisibility(View.VISIBLE);
                descError1.setVisibility(View.VISIBLE);
                descError2.setVisibility(View.VISIBLE);
                descError3.setVisibility(View.VISIBLE);
                //clear webview
                webView.loadData("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>", "", "");
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            setWebviewScale(newScale);
        }
    }

    /**
     * Zero is ignored so that the divisions by webviewScale in the scroll and height code never
     * divide by zero.
     */
    private void setWebviewScale(float scale) {
        if (scale != 0f) {
            webviewScale = scale;
        }
    }

    /**
     * Runs the script with evaluateJavascript on KitKat and later, or as a javascript: URL load on
     * older versions; the result is never read.
     */
    public void callJavaScript(String methodName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(methodName, null);
        } else {
            String call = "javascript:" + methodName;
            webView.loadUrl(call);
        }
    }

    /**
     * Runs the script in the "JS" extra of each broadcast; it is active only between onStart and
     * onStop.
     */
    private BroadcastReceiver jsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _js = intent.getStringExtra("JS");
            callJavaScript(_js);
        }
    };

    /**
     * Reloads the original url with the session headers, dropping whatever page the WebView
     * showed.
     */
    private BroadcastReceiver webviewRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl(url, extraHeaders);
        }
    };
}
