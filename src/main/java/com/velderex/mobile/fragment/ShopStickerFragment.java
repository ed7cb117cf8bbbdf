/*
 * Shows one category of shop stickers in a three-column grid and fills it from a paged web
 * request. A CursorLoader reads the stored rows for the category named by sort and hands each
 * cursor to the adapter. loadData requests the next page, and a background task deletes or appends
 * the category's rows in the content provider. paramSkip, isRequestMore and hasMore hold the
 * paging state between refresh, load-more and replies; the request sends no row count, so the page
 * size comes from the server.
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
import com.velderex.mobile.adapter.ShopStickerAdapter;
import com.velderex.mobile.data.ShopSticker;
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

public class ShopStickerFragment extends DefaultRecyclerFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Becomes false only on a 003 reply and is reset to true only in onCreateView, so the end of
	 * the list disables load-more until the view is rebuilt.
	 */
	private boolean hasMore;

	private String sort;
	/**
	 * Offset sent as skip: after a refresh it equals the first page's length, and each load-more
	 * adds the page's length, e.g. 30 then 30 gives 60.
	 */
	private int paramSkip = 0;

	/**
	 * Sent as the type parameter of each request.
	 */
	private final int FLAG_STICKER = 6;

	private ProgressBar progressBarMain;
	private RecyclerView gridShopSticker;

	/**
	 * True once any background store has finished, successful or not. Before that, an empty cursor
	 * is treated as loading, not as an empty category.
	 */
	private boolean dataRefreshed;

	private ShopStickerAdapter stickerAdapter;

	/**
	 * sort travels in the arguments because onCreateView reads it from there, so instances must
	 * come from this method.
	 */
	public static ShopStickerFragment newInstance(String sort) {
		final ShopStickerFragment f = new ShopStickerFragment();
		final Bundle args = new Bundle();
		args.putString("sort", sort);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// visibleThreshold is inherited; 9 equals three rows of three columns.
		visibleThreshold = 9;
		sort = getArguments().getString("sort");
		hasMore = true;
		return inflateFragmentView(inflater, container, R.layout.fragment_shop);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
		gridShopSticker = (RecyclerView) view
				.findViewById(R.id.gridShopContent);

		int gridItemSpace = getResources().getDimensionPixelSize(
				R.dimen.margin_grid_internal_large);

		gridShopSticker.addItemDecoration(new RecyclerGridSpaceDecoration(gridItemSpace, 3));
		gridShopSticker.setHasFixedSize(true);

		stickerAdapter = new ShopStickerAdapter(getActivity(), null);
		gridShopSticker.setAdapter(stickerAdapter);

		GridLayoutManager gridLayoutMgr = new GridLayoutManager(getActivity(), 3);
		gridLayoutMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The adapter is nulled in onDestroyView, so any later call gives each item a
				// single column.
				if(stickerAdapter == null) {
					return 1;
				}
				// these view types take the full row
				switch (stickerAdapter.getItemViewType(position)) {
					// View types 111 and 222 take all three spans; every other type takes one.
					case 111:
					case 222:
						return 3;
				}
				return 1;
			}
		});
		gridShopSticker.setLayoutManager(gridLayoutMgr);

		loadMoreView = new LoadMoreView(getActivity());

		// Check for refresh
		if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName() + sort,
				60000)) {
			// The refresh time is keyed by class name and category and is only recorded after a successful
			// store in onPostExecute.
			requestRefresh(false);
		}

		setReyclerView(gridShopSticker);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Started here so that the adapter built in onViewCreated already exists when cursors
		// arrive.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.tagScreen(getActivity(), "Shop Sticker Page");
	}

	@Override
	protected void onRefreshed() {
		// A refresh restarts at offset 0 and clears isRequestMore, so the next store replaces the
		// category's rows instead of appending.
		paramSkip = 0;
		isRequestMore = false;
		loadData();
	}

	@Override
	protected void onLoadMore() {
		// With hasMore false, neither the base load-more step nor a request runs.
		if (hasMore) {
			super.onLoadMore();
			loadData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Filters to this fragment's category and orders by _id ascending.
		String query = "category=?";
		String[] args = { sort };
		return new CursorLoader(getActivity(), ShopSticker.CONTENT_URI,
				new String[] { "*" }, query, args, "shopsticker._id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// With an empty cursor and no finished store, switchView moves toward the progress bar;
		// with rows it moves toward the grid. An empty cursor after a store leaves the view as it
		// is.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(gridShopSticker, progressBarMain);
			}
		} else {
			switchView(progressBarMain, gridShopSticker);
		}
		stickerAdapter.swapCursor(cursor);
	}

	@Override
	protected void loadData() {
		super.loadData();
		RequestParams params = new RequestParams();
		params.put("type", FLAG_STICKER);
		params.put("sort", sort);
		// No row count is sent, so the number of items per page, and therefore each offset step,
		// is set by the server.
		params.put("skip", paramSkip);
		VolleyRestClientUtils.get(getString(R.string.url_get_data), "ShopStickerFragment",
				params, true, false, new JsonHttpResponseHandler() {
					@Override
					public void onJSONError(String message) {
						loadFailed(getString(R.string.s37613,
								getString(2131756080)));
					}

					@Override
					public void onFailure(String url, int statusCode,
										  Map<String, String> headers, byte[] responeBody) {
						loadFailed(getString(R.string.s37613,
								getString(2131756080)));
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							String result = jsonObject.getString("status");
							// 000 brings items and 003 ends paging. Other statuses and parse
							// exceptions report a failure.
							if ("000".equals(result)) {
								final JSONArray items = jsonObject
										.getJSONArray("items");
								if (items != null && items.length() > 0) {
									new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(
												Void... voids) {
											final List<ContentValues> cvs = ShopSticker
													.fromJSONArray(items, sort);
											// If conversion yields no values or the activity is
											// inactive, nothing is written, yet the task returns
											// true and the refresh time is saved.
											if (cvs.size() > 0
													&& isActivityActive()) {
												try {
													ContentResolver cr = getActivity()
															.getContentResolver();
													// Not requesting more means a refresh: old rows of
													// this category are deleted and the offset restarts
													// at the page length. Otherwise rows are kept and
													// the offset grows.
													if (!isRequestMore) {
														cr.delete(
																ShopSticker.CONTENT_URI,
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
																		ShopSticker.CONTENT_URI)
																.withValues(
																		cvs.get(i))
																.build());
													}
													// The inserts are applied together in a single
													// applyBatch call.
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
												} catch (Exception e) {
													Log.e("ShopStickerFragment",
															"Exception:"
																	+ e.getMessage());
												}
												// Any exception during conversion or storage,
												// including unchecked ones caught by the last
												// handler, reaches this and reports failure.
												return false;
											}
											return true;
										}

										@Override
										protected void onPostExecute(
												Boolean success) {
											// Set for both outcomes, so empty cursors after this
											// no longer switch toward the progress bar.
											dataRefreshed = true;
											if (success) {
												loadSucceed();
												VeldeRexApp
														.getInstance()
														.setRefreshed(
																ShopStickerFragment.this
																		.getClass()
																		.getName() + sort);
											} else {
												loadFailed(null);
											}
										}
									}.execute();
								} else {
									// Unlike a 003 reply, a 000 reply with no items is reported as
									// a failure, and hasMore stays true.
									loadFailed(getString(R.string.s37613,
											getString(2131756080)));
								}
							} else if ("003".equals(result)) {
								// The end of the list stops further load-more requests while still
								// reporting success.
								hasMore = false;
								loadSucceed();
							} else {
								loadFailed(getString(R.string.s37613,
										getString(2131756080)));

							}
						} catch (Exception e) {
							Log.e("ShopStickerFragment", "Exception:" + e.getMessage());
							loadFailed(getString(R.string.s37613,
									getString(2131756080)));
						}
					}
				});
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
	public void onStop() {
		super.onStop();
		// Cancels pending requests that loadData tagged with this name.
		VolleyRestClientUtils.cancelAllRequest("ShopStickerFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		gridShopSticker.getRecycledViewPool().clear();
		// Nulling the adapter makes the span lookup fall back to one column.
		stickerAdapter = null;
		gridShopSticker = null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
