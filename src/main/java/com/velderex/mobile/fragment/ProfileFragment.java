/*
 * Shows one user's profile screen. The top is a collapsing header with cover, avatar, counts, bio
 * and follow controls, and below it sit three paged tabs. loadData fetches the profile from a REST
 * endpoint, and a background task writes it into content-provider tables along with that user's
 * media and popular entries. A CursorLoader then reads the user row back, and onLoadFinished fills
 * the header through showData and setDataHeader. Follow and subscribe change local rows before the
 * server replies and undo the change on failure. Actions that need a login open the login screen
 * with a request code, and onActivityResult replays the action afterwards.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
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
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.PrivateMessageActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.ProfileFragmentPagerAdapter;
import com.velderex.mobile.callback.BeOurCommunityCallback;
import com.velderex.mobile.callback.ProfileCallback;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.PopularProfile;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback, click listener, community-dialog callback, confirmation
 * listener and picture-picker listener, so those interactions come back into methods of this class
 * instead of separate handler objects.
 */
public class ProfileFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        BeOurCommunityCallback, DialogFragmentConfirmation.ConfirmListener, DialogFragmentPicturePicker.OnPictureSelectedListener {

    /**
     * Header views bound in onViewCreated and set to null again in onDestroyView; code that
     * touches them must run while a view exists.
     */
    private ImageView cover, profile, followImg, back, privateIcon, notifMessageList;
    private ImageButton pointList, messageList, facebookList, twitterList, expandList;
    private LinearLayout follow, privateAccount, login, isBlocked, followingList, followersList;
    private TextView followText, followers, following, txtTutorialSubscribe, buttonLogin;
    private TextView postedList, nameList, usernameHeaderList, biodataList, isFollowingList, isBlocking;
    /**
     * Raw is_following column value; only the string "1" makes the isFollowingList badge visible.
     */
    private String isFollowingValue;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private ImageView imageLogin;
    private RelativeLayout relTutorialSubscribe;
    private ViewPager viewPager;
    private ProfileFragmentPagerAdapter adapter;
    private TabLayout tabLayout;
    private TextView requestFollow;
    /**
     * Relationship flags are read from the cursor as strings and compared with "1" or "0". They
     * start as empty strings so equals() calls made before the first cursor arrives return false
     * instead of throwing.
     */
    private String isFollow = "", isSubscribe = "", isPrivate = "", isRequest = "";
    /**
     * Parsed from the last path segment of the argument URI. When it is 0 (username-only entry),
     * onLoadFinished takes the id from uri again after the background insert has rebuilt uri with
     * the id the server sent.
     */
    private int profileId;
    /**
     * uri is the single user row the loader queries and may be replaced during loading;
     * capturePhotoUri is the file the camera app writes into, read back when request code 12
     * returns.
     */
    private Uri uri, capturePhotoUri;
    /**
     * isLoaded turns true after any load attempt ends, successful or not, and is cleared by
     * pull-to-refresh; refresh holds the flag returned by the forced login (request code 13).
     */
    private boolean isLoaded, refresh;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Empty-string default so the block checks in the menu and doBlockUser compare false before
     * the first cursor is read.
     */
    private String username, isBlockingValue = "", biodataValue;
    private String facebookId, twitterId, name, isBlockedValue = "";
    private MenuItem subscribe;
    /**
     * Picture URLs returned by the editor (request code 10). They are held here until onResume
     * writes them into the user row, and the avatar is applied in preference to the cover when
     * both are set.
     */
    private String newCover, newCover2, newCover3, newAvatar, avatar;
    /**
     * Set by the cover or avatar tap before the dialog chain starts, and read again when the
     * editor result arrives, so it must keep its value across the picker, the camera or gallery,
     * and the editor.
     */
    private int changePictRequest = 0; //0 Default; 1Change Avatar; 2Change Cover
    /**
     * isPause is true until onCreate clears it and again after onPause, and onViewCreated only
     * starts an automatic load while it is false. isExpandAppbar is true only at app-bar offset 0.
     * isReselected starts true and is cleared whenever a tab is unselected, so the first reselect
     * after a tab switch is not forwarded.
     */
    private boolean isPause = true, isExpandAppbar, isReselected = true;
    /**
     * Request code handed to the confirmation dialog in doFollow and matched in
     * onConfirmedClicked.
     */
    private final int UNFOLLOW = 0;

    /**
     * Public no-argument constructor needed for the framework to re-create the fragment; callers
     * supply the data through newInstance.
     */
    public ProfileFragment() {
    }

