/*
 * Swaps fragments into main_container through showPage, which also records the current menu entry,
 * sets the title, shows the create button only on the home feed and re-expands the app bar.
 * currentMenu drives back navigation: any page other than home returns to the following feed, and
 * only the home page lets back leave. The getters at the end hand the shared tabs, app bar,
 * toolbar and button to callers of ViewPagerable and ScrollableFloatingActionButton, and top-up
 * billing results come back through onActivityResult.
 */
package com.velderex.mobile.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.melnykov.fab.FloatingActionButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.adapter.ContestCategoryAdapter;
import com.velderex.mobile.callback.ScrollableFloatingActionButton;
import com.velderex.mobile.callback.ViewPagerable;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.BoardsPagerFragment;
import com.velderex.mobile.fragment.ContestFragment;
import com.velderex.mobile.fragment.FeedFragment;
import com.velderex.mobile.fragment.MarketPlaceFragment;
import com.velderex.mobile.fragment.OfficialAccountFragment;
import com.velderex.mobile.fragment.PMFragment;
import com.velderex.mobile.fragment.TopUpMixCreditFragment;
import com.velderex.mobile.service.FollowingLoaderService;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;
import com.velderex.mobile.utils.Utils;

import org.json.JSONObject;

/**
 * The main screen: one page of the left menu at a time in main_container, under a toolbar whose
 * tabs follow the page's pager. Left-menu entries carry their number (the "targetLeftMenu" extra)
 * as the view tag; entries that are screens of their own start those activities.
 */
