/*
 * Shows one group's detail screen: a header with cover, icon and member count, then either a
 * tabbed pager for members or a web preview with a join button for everyone else. Group data moves
 * in a loop. loadData fetches the group from the server and writes it into the Group content
 * provider. A CursorLoader on that row then calls onLoadFinished, which fills the header, picks
 * the layout in switchView and hands the tab list to the pager adapter. A floating menu opens
 * text, picture and video posting; picture and video first pass through a runtime permission flow.
 * A message bar under the Message tab sends text or stickers through the pager's message fragment.
 * Post option callbacks call the server and copy the result into the local feed tables.
 */
package com.velderex.mobile.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.VelderexVideoRecordOrGalleryActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.ReportActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.StickerActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.adapter.AutoCompleteAdapter;
import com.velderex.mobile.adapter.GroupDetailPagerAdapter;
import com.velderex.mobile.callback.BeOurCommunityCallback;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.callback.OptionFeedCallback;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.GroupMember;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.SearchGroup;
import com.velderex.mobile.model.MentionUser;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.FabBehavior;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for app bar offsets, loader results, pull to refresh, clicks,
 * animation events, the login prompt, post options and permission dialogs, so most behavior enters
 * through the overrides below rather than through anonymous listeners.
 */
public class GroupDetailFragment extends DefaultFragment implements AppBarLayout.OnOffsetChangedListener,
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, Animation.AnimationListener, BeOurCommunityCallback, OptionFeedCallback,
        PermissionDialogCallback {
    private final String TAG = "GroupDetailFragment";
    /**
     * Request codes. REQ_PERMISSION tags runtime permission requests and REQ_APP_SETTINGS the
     * system settings screen. The two login codes tell onActivityResult whether to resume a join
     * or a message send after the user logs in. The sticker picker uses the literal 1, which
     * equals REQ_PERMISSION, but those results arrive through a different callback.
     */
    private final int REQ_PERMISSION = 1;
    private final int REQ_APP_SETTINGS = 2;
    private final int REQ_LOGIN_JOIN_GROUP = 11;
    private final int REQ_LOGIN_SEND_MSG = 12;

    private AppBarLayout appBarLayout;
    private ImageView coverView, profile, messageSticker, imageError;
    private TextView countMemberView, inviteView, messageRemove;
    private RelativeLayout failedLoad;
    private Toolbar toolbar;
    private ViewPager pager;
    private Button joinGroup, messageSend;
    private RelativeLayout privateGroup, messageContainer;
    private FloatingActionButton fab, postText, postPicture, postVideo;

    private TextView title;
    private TabLayout tabLayout;
    private WebView webView;
    private NestedScrollView containerJoin;
    private MultiAutoCompleteTextView message;
    private LinearLayout messageStickerContainer;
    private ImageButton messageEmot;
    private AdView admobBannerAd;

    /**
     * Holds the session header sent with every web view page load; filled in onViewCreated only
     * when a session exists, otherwise pages load with no extra headers.
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();
    private ActionBar actionBar;
    private View view;

    /**
     * Compact JSON summary of the group (icon, name, id, type, plus role and group type once a
     * text post starts), passed as the groupID extra to each posting screen. It is filled in
     * onLoadFinished, so it stays empty until the group row first loads.
     */
    private JSONObject objGroup;
    private boolean isAdmin = false;
    private GroupDetailPagerAdapter adapter;
    private AutoCompleteAdapter autComTextAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Tab descriptors rebuilt from the row's tab JSON on every group load and handed to the pager
     * adapter.
     */
    private List<GroupDetailPagerAdapter.GroupDetailContent> contents = new ArrayList<>();
    /**
     * newMessage mirrors the row's new_message column as a string, "1" while unread, and is
     * cleared when the Message tab opens. mStickerId and mStickerUrl hold the sticker chosen for
     * the next message; empty or null means no sticker.
     */
    private String groupId, url_share, urlShare = "", groupName, groupIcon, role, grouptype, newMessage = "0", mStickerUrl = "", mStickerId = "";
    /**
     * isFabOpen tracks the posting menu, isShowProfile whether the header's profile views are
     * shown, and toJoin whether a join request is in flight.
     */
    private boolean isFabOpen, isShowProfile = true, toJoin;
    private Animation fabOpen, fabClose, rotateForward, rotateBackward, viewOpen, viewClose;

    private String urlFeeds = "";
    /**
     * isMember is 1 for a member, 0 for a non-member, and any other value gives switchView's third
     * layout. starAnimation records which caller started the shared viewOpen/viewClose animations.
     * positionTab is the selected pager page.
     */
    private int type, isMember, notifEvent, starAnimation = -1, positionTab;
    /**
     * Values for starAnimation. The animation callbacks change the overlay view's visibility only
     * when the menu, not the app bar, started the animation.
     */
    private final int ANIM_VIEW = 0, ANIM_COVER = 1;
    /**
     * Last non-zero web view scale, used to turn native pixel values into page units for the
     * scripts; it starts at 1 so the first conversions are unscaled.
     */
    private float webviewScale = 1f;

    /**
     * Loader ids; LOAD_GROUP queries the group row and LOAD_MEMBER queries the group's member rows
     * for mention suggestions.
     */
    private final int LOAD_GROUP = 0;
    private final int LOAD_MEMBER = 1;
    private ProgressDialog progress;
    /**
     * openGroup is the onStart timestamp used to time the visit in onPause; the totals are copied
     * from the group row and reported with that timing.
     */
    private long openGroup, totalMember, totalChat, totalPhoto, totalVideo;

    //permission
    private boolean canShowRationale, isAllowPermissionStorage, isAllowPermissionCamera, isAllowPermissionAudio;
    /**
     * ungrantedPermissions is the work list for the current posting action; deniedPermissions
     * collects permissions refused with no rationale allowed, which lead to the settings dialog.
     */
    private Set<String> deniedPermissions, ungrantedPermissions;

    /**
     * Short form for opening a group by id: no share link and no notification event.
     */
    static public GroupDetailFragment newInstance(String groupId, String role, String grouptype) {
        return newInstance(null, groupId, 0, role, grouptype);
    }

    /**
     * Packs the arguments that onCreate reads back. Bundle.getString with a default returns that
     * default for a stored null, so a null share_url becomes an empty url_share, and loadData then
     * sends gid.
     */
    static public GroupDetailFragment newInstance(String share_url, String groupId, int notifEvent, String role, String grouptype) {
        GroupDetailFragment f = new GroupDetailFragment();
        Bundle args = new Bundle();
        args.putString("groupid", groupId);
        args.putInt("notifEvent", notifEvent);
        args.putString("url_share", share_url);
        args.putString("role", role);
        args.putString("grouptype",grouptype);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh instance starts with no rationale flag and empty permission sets.
        super.onCreate(savedInstanceState);

        canShowRationale = false;
        deniedPermissions = new HashSet<>();
        ungrantedPermissions = new HashSet<>();

        // Missing arguments fall back to an empty id, event 0 and an empty share link; loadData
        // sends the id when present and the share link otherwise.
        groupId = getArguments().getString("groupid", "");
        notifEvent = getArguments().getInt("notifEvent", 0);
        url_share = getArguments().getString("url_share", "");
        objGroup = new JSONObject();
        try {
            role = getArguments().getString("role","");
            grouptype = getArguments().getString("grouptype","");
            JSONObject groupDict = new JSONObject();
            groupDict.put("Role",role);
            groupDict.put("Group Type",grouptype);
            groupDict.put("Group ID",groupId);
            groupDict.put("Group Joined",VeldeRexApp.getInstance().groupJoined());
            // The "Group" open event is tracked only when the host is
            // SingleFragmentToolbarActivity; other hosts skip it without error.
            if(getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Group", groupDict,null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader captures groupId when it is created. When the screen opens from a share link
        // with an empty id, this first query matches no row until loadData restarts the loader
        // with the id from the server.
        getLoaderManager().initLoader(LOAD_GROUP, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493028, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fgd_srlayout_activity);

        coverView = (ImageView) view.findViewById(R.id.fgd_iv_cover);
        countMemberView = (TextView) view.findViewById(R.id.fgd_tv_count_member);
        inviteView = (TextView) view.findViewById(R.id.fgd_tv_invite);

        title = (TextView) view.findViewById(R.id.title);
        tabLayout = (TabLayout) view.findViewById(R.id.fgd_tabLayout);

        toolbar = (Toolbar) view.findViewById(R.id.fgd_toolbar);
        pager = (ViewPager) view.findViewById(R.id.fgd_pager);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.fgd_appBarLayout);

        fab = (FloatingActionButton) view.findViewById(R.id.fgd_fab_main);
        postText = (FloatingActionButton) view.findViewById(R.id.fgd_fab_text);
        postPicture = (FloatingActionButton) view.findViewById(R.id.fgd_fab_picture);
        postVideo = (FloatingActionButton) view.findViewById(R.id.fgd_fab_video);
        privateGroup = (RelativeLayout) view.findViewById(R.id.fgd_rl_private);
        joinGroup = (Button) view.findViewById(R.id.fgd_btn_join);
        webView = (WebView) view.findViewById(R.id.fgd_webview);
        profile = (ImageView) view.findViewById(R.id.fgd_iv_profile);
        this.view = view.findViewById(R.id.fgd_view);
        containerJoin = (NestedScrollView) view.findViewById(R.id.fgd_main_join);
        messageContainer = (RelativeLayout) view.findViewById(R.id.container);
        messageEmot = (ImageButton) view.findViewById(R.id.messageEmot);
        messageSend = (Button) view.findViewById(R.id.messageSend);
        messageStickerContainer = (LinearLayout) view.findViewById(R.id.messageStickerContainer);
        messageSticker = (ImageView) view.findViewById(R.id.messageSticker);
        messageRemove = (TextView) view.findViewById(R.id.messageRemove);
        message = (MultiAutoCompleteTextView) view.findViewById(R.id.message);
        // Error image inside the failed-load panel, which the web client shows when the preview
        // page fails.
        imageError = (ImageView) view.findViewById(2131296789);
        failedLoad = (RelativeLayout) view.findViewById(R.id.fgd_fl_failedload);

        // Sizes the error image to a square one third of the display width, for example 360 by 360
        // on a 1080 pixel wide display; the params object is changed before the first layout pass.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageError.getLayoutParams();
        layoutParams.width = VeldeRexApp.sDisplayWidth / 3;
        layoutParams.height = VeldeRexApp.sDisplayWidth / 3;

        // The banner is shown only when ads are enabled; otherwise admobBannerAd stays null, and
        // onResume checks for that before loading an ad.
        if (VeldeRexApp.getInstance().shouldShowAds()) {
            view.findViewById(R.id.fgd_adbanner_rl).setVisibility(View.VISIBLE);
            admobBannerAd = (AdView) view.findViewById(R.id.fgd_adbanner_ad);
        } else {
            view.findViewById(R.id.fgd_adbanner_rl).setVisibility(View.GONE);
        }

        swipeRefreshLayout.setColorSchemeResources(2131099778, 2131099779, 2131099780, 2131099781);
        swipeRefreshLayout.setOnRefreshListener(this);

        appBarLayout.addOnOffsetChangedListener(this);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("");

        // Starts the non-join fetch; its reply updates the provider, and the loader then fills the
        // views bound above.
        loadData(false);

        fabOpen = AnimationUtils.loadAnimation(getActivity(), 2130771992);
        fabClose = AnimationUtils.loadAnimation(getActivity(), 2130771991);
        viewOpen = AnimationUtils.loadAnimation(getActivity(), 2130772011);
        viewClose = AnimationUtils.loadAnimation(getActivity(), 2130772010);
        rotateForward = AnimationUtils.loadAnimation(getActivity(), 2130772002);
        rotateBackward = AnimationUtils.loadAnimation(getActivity(), 2130772001);

        // Only these four animations report back to this fragment; the rotate animations run
        // without callbacks.
        fabOpen.setAnimationListener(this);
        fabClose.setAnimationListener(this);
        viewOpen.setAnimationListener(this);
        viewClose.setAnimationListener(this);

        postText.setOnClickListener(this);
        postPicture.setOnClickListener(this);
        postVideo.setOnClickListener(this);
        fab.setOnClickListener(this);
        joinGroup.setOnClickListener(this);
        messageSend.setOnClickListener(this);
        messageEmot.setOnClickListener(this);
        messageRemove.setOnClickListener(this);
        inviteView.setOnClickListener(this);
        countMemberView.setOnClickListener(this);

        // Non-cancellable dialog shown only around a join; each loadData callback dismisses it if
        // it is still showing.
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(2131755721));
        progress.setCancelable(false);

        if ((VeldeRexApp.getInstance().getSession()) != null) {
            // The session id goes out as a request header on web view loads, which are separate
            // from the RequestParams used for API calls.
            extraHeaders.put("VELDEREX_SESS", VeldeRexApp.getInstance().getSession().getSession());
        }

        Utils.settingWebview(webView.getSettings(),getActivity());
        // Seeds webviewScale from the current scale; setWebviewScale ignores zero, so later
        // divisions never divide by zero.
        setWebviewScale(webView.getScale());

        webView.setWebViewClient(new WebClient());

        // Page alerts become short toasts, and confirm() lets the page's script go on as if the
        // alert was closed.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                showToast(message, Toast.LENGTH_SHORT);
                result.confirm();
                return true;
            }
        });

        containerJoin.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Sends the native scroll offset to the page in page units. For example, scrollY
                // 300 at scale 1.5 becomes 200, which the page's own scrollEvent handler then
                // receives.
                int scrolledY = scrollY;
                if (webviewScale != 0)
                    scrolledY = (int) (scrolledY / webviewScale);

                // Scroll the web view same as your content scroll.
                callJavaScript("scrollEvent.scrollY = " + scrolledY + "; window.dispatchEvent(scrollEvent);");
            }
        });

        adapter = new GroupDetailPagerAdapter(getChildFragmentManager(), getActivity(), groupId);
        pager.setAdapter(adapter);
        // Keeps up to ten pages on each side of the current one alive, so tab fragments and their
        // state survive tab switches.
        pager.setOffscreenPageLimit(10);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                positionTab = position;
                // Matches the exact title "Message"; switchView and animateFAB use the same exact
                // test, while pagerAdapterObserver compares without case.
                if (adapter != null && adapter.getPageTitle(positionTab).equals("Message")) {
                    CoordinatorLayout.LayoutParams floatingActionButtonLp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                    floatingActionButtonLp.setBehavior(null);
                    // On the Message tab the FAB loses its scroll behavior and hides, unless the
                    // menu is open; animateFAB hides it once the menu closes. The app bar
                    // collapses to make room for the message bar.
                    if (!isFabOpen) fab.hide();
                    messageContainer.setVisibility(View.VISIBLE);
                    appBarLayout.setExpanded(false);

                    // Opening the messages clears the unread flag in the provider; the local copy
                    // changes only when a row was updated, so a missing row leaves it "1" for the
                    // next try.
                    if (newMessage.equals("1")) {
                        ContentValues values = new ContentValues();
                        values.put("new_message", "0");
                        int count = VeldeRexApp.getInstance().getContentResolver().update(Group.CONTENT_URI, values, "groupid=?", new String[]{groupId});
                        if (count > 0) {
                            newMessage = "0";
                        }
                    }
                } else {
                    // Every other tab restores the scroll-driven FAB behavior and hides the
                    // message bar.
                    CoordinatorLayout.LayoutParams floatingActionButtonLp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                    floatingActionButtonLp.setBehavior(new FabBehavior(getActivity(), null));
                    fab.show();
                    messageContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Notification event 52 opens the group request screen once; resetting notifEvent keeps a
        // recreated view from opening it again.
        if (notifEvent == 52) {
            ((SingleFragmentToolbarActivity) getActivity()).openGroupRequest(groupId);
            notifEvent = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new banner ad request is made on every resume.
        if (admobBannerAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            admobBannerAd.loadAd(adRequest);
        }

        // Restores the page state saved in onPause; on the first resume no bundle exists, so
        // nothing is restored.
        if (webViewBundle != null) {
            webView.restoreState(webViewBundle);
            webView.onResume();
        }

        // The observer is attached only while resumed and detached in onPause, so tab jumps for
        // notification event 51 happen only on a visible screen.
        adapter.registerDataSetObserver(pagerAdapterObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the visit clock, so the duration reported in onPause covers only the
        // latest start-to-pause span.
        openGroup = System.currentTimeMillis();
    }

    private Bundle webViewBundle;

    @Override
    public void onPause() {
        webViewBundle = new Bundle();
        // The page state is saved on every pause and restored in onResume.
        webView.saveState(webViewBundle);
        webView.onPause();

        adapter.unregisterDataSetObserver(pagerAdapterObserver);
        // No visit event is sent while a join request is in flight. The duration is split into
        // hours, leftover minutes and leftover seconds without padding: 3,725,000 ms gives hours
        // 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, reported as "1:2:5".
        if (!toJoin) {
            long closeGroup = System.currentTimeMillis() - openGroup;
            long hours = TimeUnit.MILLISECONDS.toHours(closeGroup);
            long minute = TimeUnit.MILLISECONDS.toMinutes(closeGroup) - TimeUnit.HOURS.toMinutes(hours);
            long second = TimeUnit.MILLISECONDS.toSeconds(closeGroup) - TimeUnit.MINUTES.toSeconds(TimeUnit.HOURS.toMinutes(hours)+ minute);
            String timeActivity = hours + ":" + minute + ":" + second;
            JSONObject groupDict = new JSONObject();
            try {
                groupDict.put("Group ID", groupId);
                groupDict.put("Session Length", timeActivity);
                groupDict.put("Number of Member", totalMember);
                groupDict.put("Number of Photo Posted",totalPhoto);
                groupDict.put("Number of Video Posted",totalVideo);
                groupDict.put("Number of Chat Posted",totalChat);
                if(getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Group Activity", groupDict, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        super.onPause();
    }

    @Override
    public void onRefresh() {
        // The refresh notice goes out with Context.sendBroadcast, not the LocalBroadcastManager
        // used in onRemoveClick, so only receivers registered through a Context see it. The group
        // row is then fetched again.
        Intent intent = new Intent("com.velderex.group.REFRESH_WEBVIEW");
        getContext().sendBroadcast(intent);

        loadData(false);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Marks these animations as app-bar driven, so onAnimationStart and onAnimationEnd leave
        // the overlay view alone even though they share viewOpen and viewClose.
        starAnimation = ANIM_COVER;
        // An offset of 0 means the app bar is fully expanded, and pull to refresh is enabled only
        // in that state.
        if (verticalOffset == 0) {
            swipeRefreshLayout.setEnabled(true);
            if (!isShowProfile) {
                countMemberView.startAnimation(viewOpen);
                if (isMember == 1) inviteView.startAnimation(viewOpen);
                profile.startAnimation(viewOpen);
                isShowProfile = true;
            }
        } else {
            swipeRefreshLayout.setEnabled(false);
            // Header views fade out once the bar is more than half collapsed. With height 600 and
            // offset -350, 350 is above 300 and they hide; the isShowProfile flag keeps each
            // animation from restarting on every offset event. The invite label animates only for
            // members, since it is hidden for everyone else.
            if (isShowProfile && Math.abs(verticalOffset) > (appBarLayout.getHeight() / 2)) {
                countMemberView.startAnimation(viewClose);
                if (isMember == 1) inviteView.startAnimation(viewClose);
                profile.startAnimation(viewClose);
                isShowProfile = false;
            }
        }
    }

    /**
     * Fetches the group from the server and stores it in the Group provider; the screen updates
     * through the loader, not from the reply. With toJoin true it calls the join endpoint instead,
     * after analytics, and shows a toast on failure.
     */
    private void loadData(final boolean toJoin) {
        this.toJoin = toJoin;
        RequestParams params = new RequestParams();

        // The session id is optional here, so a viewer who is not logged in can still load group
        // details.
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }

        // The group id wins over the share link; the share link is sent only when no id is known.
        if (groupId != null && !groupId.isEmpty()) {
            params.put("gid", groupId);
        } else if (url_share != null && !url_share.isEmpty()) {
            params.put("url_share", url_share);
        }

        String url = getString(2131755049);

        // A join with no logged-in session stops here and sends no request. The toJoin field and
        // the progress dialog are reset, so the visit analytics in onPause still run.
        if (toJoin) {
            // A join without a logged-in session stops here with no request sent. The toJoin field
            // and the progress dialog are reset, so the session analytics in onPause still run.
            if (VeldeRexApp.getInstance().getSession() == null) {
                this.toJoin = false;
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                Utils.showDialogBeOurCommunity(getActivity(), this);
                return;
            } else {
                AnalyticsUtils.trackEvent(
                        AnalyticsUtils.CATEGORY_GROUP,
                        AnalyticsUtils.ACTION_JOIN,
                        groupName
                );

                AnalyticsParams analyticsParams = new AnalyticsParams();
                analyticsParams.put("Event Name", "Group");
                analyticsParams.put("Type", "Join");
                analyticsParams.put("Name", groupName);

                // Only types 1 to 3 get a Group Type label; any other type is tagged without one.
                switch (type) {
                    case 1:
                        analyticsParams.put("Group Type", getString(2131755625));
                        break;
                    case 2:
                        analyticsParams.put("Group Type", getString(2131755623));
                        break;
                    case 3:
                        analyticsParams.put("Group Type", getString(2131755624));
                        break;
                }

                analyticsParams.put("Group Role", "Member");
                AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_CUSTOM, null);
            }

            url = getString(2131755051);
            // Removes this group from the locally stored suggested search results, since the user
            // is now joining it.
            VeldeRexApp.getInstance().getContentResolver().delete(SearchGroup.CONTENT_URI, "groupid=? AND suggested =?", new String[]{groupId, "1"});
        }

        VolleyRestClientUtils.get(url, TAG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Each callback clears the field, but the later checks read the final toJoin
                // parameter captured when the request was made, so they still know whether this
                // reply belongs to a join.
                GroupDetailFragment.this.toJoin = false;
                // The screen may be gone by the time the reply arrives. onJSONError and onFailure
                // below make the same check before touching the dialog and layout.
                if (!isActivityActive()) {
                    return;
                }

                if (progress.isShowing()) {
                    progress.dismiss();
                }

                swipeRefreshLayout.setRefreshing(false);

                try {
                    String status = response.getString("status");
                    // The server's group id replaces the local one when present, which gives a
                    // share-link screen a real id for later queries and calls.
                    groupId = JSONUtils.getString(response, "groupid", groupId);

                    // The invite share string is rebuilt from every reply with a fixed prefix; an
                    // absent field leaves just the prefix. inviteView passes it to
                    // openGroupInvite.
                    urlShare = "http://share.example/g/" + JSONUtils.getString(response, "url_share", "");

                    if ("000".equals(status)) {
                        // A plain fetch carries the group fields at the top level of the reply,
                        // while a join reply nests them under "group"; a missing "group" object
                        // yields values built from an empty object.
                        ContentValues content = Group.fromJSONObject(response);
                        if (toJoin) {
                            JSONObject groupJSON = JSONUtils.getObject(response, "group", new JSONObject("{}"));
                            content = Group.fromJSONObject(groupJSON);
                        }

                        ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                        // Update-or-insert: when no row matches the group id, the values are
                        // inserted as a new row, and the provider change then drives the loader.
                        int rowChanged = resolver.update(Group.CONTENT_URI, content, "groupid=?", new String[]{groupId});
                        if (rowChanged <= 0) {
                            resolver.insert(Group.CONTENT_URI, content);
                        }

                        // Only share-link screens restart the loader, because their loader was
                        // built with the old, empty id; for id-based screens the provider change
                        // reaches the existing loader.
                        if (url_share != null && !url_share.isEmpty()) getLoaderManager().restartLoader(LOAD_GROUP, null, GroupDetailFragment.this);
                    } else if (toJoin) {
                        // A non-"000" status is reported only for a join; a failed plain refresh
                        // just stops the spinner.
                        showToast(getString(2131755534, getString(2131755670)), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    if (toJoin) {
                        showToast(getString(2131755534, getString(2131755670)), Toast.LENGTH_SHORT);
                    }

                    e.printStackTrace();
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String response) {
                GroupDetailFragment.this.toJoin = false;
                if (!isActivityActive()) {
                    return;
                }

                if (progress.isShowing()) {
                    progress.dismiss();
                }

                swipeRefreshLayout.setRefreshing(false);

                if (toJoin) {
                    showToast(getString(2131755534, getString(2131755670)), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(String response, int status, Map<String, String> header, byte[] errorResponse) {
                GroupDetailFragment.this.toJoin = false;
                if (!isActivityActive()) {
                    return;
                }

                if (progress.isShowing()) {
                    progress.dismiss();
                }

                swipeRefreshLayout.setRefreshing(false);

                if (toJoin) {
                    showToast(getString(2131755534, getString(2131755670)), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Member rows are filtered by gid and ordered by insertion id; any other id queries the
        // single group row by groupid. Both capture groupId at creation time.
        if (id == LOAD_MEMBER) {
            return new CursorLoader(getActivity(), GroupMember.CONTENT_URI,
                    new String[]{"*"}, "gid=?",
                    new String[]{groupId}, "group_member._id ASC");
        } else {
            return new CursorLoader(getActivity(), Group.CONTENT_URI,
                    new String[]{"*"}, "groupid=?",
                    new String[]{groupId}, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Member results only feed the mention suggestions and never touch the group views.
        if(loader.getId() == LOAD_MEMBER) {
            setSuggestAdapter(data);
            return;
        }

        // An empty cursor changes nothing, so the screen keeps its previous state until a row
        // arrives.
        if (data.getCount() > 0 && data.moveToFirst()) {
            isMember = data.getInt(data.getColumnIndexOrThrow("is_member"));
            type = data.getInt(data.getColumnIndexOrThrow("type"));
            totalChat = data.getInt(data.getColumnIndexOrThrow("total_chat"));
            totalPhoto = data.getInt(data.getColumnIndexOrThrow("total_photo"));
            totalVideo = data.getInt(data.getColumnIndexOrThrow("total_video"));
            String admin = data.getString(data.getColumnIndex("admin"));

            try {
                // Every tab descriptor carries the same new_feeds and new_message values from the
                // row. A JSON error in the tab or admin data skips the rest of this block, but the
                // name, images and layout below still update.
                contents.clear();

                JSONArray tab = new JSONArray(data.getString(data.getColumnIndexOrThrow("tab")));
                for (int i = 0; i < tab.length(); i++) {
                    JSONObject objTab = tab.getJSONObject(i);
                    contents.add(new GroupDetailPagerAdapter.GroupDetailContent(
                            JSONUtils.getString(objTab, "name", ""),
                            JSONUtils.getString(objTab, "icon", ""),
                            JSONUtils.getString(objTab, "type", ""),
                            JSONUtils.getString(objTab, "url", ""),
                            data.getString(data.getColumnIndexOrThrow("new_feeds")),
                            data.getString(data.getColumnIndexOrThrow("new_message"))
                    ));
                }

                // isAdmin becomes true when the logged-in user's id equals the admin object's
                // userid; a missing userid compares against 0.
                JSONObject objAdmin = new JSONObject(admin);
                if (VeldeRexApp.getInstance().getSession() != null) {
                    if (VeldeRexApp.getInstance().getSession().getUserid() == JSONUtils.getInt(objAdmin, "userid", 0)) {
                        isAdmin = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            groupName = data.getString(data.getColumnIndexOrThrow("name"));
            groupIcon = data.getString(data.getColumnIndexOrThrow("icon"));
            try {
                // objGroup gets the fields the posting screens need; it is overwritten on every
                // load.
                objGroup.put("icon", groupIcon);
                objGroup.put("name", groupName);
                objGroup.put("groupid", groupId);
                objGroup.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The cover keeps a source-level disk cache and shows a placeholder while loading; the
            // icon is drawn through a circular transform.
            Glide.with(getActivity())
                    .load(data.getString(data.getColumnIndexOrThrow("cover")))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(2131230869)
                    .into(coverView);

            Glide.with(this)
                    .load(groupIcon)
                    .transform(new CircleTransform(getActivity()))
                    .into(profile);

            title.setText(groupName);
            totalMember = data.getLong(data.getColumnIndexOrThrow("member_count"));
            // The member count is formatted by Utils.format and followed by a label string;
            // totalMember is kept for the visit analytics.
            countMemberView.setText(Utils.format(totalMember) + " " + getString(2131755739));

            // Members get the scroll-driven FAB and the tab pager. Custom tab views are set after
            // adapter.update, because setupWithViewPager rebuilds the tabs when the adapter
            // changes.
            if (isMember == 1) {
                CoordinatorLayout.LayoutParams floatingActionButtonLp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                floatingActionButtonLp.setBehavior(new FabBehavior(getActivity(), null));

                switchView(type);
                adapter.update(contents, isAdmin, this, data.getString(data.getColumnIndexOrThrow("new_feeds")), groupId);
                for (int i = 0; i < adapter.getCount(); i++) {
                    tabLayout.getTabAt(i).setCustomView(adapter.getImage(i));
                }
            } else {
                CoordinatorLayout.LayoutParams floatingActionButtonLp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                floatingActionButtonLp.setBehavior(null);

                switchView(type);
                // Non-members of type 1 or 2 see the group's "Feeds" page in the web view, loaded
                // with the session header. urlFeeds lets the web client's newer error handlers
                // tell a main-page failure from a failed sub-resource.
                if (type == 1 || type == 2) {
                    for (int i = 0; i < contents.size(); i++) {
                        if (contents.get(i).getName().equals("Feeds")) {
                            urlFeeds = contents.get(i).getUrl();

                            webView.loadUrl(urlFeeds, extraHeaders);
                        }
                    }
                }
            }

            // Kept so that opening the Message tab knows whether to clear the unread flag.
            newMessage = data.getString(data.getColumnIndexOrThrow("new_message"));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //Nothing to do
    }

    /**
     * Applies one of three layouts based on isMember: members see tabs and pager; isMember 0 sees
     * an active join button; any other value sees the same join area with a different color and
     * text and a button that cannot be clicked. For non-members, type 1 or 2 shows the web preview
     * and other types show the privateGroup panel.
     */
    private void switchView(int type) {
        if (isMember == 1) {
            tabLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);

            // The count check runs first because getPageTitle needs an existing page; on the
            // Message tab the FAB stays hidden.
            if (adapter != null && adapter.getCount() > 0 && adapter.getPageTitle(positionTab).equals("Message")) {
                fab.hide();
            } else {
                fab.show();
            }

            containerJoin.setVisibility(View.GONE);
            joinGroup.setVisibility(View.GONE);
            privateGroup.setVisibility(View.GONE);
            inviteView.setVisibility(View.VISIBLE);
        } else if (isMember == 0) {
            //is not member
            tabLayout.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);

            fab.hide();

            if (type == 1 || type == 2) {
                containerJoin.setVisibility(View.VISIBLE);
                privateGroup.setVisibility(View.GONE);
            } else {
                containerJoin.setVisibility(View.GONE);
                privateGroup.setVisibility(View.VISIBLE);
            }

            joinGroup.setVisibility(View.VISIBLE);
            // A clickable join button whose click goes to onClick and then loadData(true).
            joinGroup.setBackgroundColor(ContextCompat.getColor(getActivity(), 2131099899));
            joinGroup.setText(getString(2131755670));
            joinGroup.setClickable(true);
            inviteView.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);

            fab.hide();

            if (type == 1 || type == 2) {
                containerJoin.setVisibility(View.VISIBLE);
                privateGroup.setVisibility(View.GONE);
            } else {
                containerJoin.setVisibility(View.GONE);
                privateGroup.setVisibility(View.VISIBLE);
            }

            joinGroup.setVisibility(View.VISIBLE);
            // Same button with other styling and text, and not clickable, so a tap does nothing.
            joinGroup.setBackgroundColor(ContextCompat.getColor(getActivity(), 2131099884));
            joinGroup.setText(getString(2131756011));
            joinGroup.setClickable(false);
            inviteView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // postText copies role and group type into objGroup before it is serialized, so the text
        // posting page gets them along with the group fields.
        if (view == postText) {
            animateFAB();
            try {
            objGroup.put("Role",role);
            objGroup.put("Group Type",grouptype);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class).
                    putExtra("targetPage", 3)
                    .putExtra("groupID", objGroup.toString()));

        } else if (view == postPicture) {
            // Each menu action closes the menu first, which runs the close animations before the
            // next screen opens.
            animateFAB();
            openPagePicture();
        } else if (view == postVideo) {
            animateFAB();
            openPageVideo();
        } else if (view == fab) {
            animateFAB();
        } else if (view == joinGroup) {
            // Either a temporary or a full session lets the join go on here, but loadData itself
            // needs a full session and shows the community prompt when only a temporary one
            // exists.
            if (VeldeRexApp.getInstance().getSessionTemp() == null && VeldeRexApp.getInstance().getSession() == null) {
                Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_JOIN_GROUP);
                return;
            }

            progress.show();
            loadData(true);
        } else if (view == messageSend) {
            doSendMessage();
        } else if (view == messageEmot) {
            // Sticker picker; its result comes back to onActivityResult under request code 1.
            Intent intent = new Intent(getActivity(), StickerActivity.class);
            startActivityForResult(intent, 1);
        } else if (view == messageRemove) {
            // Clears the selected sticker: empty id, null url, and the preview hides.
            mStickerId = "";
            mStickerUrl = null;
            showHideImageSticker();
        } else if (view == inviteView) {
            ((SingleFragmentToolbarActivity) getActivity()).openGroupInvite(groupId, groupName, groupIcon, urlShare);
        } else if (view == countMemberView) {
            ((FeedCallback) getActivity()).memberGroupClicked(groupId);
        }
    }

    /**
     * Sends nothing when the text is empty and no sticker id is set. Without a session it goes to
     * login with REQ_LOGIN_SEND_MSG, so onActivityResult can call this again and send the same
     * text after login.
     */
    private void doSendMessage() {
        String text = message.getText().toString();
        if (text.isEmpty() && (mStickerId == null || mStickerId.isEmpty())) return;

        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SEND_MSG);
            return;
        }

        sendMessage(text, mStickerId, mStickerUrl, null);
        // The input is cleared once sendMessage returns.
        message.setText("");
    }

    /**
     * Posting intent held back while permissions are requested; it starts once the permission loop
     * finishes with none left to ask for.
     */
    private Intent pendingAction;

    private void openPagePicture() {
        // Picture posting needs storage read/write and camera; any missing one sends the flow
        // through processUngrantedPermissions instead of starting the editor.
        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA
        });

        Intent i = new Intent(getActivity(), PictureEditorActivity.class);
        i.putExtra("groupID", objGroup.toString());

        if (ungrantedPermissions.size() > 0) {
            pendingAction = i;
            processUngrantedPermissions();
        } else {
            startActivity(i);
        }
    }

    private void openPageVideo() {
        // Video posting needs API 18 or later and also asks for audio recording. Older devices get
        // a toast built from the device model and OS instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.RECORD_AUDIO
            });

            Intent i = new Intent(getActivity(), VelderexVideoRecordOrGalleryActivity.class);
            i.putExtra("groupID", objGroup.toString());

            if (ungrantedPermissions.size() > 0) {
                pendingAction = i;
                processUngrantedPermissions();
            } else {
                startActivity(i);
            }
        } else {
            // Device older than Jelly Bean MR2
            Toast.makeText(getActivity(), String.format(getString(2131756177), VeldeRexApp.sDeviceModel, VeldeRexApp.sDeviceOS), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles one permission per call. It finds the first entry in the set that is still not
     * granted, shows that permission's explanation dialog if the user has not yet accepted it, or
     * else asks the system, then stops. allow* and onRequestPermissionsResult call back in, so the
     * loop goes on until nothing needs asking, and then pendingAction starts. Set order decides
     * which permission comes first.
     */
    public void processUngrantedPermissions() {
        boolean showDialog = false;
        for (String rawPermission : ungrantedPermissions) {
            if (!Utils.hasPermission(rawPermission)) {
                if ((rawPermission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        rawPermission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                        !isAllowPermissionStorage) {

                    DialogPermissionStorage.newInstance(this).show(getChildFragmentManager());
                } else if (rawPermission.equals(android.Manifest.permission.CAMERA) && !isAllowPermissionCamera) {
                    DialogPermissionCamera.newInstance(this).show(getChildFragmentManager());
                } else if (rawPermission.equals(android.Manifest.permission.RECORD_AUDIO) && !isAllowPermissionAudio) {
                    DialogPermissionRecordAudio.newInstance(this).show(getChildFragmentManager());
                } else {
                    Utils.requestPermission(null, this, rawPermission, REQ_PERMISSION, canShowRationale);
                }

                showDialog = true;
                break;
            }
        }

        if (!showDialog) {
            startActivity(pendingAction);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal that still allows a rationale sets canShowRationale for the next system
        // request. A refusal without one counts as permanent and goes into deniedPermissions.
        canShowRationale = false;
        switch (requestCode) {
            case REQ_PERMISSION:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        int result = grantResults[i];
                        if (result == PackageManager.PERMISSION_DENIED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                                canShowRationale = true;
                            } else {
                                deniedPermissions.add(permissions[i]);
                            }
                        } else if (result == PackageManager.PERMISSION_GRANTED) {
                            new StringBuilder().append(grantResults[i]).append(" granted");
                        }
                    }
                    // Permanently refused permissions leave the work list, so the loop does not
                    // ask for them again.
                    ungrantedPermissions.removeAll(deniedPermissions);
                }
                break;
            default:
                break;
        }

        // While entries remain the loop goes on; processUngrantedPermissions skips those already
        // granted and starts the action when none is left. With an empty list, any permanent
        // refusal leads to the settings dialog instead of the action.
        if (ungrantedPermissions.size() > 0) {
            processUngrantedPermissions();
        } else if (deniedPermissions.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(2131755557);
            builder.setMessage(getString(2131755556, getString(2131756084)));
            builder.setPositiveButton(2131755277, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details page in system settings, using the package name
                    // from the string.
                    Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.velderex.mobile"));
                    myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                    myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(myAppSettings, REQ_APP_SETTINGS);
                }
            });

            builder.setNegativeButton(2131755261, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            startActivity(pendingAction);
        }
    }

    @Override
    public void allowStorage() {
        // The user accepted the storage explanation, so the next pass skips that dialog and asks
        // the system directly; camera and audio below work the same way.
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
        //Nothing to do
    }

    @Override
    public void laterCompleteProfile() {
        // Called from the community prompt shown by loadData for a join without a session;
        // choosing "later" leaves the screen through the activity's back handling.
        getActivity().onBackPressed();
    }

    /**
     * Toggles the posting menu. The main button rotates, the three actions scale in or out, and
     * the dim overlay view fades in or out and becomes clickable only while open. Setting
     * starAnimation to ANIM_VIEW lets the animation callbacks change the overlay's visibility.
     */
    public void animateFAB() {
        starAnimation = ANIM_VIEW;
        if (isFabOpen) {
            fab.startAnimation(rotateBackward);
            postText.startAnimation(fabClose);
            postPicture.startAnimation(fabClose);
            postVideo.startAnimation(fabClose);
            view.startAnimation(viewClose);
            isFabOpen = false;
            view.setClickable(false);

            // On the Message tab the FAB was visible only because the menu was open, so it hides
            // again on close.
            if (adapter != null && adapter.getPageTitle(positionTab).equals("Message")) {
                fab.hide();
            }
        } else {
            fab.startAnimation(rotateForward);
            postText.startAnimation(fabOpen);
            postPicture.startAnimation(fabOpen);
            postVideo.startAnimation(fabOpen);
            view.startAnimation(viewOpen);
            isFabOpen = true;
            view.setClickable(true);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The action buttons are shown when the open animation starts and hidden when the close
        // animation ends, so they stay visible while they animate. The overlay follows the same
        // rule only for menu-driven animations.
        if (animation == fabOpen) {
            postText.show();
            postPicture.show();
            postVideo.show();
        } else if (animation == viewOpen && starAnimation == ANIM_VIEW) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fabClose) {
            postText.hide();
            postPicture.hide();
            postVideo.hide();
        } else if (animation == viewClose && starAnimation == ANIM_VIEW) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Fetches the options for post fid and opens the options dialog with this fragment as its
     * target. A viewer without a session goes to login. The progress dialog is dismissed on every
     * outcome except an inactive activity on success.
     */
    public void showOptionDialog(final String fid) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
            return;
        }

        final ProgressDialog progress = showProgressDialog(null, getString(2131755720));
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("fid", fid);

        VolleyRestClientUtils.get(getString(2131755057), TAG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (!isActivityActive()) return;
                progress.dismiss();

                try {
                    String status = response.getString("status");

                    if ("000".equals(status)) {
                        // Missing fields fall back to 0, the empty string or an empty media
                        // object. allow_comment falls back to "1".
                        int uploaderId = JSONUtils.getInt(response, "uploader", 0);
                        int allow_repost = JSONUtils.getInt(response, "allow_repost", 0);
                        long pid = JSONUtils.getLong(response, "pid", 0L);
                        JSONObject media = JSONUtils.getObject(response, "media", new JSONObject("{}"));

                        String photo = JSONUtils.getString(media, "photo", "");

                        int muteValue = JSONUtils.getInt(response, "mute", 0);

                        // The dialog's first argument picks one of two strings, depending on
                        // whether the media has a video url; photo.isEmpty() is passed as a
                        // separate flag.
                        DialogFragmentOptionPost optionPost = DialogFragmentOptionPost.newInstance(JSONUtils.getString(media, "video", "").isEmpty() ? VeldeRexApp.getInstance().getString(2131755904)
                                : VeldeRexApp.getInstance().getString(2131756174),
                                uploaderId, pid, allow_repost, photo, photo.isEmpty(), fid, isAdmin, muteValue, JSONUtils.getString(response, "allow_comment", "1"));
                        optionPost.setFragment(GroupDetailFragment.this);
                        optionPost.show(getFragmentManager(), TAG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String response) {
                progress.dismiss();
            }

            @Override
            public void onFailure(String response, int status, Map<String, String> header, byte[] errorResponse) {
                progress.dismiss();
            }
        });
    }

    @Override
    public void onReportClick(String id) {
        // Opens the report screen for this item; no session is needed.
        Intent i = new Intent(getActivity(), ReportActivity.class);
        Bundle b = new Bundle();
        b.putString("photoId", id);
        i.putExtras(b);
        startActivity(i);
    }

    @Override
    public void onRepostClick(String photoId) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
        } else {
            RequestParams params = new RequestParams();
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
            params.put("photoid", photoId);
            // devType is sent as the constant 2 with every repost.
            params.put("devType", 2);

            AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_REPOST);
            VolleyRestClientUtils.get(getString(2131755089), TAG, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (!isActivityActive()) return;
                    try {
                        String status = jsonObject.getString("status");
                        if ("000".equals(status)) {
                            // The background step is empty, so the task only moves the reload and
                            // success toast to onPostExecute, which checks the activity again
                            // before touching the UI.
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if (!isActivityActive()) return;
                                    loadData(false);
                                    Toast.makeText(getActivity(), getString(2131756007), Toast.LENGTH_SHORT).show();
                                }
                            };
                            task.execute();
                        } else if ("007".equals(status)) {
                            Toast.makeText(getActivity(), getString(2131755269), Toast.LENGTH_SHORT).show();
                        } else if ("008".equals(status)) {
                            Toast.makeText(getActivity(), getString(2131755802), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String s, int statusCode, Map<String, String> headers, byte[] bytes) {
                    Log.e(getClass().getName(), "status code : " + statusCode);
                }

                @Override
                public void onJSONError(String response) {
                    Log.e(getClass().getName(), "failed : " + response);
                }
            });
        }
    }

    @Override
    public void onRemoveClick(final String photoId, final boolean isFeedText, final String fid, final String media) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
            return;
        }

        // Asks for confirmation first; only the positive button sends the removal request.
        final String message = getString(2131755763);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getActivity().getString(2131756209)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        RequestParams params = new RequestParams();
                        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
                        params.put("gid", groupId);

                        String url = getString(2131755087);
                        // A text post uses a fixed relative endpoint and sends textid=fid; a media
                        // post uses the resource endpoint and sends photoid.
                        if (isFeedText) {
                            url = "group_remove_text.php";
                            params.put("textid", fid);
                        } else {
                            params.put("photoid", photoId);
                        }


                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("Media Type",media);
                            obj.put("Media ID", photoId);
                            // The deletion date is logged as month/day/year with two-digit month
                            // and day.
                            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                            Calendar cal = Calendar.getInstance();
                            obj.put("Date Deleted",formatter.format(cal.getTime()));
                            if(getActivity() instanceof SingleFragmentToolbarActivity) {
                                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Delete Media", obj,null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        VolleyRestClientUtils.get(url, TAG, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                try {
                                    String status = jsonObject.getString("status");

                                    if ("000".equals(status)) {
                                        // The activity check sits only on the success path; the
                                        // failure toast below runs without it.
                                        if (!isActivityActive()) return;

                                        Toast.makeText(getActivity(), getString(2131755993), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent("com.velderex.group.UPDATE_JS");
                                        // Tells the web pages to drop the post through local
                                        // broadcast, e.g. fid 55 gives the script
                                        // doRefresh("delete", "55").
                                        intent.putExtra("JS", "doRefresh(\"delete\", \"" + fid + "\")");
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                                    } else {
                                        Toast.makeText(getActivity(), getString(2131755992), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String s, int statusCode, Map<String, String> headers, byte[] bytes) {
                                Log.e(getClass().getName(), "status code : " + statusCode);
                            }

                            @Override
                            public void onJSONError(String response) {
                                Log.e(getClass().getName(), "failed : " + response);
                            }
                        });
                    }
                })
                .setNegativeButton(getActivity().getString(2131755785), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onSetPopular(final String photoId) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
            return;
        }

        // Confirmation before marking the post popular; only the positive button sends photoid to
        // the server.
        final String message = getString(2131756056);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getActivity().getString(2131756209)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        RequestParams params = new RequestParams();
                        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
                        params.put("photoid", photoId);

                        String url = getString(2131755099);

                        VolleyRestClientUtils.get(url, TAG, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {

                                if (!isActivityActive()) return;

                                try {
                                    String status = jsonObject.getString("status");

                                    // "000" shows the success toast; any other status shows the
                                    // failure toast.
                                    if ("000".equals(status)) {
                                        Toast.makeText(getActivity(), getString(2131756058), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), getString(2131756057), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String s, int statusCode, Map<String, String> headers, byte[] bytes) {
                                Log.e(getClass().getName(), "status code : " + statusCode);
                            }

                            @Override
                            public void onJSONError(String response) {
                                Log.e(getClass().getName(), "failed : " + response);
                            }
                        });
                    }
                })
                .setNegativeButton(getActivity().getString(2131755785), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void turnNotification(final String photoId, final int mute) {
        // Without a session this returns silently, unlike the other options, which redirect to
        // login.
        if (VeldeRexApp.getInstance().getSession() == null) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("id", photoId);
        // mute is the current state and the request sends its opposite: 0 sends "1", any other
        // value sends "0".
        params.put("mute", mute == 0 ? "1" : "0");

        String url = getString(2131755071);

        VolleyRestClientUtils.get(url, TAG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!isActivityActive()) return;
                String status = JSONUtils.getString(jsonObject, "status", "");
                if (status.equals("000")) {
                    ContentValues cv = new ContentValues();
                    if (mute == 0) {
                        cv.put("mute", "1");
                        showToast(getString(2131755835), Toast.LENGTH_SHORT);
                    } else {
                        cv.put("mute", "0");
                        showToast(getString(2131755836), Toast.LENGTH_SHORT);
                    }

                    // On success the new mute value is written to the Media, PopularFeed and
                    // FollowingFeed tables, so every cached copy of the post agrees.
                    VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
                }
            }

            @Override
            public void onJSONError(String response) {
                //Nothing to do
            }

            @Override
            public void onFailure(String response, int status, Map<String, String> header, byte[] errorResponse) {
                //nothing to do
            }
        });
    }

    @Override
    public void turnCommenting(final String photoId, final String allowcomment) {
        if (VeldeRexApp.getInstance().getSession() == null) return;

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        // Same toggle pattern for comments: current "0" sends "1", anything else sends "0", and
        // success writes the new value into the three feed tables.
        params.put("allow_comment", allowcomment.equals("0") ? "1" : "0");

        String url = getString(2131755016);

        VolleyRestClientUtils.get(url, TAG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!isActivityActive()) return;

                String status = JSONUtils.getString(jsonObject, "status", "");
                if (status.equals("000")) {
                    ContentValues cv = new ContentValues();
                    if (allowcomment.equals("0")) {
                        cv.put("allow_comment", "1");
                        showToast(getString(2131755336), Toast.LENGTH_SHORT);
                    } else {
                        cv.put("allow_comment", "0");
                        showToast(getString(2131755335), Toast.LENGTH_SHORT);
                    }

                    VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
                    VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, cv, "photoid=?", new String[]{String.valueOf(photoId)});
                }
            }

            @Override
            public void onJSONError(String response) {
                //Nothing to do
            }

            @Override
            public void onFailure(String response, int status, Map<String, String> header, byte[] errorResponse) {
                //Nothing to do
            }
        });
    }

    /**
     * Fires on every adapter data change while resumed. With notification event 51 it looks for
     * the first tab titled "message" in any case and jumps there; notifEvent resets inside the
     * layout callback, so later changes do nothing.
     */
    private DataSetObserver pagerAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (notifEvent == 51) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if ("message".equalsIgnoreCase(adapter.getPageTitle(i).toString())) {
                        final int tabIdx = i;
                        // The jump waits for the next layout pass so the pager has its pages. The
                        // listener then removes itself under whichever method name the API level
                        // offers.
                        pager.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        pager.setCurrentItem(tabIdx, true);
                                        notifEvent = 0;
                                        // only run this code once
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                }
                        );

                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results go straight to the superclass.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == 1) {
                Bundle b = intent.getExtras();
                // The sticker id arrives as an int and is stored as its string form; a missing
                // extra gives "0".
                mStickerId = String.valueOf(b.getInt("_id"));
                mStickerUrl = b.getString("url");
                showHideImageSticker();

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("file", mStickerUrl);
                    obj.put("_id", mStickerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQ_LOGIN_JOIN_GROUP) {
                // Login for a join succeeded, so the join resumes with the progress dialog shown.
                progress.show();
                loadData(true);
            } else if (REQ_LOGIN_SEND_MSG == requestCode) {
                // Login for a message succeeded, so the same input text is sent again.
                doSendMessage();
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void showHideImageSticker() {
        // The sticker preview shows only for a non-empty url; null and empty both hide it.
        if (mStickerUrl != null && !mStickerUrl.isEmpty()) {
            messageStickerContainer.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(mStickerUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(messageSticker);
        } else {
            messageStickerContainer.setVisibility(View.GONE);
        }
    }

    private void sendMessage(String message, String stickerId, String stickerUrl, String imageUrl) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
            return;
        }

        try {
            // The message fragment comes from the pager adapter. When it is absent nothing is sent
            // and the sticker stays selected; exceptions are only logged.
            GroupMessageFragment fragment = adapter.getMessageFragment();
            if (fragment != null) {
                fragment.sendMessage(message, stickerId, stickerUrl, imageUrl);

                // The sticker is cleared only after it has been passed on, so the next message
                // goes without it.
                mStickerId = null;
                mStickerUrl = null;
                showHideImageSticker();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
    }

    /**
     * Lets outside callers query the menu state and toggle it with callAnimation.
     */
    public boolean getStatusFAB() {
        return isFabOpen;
    }

    public void callAnimation() {
        animateFAB();
    }

    public void callJavaScript(String methodName) {
        // KitKat and later run the script with evaluateJavascript; older versions load a
        // javascript: url, which runs it in the current page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(methodName, null);
        } else {
            webView.loadUrl("javascript:" + methodName);
        }
    }

    private void setWebviewScale(float scale) {
        // A zero scale is ignored because webviewScale is a divisor in the scroll and height
        // conversions.
        if (scale != 0) {
            this.webviewScale = scale;
        }
    }

    class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            if (uri.getScheme().equalsIgnoreCase("velderex")) {
                Utils.handleUriVelderexScheme(uri, getActivity());
            } else {
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", url));
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Tells the finished page the container height in page units, e.g. 900 pixels at scale
            // 1.5 gives 600.
            int androidWindowHeight = Math.round(containerJoin.getHeight() / webviewScale);
            callJavaScript("androidWindowHeight=" + androidWindowHeight + ";");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Loading the blank marker page must not hide the error panel the error handlers just
            // showed, so visibility resets only for other urls.
            if (url == null || !url.contains("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>")) {
                failedLoad.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            int androidWindowHeight = Math.round(containerJoin.getHeight() / webviewScale);
            // The variable is declared with var at page start and assigned again when the page
            // finishes.
            callJavaScript("var androidWindowHeight=" + androidWindowHeight + ";");
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            setWebviewScale(newScale);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (urlFeeds != null && request.getUrl().toString().equalsIgnoreCase(urlFeeds)) {
                failedLoad.setVisibility(View.VISIBLE);
                // The marker page replaces the failed content, and onPageStarted recognizes it.
                webView.loadData("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>", "", "");
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failedLoad.setVisibility(View.VISIBLE);
            webView.loadData("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>", "", "");
            webView.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // An HTTP error status on the main feed url also shows the error panel; errors on
            // other resources are ignored.
            super.onReceivedHttpError(view, request, errorResponse);

            if (urlFeeds != null && request.getUrl().toString().equalsIgnoreCase(urlFeeds)) {
                String mimeType = "";
                String encoding = "";

                failedLoad.setVisibility(View.VISIBLE);
                webView.loadData("<html><head><meta name=\"velderex\" content=\"empty\"/></head></html>", mimeType, encoding);
                webView.setVisibility(View.GONE);
            }
        }
    }

    /** Set adapter for autoCompleteTextView **/
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSuggestAdapter(Cursor cursor) {
        // Builds mention candidates from every member row, each with an "@"-prefixed username,
        // then closes the cursor when reading ends.
        ArrayList<MentionUser> lstMentionCandidate = new ArrayList<>();

        while (cursor.moveToNext()) {
            lstMentionCandidate.add(new MentionUser(
                    cursor.getString(cursor.getColumnIndex("avatar")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    "@"+cursor.getString(cursor.getColumnIndex("username"))
            ));
        }

        cursor.close();

        autComTextAdapter = new AutoCompleteAdapter(getActivity(), 2131493096, lstMentionCandidate);
        message.setAdapter(autComTextAdapter);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the word ending at the cursor as the filter text, e.g. "hi @jo" with the
                // cursor at 6 walks back to index 3 and filters on "@jo".
                String text = ((TextView)v).getText().toString();
                String mText = message.getText().toString();

                // Find the start of the word at the cursor
                int start = message.getSelectionStart();
                int index = start;
                while (index > 0 && mText.charAt(index-1) != ' ') {
                    index--;
                }

                String extract = text.substring(index, start);
                autComTextAdapter.getFilter().filter(extract);
            }
        });
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        // Moves the suggestion dropdown to the line being typed on. Each text change adds a layout
        // listener that measures the cursor line's baseline.
        public void afterTextChanged(Editable s) { }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    Layout layout = message.getLayout();
                    int pos = message.getSelectionStart();
                    int line = layout.getLineForOffset(pos);
                    // The offset is -height + baseline: a 200 pixel tall field with baseline 120
                    // gives -80, placing the dropdown just under the typed line.
                    int baseline = layout.getLineBaseline(line);
                    int heightmessage = message.getHeight();
                    // Position the dropdown upward, at the line the user is typing on.
                    message.setDropDownVerticalOffset(-heightmessage + baseline);
                }
            });

        }
    };

}
