/*
 * Displays sticker search results in a three-column grid whose data and paging are driven by the
 * host StickerActivity. The activity runs the requests and pushes results in through
 * updateSearchResults or appendSearchResults. It then reports the outcome with loadSucceed,
 * loadFailed or searchQueryEmpty, and the paging state with setLoading, setHasMore and the step
 * methods. Scrolling near the end calls onLoadMore, which marks a load in progress and asks the
 * activity for the next page at the current skipStep offset. The host must be a StickerActivity,
 * because every call to it goes through a cast.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.activity.StickerActivity;
import com.velderex.mobile.adapter.StickerSearchResultsAdapter;

import org.json.JSONArray;

public class StickerShopSearchFragment extends Fragment implements View.OnClickListener {
	// Views
	private RecyclerView grid;
	private ProgressBar progBar;
	private StickerSearchResultsAdapter ssrAdapter;
	private RelativeLayout retryLayout;
	private RelativeLayout searchQueryEmptyLayout;
	private RelativeLayout loadMoreLayout;
	
	// Infinite scrolling
	protected int visibleThreshold = 3;
	private int colNumber = 3;
	/**
	 * Offset handed to the activity's request. Each incrementStep adds 15, so after two increments
	 * the next request starts from 30.
	 */
	private int skipStep = 0;
	private boolean hasMore = true;
	/**
	 * Stops scrolling from calling for another page while one is outstanding; only setLoading
	 * clears it.
	 */
	private boolean isLoading = false;

	public void resetStep() {
		skipStep = 0;
	}
	public void incrementStep() {
		skipStep += 15;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public static StickerShopSearchFragment newInstance()
	{
		StickerShopSearchFragment stickerShopSearchFrag = new StickerShopSearchFragment();
		return stickerShopSearchFrag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(2131493025, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		progBar = (ProgressBar) view.findViewById(2131297082);

		grid = (RecyclerView) view.findViewById(2131296733);
		ssrAdapter = new StickerSearchResultsAdapter(getActivity(), null);
		grid.setAdapter(ssrAdapter);
		GridLayoutManager llm = new GridLayoutManager(getActivity(), colNumber);
		grid.setLayoutManager(llm);
		grid.addOnScrollListener(scrollListener);

		retryLayout = (RelativeLayout) view.findViewById(2131297114); // error layout
		retryLayout.setVisibility(View.GONE);
		retryLayout.setOnClickListener(this);
		retryLayout.setBackgroundColor(getResources().getColor(2131099697));

		// Tints each direct child of the retry layout: image children get a color filter and text
		// children a text color, while deeper descendants are left as they are.
		for (int i = 0; i < retryLayout.getChildCount(); i++) {
			if (retryLayout.getChildAt(i) instanceof ImageView) {
				((ImageView) retryLayout.getChildAt(i)).setColorFilter(getResources().getColor(2131100068));
			} else if (retryLayout.getChildAt(i) instanceof TextView) {
				((TextView) retryLayout.getChildAt(i)).setTextColor(getResources().getColor(2131100068));
			}
		}

		loadMoreLayout = (RelativeLayout) view.findViewById(2131296934); // loading layout
		loadMoreLayout.setVisibility(View.GONE);

		searchQueryEmptyLayout = (RelativeLayout) view.findViewById(2131296650); // no results layout
		searchQueryEmptyLayout.setOnClickListener(this);
		searchQueryEmptyLayout.setVisibility(View.GONE);
		searchQueryEmptyLayout.setBackgroundColor(getResources().getColor(2131099697));

		for (int i = 0; i < searchQueryEmptyLayout.getChildCount(); i++) {
			if (searchQueryEmptyLayout.getChildAt(i) instanceof ImageView) {
				((ImageView) searchQueryEmptyLayout.getChildAt(i)).setColorFilter(getResources().getColor(2131100068));
			} else if (searchQueryEmptyLayout.getChildAt(i) instanceof TextView) {
				((TextView) searchQueryEmptyLayout.getChildAt(i)).setTextColor(getResources().getColor(2131100068));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restore results saved by the activity
		JSONArray cachedJSONArray = ((StickerActivity) getActivity()).getSavedResults();
		if (cachedJSONArray != null) {
			((StickerActivity) getActivity()).setJustReturned(true);
			updateSearchResults(cachedJSONArray);
		}
	}

	public void updateSearchResults(JSONArray responseJSON) {
		// Replaces the whole result set; appendSearchResults adds later pages to it instead.
		ssrAdapter.swapAdapter(responseJSON);
	}

	public void appendSearchResults(JSONArray responseJSON) {
		ssrAdapter.appendAdapterDataset(responseJSON);
	}

	public void initialLoadScreen() {
		// The grid is hidden while the first page loads and is shown again by finishLoadScreen.
		switchView(grid, progBar);
	}

	public void finishLoadScreen() {
		switchView(progBar, grid);
	}
	
	// Infinite Scrolling 
	protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		int visibleItemCount, totalItemCount, firstVisibleItem;

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// GridLayoutManager is a LinearLayoutManager, so this branch handles the grid used
			// here.
			if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

				LinearLayoutManager mLayoutManager = (LinearLayoutManager)
						recyclerView.getLayoutManager();

				visibleItemCount = recyclerView.getChildCount();
				totalItemCount = mLayoutManager.getItemCount();
				firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

				// Paging needs more items than are on screen, so a list that fits on one screen
				// never asks for more.
				if (!isLoading && totalItemCount > visibleItemCount) {
					// More is loaded when the items left after the visible ones are no more than
					// the first visible position plus visibleThreshold. For example, with 15
					// items, 9 on screen and the first visible at 3: 15 - 9 = 6 and 3 + 3 = 6, so
					// the next page is requested.
					if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
						onLoadMore();
					}
				}
			} else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
				// Not reached while the grid uses a GridLayoutManager
				StaggeredGridLayoutManager mStaggeredLayoutManager = (StaggeredGridLayoutManager)
						recyclerView.getLayoutManager();
				visibleItemCount = recyclerView.getChildCount();
				totalItemCount = mStaggeredLayoutManager.getItemCount();
				int[] arrayInt = mStaggeredLayoutManager.findFirstVisibleItemPositions(null);
				if (arrayInt != null && arrayInt.length > 0) {
					firstVisibleItem = arrayInt[0];
				}

				if (!isLoading && totalItemCount > visibleItemCount) {
					if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
						onLoadMore();
					}
				}
			}
		}
	};

	protected void onLoadMore() {
		// With hasMore false nothing happens and the loading row stays hidden. isLoading is set
		// before the request so further scroll events do not repeat it.
		if (hasMore) {
			loadMoreLayout.setVisibility(View.VISIBLE);
			isLoading = true;
			((StickerActivity) getActivity()).repeatAPIRequest(skipStep);
		}
	}

	public void loadSucceed() {
		loadMoreLayout.setVisibility(View.GONE);
		searchQueryEmptyLayout.setVisibility(View.GONE);
	}

	public void loadFailed() {
		// Shows the retry layout, whose click in onClick asks for the same page again.
		retryLayout.setVisibility(View.VISIBLE);
		loadMoreLayout.setVisibility(View.GONE);
		searchQueryEmptyLayout.setVisibility(View.GONE);
	}

	public void searchQueryEmpty() {
		retryLayout.setVisibility(View.GONE);
		loadMoreLayout.setVisibility(View.GONE);
		searchQueryEmptyLayout.setVisibility(View.VISIBLE);
	}

	protected void switchView(View viewToHide, View viewToShow) {
		viewToHide.setVisibility(View.GONE);
		viewToShow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A retry empties the shown results, repeats the request at the unchanged skipStep and
		// hides the retry layout.
		if (v == retryLayout) {
			ssrAdapter.swapAdapter(new JSONArray());
			((StickerActivity) getActivity()).repeatAPIRequest(skipStep);
			retryLayout.setVisibility(View.GONE);
		}
	}
}
