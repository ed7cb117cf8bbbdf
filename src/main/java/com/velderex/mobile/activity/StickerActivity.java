/*
 * Runs the sticker shop. A fragment container starts on the category list, the toolbar search adds
 * a search fragment, and tapping a search result adds a preview fragment; picking a sticker
 * returns its details as the activity result. Each change in the search text restarts a one-second
 * delayed message on a Handler that lives from onStart to onStop. When that message fires,
 * triggerSearch resets the search fragment and doMySearch requests 15 rows at a given skip, then
 * replaces or appends the results in the fragment and in savedSearchResults. savedQuery,
 * justReturned and backPressDisabled let the user open a preview and come back to the same query
 * without a new request. A rewarded video ad is loaded only when the app allows ads, and closing
 * or finishing it enables download on the preview.
 */
package com.velderex.mobile.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.StickerAdapter;
import com.velderex.mobile.callback.SimplifiedStickerShopCallback;
import com.velderex.mobile.fragment.DirectStickerPreviewFragment;
import com.velderex.mobile.fragment.StickerCategoryFragment;
import com.velderex.mobile.fragment.StickerShopSearchFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerActivity extends DefaultActivity implements RewardedVideoAdListener,
        StickerAdapter.StickerSelectionListener, SimplifiedStickerShopCallback {

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Created in onStart and set to null in onStop, so text changes made while the activity is
     * stopped schedule no search.
     */
    private static Handler waitForTypingFinishHandler;
    /**
     * Message code for the delayed search; removeMessages uses it to cancel a pending search
     * before a new one is posted.
     */
    private final int TRIGGER_SEARCH = 1;
    /**
     * Each text change pushes the search back by this many milliseconds, so the request goes out
     * one second after the last keystroke.
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

    /**
     * When true, the next delayed trigger is used up instead of running a search; the handler,
     * setJustReturned and a successful search reset it.
     */
    private boolean justReturned;
    private MenuItem searchMenuItem;
    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * When true, collapsing the search view leaves the back stack alone, so the search fragment
     * stays under a preview that is being opened.
     */
    private boolean backPressDisabled;
    /**
     * Query text saved when a preview opens and written back into the search view when the user
     * goes back to the search.
     */
    private String savedQuery;
    /**
     * All result pages of the current search: replaced on a skip 0 request and extended on later
     * pages; handed out by getSavedResults.
     */
    private JSONArray savedSearchResults;
    /**
     * Set by onActivityResult and consumed in onResume, which replaces the container with a new
     * category fragment.
     */
    private boolean restartFragment = false;
    private MixpanelAPI mixpanelAPI;

    public StickerActivity() {

    }

    /**
     * The flag is kept only while the search view holds text. With an empty query triggerSearch
     * does nothing anyway, so a true flag would otherwise linger and swallow the next real search.
     * searchView must already exist, so this needs the options menu to have been created.
     */
    public void setJustReturned(boolean bool) {
        if (searchView.getQuery().length() != 0) {
            justReturned = bool;
        } else {
            justReturned = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as an empty array, so getSavedResults never returns null before the first search.
        savedSearchResults = new JSONArray();
        justReturned = false;
        setContentView(R.layout.activity_sticker);

        // Instance used by trackEvent and flushed in onDestroy.
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_sticker_shop);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        View view = findViewById(R.id.fragment_container);
        view.setBackgroundColor(getResources().getColor(R.color.sticker_default_bg_color));

        //if activity is brought up fresh, display category fragment
        Fragment frag = StickerCategoryFragment.newInstance();
        // The category fragment is added only on a fresh start; after recreation the restored
        // fragment manager already holds it, and adding another would stack a duplicate.
        if (!frag.isAdded() && savedInstanceState == null) {
            CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container, frag,
                    "StickerCategoryFragment", true, true);
        }

        // Without ads mRewardedVideoAd stays null, which is why every later ad call checks it for
        // null first.
        if(VeldeRexApp.getInstance().shouldShowAds()) {
            //add ad
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            loadAd();
        }
    }

    private void loadAd() {
        // Starts loading an ad; the result arrives through the RewardedVideoAdListener callbacks
        // at the bottom of the class.
        mRewardedVideoAd.loadAd("/6499/example/rewarded-video",
                new PublisherAdRequest.Builder().build());
    }

    @Override
    public void onDestroy() {
        // Any exception from teardown is logged to Crashlytics instead of crashing the app while
        // it closes.
        try {
            super.onDestroy();
            // Sends any analytics events still queued before the activity goes away.
            mixpanelAPI.flush();
            if(mRewardedVideoAd != null) {
                mRewardedVideoAd.destroy(this);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        waitForTypingFinishHandler = null;
    }
    /**
     * Lets fragments record events through this activity's shared analytics instance.
     */
    public void trackEvent(String event, JSONObject customizations, JSONObject categories) {
        AnalyticsUtils.trackEvent(mixpanelAPI, event, customizations, categories, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        //triggers the search once the user is done typing
        waitForTypingFinishHandler = new Handler () {
            @Override
            public void handleMessage (Message msg){
                StringBuilder builder = new StringBuilder();
                builder.append(msg).append(" ").append(searchView.getQuery()).append(" ")
                        .append(justReturned);
                // If justReturned is set, the trigger only clears it. This is how writing the
                // saved query back into the search view avoids sending a new request.
                if (msg.what == TRIGGER_SEARCH) {
                    if (!justReturned) {
                        // Reads the query when the message fires, not when it was posted, so the
                        // latest text is searched.
                        triggerSearch(searchView.getQuery().toString());
                    } else {
                        justReturned = false;
                    }
                }
            }
        };

    }

    @Override
    public void onResume () {
        super.onResume();

        if(mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }

        //reload the category fragment after returning from an activity result
        if (restartFragment) {
            restartFragment = false;
            Fragment fragment = StickerCategoryFragment.newInstance();
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.fragment_container,
                    fragment, "StickerCategoryFragment", true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mRewardedVideoAd != null)
            mRewardedVideoAd.pause(this);
    }

    @Override
    public void onStickerSelected(int id, String url, int categoryIndex, String stickerName) {
        // Ignored while isActivityActive is false. Otherwise the id, url, category index and name
        // go into extras under fixed keys, and the activity finishes with RESULT_OK.
        if (isActivityActive) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putInt("_id", id);
            bundle.putString("url", url);
            bundle.putInt("category_id", categoryIndex);
            bundle.putString("sticker_name", stickerName);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning activity sets this flag, whatever the request and result codes are.
        restartFragment = true;
    }

    public void showRewardVideo() {
        // Does nothing unless ads are enabled and an ad has finished loading.
        if(mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sticker_menu, menu);

        //Get the SearchView and set the searchable configuration
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // searchMenuItem and searchView are set only here. onBackPressed, setJustReturned,
        // doMySearch and onStickerDetailClicked all use them, so those need the menu to exist
        // first.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard. Returning true stops SearchView from
                // launching its default search intent, because searches are driven by text changes
                // instead.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //there has been a change in user's typing
                if (waitForTypingFinishHandler != null) {
                    // Debounce step. If "cat" is typed with keys 200 ms apart, the messages posted
                    // at 0 and 200 ms are removed, and only the one posted at 400 ms fires, at
                    // 1400 ms, searching "cat".
                    waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
                    waitForTypingFinishHandler.sendEmptyMessageDelayed(TRIGGER_SEARCH,
                            SEARCH_TRIGGER_DELAY_IN_MS);
                }
                // Returning false leaves the SearchView to carry out its default text-change
                // handling.
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand (MenuItem item){
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse (MenuItem item){
                // A user collapse pops the search fragment. A collapse started by
                // collapseSearchMenuHelper(true) is skipped, so the search fragment stays under
                // the preview.
                if (!backPressDisabled) {
                    // closing the search view leaves the search fragment
                    getSupportFragmentManager().popBackStack();
                    toolbar.setTitle(R.string.title_sticker_shop);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search fragment is added only if it is not already on top, so tapping search
            // twice does not stack it. Its tag is the one doMySearch and returnToOriginFrag look
            // up.
            case R.id.action_search:
                toolbar.setTitle(R.string.title_shop_search);
                Fragment activeFragment = getActiveFragment();
                if (!(activeFragment instanceof StickerShopSearchFragment)) {
                    CurrentFragmentHelper.transactAddFragment(this,
                            R.id.fragment_container, StickerShopSearchFragment.newInstance(),
                            "StickerShopSearchFrag", true, false);
                }
                return true;
            case android.R.id.home:
                // The up arrow goes through onBackPressed so it follows the same title and search
                // rules.
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        StringBuilder backPressLogger = new StringBuilder();
        backPressLogger.append(getActiveFragment());
        if (getActiveFragment() instanceof DirectStickerPreviewFragment) {
            // The destination is the back stack entry just below the top. If it is the search
            // fragment, the saved query is replayed with justReturned set, so the handler swallows
            // the trigger that replay causes. Posting the work runs it after super.onBackPressed
            // below has popped the preview.
            if (getBackPressDestination() instanceof StickerShopSearchFragment) {
                justReturned = savedQuery != null && !savedQuery.isEmpty();
                backPressDisabled = false;
                toolbar.setTitle(R.string.title_shop_search);
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchMenuItem.setVisible(true);
                        searchMenuItem.expandActionView();
                        // Setting the query fires onQueryTextChange, which schedules the trigger,
                        // and submit = true calls onQueryTextSubmit, which clears focus.
                        searchView.setQuery(savedQuery, true);
                    }
                });
            } else {
                toolbar.setTitle(R.string.title_sticker_shop);
            }
        } else if (getActiveFragment() instanceof StickerCategoryFragment) {
            // The category fragment is the root, so going back from it closes the shop.
            finish();
        } else {
            toolbar.setTitle(R.string.title_sticker_shop);
        }
        // Shown again because opening a preview hides it.
        searchMenuItem.setVisible(true);
        super.onBackPressed();
    }

    public void repeatAPIRequest(int step) {
        // Sends the current search text again at the given skip, for example to load another page.
        doMySearch(searchView.getQuery().toString(), step);
    }

    private void triggerSearch(String keyword) {
        // Empty text sends no request. Otherwise the search fragment's paging and more-results
        // state are reset before a skip 0 request.
        if (!keyword.isEmpty()) {
            if (getActiveFragment() instanceof StickerShopSearchFragment) {
                ((StickerShopSearchFragment)getActiveFragment()).resetStep();
                ((StickerShopSearchFragment) getActiveFragment()).setHasMore(true);
                ((StickerShopSearchFragment) getActiveFragment()).initialLoadScreen();
            }
            doMySearch(keyword, 0);
        }
    }
    private void doMySearch(final String keyword,final int step) {

        // Looked up by tag when the request is made, and captured by the callbacks below.
        final Fragment frag = getSupportFragmentManager()
                .findFragmentByTag("StickerShopSearchFrag");

        RequestParams params = new RequestParams();
        params.put("keyword", keyword);
        params.put("row", 15);
        // The step argument is sent as skip unchanged, next to a fixed page size of 15 rows.
        params.put("skip", step);

        VolleyRestClientUtils.get(getString(R.string.sticker_search_api),
                "StickerActivity", params, true, true,
                new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                StringBuilder resultLogger = new StringBuilder();
                resultLogger.append("Response : ").append(result.toString());

                ((StickerShopSearchFragment) frag).setLoading(false);

                try {
                    String statusCode = result.getString("status");
                    // Status "000" carries the rows in items.stamp. Skip 0 replaces the results,
                    // and any other skip appends them: two pages of 15 leave savedSearchResults
                    // holding 30 objects.
                    if ("000".equals(statusCode)) {
                        JSONArray results = result.getJSONObject("items")
                                .getJSONArray("stamp");
                        justReturned = false;
                        if (frag != null) {
                            if (step == 0) { // new search
                                ((StickerShopSearchFragment) frag).updateSearchResults(results);
                                savedSearchResults = results;
                            } else { //load more
                                ((StickerShopSearchFragment) frag).appendSearchResults(results);
                                for (int i = 0 ; i < results.length(); i++) {
                                    savedSearchResults.put(results.getJSONObject(i));
                                }
                            }
                        }
                        ((StickerShopSearchFragment)frag).incrementStep();
                        ((StickerShopSearchFragment)frag).loadSucceed();
                        // An empty page marks the end, so setHasMore(false) stops further page
                        // loads.
                        if (results.length() == 0) {
                            ((StickerShopSearchFragment)frag).setHasMore(false);
                        }
                    } else if ("003".equals(statusCode)) {
                        ((StickerShopSearchFragment)frag).setHasMore(false);
                        ((StickerShopSearchFragment)frag).loadSucceed();
                        Log.e("StickerActivity", "frame search found nothing");
                    } else if ("002".equals(statusCode)) {
                        ((StickerShopSearchFragment)frag).setHasMore(false);
                        ((StickerShopSearchFragment)frag).searchQueryEmpty();
                        Log.e("StickerActivity", "where's the keyword?");
                    } else {
                        ((StickerShopSearchFragment)frag).loadFailed();
                        Log.e("StickerActivity", "unknown status");
                    }
                } catch (Exception e) {
                    // A missing key or wrong type in the response lands here and is shown as a
                    // failed load; finishLoadScreen runs after either path.
                    Log.e("StickerActivity", "Exception:" + e.getMessage());
                    ((StickerShopSearchFragment)frag).loadFailed();
                }

                ((StickerShopSearchFragment)frag).finishLoadScreen();

            }

            @Override
            public void onJSONError(String errorMsg) {
                // A response body that cannot be parsed and a network failure are both shown as a
                // failed load, and the loading state is cleared.
                Log.e("JSON_Error", errorMsg);
                ((StickerShopSearchFragment)frag).loadFailed();
                ((StickerShopSearchFragment) frag).setLoading(false);
            }

            @Override
            public void onFailure(String error, int httpStatusCode, Map<String, String> headers, byte[] response) {
                if (error != null) {
                    Log.e("query_failure", error);
                }
                ((StickerShopSearchFragment)frag).loadFailed();
                ((StickerShopSearchFragment) frag).setLoading(false);
            }
        });
    }


    /**
     * num 0 is the top entry and 1 the one below. With 3 entries and num 1, the index is 3 - 2 =
     * 1. The entry's name is used as a fragment tag, and null is returned when the stack is empty.
     * num must be less than the entry count.
     */
    public Fragment getFragmentXStepsBack(int num) {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        } else {
            FragmentManager.BackStackEntry entry =
                    getSupportFragmentManager().getBackStackEntryAt(
                            getSupportFragmentManager()
                                    .getBackStackEntryCount() - (num + 1));
            String tag = entry.getName();
            return getSupportFragmentManager().findFragmentByTag(tag);
        }
    }

    public Fragment getActiveFragment() {
        // The fragment currently shown in the container, which is the one a back press would
        // remove.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public Fragment getBackPressDestination() {
        return getFragmentXStepsBack(1);
    }

    public JSONArray getSavedResults() {
        return savedSearchResults;
    }

    @Override
    public void onStickerDetailClicked(String stickerId) {
        if (getActiveFragment() instanceof StickerShopSearchFragment) {

            ((StickerShopSearchFragment)getActiveFragment()).resetStep();
        }
        //save last query
        savedQuery = searchView.getQuery().toString();
        collapseSearchMenuHelper(true);
        searchMenuItem.setVisible(false);
        CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container,
                DirectStickerPreviewFragment.newInstance(stickerId),
                "DirectStickerPreview", true, false);
    }

    private void collapseSearchMenuHelper(boolean isDisabled) {
        // Set before collapsing because the collapse listener reads it at once when
        // collapseActionView runs.
        backPressDisabled = isDisabled;
        searchMenuItem.collapseActionView();
    }

    public void returnToOriginFrag() {
        toolbar.setTitle(R.string.title_sticker_shop);
        searchMenuItem.setVisible(true);
        // The search entry and everything above it are popped.
        getSupportFragmentManager().popBackStack("StickerShopSearchFrag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        toolbar.setTitle(R.string.title_sticker_shop);
        backPressDisabled = false;
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoCompleted() {
        if(getActiveFragment() instanceof DirectStickerPreviewFragment) {
            ((DirectStickerPreviewFragment)getActiveFragment()).enableDownload();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        //still enable download even though the user has not finished the video
        if(getActiveFragment() instanceof DirectStickerPreviewFragment) {
            ((DirectStickerPreviewFragment)getActiveFragment()).enableDownload();
        }

        // Loads the next ad after this one closes, so showRewardVideo has one ready next time.
        if(VeldeRexApp.getInstance().shouldShowAds()) {
            loadAd();
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        StringBuilder adLogger = new StringBuilder();
        adLogger.append(errorCode);
    }

    @Override
    public void onRewardedVideoStarted() {
    }
}