public class MainActivity extends DefaultActivity implements ViewPagerable, ScrollableFloatingActionButton,
        ContestCategoryAdapter.ContestActionListener {

    private static final int MENU_HOME = 1, MENU_NOTIFICATIONS = 2, MENU_PRIVATE_MESSAGE = 3,
            MENU_BOARDS = 4, MENU_CONTEST = 5, MENU_OFFICIAL_ACCOUNTS = 6, MENU_GROUPS = 7,
            MENU_MARKET_PLACE = 8, MENU_SHOP = 9, MENU_TOP_UP = 10, MENU_JOB = 11, MENU_PROFILE = 12,
            MENU_SEARCH = 13, MENU_SETTINGS = 14;

    private MixpanelAPI mixpanelAPI;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    /**
     * Stays 0 until the first showPage, a value that matches no entry; only showPage changes it.
     */
    private int currentMenu;
    /**
     * The feed page last opened through openFeeds, which setFeedPosition can also overwrite.
     */
    private int feedPosition;
    /**
     * Set by "showtutorialcreate"; the next create opens with its tutorial.
     */
    private boolean showTutorialCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The people followed, kept for the comments' @mentions.
        FollowingLoaderService.enqueueWork(this, new Intent(this, FollowingLoaderService.class));
        // Kept for the activity's whole life: trackEvent sends through it, and onDestroy flushes
        // it.
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.act_menu_open, R.string.act_menu_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        ViewGroup menu = (ViewGroup) findViewById(R.id.left_menu);
        // The job entry shows only while the server's switch is on.
        menu.findViewWithTag(String.valueOf(MENU_JOB)).setVisibility(VeldeRexApp.getInstance().getVelderexJobShow() == 1 ? View.VISIBLE : View.GONE);
        // Every child of left_menu needs a numeric string tag, because the click handler parses it
        // and a missing or non-numeric tag throws; numbers outside 1 to 14 do nothing in
        // openLeftMenu.
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer closes first, also for entries that start another activity.
                    drawerLayout.closeDrawer(GravityCompat.START);
                    openLeftMenu(Integer.parseInt((String) v.getTag()));
                }
            });
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ChooseFrameActivity.class)
                        .putExtra("isShowTutorial", showTutorialCreate));
                // Cleared after one use, so the tutorial shows only on the first create; a
                // recreated activity reads the extra again.
                showTutorialCreate = false;
            }
        });

        Intent intent = getIntent();
        showTutorialCreate = intent.getBooleanExtra("showtutorialcreate", false);
        // On recreation the fragment manager brings back the page that was shown, so pages are set
        // up only on a first start.
        if (savedInstanceState == null) {
            // A share or an upload lands on the following page, where the new post shows.
            openFeeds(1);
            // The following feed is shown first, so entries that start another activity leave it
            // behind them. With the default MENU_HOME, currentMenu is already home, so
            // openLeftMenu leaves the feed on the following page instead of page 0.
            openLeftMenu(intent.getIntExtra("targetLeftMenu", MENU_HOME));
        }

        if (intent.getBooleanExtra("showInfo", false)) {
            // The info dialog is built from the intent's "subject" and "message", and OK only
            // dismisses it.
            new AlertDialog.Builder(this).setTitle(intent.getStringExtra("subject"))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton(android.R.string.ok, null).show();
        }

        Uri deeplink = intent.getParcelableExtra("deeplinkuri");
        if (deeplink != null)
            Utils.handleUriVelderexScheme(deeplink, this);
    }

    @Override
    public void onDestroy() {
        // Sends the queued analytics events before the activity goes away.
        mixpanelAPI.flush();
        super.onDestroy();
    }

    public void trackEvent(String event, JSONObject properties, JSONObject superProperties) {
        AnalyticsUtils.trackEvent(mixpanelAPI, event, properties, superProperties, this);
    }

    public int getFeedPosition() {
        return feedPosition;
    }

    public void setFeedPosition(int feedPosition) {
        this.feedPosition = feedPosition;
    }

    /**
     * Entries that need an account send a visitor to sign in first.
     */
    private void openLeftMenu(int item) {
        Session session = VeldeRexApp.getInstance().getSession();
        // Numbers outside the constants match no case and do nothing.
        switch (item) {
            case MENU_HOME:
                // Home reopens the feed at page 0 only when another page is shown; on home it
                // keeps the current feed page.
                if (currentMenu != MENU_HOME) openFeeds(0);
                break;
            case MENU_NOTIFICATIONS:
                if (session == null) Utils.goToLoginPage(this);
                else startActivity(new Intent(this, NotificationActivitiesActivity.class));
                break;
            case MENU_PRIVATE_MESSAGE:
                if (session == null) Utils.goToLoginPage(this);
                else onPMClicked();
                break;
            case MENU_BOARDS:
                onBoardsSlideMenuClicked(true);
                break;
            case MENU_CONTEST:
                onContestClicked();
                break;
            case MENU_OFFICIAL_ACCOUNTS:
                onOfficialAccountClicked();
                break;
            case MENU_GROUPS:
                openFeedsGroup();
                break;
            case MENU_MARKET_PLACE:
                showPage(MarketPlaceFragment.newInstance(), MENU_MARKET_PLACE, R.string.act_menu_market_place);
                break;
            case MENU_SHOP:
                startActivity(new Intent(this, ShopActivity.class));
                break;
            case MENU_TOP_UP:
                openTopUp();
                break;
            case MENU_JOB:
                openVeldeRexJob();
                break;
            case MENU_PROFILE:
                // The profile entry also accepts the temporary session, unlike the other entries
                // that need an account.
                if (session == null) session = VeldeRexApp.getInstance().getSessionTemp();
                if (session == null) Utils.goToLoginPage(this);
                else startActivity(new Intent(this, SingleFragmentToolbarActivity.class)
                        .putExtra("uri", User.buildUri(session.getUserid())));
                break;
            case MENU_SEARCH:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    private void showPage(Fragment fragment, int item, int title) {
        currentMenu = item;
        getSupportActionBar().setTitle(title);
        // The create button belongs to the home feed only; every other page hides it.
        fab.setVisibility(item == MENU_HOME ? View.VISIBLE : View.GONE);
        // Expanded without animation so that a new page does not open under a collapsed app bar.
        appBar.setExpanded(true, false);
        // The fragment's tag is the menu number, for example "5" for the contest page.
        CurrentFragmentHelper.transactReplaceFragment(this, R.id.main_container, fragment,
                String.valueOf(item), false, true);
    }

    private void openFeeds(int page) {
        feedPosition = page;
        // The feed pages used here are 0 from the home entry, 1 after start and on back, 2 from a
        // deep link, and 3 for groups.
        showPage(FeedFragment.newInstance("", page), MENU_HOME, R.string.app_name);
    }

    public void onBoardsSlideMenuClicked(boolean closeMenu) {
        // The menu's own click handler has already closed the drawer; passing false leaves the
        // drawer as it is.
        if (closeMenu) drawerLayout.closeDrawer(GravityCompat.START);
        showPage(BoardsPagerFragment.newInstance(), MENU_BOARDS, R.string.act_menu_boards);
    }

    public void onContestClicked() {
        showPage(ContestFragment.newInstance(), MENU_CONTEST, R.string.act_menu_contest);
    }

    @Override
    public void onGalleryClicked(Uri uriContestGallery) {
        startActivity(new Intent(this, SingleFragmentToolbarActivity.class).putExtra("uri", uriContestGallery));
    }

    @Override
    public void onTermsClicked(String desc) {
        // Started without "needResult" and not for a result, so agreeing only closes the terms
        // page.
        startActivity(new Intent(this, ContestTermActivity.class).putExtra("url", desc));
    }

    public void onOfficialAccountClicked() {
        showPage(OfficialAccountFragment.newInstance(String.valueOf(VeldeRexApp.sMCC)),
                MENU_OFFICIAL_ACCOUNTS, R.string.act_menu_official_accounts);
    }

    public void onPMClicked() {
        showPage(PMFragment.newInstance(), MENU_PRIVATE_MESSAGE, R.string.private_message);
    }

    /**
     * The story page of the feeds.
     */
    public void openFeedsFromDeeplink() {
        openFeeds(2);
    }

    public void openFeedsGroup() {
        openFeeds(3);
    }

    public void openTopUp() {
        // The sign-in check lives here rather than in openLeftMenu, so direct callers of openTopUp
        // get it too.
        if (VeldeRexApp.getInstance().getSession() == null) Utils.goToLoginPage(this);
        else showPage(TopUpMixCreditFragment.newInstance(), MENU_TOP_UP, R.string.act_menu_top_up);
    }

    public void openVeldeRexJob() {
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("url", VeldeRexApp.getInstance().getVelderexJobUrl())
                .putExtra("single_title", true)
                .putExtra("target_page", 2));
    }

    /**
     * The billing flow of the top-up page reports to this activity; its result goes on to the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Results reach the page only while it is the one in main_container; after switching away
        // they are dropped.
        if (page instanceof TopUpMixCreditFragment)
            ((TopUpMixCreditFragment) page).handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (currentMenu != MENU_HOME) {
            // Every non-home page backs out to the following feed, not to the page shown before
            // it.
            openFeeds(1);
        } else {
            // On home, even with the feed opened on another page, back takes the default path and
            // leaves the activity.
            super.onBackPressed();
        }
    }

    /**
     * A null pager hides the tabs.
     */
    @Override
    public void setupViewPager(ViewPager viewPager) {
        tabLayout.setVisibility(viewPager == null ? View.GONE : View.VISIBLE);
        // setupWithViewPager ties the tab titles and the selection to the pager's adapter.
        if (viewPager != null)
            tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public TabLayout geTabLayout() {
        return tabLayout;
    }

    @Override
    public AppBarLayout getAppBar() {
        return appBar;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public FloatingActionButton getFloatingActionButton() {
        return fab;
    }
}
