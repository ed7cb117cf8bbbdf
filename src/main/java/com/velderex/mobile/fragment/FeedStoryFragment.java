/*
 * Shows a story feed made of an auto-advancing cover carousel, a horizontal category strip and a
 * two-column staggered story grid, all filled from the local content provider rather than straight
 * from the network. loadData requests a page of ten stories at a skip offset and writes the parsed
 * carousel, categories and stories into the provider on a background thread. Three CursorLoaders
 * with ids 0, 1 and 2 then pass the resulting cursors to the three adapters. The first page (skip
 * 0) replaces cached rows and later pages from onLoadMore append to them. Pull-to-refresh works
 * only while the app bar is fully expanded, and a Handler runnable scrolls the carousel every five
 * seconds unless the cover reports a playing video or forbids swiping.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.CoverStoryAdapter;
import com.velderex.mobile.adapter.FeedCategoryStoryAdapter;
import com.velderex.mobile.adapter.FeedStoryAdapter;
import com.velderex.mobile.data.Carousel;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.data.StoryCategory;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.CoverStoryView;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cover view's video listener so the carousel and its adapter can report swipe
 * permission and video playback state back to the fragment.
 */
public class FeedStoryFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CoverStoryView.VideoCarouselListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBarMain;
    private FeedStoryAdapter adapter;
    private FeedCategoryStoryAdapter categoryAdapter;
    private CoverStoryAdapter listCoverAdapter;
    private RecyclerView listContent;
    private CoverStoryView listCover;
    private RecyclerView listCategory;
    /**
     * Set once a network result has been handled, so onLoadFinished can tell an empty cache before
     * the first load from an empty result after it.
     */
    private boolean dataRefreshed;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;
    /**
     * Offset sent with the next request. It is reset to 0 on refresh and advanced by the number of
     * stories received in each page that is stored.
     */
    private int skip = 0;
    /**
     * Loader ids. Their values 0, 1 and 2 must match the string cases in onLoadFinished.
     */
    private final int CONTENT = 0;
    private final int CATEGORY = 1;
    private final int CAROUSEL = 2;
    private CircleIndicator indicator;
    private LinearLayoutManager coverLayoutManager;
    /**
     * Carousel indices for the auto-advance runnable: position is the first visible item, recorded
     * when scrolling changes state; lastPosition is the value from the previous tick; nextPosition
     * is the scroll target.
     */
    private int nextPosition = 1;
    private int lastPosition = 0, position = 0;
    private Handler handler;
    private Runnable runnable;
    private boolean isNext = true;
    /**
     * False after onCreate and true after onPause. onViewCreated starts a load only while it is
     * false.
     */
    private boolean isPause = true;
    /**
     * Mirrors the cover's callbacks. While a video plays, the carousel stops auto-advancing and
     * scroll and collapse events pause the video.
     */
    private boolean isVideoPlay, isTouchCover = false;
    /**
     * Adapter index of the cover item whose video state was last reported.
     */
    private int videoPosition;
    /**
     * _id of the last story row written. It is passed to Story.fromJSONArray for the next page and
     * reset to 0 on refresh.
     */
    private int lastId = 0;
    private long startRequest = -1L;
    public static FeedStoryFragment newInstance() {
        return new FeedStoryFragment();
    }
    /**
     * canSwipe is set by the cover view; isExpandAppbar is true only while the app bar offset is
     * 0.
     */
    private boolean canSwipe = true, isExpandAppbar;

    public FeedStoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPause = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 0;
        return inflateFragmentView(inflater, container, R.layout.frg_feed_story);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Disables the inherited swipe layout field. This fragment drives its own
        // swipeRefreshLayout, found below.
        mSwipeRefreshLayout.setEnabled(false);

        // Initialize instance variables
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBar_main);
        listContent = (RecyclerView) view.findViewById(R.id.story_content);
        listContent.setHasFixedSize(true);
        listCategory = (RecyclerView) view.findViewById(R.id.story_category);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        appBar = (AppBarLayout)view.findViewById(R.id.container_appbar);
        collapsingToolbar = (CollapsingToolbarLayout)view.findViewById(R.id.collapsing_toolbar);
        listCategory.setHasFixedSize(true);
        listCover = (CoverStoryView)view.findViewById(R.id.list_cover);
        // Sizes the cover to the full display width at a 1.8:1 aspect ratio. For example, a
        // 1080-pixel-wide display gives a 600-pixel-high cover.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listCover.getLayoutParams();
        params.width = VeldeRexApp.getInstance().sDisplayWidth;
        params.height = (int) (VeldeRexApp.getInstance().sDisplayWidth / 1.8f);

        // Setup instance variables
        swipeRefreshLayout.setColorSchemeColors(0xFF6DCAEC, 0xFF33B5E5, 0xFF24ADDE, 0xFF16A5D7);

        // Adapters start without a cursor. The loaders supply one in onLoadFinished.
        adapter = new FeedStoryAdapter(getContext(), null);
        listContent.setAdapter(adapter);

        categoryAdapter = new FeedCategoryStoryAdapter(getContext(), null);
        listCategory.setAdapter(categoryAdapter);

        listCoverAdapter = new CoverStoryAdapter(getActivity(), null);
        listCoverAdapter.setListener(this);
        listCover.setAdapter(listCoverAdapter);

        indicator = (CircleIndicator)view.findViewById(R.id.cover_indicator);
        // Setup layout manager for items with different sizes
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        listContent.setLayoutManager(staggeredGridLayoutManager);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        listCategory.setLayoutManager(llm);

        coverLayoutManager = new LinearLayoutManager(getContext());
        coverLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listCover.setLayoutManager(coverLayoutManager);

        loadMoreView = new LoadMoreView(getActivity());

        setReyclerView(listContent);

        // Starts the carousel timer, so the first automatic step runs five seconds after the view
        // is created.
        swipeCover();

        // Loads only if the fragment has not been paused since onCreate. A view recreated after a
        // pause shows cached rows until the user refreshes or loads more.
        if (!isPause) {
            swipeRefreshLayout.setRefreshing(true);
            loadData();
        }

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-to-refresh is enabled only at offset 0, the fully expanded app bar. Any
                // collapse disables it.
                if (verticalOffset == 0) {
                    isExpandAppbar = true;
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    isExpandAppbar = false;
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Bumping refreshGeneration makes background work from older requests skip its
                // writes. Resetting skip and lastId makes this request a first page that replaces
                // cached rows. A refresh triggered while collapsed is cancelled immediately.
                if (isExpandAppbar) {
                    swipeRefreshLayout.setRefreshing(true);
                    refreshGeneration++;
                    skip = 0;
                    lastId = 0;
                    loadData();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // Second offset listener, used only to pause the cover video on full collapse.
        appBar.addOnOffsetChangedListener(appBarListener);
        listCover.addOnScrollListener(coverScrollListener);
        listCover.setListener(this);
    }

    private AppBarLayout.OnOffsetChangedListener appBarListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Full collapse is when the offset equals minus the collapsing toolbar's height. For
            // example, a 600-pixel toolbar collapses at -600.
            if (verticalOffset == (collapsingToolbar.getHeight() * -1) && isVideoPlay) {
                pauseVideo();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each id maps to one provider table in onCreateLoader, and the results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(CONTENT, null, this);
        getLoaderManager().initLoader(CATEGORY, null, this);
        getLoaderManager().initLoader(CAROUSEL, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    private RecyclerView.OnScrollListener coverScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any horizontal movement pauses a playing video. Then, only when the activity's feed
            // position is 2, the video at videoPosition is started if its holder is laid out, has
            // not played yet and holds a non-empty video string other than the literal "null".
            super.onScrolled(recyclerView, dx, dy);
            if (isVideoPlay) {
                pauseVideo();
            }

            if (getActivity() instanceof MainActivity) {
                if (((MainActivity) getActivity()).getFeedPosition() == 2) {
                    if (listCover.findViewHolderForAdapterPosition(videoPosition) != null) {
                        CoverStoryAdapter.ViewHolder holder =
                                (CoverStoryAdapter.ViewHolder) listCover
                                        .findViewHolderForAdapterPosition(videoPosition);
                        if (!holder.isPlayed() && holder.getVideo() != null && !holder.getVideo().isEmpty() &&
                                !holder.getVideo().equals("null"))
                            holder.playvideo();
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Swipe-to-refresh is re-enabled only when the carousel is idle and the app bar is
            // expanded. The first visible index is stored for the auto-advance runnable.
            if (swipeRefreshLayout != null && isExpandAppbar)
                swipeRefreshLayout.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);

            position = coverLayoutManager.findFirstVisibleItemPosition();
        }
    };

    @Override
    protected void loadData() {
        // Requests one page of ten items at the current skip.
        super.loadData();

        RequestParams param = new RequestParams();
        param.put("row", "10");
        param.put("skip", skip);

        // skip, lastId and refreshGeneration are copied here, so the response is handled against
        // the state at request time even if a refresh resets the fields meanwhile.
        final int requestSkip = skip;
        final int requestLastId = lastId;
        final int requestGeneration = refreshGeneration;
        startRequest = System.currentTimeMillis();
        VolleyRestClientUtils.get(getString(R.string.api_get_story), FeedStoryFragment.class.getSimpleName(),
                param, true, false, true, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // Only status "000" is stored. Any other status, or an exception such
                            // as a missing status key, ends in loadFailed.
                            if ("000".equals(status)) {
                                // Parsing and provider writes run off the main thread.
                                // onPostExecute then reports the result back on the main thread.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        // A refresh started after this request makes its result
                                        // stale, so nothing is written and the load is reported as
                                        // a success.
                                        if (requestGeneration != refreshGeneration) {
                                            return true;
                                        }
                                        // Each of the three arrays falls back to an empty array
                                        // when it is absent or not an array, so a partial response
                                        // still stores what it has.
                                        JSONArray stories;
                                        try
                                        {stories = response.has("feeds") ? response.getJSONArray("feeds") : null;}
                                        catch (Exception e)
                                        {stories = null;Crashlytics.logException(e);}
                                        if (stories == null) {
                                            stories = new JSONArray();
                                        }

                                        JSONArray carousel;
                                        try
                                        {carousel = response.has("carousel") ? response.getJSONArray("carousel") : null;}
                                        catch (Exception e)
                                        {carousel = null;Crashlytics.logException(e);}
                                        if (carousel == null) {
                                            carousel = new JSONArray();
                                        }

                                        JSONArray category;
                                        try
                                        {category = response.has("category") ? response.getJSONArray("category") : null;}
                                        catch (Exception e)
                                        {category = null;Crashlytics.logException(e);}
                                        if (category == null) {
                                            category = new JSONArray();
                                        }

                                        ArrayList<ContentProviderOperation> operations;
                                        ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();

                                        // Carousel and category rows are replaced only on the
                                        // first page. Unlike the story delete below, these deletes
                                        // run before and apart from their insert batches. Failures
                                        // here are only logged and do not change the returned
                                        // result.
                                        if (requestSkip == 0) {
                                            contentResolver.delete(Carousel.CONTENT_URI, null, null);
                                            contentResolver.delete(StoryCategory.CONTENT_URI, null, null);
                                            if (carousel != null && carousel.length() > 0) {
                                                List<ContentValues> values = Carousel.fromJSONArray(carousel, 0, "", null);
                                                if (values.size() > 0) {
                                                    try {
                                                        operations = new ArrayList<ContentProviderOperation>();
                                                        for (int i = 0; i < values.size(); i++) {
                                                            operations.add(
                                                                    ContentProviderOperation.newInsert(Carousel.CONTENT_URI)
                                                                            .withValues(values.get(i))
                                                                            .build());
                                                        }
                                                        // Each batch goes to the same provider authority,
                                                        // which has to own the Carousel, StoryCategory and
                                                        // Story URIs for applyBatch to accept the
                                                        // operations.
                                                        contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                    } catch (RemoteException e) {
                                                        Log.e("FeedStoryFragment", "RemoteException:" + e.getMessage());
                                                    } catch (OperationApplicationException e) {
                                                        Log.e("FeedStoryFragment", "OperationApplicationException:" + e.getMessage());
                                                    } catch (Exception e) {
                                                        Log.e("FeedStoryFragment", "Exception:" + e.getMessage());
                                                    }
                                                }
                                            }
                                            if (category != null && category.length() > 0) {
                                                List<ContentValues> values = StoryCategory.fromJSONArray(category);
                                                if (values.size() > 0) {
                                                    try {
                                                        operations = new ArrayList<ContentProviderOperation>();
                                                        for (int i = 0; i < values.size(); i++) {
                                                            operations.add(
                                                                    ContentProviderOperation.newInsert(StoryCategory.CONTENT_URI)
                                                                            .withValues(values.get(i))
                                                                            .build());
                                                        }
                                                        contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                    } catch (RemoteException e) {
                                                        Log.e("FeedStoryFragment", "RemoteException:" + e.getMessage());
                                                    } catch (OperationApplicationException e) {
                                                        Log.e("FeedStoryFragment", "OperationApplicationException:" + e.getMessage());
                                                    } catch (Exception e) {
                                                        Log.e("FeedStoryFragment", "Exception:" + e.getMessage());
                                                    }
                                                }
                                            }
                                        }

                                        // A missing or empty feeds array stores nothing and still
                                        // counts as success, leaving skip and lastId unchanged.
                                        if (stories != null && stories.length() > 0) {
                                            List<ContentValues> values = Story.fromJSONArray(stories, requestLastId, null, null);
                                            if (values.size() > 0) {
                                                try {
                                                    operations = new ArrayList<>();
                                                    // The first page's delete joins the inserts' batch,
                                                    // so a failed batch keeps the old stories.
                                                    if (requestSkip == 0)
                                                        operations.add(ContentProviderOperation.newDelete(Story.CONTENT_URI).build());
                                                    for (int i = 0; i < values.size(); i++) {
                                                        operations.add(
                                                                ContentProviderOperation.newInsert(Story.CONTENT_URI)
                                                                        .withValues(values.get(i))
                                                                        .build());
                                                    }
                                                    contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                    // State for the next page: lastId becomes the _id of
                                                    // the last inserted row, and skip advances by the
                                                    // raw array length. For example, skip 10 plus 10
                                                    // stories gives 20.
                                                    lastId = values.get(values.size() - 1).getAsInteger("_id");
                                                    skip = requestSkip + stories.length();
                                                    return true;
                                                } catch (RemoteException e) {
                                                    Log.e("FeedStoryFragment", "RemoteException:" + e.getMessage());
                                                } catch (OperationApplicationException e) {
                                                    Log.e("FeedStoryFragment", "OperationApplicationException:" + e.getMessage());
                                                } catch (Exception e) {
                                                    Log.e("FeedStoryFragment", "Exception:" + e.getMessage());
                                                }
                                                // Only a failed story batch yields false. The new
                                                // skip and lastId are then not written, so the next
                                                // load asks for the same page again.
                                                return false;
                                            }
                                        }
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean stored) {
                                        // Refresh data
                                        dataRefreshed = true;
                                        if (stored)
                                            loadSucceed();
                                        else
                                            loadFailed(getFormattedString(R.string.load_data_failed_dialog_msg,
                                                    R.string.load_data_failed_dialog_entity_stories));
                                    }
                                }.execute();
                            } else {
                                loadFailed(getFormattedString(R.string.load_data_failed_dialog_msg,
                                        R.string.load_data_failed_dialog_entity_stories));
                            }
                        } catch (Exception e) {
                            loadFailed(getFormattedString(R.string.load_data_failed_dialog_msg,
                                    R.string.load_data_failed_dialog_entity_stories));
                        }
                    }

                    // JSON errors and network failures both end in the same failure message, with
                    // skip and lastId untouched.
                    @Override
                    public void onJSONError(String errorMessage) {
                        loadFailed(getFormattedString(R.string.load_data_failed_dialog_msg,
                                R.string.load_data_failed_dialog_entity_stories));
                    }

                    @Override
                    public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] responseBody) {
                        loadFailed(getFormattedString(R.string.load_data_failed_dialog_msg,
                                R.string.load_data_failed_dialog_entity_stories));
                    }
                });
    }

    @Override
    protected void loadFinished() {
        super.loadFinished();
        // Stops the pull-to-refresh spinner, but only while the activity is active and the spinner
        // is running.
        if (isActivityActive() && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        switch (id) {
            case CONTENT:
                loader = new CursorLoader(getActivity(),
                        Story.CONTENT_URI,
                        new String[]{"*"},
                        null,
                        null,
                        "story._id ASC");
                break;
            case CATEGORY:
                loader = new CursorLoader(getActivity(),
                        StoryCategory.CONTENT_URI,
                        new String[]{"*"},
                        null,
                        null,
                        "storycategory.name ASC");
                break;
            case CAROUSEL:
                loader = new CursorLoader(getActivity(),
                        Carousel.CONTENT_URI,
                        new String[]{"*"},
                        null,
                        null,
                        "carousel._id ASC");
                break;
            default:
                loader = null;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ids are compared as strings, so the cases "0", "1" and "2" follow CONTENT, CATEGORY and
        // CAROUSEL. For the story grid, an empty cursor before any network result passes the two
        // views to switchView in the opposite order from a non-empty cursor. The category strip
        // and cover are hidden whenever their cursor is empty.
        if (data != null) {
            switch (loader.getId() + "") {
                case "0":
                    if (data.getCount() == 0) {
                        if (!dataRefreshed)
                            switchView(listContent, progressBarMain);
                    } else {
                        switchView(progressBarMain, listContent);
                    }
                    adapter.swapCursor(data);
                    break;
                case "1":
                    if (data.getCount() > 0) {
                        listCategory.setVisibility(View.VISIBLE);
                    } else {
                        listCategory.setVisibility(View.GONE);
                    }
                    categoryAdapter.swapCursor(data);
                    break;
                case "2":
                    if (data.getCount() > 0) {
                        listCover.setVisibility(View.VISIBLE);
                    } else {
                        listCover.setVisibility(View.GONE);
                    }
                    listCoverAdapter.swapCursor(data);
                    break;
            }
        }
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        publishScreenViewEvent();
        // Reposts the carousel step only if the cover has items, with the same five-second delay
        // the runnable uses for itself.
        if (listCoverAdapter.getItemCount() > 0 && handler != null) {
            handler.postDelayed(runnable, 5000);
        }
        // Also sends a screen event through MainActivity that carries the app's screen count.
        try {
            JSONObject tag = new JSONObject();
            tag.put("Screen Name", "Story Page");
            tag.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).trackEvent("Screen", tag, null);
            }
        } catch (JSONException e)
        {e.printStackTrace();}
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports a screen view when visibility changes. publishScreenViewEvent ignores the call
        // unless the fragment is also resumed.
        publishScreenViewEvent();

    }

    private void publishScreenViewEvent() {
        // Requires both user visibility and the resumed state, so the screen is tagged from
        // whichever of onResume and setUserVisibleHint runs once both hold.
        if (getUserVisibleHint() && isResumed()) {
            AnalyticsUtils.tagScreen(getActivity(), "Story Page");
            AnalyticsUtils.trackPage("com.velderex.mobile.Story");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending carousel step so it does not scroll while the fragment is stopped.
        // onResume posts it again.
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears Glide's memory cache, cancels the carousel timer, stops a visible refresh
        // spinner, marks the fragment as paused and pauses a playing cover video.
        Glide.get(getContext()).clearMemory();
        if (handler != null)
            handler.removeCallbacks(runnable);
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.clearAnimation();
        }

        isPause = true;
        if (isVideoPlay) {
            pauseVideo();
        }
    }

    /**
     * Each tick keeps the carousel's direction. With 5 items, position 0 goes to 1 and position 4
     * wraps to 0. In between, position 2 after lastPosition 3 goes to 1, and after 1 it goes to 3.
     * When swiping is blocked or a video plays, the tick neither scrolls nor reposts, so advancing
     * stops until onResume posts it again.
     */
    private void swipeCover() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (canSwipe && !isVideoPlay) {
                    if (position == 0)
                        nextPosition = position + 1;
                    else if (position >= listCoverAdapter.getItemCount() - 1) {
                        nextPosition = 0;
                    } else {
                        if (position - lastPosition < 0)
                            nextPosition = position - 1;
                        else
                            nextPosition = position + 1;
                    }

                    if (handler != null) {
                        listCover.smoothScrollToPosition(nextPosition);
                        handler.postDelayed(runnable, 5000);
                    }
                    // Records this tick's position so the next tick can compare and tell the
                    // direction.
                    lastPosition = position;
                }
            }
        };

        handler.postDelayed(runnable, 5000);
    }

    @Override
    public void onDestroyView() {
        // Empties the recycled view pools and drops the grid, category list and story adapter
        // references. onReselected checks listContent for null because of this.
        super.onDestroyView();
        listContent.getRecycledViewPool().clear();
        listCategory.getRecycledViewPool().clear();
        adapter = null;
        listContent = null;
        listCategory = null;
    }

    public void onReselected() {
        // Scrolls the story grid back to the top, but only while the view exists and has items.
        if (listContent != null && listContent.getAdapter().getItemCount() > 0) {
            listContent.scrollToPosition(0);
        }
    }

    public boolean isPlaying() {
        return isVideoPlay;
    }

    public void pauseVideo() {
        // Acts only when the holder at videoPosition is currently laid out. Otherwise nothing
        // happens and isVideoPlay keeps its last reported value.
        if (isVideoPlay && listCover.findViewHolderForAdapterPosition(videoPosition) != null) {
            ((CoverStoryAdapter.ViewHolder) listCover
              .findViewHolderForAdapterPosition(videoPosition)).pausevideo();
        }
    }

    @Override
    public void canSwipeStatus(boolean b) {
        canSwipe = b;
    }

    @Override
    public void videoPlayStatus(boolean b, int position) {
        isVideoPlay = b;
        videoPosition = position;
    }
}
