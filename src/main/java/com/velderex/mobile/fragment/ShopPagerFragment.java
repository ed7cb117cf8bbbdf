/*
 * Shows one shop category as tabbed pages and, when the search action is used, swaps the tabs for
 * a paged list of search results fetched from the server. The integer flag from newInstance picks
 * the category: it sets the title, page size and tracking, chooses the results adapter and grid or
 * list layout, and tells the response parser which array to read. Typing in the SearchView is
 * debounced through a Handler, then triggerSearch resets paging and doMySearch fetches the first
 * page. Scrolling to the end of the list calls onLoadMore, which fetches the next page at
 * skipStep. The fields hasMore, isLoading and justReturned are shared by these paths to block
 * overlapping loads and to skip one search after results are restored from ShopActivity in
 * onResume.
 */
package com.velderex.mobile.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.adapter.GenericJSONArrayAdapter;
import com.velderex.mobile.adapter.ShopFragmentPagerAdapter;
import com.velderex.mobile.data.SearchCategorySection;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides DefaultFragment's switchView to flip visibility between the results list and the
 * progress bar.
 */
public class ShopPagerFragment extends DefaultFragment {

    /**
     * Used both as the log tag and as the tag passed with every request to
     * VolleyRestClientUtils.get.
     */
    private String TAG = "ShopPagerFragment";

    /**
     * Category selector read from the arguments. The switches in this class handle 1, 2, 5 and 6,
     * and onViewCreated also handles 7; any other value falls through to the default branches.
     */
    private int flag;

    /**
     * String resource that enableTabLayout puts back as the title when the search panel is closed.
     */
    private int titleResource;

    private ViewPager mViewPager;

    private TabLayout tabLayout;

    private Toolbar toolbar;

    private ProgressBar progressBar;

    private RelativeLayout searchResultsContainerLayout;

    private RecyclerView searchResultsRV;

    private SearchView searchView;

    private MenuItem searchMenuItem;

    private RelativeLayout retryLayout;

    private RelativeLayout loadMoreLayout;

    private RelativeLayout emptyQueryLayout;

    /**
     * Created only when flag is not 1; otherwise it stays null, so every use of it sits behind the
     * same flag check.
     */
    private GenericJSONArrayAdapter genericJSONArrayAdapter;

    /**
     * Created only when flag is 1, the frames shop, where each result is a category shown as its
     * own section.
     */
    private SectionedRecyclerViewAdapter framesOnlySectionedAdapter;

    private int SEARCH_DELAY = 1000;// delay before searching once typing stops

    /**
     * Message code for the debounced search; it is removed and re-sent on each keystroke so only
     * one is ever pending.
     */
    private static int TRIGGER_SEARCH = 1;

// number of increments to request per time
    private int stepIncrement;

    /**
     * Results now on screen. After updateSearchResults it is the very array passed in, so later
     * appends grow that same instance. onBackPressed sets it to null before leaving.
     */
    private JSONArray searchedResults;

    /**
     * Called for each new query so the first request asks from offset 0.
     */
    public void resetStep() {
        skipStep = 0;
    }

    /**
     * Advances the server offset by one page. With flag 2 (page size 5), successive calls give 5,
     * 10, 15.
     */
    public void incrementStep() {
        skipStep += stepIncrement;
    }

