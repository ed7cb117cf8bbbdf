/*
 * Shows frame search results as a three-column grid in which each JSON object of a result array
 * becomes one section, and pages in more results as the user scrolls. When the scroll position
 * nears the end, onLoadMore asks the host PicEditorFramesActivity to repeat its request with the
 * current skip offset. Paging state (hasMore, isLoading, skipStep) is changed through the public
 * setters, and loadSucceed or loadFailed switches the overlays. onResume rebuilds the grid from
 * results saved on the activity. getActivity() is cast to PicEditorFramesActivity, so the fragment
 * must be hosted there.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velderex.mobile.R;
import com.velderex.mobile.activity.PicEditorFramesActivity;
import com.velderex.mobile.data.SearchCategorySection;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicEditorFrameSearchResultsFragment extends DefaultFragment implements View.OnClickListener {
    private RelativeLayout loadMoreLayout;
    private ProgressBar progressBarMain;
    private SectionedRecyclerViewAdapter sectionedSearchResultsAdapter;
    private RecyclerView grid;

    private RelativeLayout searchQueryEmptyLayout;

    // retry when error
    private RelativeLayout retryLayout;


    /*Loading flag*/
    private boolean hasMore = true;
    /**
     * Set true by onLoadMore and cleared only through setLoading, so while it stays true the
     * scroll listener requests nothing more.
     */
    private boolean isLoading = false;
    /**
     * How many items before the end of the list scrolling must come before another page is
     * requested.
     */
    protected int visibleThreshold = 3;

    /*API flag*/
    private int skipStep = 0;

    /**
     * Only this setter changes hasMore; once it is false, onLoadMore neither shows the indicator
     * nor sends a request.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void resetStep() {
        this.skipStep = 0;
    }

    /**
     * The offset grows by 3 on each call, so after two calls repeatAPIRequest receives 6.
     */
    public void incrementStep() {
        skipStep += 3;
    }

    public static PicEditorFrameSearchResultsFragment newInstance() {
        PicEditorFrameSearchResultsFragment picEditorFrameSearchResultsFragment = new PicEditorFrameSearchResultsFragment();
        return picEditorFrameSearchResultsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pic_editor_frame_search_results, container, false);
    }

    @Override
    protected void switchView(View viewOut, View viewIn) {
        viewOut.setVisibility(View.GONE);
        viewIn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        retryLayout = (RelativeLayout) view.findViewById(R.id.retry_layout);
        retryLayout.setVisibility(View.GONE);
        retryLayout.setOnClickListener(this);

        loadMoreLayout = (RelativeLayout) view.findViewById(R.id.load_more_container);
        loadMoreLayout.setVisibility(View.GONE);

        searchQueryEmptyLayout = (RelativeLayout) view.findViewById(R.id.search_empty_layout);
        searchQueryEmptyLayout.setOnClickListener(this);
        searchQueryEmptyLayout.setVisibility(View.GONE);

        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
        grid = (RecyclerView) view.findViewById(R.id.grid_recycle);
        // The same span count is used by the spacing decoration and the layout manager, and it
        // matches the header span of 3 below.
        int spanCount = 3;
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.tile_spacing);
        grid.addItemDecoration(new RecyclerGridSpaceDecoration(spacingInPixels, spanCount));
        grid.setHasFixedSize(true);
        sectionedSearchResultsAdapter = new SectionedRecyclerViewAdapter();
        grid.setAdapter(sectionedSearchResultsAdapter);
        GridLayoutManager glm = new GridLayoutManager(getActivity(), spanCount);
        // Headers return the full span of 3 so each takes a whole row, while other items take one
        // column, giving three tiles per row.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(sectionedSearchResultsAdapter.getSectionItemViewType(position)) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        grid.setLayoutManager(glm);
        // GridLayoutManager extends LinearLayoutManager, so the listener's LinearLayoutManager
        // branch is the one that runs for this grid.
        grid.addOnScrollListener(scrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saved results replace every current section; when the activity has none, the grid keeps
        // whatever it already shows.
        JSONArray savedResults = ((PicEditorFramesActivity)getActivity()).getSavedResults();
        if(savedResults != null) {
            updateSearchResults(savedResults);
        }
    }

    /**
     * Clears, refills, then notifies once, because appendSearchResults changes sections without
     * notifying the adapter.
     */
    public void updateSearchResults(JSONArray searchResults) {

        sectionedSearchResultsAdapter.removeAllSections();
        appendSearchResults(searchResults);
        sectionedSearchResultsAdapter.notifyDataSetChanged();
    }

    public void appendSearchResults(JSONArray searchResults) {
        try {
            // A JSONException at any index ends the loop, and sections added before that index
            // stay in the adapter.
            for (int i = 0; i < searchResults.length(); i++) {
                JSONObject jsonObject = searchResults.getJSONObject(i);
                sectionedSearchResultsAdapter.addSection(new SearchCategorySection(getActivity(), jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initialLoadScreen() {
        switchView(grid, progressBarMain);
    }

    public void finishLoadScreen() {
        switchView(progressBarMain, grid);
    }

    /**
     * The counters live on the listener between calls, so in the staggered branch firstVisibleItem
     * keeps its previous value when no first positions come back.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int visibleItemCount;
        int totalItemCount;
        int firstVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Example: 30 items with 12 on screen and the first visible at 16 gives 30 - 12 =
                // 18 <= 16 + 3 = 19, so a load starts; header rows count as items. The
                // totalItemCount > visibleItemCount check stops loading when every item already
                // fits on screen.
                if (!isLoading && totalItemCount > visibleItemCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    onLoadMore();
                }
            } else if(recyclerView.getLayoutManager() instanceof  StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager layoutManager = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager());
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }
                if (!isLoading && totalItemCount > visibleItemCount && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    onLoadMore();
                }
            }

        }
    };

    protected void onLoadMore() {
        //set loading = true
        if (hasMore) {
            loadMoreLayout.setVisibility(View.VISIBLE);
            // Set before the request goes out so that scroll events arriving during the request do
            // not send a duplicate.
            isLoading = true;
            ((PicEditorFramesActivity) getActivity()).repeatAPIRequest(skipStep);
        }
    }

    /**
     * Hides only the load-more and empty overlays; isLoading and the retry overlay are left as
     * they are.
     */
    public void loadSucceed() {
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the retry overlay, which the click handler uses to restart from the first page.
     */
    public void loadFailed() {
        retryLayout.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        searchQueryEmptyLayout.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        // Retry asks again from the first page.
        if (v == retryLayout) {
            // clear current result set first
            sectionedSearchResultsAdapter.removeAllSections();
            // Sets the offset back to 0 so the repeated request starts at the first page.
            resetStep();
            ((PicEditorFramesActivity) getActivity()).repeatAPIRequest(skipStep);
            // The overlay is hidden after the request is sent; isLoading is not touched here.
            retryLayout.setVisibility(View.GONE);
        }
    }
}