    /**
     * Stops a visible refresh indicator and its animation, and marks the fragment paused, so a
     * view re-created later from the back stack does not start an automatic load.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.clearAnimation();
        }
    }

    /**
     * Clearing isPause here lets the first onViewCreated start the network load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPause = false;
    }

    /**
     * Returns null when uri is null, so callers must check the result. The URI's last segment must
     * be a numeric id, because onCreateView parses it with ContentUris.parseId, which throws
     * NumberFormatException for non-numeric text.
     */
    public static ProfileFragment newInstance(Uri uri, String username, String name) {
        Bundle arguments = new Bundle();
        if (uri == null) return null;
        arguments.putParcelable("uri", uri);
        arguments.putString("username", username);
        arguments.putString("name", name);
        ProfileFragment f = new ProfileFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Resets the app-wide refresh-following flag to 0 (onClickFollow sets it to 1), reads the
     * arguments from newInstance with empty-string defaults for name and username, and enables
     * this fragment's options menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        VeldeRexApp.getInstance().setRefreshFollowing(0);

        uri = getArguments().getParcelable("uri");
        // The long id is narrowed to int, so an id above Integer.MAX_VALUE would wrap to a
        // different value.
        profileId = (int) ContentUris.parseId(uri);
        name = getArguments().getString("name", "");
        username = getArguments().getString("username", "");
        return inflater.inflate(2131493159, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clears pending notifications queued under this profile's id and cancels the system
        // notification whose id is the profile id.
        VeldeRexApp.getInstance().clearPendingNotifications(String.valueOf(profileId));
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(profileId);

        Session session = VeldeRexApp.getInstance().getSession();
        Session sessionTemp = VeldeRexApp.getInstance().getSessionTemp();

        // The screen counts as the viewer's own profile when either the full session or the
        // temporary session has this id. The same two-session test comes back in
        // onCreateOptionsMenu, setSubscribe and setIconFollow.
        if ((session != null && session.getUserid() == profileId) ||
                (sessionTemp != null && sessionTemp.getUserid() == profileId)) {
            AnalyticsUtils.trackPage("profile own", "com.velderex.mobile.MyProfile");
        } else {
            AnalyticsUtils.trackPage("profile other", "com.velderex.mobile.ProfileNew");

        }

        cover = view.findViewById(R.id.cover);
        profile = view.findViewById(R.id.profile);
        follow = view.findViewById(R.id.follow);
        followImg = view.findViewById(R.id.follow_img);
        followText = view.findViewById(R.id.follow_text);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        toolbar = view.findViewById(R.id.toolbar);
        collapsingToolbar = view.findViewById(R.id.toolbar_layout);
        appBar = view.findViewById(R.id.appBar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        privateAccount = view.findViewById(R.id.privateAccount);
        privateIcon = view.findViewById(R.id.privateIcon);
        requestFollow = view.findViewById(R.id.requestFollow);
        relTutorialSubscribe = view.findViewById(R.id.rel_tutorial_subscribe);
        txtTutorialSubscribe = view.findViewById(R.id.txt_tutorial_subscribe);
        login = view.findViewById(R.id.layLogin);
        imageLogin = view.findViewById(R.id.image_login);
        buttonLogin = view.findViewById(R.id.button_login);
        back = view.findViewById(R.id.back);

        final Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARCENA.ttf");
        String strTemp = txtTutorialSubscribe.getText().toString();
        Spannable span = new SpannableString(strTemp);
        // Colours characters 47 to 55 of the tutorial text (the end index 56 is exclusive). If the
        // layout text were shorter than 56 characters, setSpan would throw
        // IndexOutOfBoundsException.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), 2131099723)), 47, 56,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTutorialSubscribe.setText(span);
        txtTutorialSubscribe.setTypeface(face);

        swipeRefreshLayout.setColorSchemeResources(2131099778, 2131099779,
                2131099780, 2131099781);

        // A circular placeholder is shown in the avatar until showData loads the real avatar URL
        // into the same view.
        Glide.with(this).load(2131231488)
                .transform(new CircleTransform(getActivity())).into(profile);

        // Non-clickable children of the app bar get a listener that consumes every touch, so
        // touches on them stop there; clickable children keep their normal handling.
        for (int i = 0, count = appBar.getChildCount(); i < count; i++) {
            View childView = appBar.getChildAt(i);

            if (!childView.isClickable())
                childView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
        }

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // setSupportActionBar has to run first so that getSupportActionBar returns the bar backed
        // by this toolbar.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        collapsingToolbar.setTitle(name);

        // Every view registered here is dispatched by its id in onClick.
        follow.setOnClickListener(this);
        profile.setOnClickListener(this);
        cover.setOnClickListener(this);
        buttonLogin.setOnClickListener(this);
        back.setOnClickListener(this);
        relTutorialSubscribe.setOnClickListener(this);

        postedList = view.findViewById(R.id.posted);
        followersList = view.findViewById(R.id.followers_list);
        followingList = view.findViewById(R.id.following_list);


        followers = view.findViewById(R.id.followers);
        following = view.findViewById(R.id.following);

        nameList = view.findViewById(R.id.name);

        pointList = view.findViewById(R.id.state);
        messageList = view.findViewById(R.id.message);

        notifMessageList = view.findViewById(R.id.notif_msg);

        usernameHeaderList = view.findViewById(R.id.username);
        biodataList = view.findViewById(R.id.biodata);

        facebookList = view.findViewById(R.id.link_fb);
        twitterList = view.findViewById(R.id.link_twitter);

        isFollowingList = view.findViewById(R.id.is_following);
        isBlocking = view.findViewById(R.id.is_blocking);
        isBlocked = view.findViewById(R.id.isBlocked);

        expandList = view.findViewById(R.id.expandButton);

        followersList.setOnClickListener(this);
        followingList.setOnClickListener(this);
        expandList.setOnClickListener(this);

        messageList.setOnClickListener(this);

        // A first creation loads at once. A view rebuilt after onPause does not load automatically
        // and shows whatever the loader reads from the provider until the user pulls to refresh.
        if (!isPause) {
            swipeRefreshLayout.setRefreshing(true);
            loadData();
        }

        // Pull-to-refresh is enabled only while the app bar is fully expanded (offset 0); any
        // collapse disables it.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (swipeRefreshLayout != null) {
                    if (verticalOffset == 0) {
                        isExpandAppbar = true;
                        swipeRefreshLayout.setEnabled(true);
                    } else {
                        isExpandAppbar = false;
                        swipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        });

        // A refresh started while the bar is collapsed is cancelled straight away. Otherwise
        // isLoaded is reset and a new network load begins, whose completion stops the indicator in
        // loadFinished.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (swipeRefreshLayout != null) {
                    if (isExpandAppbar) {
                        swipeRefreshLayout.setRefreshing(true);
                        isLoaded = false;
                        loadData();
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        // The adapter builds the three tab pages from the profile URI and username, and
        // onLoadFinished refreshes it if the profile id is only learned after loading.
        adapter = new ProfileFragmentPagerAdapter(getChildFragmentManager(), getActivity(), uri, username);
        viewPager.setAdapter(adapter);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        // The super calls of ViewPagerOnTabSelectedListener keep tab and page in sync; the
        // overrides add forwarding of reselects to the visible page.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                isReselected = false;
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                // The casts follow the adapter's page order: 0 timeline, 1 gallery, 2 popular.
                // Example: from timeline, tapping gallery clears the flag in onTabUnselected.
                // Tapping gallery again is swallowed and sets the flag back to true, and a third
                // tap calls onReselected on the gallery page.
                if (isReselected) {
                    switch (tab.getPosition()) {
                        case 0:
                            ProfileTimelineTabFragment timelineTabFragment = (ProfileTimelineTabFragment)
                                    viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
                            timelineTabFragment.onReselected();
                            break;
                        case 1:
                            ProfileGalleryTabFragment profileGalleryTabFragment = (ProfileGalleryTabFragment)
                                    viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
                            profileGalleryTabFragment.onReselected();
                            break;
                        case 2:
                            ProfilePopularPictFragment profilePopularPictFragment = (ProfilePopularPictFragment)
                                    viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
                            profilePopularPictFragment.onReselected();
                            break;
                    }
                }
                isReselected = true;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions 0 and 1 have their own screen names, and any other position is tracked
                // as popular.
                String screen = position == 0 ? "profile timeline" :
                        (position == 1 ? "profile gallery" :
                                "profile popular");
                AnalyticsUtils.trackPage(screen);
                // Selecting the tab keeps the tab strip matched when the page changes by swiping
                // instead of by tapping a tab.
                tabLayout.getTabAt(position).select();
                // stop video playback of the timeline tab when leaving it
                if (position != 0) {
                    // The broadcast goes out for every non-zero position, including a move between
                    // gallery and popular.
                    Intent i = new Intent("com.velderex.timelineprofile.STOP_VIDEO");
                    getContext().sendBroadcast(i);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The subscribe tutorial appears only for a logged-in viewer on someone else's profile,
        // and only while the app-wide flag allows it; tapping it hides it in onClick.
        if (VeldeRexApp.getInstance().getSession() != null &&
                profileId != VeldeRexApp.getInstance().getSession().getUserid() &&
                VeldeRexApp.getInstance().isShowTutorialSubscribe()) {
            relTutorialSubscribe.setVisibility(View.VISIBLE);
        }

        // A guest with only a temporary session sees the community dialog. On other profiles this
        // fragment is passed as its callback, so laterCompleteProfile can close the screen; on the
        // guest's own profile no callback is given. With no session at all the login screen opens
        // with request code 13, which onActivityResult handles.
        if (session == null && sessionTemp != null) {
            if (sessionTemp.getUserid() != profileId) {
                Utils.showDialogBeOurCommunity(getActivity(), this);
            } else {
                Utils.showDialogBeOurCommunity(getActivity(), null);
            }

        } else if (session == null && sessionTemp == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, 13);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the viewer's own profile the "My Profile Page" screen event is sent in addition to
        // the general "Profile Page" event below, so those visits produce both events.
        Session session = VeldeRexApp.getInstance().getSession();
        if (session != null) {
            if (profileId == session.getUserid()) {
                AnalyticsUtils.tagScreen(getActivity(), "My Profile Page");
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("Screen Name", "My Profile Page");
                    jo.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

                    // The event is only sent when the host activity is
                    // SingleFragmentToolbarActivity; other hosts skip it without error.
                    if (getActivity() instanceof SingleFragmentToolbarActivity) {
                        ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", jo, null);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        AnalyticsUtils.tagScreen(getActivity(), "Profile Page");
        try {
            JSONObject jo = new JSONObject();
            jo.put("Screen Name", "Profile Page");
            jo.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", jo, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onActivityResult delivers the editor result before onResume runs, so the pending URLs
        // are written to the user row here. Only one kind is applied per resume: if both were set,
        // the cover stays pending until a later resume. The secondary covers are reset to empty
        // strings, not null.
        if (newAvatar != null && !newAvatar.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("avatar", newAvatar);
            getActivity().getContentResolver().update(User.CONTENT_URI, cv, "_id" + "=?", new String[]{
                    String.valueOf(profileId)});
            newAvatar = null;
        } else if (newCover != null && !newCover.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("cover", newCover);
            cv.put("cover2", newCover2);
            cv.put("cover3", newCover3);
            getActivity().getContentResolver().update(User.CONTENT_URI, cv, "_id" + "=?", new String[]{
                    String.valueOf(profileId)});
            newCover = null;
            newCover2 = "";
            newCover3 = "";
        }
    }

    /**
     * Builds the profile request. When profileId is 0 the profileid parameter is left out and the
     * request names the profile only by the trimmed username, which is always sent, with an empty
     * string for null.
     */
    private void loadData() {
        RequestParams requestParams = new RequestParams();
        if (profileId != 0) requestParams.put("profileid", profileId);
        requestParams.put("username", username == null ? "" : username.trim());
        requestParams.put("photo", 1);
        requestParams.put("popular", 1);
        // Thumbnail size asks for a third of the display width; for example a width of 1080 px
        // gives 360.
        requestParams.put("size", VeldeRexApp.sDisplayWidth / 3);
        requestParams.put("ncc", VeldeRexApp.getISO3Country());
        requestParams.put("mcc", VeldeRexApp.sMCC);
        requestParams.put("start", 0);
        // Always asks for the first page, starting at 0, with 27 items.
        requestParams.put("row", 27);

        VolleyRestClientUtils.get(getString(2131755084), "ProfileFragment", requestParams,
                true, true, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // Status "000" is success. "003" closes the screen, if the activity is
                            // still active. Any other status shows the load-failed toast.
                            if ("000".equals(status)) {
                                JSONArray popular = response.getJSONArray("popular");
                                JSONArray feeds = response.getJSONArray("feeds");

                                Session session = VeldeRexApp.getInstance().getSession();
                                Session sessionTemp = VeldeRexApp.getInstance().getSessionTemp();

                                // The viewer's id comes from the full session, then from the
                                // temporary one, and otherwise stays 0. The profile counters are
                                // only reported to analytics when the profile is the viewer's own.
                                int useridTemp = 0;

                                if (session != null) {
                                    useridTemp = session.getUserid();
                                } else if (sessionTemp != null) {
                                    useridTemp = sessionTemp.getUserid();
                                }

                                if (profileId == useridTemp) {
                                    int photos = response.getInt("photos");
                                    int followerCount = response.getInt("follower_count");
                                    int followingCount = response.getInt("following_count");
                                    int credit = response.getInt("credit");

                                    // Each getCount call on the application object decides whether
                                    // that counter is reported this time; only then is the profile
                                    // tag sent.
                                    if (VeldeRexApp.getInstance().getCountPhotos(photos)) {
                                        AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_PHOTOS_POSTED, photos);
                                    }

                                    if (VeldeRexApp.getInstance().getCountFollower(followerCount)) {
                                        AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_FOLLOWERS, followerCount);
                                    }

                                    if (VeldeRexApp.getInstance().getCountFollowing(followingCount)) {
                                        AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_FOLLOWING, followingCount);
                                    }

                                    if (VeldeRexApp.getInstance().getCountCredit(credit)) {
                                        AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_MIXCREDITS_BALANCE, credit);
                                    }
                                }

                                // The database writes run on a worker thread. uri is reassigned
                                // there, and the main thread reads it later when the loader
                                // restarts.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        try {
                                            // The row is built from the whole response, and uri is
                                            // rebuilt from its _id. A profile opened by username
                                            // alone therefore ends up pointing at the real id row.
                                            ContentValues cv = User.fromJSONObject(response);
                                            ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                            cr.insert(User.CONTENT_URI, cv);
                                            uri = User.buildUri(cv.getAsLong("_id"));
                                            // The delete uses the id just returned, because
                                            // profileId may not have been updated yet.
                                            cr.delete(Media.CONTENT_URI, "uploader" + "=?", new String[]{
                                                    String.valueOf(cv.getAsLong("_id"))});
                                            // Cached media for this uploader were just deleted, so
                                            // the feed list is replaced rather than merged. With
                                            // no feeds, notifyChange still tells observers of the
                                            // Media table to reload and see the now-empty set.
                                            if (feeds != null && feeds.length() > 0) {
                                                // The rows receive the response's subscribed value,
                                                // or null when that key is missing.
                                                List<ContentValues> values = Media.fromJSONArray(feeds, -1L, username,
                                                        JSONUtils.getString(response, "subscribed", null));
                                                if (values.size() > 0) {
                                                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                                                    for (int i = 0; i < values.size(); i++) {
                                                        // The inserts are applied as one batch against the
                                                        // provider authority instead of one insert call
                                                        // each.
                                                        ops.add(ContentProviderOperation.newInsert(Media.CONTENT_URI).withValues(values.get(i)).build());
                                                    }
                                                    cr.applyBatch("com.velderex.mobile.contentprovider", ops);
                                                }
                                            } else {
                                                cr.notifyChange(Media.CONTENT_URI, null);
                                            }
                                            // Popular entries are only inserted, without a delete
                                            // first; an empty or missing array just notifies
                                            // observers of that table.
                                            if (popular != null && popular.length() > 0) {
                                                List<ContentValues> values = PopularProfile.fromJSONArray(popular, 0L, "",
                                                        JSONUtils.getString(response, "subscribed", null));
                                                if (values.size() > 0) {
                                                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                                                    for (int i = 0; i < values.size(); i++) {
                                                        ops.add(ContentProviderOperation.newInsert(PopularProfile.CONTENT_URI).withValues(values.get(i)).build());
                                                    }
                                                    cr.applyBatch("com.velderex.mobile.contentprovider", ops);
                                                }
                                            } else {
                                                cr.notifyChange(PopularProfile.CONTENT_URI, null);
                                            }
                                            // Any exception in the block, including batch
                                            // failures, skips this return and ends in return
                                            // false.
                                            return true;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } catch (OperationApplicationException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return false;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // Runs on the main thread. isLoaded becomes true whatever
                                        // the result. Both branches reach loadFinished, so the
                                        // loader restarts even after a failed write and shows
                                        // whatever rows were stored.
                                        isLoaded = true;
                                        if (result) {
                                            loadFinished();
                                        } else {
                                            loadFailed(getFormattedString(2131755503,
                                                    2131755949));
                                        }
                                    }
                                }.execute();
                            } else if ("003".equals(status)) {
                                if (isActivityActive()) {
                                    getActivity().onBackPressed();
                                }
                            } else {
                                loadFailed(getFormattedString(2131755503, 2131755949));
                            }
                        } catch (Exception e) {
                            // Also covers a response missing status, popular or feeds, because
                            // getString and getJSONArray throw JSONException for absent keys.
                            loadFailed(getFormattedString(2131755503, 2131755949));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(final JSONArray response) {

                    }

                    // Transport failures and unparseable replies both end the load and show the
                    // same message as a bad status.
                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                        isLoaded = true;
                        loadFailed(getFormattedString(2131755503, 2131755949));
                    }

                    @Override
                    public void onJSONError(String error) {
                        isLoaded = true;
                        loadFailed(getFormattedString(2131755503, 2131755949));
                    }

                });
    }

    /**
     * Stops the spinner and restarts loader 0, so a new cursor is queried from the current uri,
     * which the background task may have replaced. Nothing happens once the activity is no longer
     * active.
     */
    private void loadFinished() {
        if (isActivityActive()) {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * A failed load still goes through loadFinished, so rows already cached in the provider are
     * shown. The toast appears only while the activity is active and the message is non-null.
     */
    protected void loadFailed(String message) {
        loadFinished();
        if (isActivityActive()) {
            if (message != null) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True after any load attempt has completed, success or failure; only pull-to-refresh sets it
     * back to false.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * onCreateView has already set uri at this point, so loader 0 can be created against it before
     * super.onActivityCreated runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only id 0 is handled, querying every column of the single user row at uri; any other id gets
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                return new CursorLoader(getActivity(), uri, new String[]{"*"}, null, null, null);
        }
        return null;
    }

    /**
     * Fills the header first. If the screen was opened with id 0, it then takes the id from uri,
     * which the background task set. Example: the URI ended in 0 with a username given; after the
     * insert uri ends in the server id, say 42, so profileId becomes 42 and the tab pages are
     * rebuilt for that URI.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                showData(data);
                break;
        }

        if (profileId == 0) {
            profileId = (int) ContentUris.parseId(uri);
            if (adapter != null) {
                adapter.refresh(uri);
                adapter.notifyDataSetChanged();
            }
        }

        // Tab icons come from the adapter each time a cursor arrives; three tabs are set, matching
        // the three pages handled in onTabReselected.
        tabLayout.getTabAt(0).setIcon(adapter.getDrawableId(0));
        tabLayout.getTabAt(1).setIcon(adapter.getDrawableId(1));
        tabLayout.getTabAt(2).setIcon(adapter.getDrawableId(2));
    }

    /**
     * Copies counters and profile text into the header. It also updates name, username,
     * biodataValue and the social-link ids, which doMessage and the expand button use later. It is
     * only called from showData after moveToFirst succeeded.
     */
    private void setDataHeader(Cursor data) {
        long postedListTemp = data.getLong(data.getColumnIndex("photos"));
        long followersTemp = data.getLong(data.getColumnIndex("follower_count"));
        long followingTemp = data.getLong(data.getColumnIndex("following_count"));

        isBlockingValue = data.getString(data.getColumnIndexOrThrow("is_blocking"));
        name = data.getString(data.getColumnIndex("name"));
        String verifiedTemp = data.getString(data.getColumnIndex("verified"));
        username = data.getString(data.getColumnIndex("username"));
        biodataValue = data.getString(data.getColumnIndex("biodata"));
        isFollowingValue = data.getString(data.getColumnIndex("is_following"));
        facebookId = data.getString(data.getColumnIndex("linkFB"));
        twitterId = data.getString(data.getColumnIndex("linkTwitter"));

        postedList.setText(Utils.format(postedListTemp));
        followers.setText(Utils.format(followersTemp));
        following.setText(Utils.format(followingTemp));

        // For a verified user two spaces are appended and the last one is replaced by the badge
        // image, leaving one space before it. Example: "Ann" becomes "Ann  " (length 5), with the
        // span on index 4. The name field keeps the trailing spaces afterwards.
        if (verifiedTemp != null && verifiedTemp.equals("1")) {
            name = name + "  ";
            SpannableStringBuilder builder = new SpannableStringBuilder(name);

            Drawable d = getResources().getDrawable(2131231612);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            builder.setSpan(span, name.length() - 1, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            nameList.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            nameList.setText(name);
        }

        usernameHeaderList.setText(Utils.formatUsername(username));

        // A null value, the literal text "null" and an empty string all count as no bio, and the
        // bio view is hidden.
        if (biodataValue == null || biodataValue.equals("null") || biodataValue.isEmpty())
            biodataList.setVisibility(View.GONE);
        else {
            biodataList.setText(biodataValue);
            // Truncation can only be measured after layout, so the check runs in the first
            // pre-draw pass and then removes its own listener. The expand button appears only when
            // the bio text was cut off.
            biodataList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (biodataList != null && expandList != null) {
                        biodataList.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (Utils.isTextTruncated(biodataList)) {
                            expandList.setVisibility(View.VISIBLE);
                        } else {
                            expandList.setVisibility(View.GONE);
                        }
                    }
                    return true;
                }
            });
        }
        if (isFollowingValue.equals("1")) {
            isFollowingList.setVisibility(View.VISIBLE);
        } else isFollowingList.setVisibility(View.GONE);

        if (isBlockingValue.equals("1")) {
            isBlocking.setVisibility(View.VISIBLE);
        } else isBlocking.setVisibility(View.GONE);

        // Rebuilds the options menu so the block item's title follows the isBlockingValue just
        // read.
        getActivity().invalidateOptionsMenu();

        // Social links use the same null, empty or literal "null" rule as the bio to hide their
        // buttons.
        if (facebookId == null || facebookId.isEmpty() || facebookId.equals("null"))
            facebookList.setVisibility(View.GONE);
        else facebookList.setVisibility(View.VISIBLE);

        if (twitterId == null || twitterId.isEmpty() || twitterId.equals("null"))
            twitterList.setVisibility(View.GONE);
        else twitterList.setVisibility(View.VISIBLE);
    }

    /**
     * An empty cursor leaves the header as it was, for example before the first load has written
     * the row.
     */
    private void showData(Cursor data) {
        if (data.moveToFirst()) {
            String cover2Temp;
            String profileTemp = data.getString(data.getColumnIndex("avatar"));
            cover2Temp = data.getString(data.getColumnIndex("cover2"));
            isFollow = data.getString(data.getColumnIndex("is_follower"));
            isRequest = data.getString(data.getColumnIndex("status_request"));
            isPrivate = data.getString(data.getColumnIndex("private_status"));
            avatar = data.getString(data.getColumnIndex("avatar"));

            // Prefers cover2 and falls back to cover when cover2 is null or empty.
            cover2Temp = cover2Temp == null || "".equals(cover2Temp) ? data.getString(data.getColumnIndex("cover"))
                    : cover2Temp;

            Glide.with(this).load(cover2Temp).into(cover);
            Glide.with(this).load(profileTemp).transform(new CircleTransform(getActivity()))
                    .placeholder(2131231384).into(profile);
            // setIconFollow depends on isFollow, isRequest and isPrivate, so it has to run after
            // those three are read above.
            setIconFollow();

            collapsingToolbar.setTitle(data.getString(data.getColumnIndexOrThrow("name")));

            setDataHeader(data);

            isBlockedValue = data.getString(data.getColumnIndexOrThrow("is_blocked"));
            isSubscribe = data.getString(data.getColumnIndex("subscribed"));

            // Only a value of "1" hides the pager and tabs and shows the blocked notice; any other
            // value brings them back.
            if (isBlockedValue.equals("1")) {
                isBlocked.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            } else {
                isBlocked.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu.clear removes items from earlier passes before this menu is inflated. The own
        // profile then shows settings only, and other profiles show the block item, titled by the
        // current isBlockingValue.
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(2131558412, menu);

        final MenuItem setting = menu.findItem(R.id.setting);
        final MenuItem blocking = menu.findItem(R.id.blocking);
        subscribe = menu.findItem(R.id.subscribe);

        if ((VeldeRexApp.getInstance().getSession() != null &&
                profileId == VeldeRexApp.getInstance().getSession().getUserid()) ||
                (VeldeRexApp.getInstance().getSessionTemp() != null &&
                        profileId == VeldeRexApp.getInstance().getSessionTemp().getUserid())) {
            setting.setVisible(true);
            blocking.setVisible(false);
        } else {
            setting.setVisible(false);
            blocking.setVisible(true);

            if (isBlockingValue.equals("1")) {
                blocking.setTitle(getString(2131756157));
            } else {
                blocking.setTitle(getString(2131755232));
            }
        }

        setSubscribe();
    }

    /**
     * Hides subscribe on the viewer's own profile; otherwise the title depends on whether
     * isSubscribe is "1". It needs onCreateOptionsMenu to have set subscribe first, and runs again
     * after a confirmed subscribe change.
     */
    public void setSubscribe() {
        if ((VeldeRexApp.getInstance().getSession() != null &&
                profileId == VeldeRexApp.getInstance().getSession().getUserid()) ||
                (VeldeRexApp.getInstance().getSessionTemp() != null &&
                        profileId == VeldeRexApp.getInstance().getSessionTemp().getUserid())) {
            subscribe.setVisible(false);
        } else {
            subscribe.setVisible(true);
            if (isSubscribe.equals("1")) {
                subscribe.setTitle(2131756161);
            } else {
                subscribe.setTitle(2131756087);
            }
        }
    }

    /**
     * Each handled action runs, and the super result is then returned whatever the item was.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.blocking:
                doBlockUser();
                break;

            case R.id.setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;

            case R.id.subscribe:
                doSubscribeUser();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a full session the login opens with code 17, and onActivityResult calls this method
     * again after a successful login. Ending a subscription asks for confirmation first; starting
     * one goes straight to onClickSubscribe.
     */
    private void doSubscribeUser() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, 17);
            return;
        }

        if (isSubscribe.equals("1")) {
            new AlertDialog.Builder(getActivity()).setMessage(getString(2131756161))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickSubscribe();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            onClickSubscribe();
        }
    }

    /**
     * Without a full session the login opens with code 16 and this method is replayed afterwards.
     * The confirmation text and the action depend on the current isBlockingValue.
     */
    private void doBlockUser() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, 16);
            return;
        }

        if (isBlockingValue.equals("1")) {
            //Unblock
            new AlertDialog.Builder(getActivity()).setMessage(getString(2131756093))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unblockUser();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            //Block
            new AlertDialog.Builder(getActivity()).setMessage(getString(2131756092))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            blockUser();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    /**
     * The follower and following lists open through the host activity, which must implement
     * ProfileCallback or the cast throws ClassCastException. It passes 0 for the followers list
     * and 1 for the following list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.expandButton: {
                openDetailProfile(biodataValue);
                break;
            }
            case R.id.followers_list: {
                ((ProfileCallback) getActivity()).onFollowingSelected(0, profileId);
                break;
            }
            case R.id.following_list: {
                ((ProfileCallback) getActivity()).onFollowingSelected(1, profileId);
                break;
            }
            // Only the owner with a full session can change cover or avatar; a temporary session
            // is not enough here. changePictRequest records which picture the later dialog and
            // editor act on.
            case R.id.cover: {
                if ((VeldeRexApp.getInstance().getSession() != null &&
                        profileId == VeldeRexApp.getInstance().getSession().getUserid())) {

                    changePictRequest = 2;
                    onChangePicture();
                }
                break;
            }
            case R.id.profile: {
                if ((VeldeRexApp.getInstance().getSession() != null &&
                        profileId == VeldeRexApp.getInstance().getSession().getUserid())) {

                    changePictRequest = 1;
                    onChangePicture();
                }
                break;
            }
            case R.id.follow: {
                doFollow();
                break;
            }
            case R.id.button_login: {
                Utils.goToLoginPage(getActivity());
                break;
            }
            case R.id.back: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.rel_tutorial_subscribe: {
                relTutorialSubscribe.setVisibility(View.GONE);
                break;
            }
            case R.id.message: {
                doMessage();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Code 15 replays this method after login. The own profile opens the message inbox; otherwise
     * a conversation opens with this profile, passing the name, username and avatar last read from
     * the cursor.
     */
    private void doMessage() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, 15);
        } else {
            if (VeldeRexApp.getInstance().getSession().getUserid() == profileId) {
                startActivity(new Intent(getActivity(), PrivateMessageActivity.class));
            } else {

                Intent message = new Intent(getActivity(), DetailMessageActivity.class);
                message.putExtra("fromid", String.valueOf(profileId));
                message.putExtra("name", name);
                message.putExtra("username", username);
                message.putExtra("avatar", avatar);
                startActivity(message);

            }
        }
    }

    /**
     * While a follow request is pending (isRequest "1") a tap does nothing. When already
     * following, the confirmation dialog goes out with code UNFOLLOW and leads to onClickFollow
     * through onConfirmedClicked. Otherwise a private profile is marked as requested before
     * sending, so setIconFollow shows the requested state at once.
     */
    private void doFollow() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, 14);
        } else {
            if (!isRequest.equals("1")) {
                if (isFollow.equals("1")) {
                    showConfirmDialog(2131756159, 2131755198, UNFOLLOW, 2131756209,
                            2131755785, true);
                } else {
                    if (isPrivate.equals("1")) {
                        isRequest = "1";
                    }
                    onClickFollow();
                }
            }
        }
    }

    /**
     * Returns early when isSubscribe is null. It sends the toggle and writes the new subscribed
     * value into the user, popular, media, following-feed and story tables before the reply
     * arrives. isSubscribe itself changes only when the server confirms.
     */
    public void onClickSubscribe() {
        if (isSubscribe == null) {
            return;
        }

        if (isSubscribe.equals("0")) {
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Follow");
            params.put("Source", "Profile Subscribe Page");
            params.put("Userid", String.valueOf(profileId));

            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        }

        RequestParams requestParams = new RequestParams();

        if (VeldeRexApp.getInstance().getSession() != null) {
            requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        requestParams.put("followingid", profileId);
        requestParams.put("unfollow", "0");
        // The target state comes from the current one: "0" becomes "1", and any other value
        // becomes "0".
        requestParams.put("subscribe", isSubscribe.equals("0") ? "1" : "0");

        ContentValues cv = new ContentValues();
        cv.put("subscribed", isSubscribe.equals("0") ? "1" : "0");

        getActivity().getContentResolver().update(User.CONTENT_URI, cv, "_id" + " = " +
                userId, null);

        ContentValues cv1 = new ContentValues();
        cv1.put("subscribed", isSubscribe.equals("0") ? "1" : "0");

        getActivity().getContentResolver().update(PopularFeed.CONTENT_URI, cv1, "uploader" +
                " = " + userId, null);
        getActivity().getContentResolver().update(Media.CONTENT_URI, cv1, "uploader" +
                " = " + userId, null);
        getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI, cv1, "uploader" +
                " = " + userId, null);
        getActivity().getContentResolver().update(Story.CONTENT_URI, cv1, "uploader" +
                " = " + userId, null);

        VolleyRestClientUtils.get(getString(2131755035), "ProfileFragment",
                requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (!isActivityActive()) {
                            return;
                        }

                        try {
                            String status = json.getString("status");
                            if ("000".equals(status)) {
                                // Example: isSubscribe "0" sends subscribe=1; reply "000" sets
                                // isSubscribe to "1", tracks the subscribe action and retitles the
                                // menu item.
                                if (isSubscribe.equals("1")) {
                                    isSubscribe = "0";
                                } else {
                                    isSubscribe = "1";
                                    AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_SUBSCRIBE);
                                }
                                ContentValues cv = new ContentValues();
                                cv.put("subscribed", isSubscribe);

                                getActivity().getContentResolver().update(User.CONTENT_URI, cv, "_id" + " = " +
                                        profileId, null);

                                setSubscribe();
                            } else {
                                failedSubscrib();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            failedSubscrib();
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                        if (!isActivityActive()) {
                            return;
                        }

                        if (isSubscribe.equals("0")) {
                        }
                        showToast(getString(2131755536), Toast.LENGTH_LONG);
                        failedSubscrib();

                    }

                    @Override
                    public void onJSONError(String error) {
                        if (!isActivityActive()) {
                            return;
                        }

                        if (isSubscribe.equals("0")) {
                        }

                        showToast(getString(2131755536), Toast.LENGTH_LONG);
                        failedSubscrib();
                    }

                    // isSubscribe still holds the value from before the request, so writing it
                    // back into the same tables undoes the early update.
                    private void failedSubscrib() {
                        ContentValues cv = new ContentValues();
                        cv.put("subscribed", isSubscribe);

                        getActivity().getContentResolver().update(User.CONTENT_URI, cv, "_id" + " = " +
                                userId, null);

                        ContentValues cv1 = new ContentValues();
                        cv1.put("subscribed", isSubscribe);

                        getActivity().getContentResolver().update(PopularFeed.CONTENT_URI, cv1, "uploader" +
                                " = " + userId, null);
                        getActivity().getContentResolver().update(Media.CONTENT_URI, cv1, "uploader" +
                                " = " + userId, null);
                        getActivity().getContentResolver().update(FollowingFeed.CONTENT_URI, cv1, "uploader" +
                                " = " + userId, null);
                        getActivity().getContentResolver().update(Story.CONTENT_URI, cv1, "uploader" +
                                " = " + userId, null);
                    }
                });

    }

    /**
     * Unlike subscribe, the follow state flips before the request is sent, and the icon and local
     * data update at once; failedToFollow flips it back if the server rejects it. Returns early
     * when isFollow is null.
     */
    public void onClickFollow() {
        if (isFollow == null) return;

        if (isFollow.equals("0")) {
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Follow");
            params.put("Source", "Profile Page");
            params.put("Userid", String.valueOf(profileId));

            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        }

        // Sets the app-wide flag that onCreateView resets to 0 when a profile screen is built.
        VeldeRexApp.getInstance().setRefreshFollowing(1);

        RequestParams requestParams = new RequestParams();

        if (VeldeRexApp.getInstance().getSession() != null) {
            requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        requestParams.put("followingid", profileId);
        // unfollow carries the state before the flip below, so "1" asks to unfollow and "0" asks
        // to follow.
        requestParams.put("unfollow", isFollow);
        requestParams.put("subscribe", "0");

        if (isFollow.equals("1")) {
            isFollow = "0";
        } else {
            isFollow = "1";

            AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);
            try {
                JSONObject jo = new JSONObject();
                jo.put("UserID Followed", profileId);

                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Follow",
                            jo, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Passes the private flag, "1" here where failedToFollow passes "0", the new follow state
        // and the id, so shared data matches the optimistic state.
        Utils.updateFollow(isPrivate, "1", isFollow, String.valueOf(profileId));

        setIconFollow();

        VolleyRestClientUtils.get(getString(2131755035), "ProfileFragment",
                requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (!isActivityActive()) {
                            return;
                        }

                        try {
                            String status = json.getString("status");
                            // Status "049" counts as success alongside "000". A reply whose status
                            // cannot be read only logs the error and keeps the optimistic state.
                            if (!"000".equals(status) && !"049".equals(status)) {
                                failedToFollow();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                        if (!isActivityActive()) {
                            return;
                        }

                        failedToFollow();

                    }

                    @Override
                    public void onJSONError(String error) {
                        if (!isActivityActive()) {
                            return;
                        }

                        failedToFollow();
                    }

                    // Picks the message by the state being undone, flips isFollow back and updates
                    // shared data and the icon again. Example: a follow attempt moved isFollow
                    // from "0" to "1", and a failure returns it to "0".
                    private void failedToFollow() {
                        String str;
                        if (isFollow.equals("1")) {
                            str = getActivity().getResources().getString(2131755531);
                            isFollow = "0";
                        } else {
                            str = getActivity().getResources().getString(
                                    2131755537);
                            isFollow = "1";
                        }

                        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();

                        Utils.updateFollow(isPrivate, "0", isFollow, String.valueOf(profileId));

                        setIconFollow();
                    }
                });

    }

    /**
     * The button is hidden on the viewer's own profile. Otherwise there are three states:
     * following (isFollow "1" with no pending request), requested (isRequest "1", which also shows
     * the private banner with the request label), and follow. In the follow state a private
     * profile shows the banner without the label. Every path that doesn't return early hides the
     * banner at the end.
     */
    private void setIconFollow() {
        if ((VeldeRexApp.getInstance().getSession() != null &&
                profileId == VeldeRexApp.getInstance().getSession().getUserid()) ||
                (VeldeRexApp.getInstance().getSessionTemp() != null &&
                        profileId == VeldeRexApp.getInstance().getSessionTemp().getUserid())) {

            follow.setVisibility(View.GONE);
        } else {
            follow.setVisibility(View.VISIBLE);

            if (isFollow.equals("1") && !isRequest.equals("1")) {
                followImg.setImageResource(2131231289);
                followText.setTextColor(ContextCompat.getColor(getActivity(), 2131099870));
                followText.setText(getString(2131755581));
                follow.setBackgroundResource(2131230859);
            } else {
                if (isRequest.equals("1")) {
                    followImg.setImageResource(2131231356);
                    followText.setTextColor(ContextCompat.getColor(getActivity(), 2131100068));
                    followText.setText(getString(2131756011));
                    follow.setBackgroundResource(2131230866);

                    privateAccount.setVisibility(View.VISIBLE);
                    requestFollow.setVisibility(View.VISIBLE);
                    privateIcon.setImageResource(2131231355);
                    return;
                }

                followImg.setImageResource(2131231276);
                followText.setTextColor(ContextCompat.getColor(getActivity(), 2131099875));
                followText.setText(getString(2131755572));
                follow.setBackgroundResource(2131230877);

                if (isPrivate.equals("1")) {
                    privateAccount.setVisibility(View.VISIBLE);
                    requestFollow.setVisibility(View.GONE);
                    privateIcon.setImageResource(2131231324);
                    return;
                }
            }
        }

        privateAccount.setVisibility(View.GONE);
    }

    /**
     * The message depends on changePictRequest (1 for the avatar, anything else for the cover).
     * Only the positive button goes on to the picture picker.
     */
    private void onChangePicture() {
        String msg;
        if (changePictRequest == 1) {
            msg = getActivity().getString(2131755761);
        } else {
            msg = getActivity().getString(2131755760);
        }
        new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton(getActivity().getString(2131756209), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showPicturePickerDialog();
            }
        }).setNegativeButton(getActivity().getString(2131755785), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Request codes: 11 (gallery) and 12 (camera) both open the editor, and 10 is the editor's
     * result. 13 follows the forced login, and 14 to 17 replay follow, message, block and
     * subscribe after login. Any result other than RESULT_OK goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                Uri selectedImageUri = data.getData();
                startEditPicture(selectedImageUri);
            } else if (requestCode == 12) {
                // The camera writes into capturePhotoUri instead of returning data, so the stored
                // URI is used. The media scanner is told about it only while the fragment is
                // attached.
                if (capturePhotoUri != null) {
                    if (isAdded()) {
                        Utils.galleryScanPict(capturePhotoUri, getContext());
                    }
                    startEditPicture(capturePhotoUri);
                } else {
                    showToast(getString(2131755544), Toast.LENGTH_LONG);
                }
            } else if (requestCode == 10) {
                // The returned URLs are only stored here; onResume applies them, and it runs after
                // this callback.
                Bundle extra = data.getExtras();
                if (extra != null) {
                    if (changePictRequest == 1) {
                        newAvatar = extra.getString("avatar", "");
                    } else {
                        if (changePictRequest == 2) {
                            newCover3 = extra.getString("cover3", "");
                            newCover2 = extra.getString("cover2", "");
                            newCover = extra.getString("cover", "");
                        }
                    }
                }
            } else if (requestCode == 13) { //Refresh
                // After the forced login, a true flag reloads the profile and anything else closes
                // the screen.
                refresh = data.getExtras().getBoolean(AuthActivity.ARGS_NEED_RESULT, false);
                if (refresh) {
                    loadData();
                } else {
                    getActivity().onBackPressed();
                }
            } else if (requestCode == 14) {
                doFollow();
            } else if (requestCode == 15) {
                doMessage();
            } else if (requestCode == 16) {
                doBlockUser();
            } else if (requestCode == 17) {
                doSubscribeUser();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The picker reports back through the target fragment, to onGallerySelected or
     * onCameraSelected.
     */
    public void showPicturePickerDialog() {
        DialogFragment picturePicker = DialogFragmentPicturePicker.newInstance();
        picturePicker.setTargetFragment(this, 0);
        picturePicker.show(getFragmentManager(), "selectPicutreChooser");
    }

    /**
     * Opens an image picker with code 11. If starting it throws, for example because no app
     * handles the intent, the exception is caught and nothing is shown.
     */
    @Override
    public void onGallerySelected() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 11);

        } catch (Exception e) {
        }
    }

    /**
     * Creates an empty temporary file named JPEG_ plus a yyyyMMdd_HHmmss timestamp in the picture
     * directory. The camera app then writes into it through EXTRA_OUTPUT, and its URI is kept for
     * code 12. It returns without feedback when no camera activity exists or the directory is
     * null, and toasts when the file can't be created.
     */
    public void cameraSelected() {
        if (isActivityActive()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

                File storageDir = Utils.getPictureDir(getContext());
                if (storageDir == null) {
                    return;
                }
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";

                File image;
                try {
                    image = File.createTempFile(imageFileName, ".jpg", storageDir);

                    if (image != null && image.exists()) {
                        capturePhotoUri = Utils.getShareUri(image);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
                        startActivityForResult(intent, 12);
                    } else {
                        showToast(getString(2131755542), Toast.LENGTH_LONG);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(getString(2131755542), Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * The camera choice is passed to the host activity's own handler; with any other host nothing
     * happens.
     */
    @Override
    public void onCameraSelected() {
        if (getActivity() instanceof SingleFragmentToolbarActivity) {
            ((SingleFragmentToolbarActivity) getActivity()).onClickCameraProfile();
        }
    }

    /**
     * The editor receives which picture is changing and the source image, and its result comes
     * back as code 10.
     */
    private void startEditPicture(Uri pictUri) {
        Intent intent = new Intent(getActivity(), PictureEditorActivity.class);
        intent.putExtra("change_pict_req", changePictRequest);
        intent.putExtra("pictUri", pictUri);
        startActivityForResult(intent, 10);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the full bio in a dialog that only its button can close, since it is not cancelable.
     */
    private void openDetailProfile(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(getString(2131755852),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On any JSON reply the profile reloads while the activity is active, which rewrites the user
     * row so the block badge and menu title update; failures show nothing.
     */
    private void blockUser() {
        RequestParams requestParams = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        requestParams.put("blockid", profileId);

        VolleyRestClientUtils.get(getString(2131755036), "ProfileFragment",
                requestParams, true, false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (isActivityActive())
                            loadData();
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                    }

                    @Override
                    public void onJSONError(String message) {

                    }

                });
    }

    /**
     * Mirrors blockUser with unblockid: a reply reloads the profile so the block state clears, and
     * failures are silent.
     */
    private void unblockUser() {
        RequestParams requestParams = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        requestParams.put("unblockid", profileId);

        VolleyRestClientUtils.get(getString(2131755115), "ProfileFragment",
                requestParams, true, true, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (isActivityActive())
                            loadData();
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                    }

                    @Override
                    public void onJSONError(String message) {

                    }

                });

    }

    /**
     * Clears image drawables and view references because the fragment instance can outlive its
     * view on the back stack. Fields such as isFollow and profileId stay set for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cover.setImageDrawable(null);
        profile.setImageDrawable(null);
        followImg.setImageDrawable(null);
        messageList.setImageDrawable(null);
        relTutorialSubscribe.removeAllViews();

        viewPager = null;
        adapter = null;
        cover = null;
        profile = null;
        relTutorialSubscribe = null;
        messageList = null;
        cover = null;
        profile = null;
        follow = null;
        followImg = null;
        followText = null;
        viewPager = null;
        tabLayout = null;
        toolbar = null;
        collapsingToolbar = null;
        actionBar = null;
        appBar = null;
        swipeRefreshLayout = null;
        relTutorialSubscribe = null;
        postedList = null;
        followersList = null;
        followingList = null;
        followers = null;
        following = null;
        nameList = null;
        pointList = null;
        messageList = null;
        notifMessageList = null;
        usernameHeaderList = null;
        biodataList = null;
        facebookList = null;
        twitterList = null;
        isFollowingList = null;
        isBlocking = null;
        isBlocked = null;
        expandList = null;
        privateAccount = null;
        privateIcon = null;
        requestFollow = null;
        txtTutorialSubscribe = null;
        login = null;
        imageLogin = null;
        buttonLogin = null;
        back = null;
    }

    @Override
    public void onCancelDialog() {
    }

    /**
     * Confirming UNFOLLOW calls onClickFollow, which flips isFollow from "1" to "0" and sends the
     * unfollow.
     */
    @Override
    public void onConfirmedClicked(int targetRequestCode) {
        switch (targetRequestCode) {
            case UNFOLLOW:
                onClickFollow();
                break;
        }
    }

    @Override
    public void onNotConfirmedClicked(int targetRequestCode) {

    }

    /**
     * Closes the profile screen when the community dialog reports this choice; onViewCreated
     * registers this callback only for guests on other profiles.
     */
    @Override
    public void laterCompleteProfile() {
        getActivity().onBackPressed();
    }

    /**
     * No cursor is kept in a field, so there is nothing to release when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