    /**
     * Passes the flag through the arguments Bundle, which Android restores when it recreates the
     * fragment, so the category is not lost.
     */
    public static ShopPagerFragment newInstance(int flag) {
        ShopPagerFragment fragment = new ShopPagerFragment();
        Bundle args = new Bundle();
        args.putInt("flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments must be non-null here, so the fragment has to be built through newInstance.
        flag = getArguments().getInt("flag");

        // Sets the title and rows per request. For example, flag 5 requests 15 rows per page. A
        // flag with no case keeps 0 for both.
        switch (flag) {
            case 1:
                titleResource = 2131755589;
                stepIncrement = 3;
                break;
            case 2:
                titleResource = 2131755874;
                stepIncrement = 5;
                break;
            case 5:
                titleResource = 2131756070;
                stepIncrement = 15;
                break;
            case 6:
                titleResource = 2131756080;
                stepIncrement = 15;
                break;
            default:
                break;
        }


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(2131493217, container, false);
        // Views are looked up later in onViewCreated, once the flag is known.
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Starts each new view with an empty result list, which onResume may then replace with
        // saved results.
        searchedResults = new JSONArray();

        toolbar = ((Toolbar) view.findViewById(R.id.toolbar));
        progressBar = ((ProgressBar) view.findViewById(R.id.shop_frame_loading_progressbar));

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Read after setSupportActionBar so it wraps this fragment's toolbar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Per category: title, page tracking and a screen event carrying the app's screen count.
        switch (flag) {
            case 1:

                actionBar.setTitle(getString(2131755589));
                AnalyticsUtils.trackPage("shop frame");

                try {
                    JSONObject params_screen = new JSONObject();
                    params_screen.put("Screen Name", "Shop Frame Page");
                    params_screen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                    // The screen event is sent only when the host is ShopActivity; the page
                    // tracking above runs regardless.
                    if (getActivity() instanceof ShopActivity) {
                        ((ShopActivity) getActivity()).trackEvent("Screen", params_screen, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 2:

                actionBar.setTitle(getString(2131755874));
                AnalyticsUtils.trackPage("shop pattern");

                try {

                    JSONObject params_screen = new JSONObject();
                    params_screen.put("Screen Name", "Shop Pattern Page");
                    params_screen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                    if (getActivity() instanceof ShopActivity) {
                        ((ShopActivity) getActivity()).trackEvent("Screen", params_screen, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case 5:

                actionBar.setTitle(getString(2131756070));
                AnalyticsUtils.trackPage("shop package");

                try {

                    JSONObject params_screen = new JSONObject();
                    params_screen.put("Screen Name", "Shop Package Page");
                    params_screen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                    if (getActivity() instanceof ShopActivity) {
                        ((ShopActivity) getActivity()).trackEvent("Screen", params_screen, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 6:

                actionBar.setTitle(getString(2131756080));
                AnalyticsUtils.trackPage("shop sticker");

                try {

                    JSONObject params_screen = new JSONObject();
                    params_screen.put("Screen Name", "Shop Sticker Page");
                    params_screen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                    if (getActivity() instanceof ShopActivity) {
                        ((ShopActivity) getActivity()).trackEvent("Screen", params_screen, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // Category 7 gets a title and page tracking but no screen event.
            case 7:

                actionBar.setTitle(getString(2131755564));
                AnalyticsUtils.trackPage("shop filter");

                break;
            default:
                break;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // Uses the child fragment manager so the tab pages belong to this fragment. The flag is
        // passed on so the pages show the same category.
        mViewPager.setAdapter(new ShopFragmentPagerAdapter(getChildFragmentManager(), getActivity(), flag));
        // Keeps two pages on each side of the current one alive, so switching tabs does not
        // rebuild them.
        mViewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Links tabs to pages so that tapping a tab changes the page.
        tabLayout.setupWithViewPager(mViewPager);

        searchResultsContainerLayout = (RelativeLayout) view.findViewById(R.id.search_results_layout);

        retryLayout = (RelativeLayout) view.findViewById(R.id.list_retry_layout);
        // The retry, load-more and empty-query panels start hidden. loadSucceed, loadFailed,
        // searchQueryEmpty and onLoadMore toggle them later.
        retryLayout.setVisibility(View.GONE);

        loadMoreLayout = (RelativeLayout) view.findViewById(R.id.load_more_panel);
        loadMoreLayout.setVisibility(View.GONE);

        emptyQueryLayout = (RelativeLayout) view.findViewById(R.id.list_empty_layout);
        emptyQueryLayout.setVisibility(View.GONE);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the selected tab in step when the user swipes between pages.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        searchResultsRV = (RecyclerView) view.findViewById(R.id.search_results_rv);
        // The scroll listener is what drives paging; without it only the first page of results
        // would load.
        searchResultsRV.addOnScrollListener(scrollListener);

        // Frames (flag 1) use the sectioned adapter; every other category uses the generic JSON
        // adapter.
        if (flag != 1) {

            // Starts with no data; swapAdapter and appendAdapterDataset fill it after each
            // response.
            genericJSONArrayAdapter = new GenericJSONArrayAdapter(getActivity(), null, flag);
            searchResultsRV.setAdapter(genericJSONArrayAdapter);

            RecyclerView.LayoutManager layoutManager = null;
            if (flag != 5) {
                // Grid with three columns for every category except 5, which uses a vertical list.
                layoutManager = new GridLayoutManager(getActivity(), 3); // 3 colums

                ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {

                        int spanCount = 1;

                        // View types 111 and 222 span the full width of three cells; every other
                        // item takes one cell. A 111 row followed by three normal items therefore
                        // fills two rows.
                        if (genericJSONArrayAdapter != null) {
                            switch (genericJSONArrayAdapter.getItemViewType(i)) {
                                case 111:
                                    spanCount = 3;
                                    break;

                                case 222:
                                    spanCount = 3;
                                    break;

                                default:
                                    spanCount = 1;
                                    break;
                            }
                        }
                        return spanCount;
                    }
                });

            } else {// package
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            }


            searchResultsRV.setLayoutManager(layoutManager);

        } else {// frames shop

            // Sections are added per result category in appendSearchResults.
            framesOnlySectionedAdapter = new SectionedRecyclerViewAdapter();

            searchResultsRV.setAdapter(framesOnlySectionedAdapter);

            GridLayoutManager grid = new GridLayoutManager(getActivity(), 3); // 3 colums

            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Section headers take the whole row of three cells; items inside a section
                    // share it three to a row.
                    return framesOnlySectionedAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER ? 3 : 1;
                }
            });

            searchResultsRV.setLayoutManager(grid);

        }
    }

    @Override
    public void onResume() {
        // Restores results kept by ShopActivity, for example after returning to this screen.
        super.onResume();

        JSONArray currentSavedSearch = ((ShopActivity) getActivity()).getSavedResults();

        if (currentSavedSearch != null) {

            // Makes the next debounced search message be swallowed. Restoring the query text fires
            // onQueryTextChange, and without this flag the restored results would be fetched
            // again.
            justReturned = true;

            updateSearchResults(currentSavedSearch);

        }
    }

    /**
     * Replaces the shown results with a new first page. For frames, all sections are removed and
     * rebuilt through appendSearchResults.
     */
    private void updateSearchResults(JSONArray jsonResult) {

        if (flag != 1) {
            genericJSONArrayAdapter.swapAdapter(jsonResult);
        } else {
            framesOnlySectionedAdapter.removeAllSections();
            appendSearchResults(jsonResult);
        }

        // Set last, so for frames the append above writes into the old array, which is then
        // dropped in favour of this one.
        searchedResults = jsonResult;
    }

    /**
     * Adds a further page after the current results and records each item in searchedResults.
     */
    private void appendSearchResults(JSONArray jsonResult) {

        if (flag != 1) {
            genericJSONArrayAdapter.appendAdapterDataset(jsonResult);
        } else {

            try {
                // Each element must be a JSON object describing one category; it becomes a
                // SearchCategorySection.
                for (int i = 0; i < jsonResult.length(); i++) {
                    SearchCategorySection searchCategorySection = new SearchCategorySection(getActivity(), jsonResult.getJSONObject(i));
                    framesOnlySectionedAdapter.addSection(searchCategorySection);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Mirrors the shown data so getCurrentSearchedResults returns every page loaded so far.
        try {
            for (int i = 0; i < jsonResult.length(); i++) {// add to searched results
                searchedResults.put(jsonResult.getJSONObject(i));
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(2131558413, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchMenuItem = menu.findItem(R.id.menu_search);
        // Collapsible action view, so the search field folds back into an icon on collapse.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) searchMenuItem.getActionView();
        // Binds the field to the host activity's searchable configuration from SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only hides the keyboard. Returning false leaves the submit to the SearchView's
                // default handling; the actual search comes from the text-change debounce.
                searchView.clearFocus();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Debounce: each keystroke cancels the pending search and restarts the 1000 ms
                // delay. Typing "abc" with 300 ms gaps therefore runs one search, 1000 ms after
                // the "c".
                waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);

                waitForTypingFinishHandler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_DELAY);

                return false;
            }
        };

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing the field while results are showing brings the tabs back. Returning
                // true lets the collapse proceed.
                if (searchResultsContainerLayout.getVisibility() == View.VISIBLE) {

                    enableTabLayout();

                }

                return true;
            }
        });

        searchView.setOnQueryTextListener(queryTextListener);

        // restore a query saved by the activity
        searchView.post(new Runnable() {
            @Override
            public void run() {

                // Runs after the view is posted, so the menu item and field exist. A saved
                // non-empty query reopens the field, sets its text and shows the results panel.
                String query = ((ShopActivity) getActivity()).getSavedQuery();

                if (query != null && !query.isEmpty()) {
                    searchMenuItem.expandActionView();
                    searchView.setQuery(query, true);

                    disableTabLayout();
                }

            }
        });
    }

    /**
     * Leaves search mode if the results are showing; otherwise clears the results and hands back
     * to the activity.
     */
    private void onBackPressed() {

        if (searchResultsContainerLayout.getVisibility() == View.VISIBLE) {

            enableTabLayout();

        } else { // exit
            searchedResults = null;
            getActivity().onBackPressed();

        }
    }


    /**
     * Shows the shop tabs and hides the search results, restoring the category title.
     */
    public void enableTabLayout() {
        setTitle(getString(titleResource));

        // show shop tabs, hide search results

        searchResultsContainerLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the search results and hides the shop tabs and pager.
     */
    public void disableTabLayout() {

        // show search results, hide shop tabs
        searchResultsContainerLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Up arrow in the toolbar.
        if (itemId == android.R.id.home) {

            onBackPressed();

            return true;

        } else if (itemId == R.id.menu_search) {

            // Opening search switches the panel at once, before any query is typed.
            toolbar.setTitle(2131756031);

            disableTabLayout();

            return true;
        }

        // Returning false lets the activity or other fragments handle the item.
        return false; // proceed with default handling
    }

    /**
     * An empty query does nothing, so clearing the field leaves the previous results on screen.
     */
    private void triggerSearch(String query) {

        if (!query.isEmpty()) {

            resetStep();
            // Re-enables paging that an earlier empty page or error had stopped.
            hasMore = true;

            // Hides the list and shows the progress bar until finishLoadScreen is called on a
            // response.
            initialLoadScreen();

            doMySearch(query, flag, 0);

        }

    }

    /**
     * Fetches one page. skip 0 replaces the results and any other value appends, and category
     * decides which array of the response is read.
     */
    private void doMySearch(final String query, final int category, final int skip) {

        RequestParams params = new RequestParams();

        // The server receives the keyword, the page size as row, and the offset as skip. For
        // example, the third page of stickers is row 15, skip 30.
        params.put("keyword", query);
        params.put("row", stepIncrement);
        params.put("skip", skip);

        VolleyRestClientUtils.get(getString(2131755104), TAG, params,
                true, true, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");

                            // Only status 000 carries items. 003 and 002 are handled as empty
                            // outcomes, and any other status shows the retry panel.
                            if ("000".equals(status)) {

                                JSONArray jsonResults = null;

                                switch (category) {
                                    case 1:

                                        // Frames come back as an array of categories, each later
                                        // turned into a section.
                                        JSONObject categorized_frames = response.getJSONObject("items");

                                        jsonResults = categorized_frames.getJSONArray("frames");

                                        break;
                                    case 2:

                                        JSONObject categorized_patterns = response.getJSONObject("items");

                                        // Patterns arrive grouped by category, each group with its
                                        // own patterns array. They are flattened into one list:
                                        // groups of 2 and 3 give a 5-item array.
                                        JSONArray jsonPatterns = categorized_patterns.getJSONArray("patterns");

                                        JSONArray pureArrayPatterns = new JSONArray();

                                        // add to plain array
                                        for (int i = 0; i < jsonPatterns.length(); i++) {

                                            JSONObject patternCategory = (JSONObject) jsonPatterns.get(i);

                                            JSONArray containedPatterns = patternCategory.getJSONArray("patterns");

                                            for (int j = 0; j < containedPatterns.length(); j++) {

                                                pureArrayPatterns.put(containedPatterns.get(j));
                                            }

                                        }

                                        jsonResults = pureArrayPatterns;

                                        break;

                                    case 5:

                                        // Packages and stamps are read from the items object under
                                        // their own keys; the same local variable is reused for
                                        // both.
                                        JSONObject pack = response.getJSONObject("items");

                                        jsonResults = pack.getJSONArray("package");
                                        break;
                                    case 6:

                                        pack = response.getJSONObject("items");

                                        jsonResults = pack.getJSONArray("stamp");

                                        break;
                                    default:
                                        break;
                                }

                                // skip 0 means a new query, so the old results are replaced; any
                                // later page is appended.
                                if (skip == 0) {
                                    updateSearchResults(jsonResults);
                                } else {
                                    appendSearchResults(jsonResults);
                                }

                                loadSucceed();

                                // Advances the offset even when the page is empty, so the next
                                // request would ask past it.
                                incrementStep();

                                // stop loading
                                finishLoadScreen();

                                // An empty page ends paging; onLoadMore will not request again
                                // until a new query resets hasMore.
                                if (jsonResults.length() == 0) {
                                    hasMore = false;
                                }

                            } else if ("003".equals(status)) {
                                // No matches: paging stops, and for a first page the list is
                                // emptied so old results do not linger.
                                hasMore = false;
                                // A new query that finds nothing clears the previous results.
                                if (skip == 0) {
                                    updateSearchResults(new JSONArray());
                                }
                                loadSucceed();
                                finishLoadScreen();

                                Log.e(TAG, "frame search found nothing");

                            } else if ("002".equals(status)) {
                                // Shows the empty-query panel and stops paging.
                                hasMore = false;
                                searchQueryEmpty();

                                Log.e(TAG, "where's the keyword?");

                            } else {
                                // Shows the retry panel and clears isLoading so a later scroll can
                                // try again.
                                loadFailed();
                                isLoading = false;
                                Log.e(TAG, "unknown status");
                            }

                        } catch (Exception e) {
                            // Any parsing error, including a missing key, ends in the same failure
                            // state as an unknown status.
                            Log.e(TAG, "Exception:" + e.getMessage());
                            loadFailed();
                            isLoading = false;

                        }
                    }

                    @Override
                    public void onJSONError(String json) {
                        // Raw text that could not be parsed as JSON is logged and treated as a
                        // failed load.
                        Log.e("JSON_Error", json);
                        loadFailed();
                        isLoading = false;
                    }

                    @Override
                    public void onFailure(String url, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        // The URL may be null on failure; it is logged only when present.
                        if (url != null) {
                            Log.e("query_failure", url);
                        }
                        loadFailed();
                        isLoading = false;
                    }
                });

    }

    /**
     * Fetches the next page at the current offset with the query still in the field. isLoading is
     * set first so further scroll events do not send the same request again.
     */
    protected void onLoadMore() {
        justReturned = false;
        if (hasMore) {
            loadMoreLayout.setVisibility(View.VISIBLE);
            isLoading = true;
            // do search
            doMySearch(searchView.getQuery().toString(), flag, skipStep);
        }
    }


    protected int visibleThreshold = 3;

    /**
     * Offset of the next page to request; reset by resetStep and advanced by incrementStep after
     * each successful page.
     */
    private int skipStep = 0;

    /**
     * Calls onLoadMore once the last item is on screen and no load is running.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        int visibleItemCount, totalItemCount, firstVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // GridLayoutManager extends LinearLayoutManager, so both the grid layouts and the
            // package list go through this branch.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                visibleItemCount = recyclerView.getChildCount();

                totalItemCount = linearLayoutManager.getItemCount();

                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Example: first visible 6, 6 children on screen, 12 items in all gives 6 + 6 >=
                // 12, so the next page is requested.
                if (!isLoading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {

                    onLoadMore();
                }
            } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {

                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

                visibleItemCount = recyclerView.getChildCount();

                totalItemCount = staggeredGridLayoutManager.getItemCount();

                // Staggered grids report one first position per span; only the first span's value
                // is used.
                int[] firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);

                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }

                if (!isLoading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {

                    onLoadMore();
                }
            }
        }
    };


    /**
     * Created with the default constructor, so it posts to the looper of the thread that builds
     * the fragment. Delayed messages from the text listener arrive here.
     */
    private Handler waitForTypingFinishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TRIGGER_SEARCH) {

                // A search restored in onResume is not re-run: the flag is consumed by this one
                // message and the next one searches normally.
                if (!justReturned) {
                    triggerSearch(searchView.getQuery().toString());
                } else {
                    justReturned = false;
                }
            }
        }
    };


    /**
     * Cleared by an empty page, status 003 or status 002; set again by triggerSearch.
     */
    private boolean hasMore = true;

    /**
     * Set by onLoadMore and cleared by finishLoadScreen or any failure path; it blocks the scroll
     * listener from stacking requests.
     */
    private boolean isLoading = false;

    /**
     * Set in onResume when saved results exist, and cleared by the handler or onLoadMore.
     */
    private boolean justReturned;

    public void initialLoadScreen() {
        switchView(searchResultsRV, progressBar);
    }

    /**
     * Clears isLoading and shows the list again after a page arrives.
     */
    public void finishLoadScreen() {
        isLoading = false;

        switchView(progressBar, searchResultsRV);
    }

    @Override
    protected void switchView(View fromView, View toView) {
        fromView.setVisibility(View.GONE);
        toView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all three status panels once results are shown.
     */
    public void loadSucceed() {
        retryLayout.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        emptyQueryLayout.setVisibility(View.GONE);
    }

    /**
     * Shows only the retry panel.
     */
    public void loadFailed() {
        retryLayout.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        emptyQueryLayout.setVisibility(View.GONE);
    }

    /**
     * Shows only the empty-query panel.
     */
    public void searchQueryEmpty() {
        retryLayout.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        emptyQueryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the live text of the search field.
     */
    public String getQueryForTransitionSave() {
        return searchView.getQuery().toString();
    }

    /**
     * Returns the live array, not a copy, so later appends change what the caller holds.
     */
    public JSONArray getCurrentSearchedResults() {
        return searchedResults;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending debounced search so it cannot run after the view and its widgets are
        // gone.
        waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
    }
}
