/*
 * Shows one category of shop patterns in a three-column grid and fills it from a paged web
 * request. A CursorLoader reads the stored rows for the category named by sort and passes each
 * cursor to the adapter in onLoadFinished. loadData fetches one page, and a background task
 * replaces or extends the category's rows in the content provider. paramSkip, isRequestMore and
 * hasMore carry the paging state between refresh, load-more and the server's replies.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ShopPatternAdapter;
import com.velderex.mobile.data.ShopPattern;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopPatternFragment extends DefaultRecyclerFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Cleared only by a 003 reply and set back to true only in onCreateView, so once the end is
	 * reached, load-more stays off until the view is recreated.
	 */
	private boolean hasMore;

	private String sort;
	/**
	 * Sent as skip. A refresh sets it to the first page's length and each load-more adds the page
	 * length, e.g. pages of 27 and 27 make the next request skip 54.
	 */
	private int paramSkip = 0;
	private final int FLAG_PATTERN = 2;

	private ProgressBar progressBarMain;
	private RecyclerView gridShopPattern;

	/**
	 * Set when any background store finishes, whether it succeeded or not. Until then, an empty
	 * cursor counts as still loading rather than as an empty category.
	 */
	private boolean dataRefreshed;

	private ShopPatternAdapter patternAdapter;

	/**
	 * Build the fragment through this method, because onCreateView reads sort back from these
	 * arguments.
	 */
	public static ShopPatternFragment newInstance(String sort) {
		final ShopPatternFragment f = new ShopPatternFragment();
		final Bundle args = new Bundle();
		args.putString("sort", sort);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// visibleThreshold is inherited; 9 is three rows of the three-column grid.
		visibleThreshold = 9;
		sort = getArguments().getString("sort");
		hasMore = true;
		return inflateFragmentView(inflater, container, R.layout.fragment_shop);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
		gridShopPattern = (RecyclerView) view
				.findViewById(R.id.gridShopContent);

		int gridItemSpace = getResources().getDimensionPixelSize(
				R.dimen.margin_grid_internal_large);

		gridShopPattern
				.addItemDecoration(new RecyclerGridSpaceDecoration(gridItemSpace, 3));
		gridShopPattern.setHasFixedSize(true);

		patternAdapter = new ShopPatternAdapter(getActivity(), null);
		gridShopPattern.setAdapter(patternAdapter);

		GridLayoutManager mgr = new GridLayoutManager(getActivity(), 3);
		mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// onDestroyView nulls the adapter, so any later layout pass falls back to one
				// column per item.
				if(patternAdapter != null) {
					// these view types take the full row
					switch(patternAdapter.getItemViewType(position)) {
						case 111:
						case 222:
							return 3;
					}
				}
				return 1;
			}
		});
		gridShopPattern.setLayoutManager(mgr);

		loadMoreView = new LoadMoreView(getActivity());

		// Check for refresh
		if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName() + sort,
				60000)) {
			// The refresh time is keyed by class name and category and is only recorded after a
			// successful store in onPostExecute.
			requestRefresh(false);
		}
		setReyclerView(gridShopPattern);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The loader starts only after onViewCreated has built the adapter that onLoadFinished
		// feeds.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.tagScreen(getActivity(), "Shop Pattern Page");
	}

	@Override
	protected void loadSucceed() {
		super.loadSucceed();
	}

	@Override
	protected void loadFailed(String message) {
		super.loadFailed(message);
	}

	@Override
	protected void onRefreshed() {
		// Zeroing the offset and clearing isRequestMore makes the next store delete this
		// category's rows before inserting the first page.
		paramSkip = 0;
		isRequestMore = false;
		loadData();
	}

	@Override
	protected void onLoadMore() {
		if (hasMore) {
			super.onLoadMore();
			loadData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Only rows whose category equals sort are shown, ordered by _id ascending.
		String query = "category=?";
		String[] args = { sort };
		return new CursorLoader(getActivity(), ShopPattern.CONTENT_URI,
				new String[] { "*" }, query, args, "shoppattern._id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// While the cursor is empty and no store has finished, switchView moves toward the
		// progress bar; once rows exist it moves toward the grid. An empty cursor after a store
		// leaves the current view unchanged.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(gridShopPattern, progressBarMain);
			}
		} else {
			switchView(progressBarMain, gridShopPattern);
		}
		patternAdapter.swapCursor(cursor);
	}

	@Override
	protected void loadData() {
		super.loadData();
		RequestParams params = new RequestParams();
		params.put("type", FLAG_PATTERN);
		params.put("sort", sort);
		params.put("skip", paramSkip);
		// 27 rows fill nine full rows of the three-column grid.
		params.put("row", 27);
		VolleyRestClientUtils.get(getString(R.string.url_get_data),
				"ShopPatternFragment", params, true, true,
				new JsonHttpResponseHandler() {
					@Override
					public void onJSONError(String message) {
						loadFailed(getString(R.string.s37613,
								getString(R.string.s37230)));
					}

					@Override
					public void onFailure(String url, int statusCode,
										  Map<String, String> headers, byte[] responeBody) {
						loadFailed(getString(R.string.s37613,
								getString(R.string.s37230)));
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							String result = jsonObject.getString("status");
							// 000 carries a page of items and 003 marks the end of the list. Any
							// other status, or an exception while parsing, reports a failure.
							if ("000".equals(result)) {
								final JSONArray items = jsonObject
										.getJSONArray("items");
								if (items != null && items.length() > 0) {
									new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(
												Void... voids) {
											List<ContentValues> cvs = ShopPattern
													.fromJSONArray(items, sort);
											// If conversion yields nothing or the activity is
											// gone, no rows change but the task still returns
											// true, so the refresh time is recorded.
											if (cvs.size() > 0
													&& isActivityActive()) {
												try {
													ContentResolver cr = getActivity()
															.getContentResolver();
													// A refresh deletes the category's rows and restarts
													// the offset at the page length. A load-more keeps
													// existing rows and adds to the offset.
													if (!isRequestMore) {
														cr.delete(
																ShopPattern.CONTENT_URI,
																"category=?",
																new String[] { sort });
														paramSkip = items
																.length();
													} else {
														paramSkip = paramSkip
																+ items.length();
													}

													ArrayList<ContentProviderOperation> ops = new ArrayList<>();
													for (int i = 0; i < cvs
															.size(); i++) {
														ops.add(ContentProviderOperation
																.newInsert(
																		ShopPattern.CONTENT_URI)
																.withValues(
																		cvs.get(i))
																.build());
													}
													// All inserts go in one applyBatch call. A
													// RemoteException or OperationApplicationException
													// makes the task return false.
													cr.applyBatch(
															"com.velderex.mobile.contentprovider",
															ops);
													return true;
												} catch (RemoteException e) {
													Log.e("ShopStickerFragment",
															"RemoteException:"
																	+ e.getMessage());
												} catch (OperationApplicationException e) {
													Log.e("ShopStickerFragment",
															"OperationApplicationException:"
																	+ e.getMessage());
												}
												return false;
											}
											return true;
										}

										@Override
										protected void onPostExecute(
												Boolean success) {
											// Runs on the main thread for both outcomes, so later
											// empty cursors no longer switch toward the progress
											// bar.
											dataRefreshed = true;
											if (success) {
												loadSucceed();
												VeldeRexApp
														.getInstance()
														.setRefreshed(
																ShopPatternFragment.this
																		.getClass()
																		.getName() + sort);
											} else {
												loadFailed(null);
											}
										}
									}.execute();
								} else {
									// A 000 reply with no items ends the load without touching
									// stored rows, the offset or hasMore.
									loadFinished();
								}
							} else if ("003".equals(result)) {
								// Reaching the end turns off further load-more requests but still
								// counts as a successful load.
								hasMore = false;
								loadSucceed();
							} else {
								loadFailed(getString(R.string.s37613,
										getString(R.string.s37230)));

							}
						} catch (Exception e) {
							Log.e("ShopStickerFragment", "Exception:" + e.getMessage());
							loadFailed(getString(R.string.s37613,
									getString(R.string.s37230)));
						}
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests that loadData tagged with this same name.
		VolleyRestClientUtils.cancelAllRequest("ShopPatternFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		gridShopPattern.getRecycledViewPool().clear();
		// The span lookup checks for this null adapter.
		patternAdapter = null;
		gridShopPattern = null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
