/*
 * Shows a three-column grid of pattern categories that a CursorLoader reads from a content
 * provider, and fills that table from a paged server request. loadData asks for 15 items starting
 * at paramSkip. On status "000" a background task writes the page in one batch: a fresh load
 * replaces the table and a load-more appends to it. The loader's cursor then updates the adapter.
 * Before insert, a row whose categoryimage is empty takes the patternthumb of the first entry in
 * that item's "patterns" array. A "003" status or an empty array ends paging.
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
import com.velderex.mobile.adapter.MyPatternAdapter;
import com.velderex.mobile.data.MyPattern;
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

public class MyPatternFragment extends DefaultRecyclerFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private RecyclerView gridMyPattern;
	/**
	 * Gates onLoadMore. It is set true in onCreateView and onRefreshed, and cleared by a "003"
	 * status or an empty page.
	 */
	private boolean hasMore;
	/**
	 * Offset sent as "skip". After a fresh load it equals the length of the returned array, and
	 * each load-more adds that length.
	 */
	private int paramSkip = 0;

	/**
	 * When the cursor is empty, this flag picks the order of the grid and progress bar passed to
	 * switchView; each finished background save sets it to true.
	 */
	private boolean dataRefreshed = true;
	
	private ProgressBar progressBarMain;

	private MyPatternAdapter myPatternAdapter;

	public static MyPatternFragment newInstance() {
		Bundle args = new Bundle();
		MyPatternFragment fragment = new MyPatternFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inherited visibleThreshold is set to 9, and paging restarts each time the view is
		// recreated.
		visibleThreshold = 9;
		hasMore = true;
		return inflateFragmentView(inflater, container,
				R.layout.fragment_my_pattern);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		progressBarMain = (ProgressBar) view
				.findViewById(R.id.progressBar_main);

		gridMyPattern = (RecyclerView) view.findViewById(R.id.list_pattern);

		final int spanItem = 1; // item take column count;

		int space = getResources().getDimensionPixelSize(
				R.dimen.grid_spacing_lg);
		// The decoration uses 3 columns, the same count as the GridLayoutManager below.
		gridMyPattern.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));

		gridMyPattern.setHasFixedSize(true);

		myPatternAdapter = new MyPatternAdapter(getActivity(), null);

		gridMyPattern.setAdapter(myPatternAdapter);

		final GridLayoutManager layoutManager = new GridLayoutManager(
				getActivity(), 3);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {

				// After onDestroyView nulls the adapter, every position takes a single column.
				if (myPatternAdapter != null) {
					int type = myPatternAdapter.getItemViewType(position);
					// these view types span the whole row
					switch (type) {

					case 111:
						// 3 equals the grid's column count, so this type fills the row alone.
						return 3;
					case 222:
						return 3;
					default:
						return spanItem;
					}
				} else {
					return spanItem;
				}
			}
		});

		gridMyPattern.setLayoutManager(layoutManager);

		loadMoreView = new LoadMoreView(getActivity());

		// A server refresh runs only when VeldeRexApp reports one is needed for this class name with
		// the 60000 threshold.
		if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 60000)) {
			requestRefresh(false);
		}

		setReyclerView(gridMyPattern);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 uses this fragment as its callbacks; it is started before the base class's
		// onActivityCreated work.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onRefreshed() {
		// Clearing isRequestMore makes the next save delete the table before it inserts the first
		// page.
		paramSkip = 0;
		hasMore = true;
		isRequestMore = false;
		loadData();
	}

	@Override
	protected void onLoadMore() {

		// Once paging has ended, scrolling sends no requests until a refresh.
		if (hasMore) {

			super.onLoadMore();

			loadData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getActivity(),
				MyPattern.CONTENT_URI, new String[] { "*" }, null, null,
				"mypattern._id ASC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// A non-empty cursor always passes progressBarMain first; only an empty cursor lets
		// dataRefreshed choose the order.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(gridMyPattern, progressBarMain);
			} else {
				switchView(progressBarMain, gridMyPattern);
			}
		} else {
			switchView(progressBarMain, gridMyPattern);
		}

		myPatternAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	protected void loadData() {
		super.loadData();

		RequestParams params = new RequestParams();
		// Page size is 15 items, starting at the current offset.
		params.put("row", 15);
		params.put("skip", paramSkip);

		// The request tag matches the one onStop cancels.
		VolleyRestClientUtils.get(getString(R.string.img_sticker),
				"MyStickerFragment", params, true, true, true,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {

						try {
							String errorCode = result.getString("status");

							if ("000".equals(errorCode)) {

								// The page's items come from the "items" key; if it is missing,
								// getJSONArray throws and the outer catch reports failure.
								final JSONArray patterns = result
										.getJSONArray("items");

								if (patterns != null) {

									AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

										@Override
										protected Boolean doInBackground(
												Void... params) {

											List<ContentValues> contentValuesArr = MyPattern
													.fromJSONArray(patterns);

											// An empty array ends paging: hasMore is cleared, the
											// result counts as success, and a fresh load empties the
											// table.
											if (contentValuesArr.size() > 0) {

												try {

													ContentResolver resolver = VeldeRexApp
															.getInstance()
															.getContentResolver();

													// Only a fresh load empties the table; a load-more
													// appends to the rows already stored.
													if (!isRequestMore) {
														resolver.delete(
																MyPattern.CONTENT_URI,
																null,
																null);
													}

													ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

													for (int i = 0; i < contentValuesArr
															.size(); ++i) {
														// The fallback below changes this ContentValues
														// object in place before it is wrapped in the
														// insert.
														ContentValues values = contentValuesArr
																.get(i);

														try {
															// fall back to the first pattern's thumbnail
															if (values.getAsString("categoryimage").isEmpty()) {
																// Reads the raw array element at the same index i,
																// then takes the patternthumb of the first entry in
																// its "patterns" array. An empty "patterns" array
																// throws and is caught the same way.
																JSONObject patternObj = (JSONObject) patterns.get(i);
																JSONArray subPatterns = patternObj.getJSONArray("patterns");
																
																JSONObject obj = (JSONObject)subPatterns.get(0);
																String image = obj.getString("patternthumb");
																
																values.put("categoryimage", image);
															}
														} catch (Exception e) {
															Log.e("MyStickerFragment", "Exception:" + e.getMessage());
														}

														operations
																.add(ContentProviderOperation
																		.newInsert(
																				MyPattern.CONTENT_URI)
																		.withValues(
																				values)
																		.build());
													}

													// All inserts go to the provider authority in one
													// applyBatch call.
													resolver.applyBatch(
															"com.velderex.mobile.contentprovider",
															operations);

													// The offset counts raw array entries. For example,
													// a fresh page of 15 gives 15, and the next
													// load-more of 12 gives 27.
													paramSkip = isRequestMore ? paramSkip + patterns.length() : patterns.length();
													return true;
												} catch (RemoteException e) {
													Log.e("MyStickerFragment",
															"RemoteException:"
																	+ e.getMessage());
												} catch (OperationApplicationException e) {
													Log.e("MyStickerFragment",
															"OperationApplicationException:"
																	+ e.getMessage());
												} catch (Exception e) {
													Log.e("MyStickerFragment", "Exception:"
															+ e.getMessage());
												}

												return false;
											} else {
												// An empty page ends paging as a success. On a fresh
												// load it also empties the table.
												hasMore = false;
												if (!isRequestMore) {
													VeldeRexApp.getInstance().getContentResolver().delete(MyPattern.CONTENT_URI, null, null);
												}
												return true;
											}

										}

										@Override
										protected void onPostExecute(
												Boolean result) {
											dataRefreshed = true;

											// Only a successful save stamps the refresh time
											// through setRefreshed.
											if (result) {
												loadSucceed();

												VeldeRexApp.getInstance()
														.setRefreshed(
																MyPatternFragment.this.getClass()
																		.getName());
											} else {
												loadFailed(null);
											}

										};

									};
									task.execute();
								} else {
									loadFailed(getString(
											R.string.prompt_load_failed,
											getString(R.string.stickers)));
								}
							} else if ("003".equals(errorCode)) {
								// "003" ends paging as a success and leaves the stored rows
								// untouched.
								hasMore = false;
								loadSucceed();
							} else {
								loadFailed(getString(R.string.prompt_load_failed,
										getString(R.string.stickers)));
							}
						} catch (Exception e) {
							// A missing status or any other error in parsing the response is
							// logged and reported with the same message as a bad status.
							Log.e("MyStickerFragment", "Exception:" + e.getMessage());

							loadFailed(getString(R.string.prompt_load_failed,
									getString(R.string.stickers)));
						}
					}

					@Override
					public void onJSONError(String message) {
						// A JSON parse error and an HTTP failure both show the same load-failed
						// text.
						loadFailed(getString(R.string.prompt_load_failed,
								getString(R.string.stickers)));
					}

					@Override
					public void onFailure(String message, int statusCode,
							Map<String, String> headers, byte[] responseData) {
						loadFailed(getString(R.string.prompt_load_failed,
								getString(R.string.stickers)));
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests tagged in loadData when the fragment stops.
		VolleyRestClientUtils.cancelAllRequest("MyStickerFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The recycled view pool is cleared before the grid and adapter references are dropped.
		gridMyPattern.getRecycledViewPool().clear();

		myPatternAdapter = null;
		gridMyPattern = null;
	}
}
