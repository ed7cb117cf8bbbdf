/*
 * Shows one story: the article page in a WebView, a header with the uploader's avatar, name and
 * follow button, like and comment counts, like, comment and share buttons, and an optional banner
 * ad. onCreateView reads the arguments, onViewCreated wires the views and calls loadData, and
 * loadData fetches the story from the server and writes it as a row into a content-provider table.
 * The CursorLoader started in onStart reads that row by photoId, and onLoadFinished copies its
 * columns into fields and views and loads the article link once. Like and follow change local
 * fields and provider rows first, then send the request, and their failure handlers undo the
 * change. When there is no session, share, like and follow first send the user to login, and
 * onActivityResult repeats the action.
 */
package com.velderex.mobile.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Like;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.VeldeRexData;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the loader callback for the story row and as the single click listener for every
 * tappable view, which onClick tells apart by reference.
 */
public class StoryDetailFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    private Toolbar toolbar;
    private ImageView btnLike, btnComment, btnShare;
    /**
     * Table URI made of BASE_CONTENT_URI plus only the first path segment of the argument URI, so
     * it names a whole table and the row is picked by the photoid selection.
     */
    private Uri uri;

    private String name, title;
    /**
     * liked is 1 when the current user likes the story and 0 otherwise, and countLiked mirrors the
     * like_list column; like() toggles both together and failedToLike flips them back.
     */
    private int liked, countLiked, commentCount;
    private ProgressBar progressBar;
    /**
     * subscribed holds "1" or "0" from the cursor; follow() and setIconFollow call equals on it,
     * so they rely on onLoadFinished having run with a row first.
     */
    private String username, subscribed, link, avatar, category, source, articleid;
    private ImageView profile;
    private TextView nameview, subscribe, usernameview, countLike, countComment;

    private long userId, photoId;
    private RelativeLayout adView;

    private WebView webView;
    private CoordinatorLayout container;
    private LinearLayout containerMenu, failedLoad;
    private NestedScrollView scrollView;

    /**
     * Request codes passed to the login screen; onActivityResult maps each back to the action that
     * needed the login.
     */
    private final int REQ_LOGIN_LIKE = 10, REQ_LOGIN_SHARE = 11, REQ_LOGIN_SUBSCRIBE = 12;
    private String photo;
    /**
     * Article links from the relateds column, with spaces encoded as %20 and without duplicates;
     * WebClient opens a URL found here in a separate activity.
     */
    private ArrayList<String> relateds = new ArrayList<String>();
    /**
     * Headers sent with every load of the article link; filled only when a session exists,
     * otherwise the link is loaded with an empty map.
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();
    /**
     * Set by onPageStarted and checked in onLoadFinished, so later cursor deliveries for the same
     * view do not reload the article.
     */
    private boolean haveLoadUrl;

    /**
     * Packs every value into the argument bundle under fixed keys, and onCreateView reads them
     * back with the same keys, so the fragment gets its values back after being recreated.
     */
    public static StoryDetailFragment newInstance(Uri uri, long userId, String name, String title, long photoId, String category, String source, String articleid) {
        StoryDetailFragment instance = new StoryDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putLong("userId", userId);
        args.putString("name", name);
        args.putString("title", title);
        args.putLong("photoId", photoId);
        args.putString("category", category);
        args.putString("source", source);
        args.putString("articleid", articleid);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onStart() {
        // initLoader with id 0 reconnects to an existing loader of that id instead of creating a
        // new one, so returning to the fragment does not start a second query.
        super.onStart();

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uri = getArguments().getParcelable("uri");
        // For example, an argument URI whose path is a table segment followed by an id keeps only
        // the table segment; later code uses the photoId argument to select the row.
        uri = VeldeRexData.BASE_CONTENT_URI.buildUpon().appendPath(uri.getPathSegments().get(0)).build();

        photoId = getArguments().getLong("photoId");
        userId = getArguments().getLong("userId");
        name = getArguments().getString("name");
        title = getArguments().getString("title");
        category = getArguments().getString("category");
        source = getArguments().getString("source");
        articleid = getArguments().getString("articleid");
        // Reset for each new view so the fresh WebView loads the article once the cursor arrives.
        haveLoadUrl = false;
        // The story event is sent only when category, source and article id are all non-empty.
        if (category != null && !category.isEmpty() && source != null && !source.isEmpty() && articleid != null && !articleid.isEmpty()) {
            try {
                JSONObject data = new JSONObject();
                data.put("Category", category);
                data.put("Article ID", articleid);
                data.put("Source", source);
                JSONObject daily = new JSONObject();
                // The daily property holds today's date formatted month/day/year with the default
                // locale.
                daily.put("Articles Read", new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime()));
                // The event goes through the host only when it is a SingleFragmentToolbarActivity;
                // other hosts send nothing.
                if (getActivity() instanceof SingleFragmentToolbarActivity)
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Story", data, daily);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return inflater.inflate(R.layout.fragment_story_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Uses the argument values, since the cursor has not been read yet; the label joins them
        // with dashes as userId-name-title.
        AnalyticsUtils.trackEvent("Story", "Read Article", userId + "-" + name + "-" + title);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        webView = (WebView) view.findViewById(R.id.webview);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        btnLike = (ImageView) view.findViewById(R.id.btnLike);
        btnComment = (ImageView) view.findViewById(R.id.btnComment);
        btnShare = (ImageView) view.findViewById(R.id.btnShare);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        profile = (ImageView) view.findViewById(R.id.profile);
        subscribe = (TextView) view.findViewById(R.id.subscribe);
        nameview = (TextView) view.findViewById(R.id.name);
        usernameview = (TextView) view.findViewById(R.id.username);
        adView = (RelativeLayout) view.findViewById(R.id.adview);

        countLike = (TextView) view.findViewById(R.id.countlike);
        countComment = (TextView) view.findViewById(R.id.countcomment);

        container = (CoordinatorLayout) view.findViewById(R.id.container);
        containerMenu = (LinearLayout) view.findViewById(R.id.container_menu);
        failedLoad = (LinearLayout) view.findViewById(R.id.failedToLoad);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line before, so the three calls below
        // configure that toolbar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.news));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Utils.settingWebview(webView.getSettings(), getActivity());
        // The custom client decides which links stay in this WebView, shows or hides the progress
        // bar and the retry panel, and records haveLoadUrl.
        webView.setWebViewClient(new WebClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // These headers carry the session token, the article id and, on a
        // SingleFragmentToolbarActivity host, the activity's analytics distinct id and its super
        // properties as a JSON string.
        if (VeldeRexApp.getInstance().getSession() != null) {
            extraHeaders.put("VELDEREX_SESS", VeldeRexApp.getInstance().getSession().getSession());
            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                extraHeaders.put("MIXPANEL_ID", ((SingleFragmentToolbarActivity) getActivity()).getMixpanelAPI().getDistinctId());
                extraHeaders.put("MIXPANEL_SU_PROPERTIES", ((SingleFragmentToolbarActivity) getActivity()).getMixpanelAPI().getSuperProperties().toString());
            }
            extraHeaders.put("ARTICLE_ID", articleid);
        }

        // All ten views share this fragment as listener; onClick compares the clicked view against
        // each field.
        btnLike.setOnClickListener(this);
        btnComment.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        subscribe.setOnClickListener(this);
        profile.setOnClickListener(this);
        nameview.setOnClickListener(this);
        usernameview.setOnClickListener(this);
        countLike.setOnClickListener(this);
        countComment.setOnClickListener(this);
        failedLoad.setOnClickListener(this);

        // WebChromeClient reports progress from 0 to 100, so the bar's maximum is set to match.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });
        // Starts the server fetch; the screen is filled from the cursor, not from this response.
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Analytics is sent before like(), so it is recorded even when like() sends the user to
        // login instead.
        if (v == btnLike) {
            try {
                JSONObject data = new JSONObject();
                data.put("Activity", "Like");
                data.put("Number of Activity", VeldeRexApp.getInstance().getNumberActivityStory());
                if (getActivity() instanceof SingleFragmentToolbarActivity)
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Activity", data, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            like();
        } else if (v == btnComment) {
            // Both comment entry points open the same comment screen; the fourth argument is true
            // from the button and false from the count.
            if (getActivity() instanceof FeedCallback) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("Activity", "Comment");
                    data.put("Number of Activity", VeldeRexApp.getInstance().getNumberActivityStory());
                    if (getActivity() instanceof SingleFragmentToolbarActivity)
                        ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Activity", data, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((FeedCallback) getActivity()).onCommentSelected(photoId, username, commentCount, true, avatar, name, photo);
            }
        } else if (v == btnShare) {
            doShare();
        } else if (v == subscribe) {
            // Without a session the user is sent to login with REQ_LOGIN_SUBSCRIBE, and
            // onActivityResult calls follow() on success.
            if (VeldeRexApp.getInstance().getSession() == null) {
                Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SUBSCRIBE);
            } else {
                follow();
            }
        } else if (v == profile || v == nameview || v == usernameview) {
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).onUserSelected(ContentUris.withAppendedId(User.CONTENT_URI, userId), username, name);
            }
        } else if (v == countLike) {
            // Opens the list of likers for this photo id, with false as the third argument.
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).onExpandLikeSelected(Like.CONTENT_URI, String.valueOf(photoId), false);
            }
        } else if (v == countComment) {
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).onCommentSelected(photoId, username, commentCount, false, avatar, name, photo);
            }
        } else if (v == failedLoad) {
            // The retry panel reloads the article link with the same headers; onPageStarted then
            // hides the panel again.
            startRequest = System.currentTimeMillis();
            webView.loadUrl(link, extraHeaders);
        }
    }

    /**
     * Shares only with a session; otherwise login is requested with REQ_LOGIN_SHARE and repeated
     * from onActivityResult. Nothing happens when the host is not a FeedCallback.
     */
    private void doShare() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SHARE);
        } else {
            if (getActivity() instanceof FeedCallback) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("Activity", "Share");
                    data.put("Number of Activity", VeldeRexApp.getInstance().getNumberActivityStory());
                    if (getActivity() instanceof SingleFragmentToolbarActivity)
                        ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Activity", data, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((FeedCallback) getActivity()).onShareClicked(String.valueOf(photoId), photo, title, "", name);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every column of rows in the table from uri whose photoid equals photoId; the id
        // is placed in the selection text, not as a bound argument.
        return new CursorLoader(getActivity(), uri, new String[]{"*"}, "photoid" + "=" + photoId, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is used; an empty cursor leaves all fields and views as they were.
        if (data.moveToFirst()) {
            name = data.getString(data.getColumnIndexOrThrow("name"));
            userId = data.getLong(data.getColumnIndexOrThrow("uploader"));
            title = data.getString(data.getColumnIndexOrThrow("title"));
            liked = data.getInt(data.getColumnIndexOrThrow("is_like"));
            commentCount = data.getInt(data.getColumnIndexOrThrow("comment_list"));
            subscribed = data.getString(data.getColumnIndexOrThrow("subscribed"));
            // The username is passed through Utils.formatUsername before display and before being
            // handed to the comment and profile screens.
            username = Utils.formatUsername(data.getString(data.getColumnIndexOrThrow("username")));

            avatar = data.getString(data.getColumnIndex("avatar"));

            link = data.getString(data.getColumnIndexOrThrow("article_link"));
            if (!link.contains("http")) {
                link = "http://" + link;
            }
            // Loaded only before the first page start, so later cursor deliveries, such as those
            // after like() updates the row, do not reload the article.
            if (!haveLoadUrl) {
                startRequest = System.currentTimeMillis();
                webView.loadUrl(link, extraHeaders);
            }

            // Spaces are encoded so the value can be compared with the URLs that
            // shouldOverrideUrlLoading receives.
            source = data.getString(data.getColumnIndexOrThrow("source")).replaceAll(" ", "%20");

            try {
                // If the media JSON fails to parse, the code jumps to the catch before relateds is
                // cleared, so the previous related links stay in place.
                JSONObject json = new JSONObject(data.getString(data.getColumnIndexOrThrow("media")));
                photo = JSONUtils.getString(json, "photo", "");

                JSONArray array = new JSONArray(data.getString(data.getColumnIndexOrThrow("relateds")));
                relateds.clear();
                for (int i = 0; i < array.length(); i++) {
                    // This local link shadows the field that holds the article URL; only the field
                    // is used for loading.
                    String link = array.getJSONObject(i).getString("link").replaceAll(" ", "%20");
                    if (!relateds.contains(link)) {
                        relateds.add(link);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            usernameview.setText(username);

            // A verified uploader's name gets a green icon drawn as an image span after it.
            boolean verified = data.getString(data.getColumnIndex("verified")).equals("1");
            if (verified) {
                // Three spaces are appended and the span covers the last two, so for a
                // three-letter name the text has length 6 and the icon replaces positions 4 to 6,
                // keeping one plain space before it.
                SpannableStringBuilder ssb = new SpannableStringBuilder(name + "   ");
                Drawable drawable = getActivity().getResources().getDrawable(R.drawable.ic_verified_user_green_18dp);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ssb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), ssb.length() - 2, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                nameview.setText(ssb, TextView.BufferType.SPANNABLE);
            } else {
                nameview.setText(name);
            }

            // Both icons depend on subscribed and liked, which were set just above.
            setIconFollow();
            setIconLike();

            // Glide loads the avatar URL into the round profile view, using CircleTransform for
            // the shape.
            Glide.with(this).load(avatar).transform(new CircleTransform(getActivity())).into(profile);

            // The ads column holds an ad unit id; it is read only when the app allows ads, and an
            // empty value hides the ad container.
            String adsIfAny = "";

            if (VeldeRexApp.getInstance().shouldShowAds()) {
                adsIfAny = data.getString(data.getColumnIndexOrThrow("ads"));
            }

            if (adsIfAny.isEmpty()) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);
                String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                final String deviceId = FileCache.md5(android_id).toUpperCase();
                AdView mAdView = new AdView(getActivity());
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(adsIfAny);

                // The container is cleared first, so each cursor delivery leaves one banner in it
                // instead of stacking a new one.
                adView.removeAllViews();
                adView.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }

            // countLiked is refreshed from the row, so after like() writes like_list the count and
            // the text below stay in step.
            countLiked = data.getInt(data.getColumnIndexOrThrow("like_list"));
            // The counts are shown in bold through Html.fromHtml, for example a row with like_list
            // 5 reads as a bold 5 followed by the likes string.
            countLike.setText(Html.fromHtml("<b>" + countLiked + "</b> " + getString(R.string.likes)));
            countComment.setText(Html.fromHtml("<b>" + commentCount + "</b> " + getString(R.string.comments)));
        }
    }

    /**
     * Toggles following the uploader locally first, then reports it to the server; failures undo
     * the local change.
     */
    private void follow() {
        // Marks the following data for refresh in the app object before anything else is changed.
        VeldeRexApp.getInstance().setRefreshFollowing(1);
        AnalyticsParams data = new AnalyticsParams();
        data.put("Event Name", "Follow");
        data.put("Source", "Story Detail Page");
        data.put("Userid", String.valueOf(userId));
        AnalyticsUtils.tagEvent(data, AnalyticsUtils.EVENT_CUSTOM, null);

        // Flips the flag, so "1" becomes "0" and any other value becomes "1"; the follow action is
        // tracked only in the second case.
        if (subscribed.equals("1")) {
            subscribed = "0";
        } else {
            subscribed = "1";
            AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);
        }
        com.velderex.mobile.utils.RequestParams params = new com.velderex.mobile.utils.RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("followingid", userId);
        // unfollow is always sent as "0"; the new state travels in subscribe.
        params.put("unfollow", "0");
        params.put("subscribe", subscribed);

        // The new flag is written to the uploader's User row and to every row of the uploader in
        // the feed, media and story tables, so other screens show the same state.
        ContentValues cvFollow = new ContentValues();
        cvFollow.put("subscribed", subscribed);
        getActivity().getContentResolver().update(User.CONTENT_URI, cvFollow, "_id" + " = " + userId, null);
        ContentValues feedFollowCv = new ContentValues();
        feedFollowCv.put("subscribed", subscribed);
        getActivity().getContentResolver().update(PopularFeed.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
        getActivity().getContentResolver().update(Media.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
        getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
        getActivity().getContentResolver().update(Story.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
        Utils.updateFollow("0", "0", subscribed, String.valueOf(userId));
        VolleyRestClientUtils.get(getString(R.string.URL_FOLLOW), getClass().getName(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // Statuses "000" and "049" are treated as success; any other status undoes the
                    // change, while a response with no status field only logs the exception and
                    // keeps it.
                    if (!"000".equals(status) && !"049".equals(status)) {
                        failedToFollow();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                failedToFollow();
            }

            @Override
            public void onJSONError(String message) {
                failedToFollow();
            }

            // Does nothing when the activity is gone, leaving the local change in place; otherwise
            // flips subscribed back and rewrites the same tables and Utils.updateFollow call as
            // follow().
            private void failedToFollow() {
                if (!isActivityActive()) {
                    return;
                }
                // After flipping back, "1" means an unfollow failed, so the user stays followed,
                // and "0" means a follow failed; the toast is picked from that case.
                if (subscribed.equals("1")) {
                    subscribed = "0";
                    showToast(getActivity().getResources().getString(R.string.failed_follow), Toast.LENGTH_SHORT);
                } else {
                    subscribed = "1";
                    showToast(getActivity().getResources().getString(R.string.suggest_user_followed), Toast.LENGTH_SHORT);
                }
                ContentValues cvFollow = new ContentValues();
                cvFollow.put("subscribed", subscribed);
                getActivity().getContentResolver().update(User.CONTENT_URI, cvFollow, "_id" + " = " + userId, null);
                ContentValues feedFollowCv = new ContentValues();
                feedFollowCv.put("subscribed", subscribed);
                getActivity().getContentResolver().update(PopularFeed.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
                getActivity().getContentResolver().update(Media.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
                getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
                getActivity().getContentResolver().update(Story.CONTENT_URI, feedFollowCv, "uploader" + " = " + userId, null);
                Utils.updateFollow("0", "0", subscribed, String.valueOf(userId));
            }
        });
    }

    /**
     * Without a session the user is sent to login with REQ_LOGIN_LIKE and the method stops;
     * onActivityResult calls it again on success.
     */
    private void like() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_LIKE);
            return;
        }

        // The like row for the current user on this photo; the same values are inserted again if
        // an unlike fails and has to be undone.
        final ContentValues cvLike = new ContentValues();
        cvLike.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
        cvLike.put("name", VeldeRexApp.getInstance().getSession().getName());
        cvLike.put("avatar", VeldeRexApp.getInstance().getSession().getAvatar());
        cvLike.put("username", "@" + VeldeRexApp.getInstance().getSession().getUsername());
        cvLike.put("photoid", photoId);

        com.velderex.mobile.utils.RequestParams params = new com.velderex.mobile.utils.RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        // The state before the toggle is sent as unlike, so a liked story sends 1 and an unliked
        // one sends 0.
        params.put("unlike", liked);
        // Works on the old state: 0 becomes liked, the count rises by one and a like row is
        // inserted; 1 becomes unliked, the count drops and the user's like row for this photo is
        // deleted. Other values change nothing.
        switch (liked) {
            case 0:
                // meaning is unliked
                liked = 1;
                countLiked++;
                getActivity().getContentResolver().insert(Like.CONTENT_URI, cvLike);
                AnalyticsParams data = new AnalyticsParams();
                data.put("Event Name", "Like");
                data.put("Photoid", String.valueOf(photoId));
                AnalyticsUtils.tagEvent(data, AnalyticsUtils.EVENT_CUSTOM, null);

                break;
            case 1:
                // meaning is liked
                liked = 0;
                countLiked--;
                getActivity().getContentResolver().delete(Like.CONTENT_URI, "userid" + "=" + VeldeRexApp.getInstance().getSession().getUserid() + " AND photoid=?", new String[]{String.valueOf(photoId)});
                break;
            default:
                break;
        }
        // Writes the new state and count to the story row, which is the row the loader reads.
        ContentValues cvMedia = new ContentValues();
        cvMedia.put("is_like", liked);
        cvMedia.put("like_list", countLiked);
        getActivity().getContentResolver().update(Story.CONTENT_URI, cvMedia, "photoid" + " = " + photoId, null);
        setIconLike();

        VolleyRestClientUtils.get(getString(R.string.LIKE), getClass().getName(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {

                // Once the activity is gone, no toast is shown.
                if (!isActivityActive()) {
                    return;
                }

                try {
                    String status = response.getString("status");
                    // On "000" the toast matches the new state held in liked; "009" undoes the
                    // change; any other status leaves the local state without a message.
                    if ("000".equals(status)) {

                        switch (liked) {
                            case 0:
                                //when unliked
                                showToast(getActivity().getResources().getString(R.string.success_dislike), Toast.LENGTH_SHORT);
                                break;
                            case 1:
                                //when like
                                showToast(getActivity().getResources().getString(R.string.success_like), Toast.LENGTH_SHORT);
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
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                failedToLike();
            }

            @Override
            public void onJSONError(String message) {
                failedToLike();
            }

            // reverts the local like state changed before the request
            private void failedToLike() {
                if (!isActivityActive()) {
                    return;
                }
                // liked already holds the new state, so 0 means an unlike failed and is restored
                // to liked with the row inserted again, and 1 means a like failed and is restored
                // to unliked with the row deleted.
                switch (liked) {
                    case 0:
                        // meaning is unliked
                        showToast(getActivity().getResources().getString(R.string.failed_dislike), Toast.LENGTH_SHORT);
                        liked = 1;
                        countLiked++;
                        getActivity().getContentResolver().insert(Like.CONTENT_URI, cvLike);
                        break;
                    case 1:
                        // meaning is liked
                        showToast(getActivity().getResources().getString(R.string.failed_like), Toast.LENGTH_SHORT);
                        liked = 0;
                        countLiked--;
                        getActivity().getContentResolver().delete(Like.CONTENT_URI, "userid" + "=" + VeldeRexApp.getInstance().getSession().getUserid() + " AND photoid=?", new String[]{String.valueOf(photoId)});
                        break;
                    default:
                        break;
                }
                // Writes the restored state and count back to the story row and resets the icon,
                // as like() does.
                ContentValues cvMedia = new ContentValues();
                cvMedia.put("is_like", liked);
                cvMedia.put("like_list", countLiked);
                getActivity().getContentResolver().update(Story.CONTENT_URI, cvMedia, "photoid" + " = " + photoId, null);
                setIconLike();
            }
        });
    }

    private void setIconFollow() {
        // "1" shows the green following style; any other value shows the red follow button.
        if (subscribed.equals("1")) {
            subscribe.setBackgroundResource(R.drawable.button_textbgimage_green);
            subscribe.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_attention));
            subscribe.setText(R.string.following);
        } else {
            subscribe.setBackgroundResource(R.drawable.attention_btn_red);
            subscribe.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            subscribe.setText(R.string.follow);
        }
    }

    private void setIconLike() {
        // Only the value 1 shows the filled icon; anything else shows the outline.
        if (liked == 1) {
            btnLike.setImageResource(R.drawable.ic_liked);
        } else {
            btnLike.setImageResource(R.drawable.ic_like);
        }
    }

    /**
     * Fetches the story from the server and upserts it into the table the loader reads, without
     * touching views itself.
     */
    protected void loadData() {
        final String url = getString(R.string.URL_STORY_PHOTO);
        com.velderex.mobile.utils.RequestParams params = new com.velderex.mobile.utils.RequestParams();
        // The user id is sent only with a session; the row is always 0 and the photo id picks the
        // story.
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
        }
        params.put("row", 0);
        params.put("photoid", photoId);

        VolleyRestClientUtils.get(url, StoryDetailFragment.class.getName(), params, new JsonHttpResponseHandler() {

            int count = 0;

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    final String status = response.getString("status");
                    // Only "000" stores data; the parse and write run on an AsyncTask so the
                    // database work is off the main thread.
                    if ("000".equals(status)) {

                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    ContentValues feeds = Media.fromJSONObjectFeedDetail(response, -1L, true);
                                    // Updates the row whose photoid matches; when no row changes,
                                    // the same values are inserted with _id set to photoId, so the
                                    // first visit creates the row and later visits refresh it.
                                    int updateRow = VeldeRexApp.getInstance().getContentResolver().update(VeldeRexData.BASE_CONTENT_URI.buildUpon().appendPath(uri.getPathSegments().get(0)).build(), feeds, "photoid" + "=" + photoId, null);
                                    if (updateRow <= 0) {
                                        feeds.put("_id", photoId);
                                        VeldeRexApp.getInstance().getContentResolver().insert(VeldeRexData.BASE_CONTENT_URI.buildUpon().appendPath(uri.getPathSegments().get(0)).build(), feeds);
                                    }
                                    // The result is not used, since onPostExecute is empty; parse
                                    // or SQLite errors are only logged.
                                    return true;
                                } catch (SQLiteException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                            }
                        }.execute();

                    } else if ("006".equals(status)) {
                        VeldeRexApp.getInstance().clearSession();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network and JSON failures are ignored; the screen keeps showing whatever row is
            // already stored.
            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {

            }

            @Override
            public void onJSONError(String message) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login repeats the action; cancelling or an unknown code does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_LOGIN_LIKE:
                    like();
                    break;
                case REQ_LOGIN_SHARE:
                    doShare();
                    break;
                case REQ_LOGIN_SUBSCRIBE:
                    follow();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Set to the current time in milliseconds each time the article link is loaded.
     */
    long startRequest = -1;

    /**
     * Handles loading events for the article WebView, switching between the progress bar and the
     * retry panel.
     */
    class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress bar when any page finishes; onPageStarted shows it again for the
            // next load.
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The source link and the related links open in WebViewActivity with an analytics
            // event; other URLs load here without the extra headers. Returning true in every case
            // means the WebView never follows a link by itself.
            if (url.equals(source)) {
                AnalyticsUtils.trackEvent("Story", "Original Article", url);
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
            } else if (relateds.contains(url)) {
                AnalyticsUtils.trackEvent("Story", "Related Article", url);
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // haveLoadUrl is set only when a page starts, so a cursor delivery that arrives before
            // that can still call loadUrl again.
            haveLoadUrl = true;
            progressBar.setVisibility(View.VISIBLE);
            failedLoad.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops the load on any certificate error, so such a page is
            // not shown.
            handler.cancel();
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(view, req, rerr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only a failure of the article link itself, compared ignoring case, shows the
                // retry panel; failed images or scripts on the page do not.
                if (link != null && req.getUrl().toString().equalsIgnoreCase(link)) {
                    failedLoad.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // This older callback shows the retry panel for any failing URL, without comparing it
            // to the article link.
            failedLoad.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An HTTP error status shows the retry panel only when it comes from the article
                // link itself.
                if (link != null && request.getUrl().toString().equalsIgnoreCase(link)) {
                    failedLoad.setVisibility(View.VISIBLE);
                }
            }
        }

    }
}
