/*
 * Shows a three-column grid of frames that a CursorLoader reads from a content provider, and fills
 * that table from a paged server request. loadData asks for 15 rows starting at paramSkip. On
 * status "000" a background task writes the page in one batch: a fresh load replaces the table and
 * a load-more appends to it. The loader's new cursor then reaches the adapter. onRefreshed resets
 * paging before it loads, and onLoadMore loads only while hasMore holds. A "003" status or an
 * empty array ends paging.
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
import com.velderex.mobile.adapter.MyFrameAdapter;
import com.velderex.mobile.data.MyFrame;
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

public class MyFrameFragment extends DefaultRecyclerFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private RecyclerView gridMyFrame;

	/**
	 * When the cursor is empty, this flag picks the order of the grid and progress bar passed to
	 * switchView; each finished background save sets it to true.
	 */
	private boolean dataRefreshed = true;

	private ProgressBar progressBarMain;
	/**
	 * Gates onLoadMore. It is cleared by a "003" status or an empty page and set again by
	 * onRefreshed.
	 */
	private boolean hasMore = true;
	private LoadMoreView loadMoreView;

	private MyFrameAdapter myFrameAdapter;
	/**
	 * Offset sent as "skip". After a fresh load it equals the length of the returned array, and
	 * each load-more adds that length; onRefreshed sets it back to 0.
	 */
	private int paramSkip = 0;

	/**
	 * The arguments bundle is empty, so the fragment reads no arguments.
	 */
	public static MyFrameFragment newInstance() {
		Bundle args = new Bundle();
		MyFrameFragment fragment = new MyFrameFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflateFragmentView(inflater, container,
				R.layout.fragment_my_pattern);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		int columnCount = 3; // total column count;
		// Ordinary items take one of the three columns, so three of them fit in a row.
		final int spanItem = 1; // item take column count;

		int spacing = getResources().getDimensionPixelSize(
				R.dimen.grid_spacing_lg);

		progressBarMain = (ProgressBar) view
				.findViewById(R.id.progressBar_main);

		gridMyFrame = (RecyclerView) view.findViewById(R.id.list_pattern);

		gridMyFrame.setHasFixedSize(true);
		// The decoration gets the same column count as the layout manager, so its spacing lines up
		// with the real columns.
		gridMyFrame.addItemDecoration(new RecyclerGridSpaceDecoration(spacing, columnCount));

		myFrameAdapter = new MyFrameAdapter(getActivity(), null);
		gridMyFrame.setAdapter(myFrameAdapter);

		final GridLayoutManager layoutManager = new GridLayoutManager(
				getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {

				// After onDestroyView nulls the adapter, every position falls back to a single
				// column instead of querying a missing adapter.
				if (myFrameAdapter != null) {
					int type = myFrameAdapter.getItemViewType(position);
					// these view types span the whole row
					switch (type) {
					case 111:
						// 3 equals columnCount, so this type fills the row alone.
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
		gridMyFrame.setLayoutManager(layoutManager);

		loadMoreView = new LoadMoreView(getActivity());

		// A server refresh runs only when VeldeRexApp reports one is needed for this class name with
		// the 60000 threshold. setRefreshed below stamps the time.
		if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 60000)) {
			requestRefresh(false);
		}

		setReyclerView(gridMyFrame);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 uses this fragment as its callbacks; it is started here, before the base
		// class's own onActivityCreated work.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.tagScreen(getActivity(), "My Inventory Page");
	}

	@Override
	protected void onRefreshed() {
		// Resetting isRequestMore to false makes the background task delete the table before it
		// inserts the first page, so stale rows from older pages disappear.
		paramSkip = 0;
		hasMore = true;
		isRequestMore = false;
		loadData();
	}

	@Override
	protected void onLoadMore() {

		// After the end of the list is reached, scrolling sends no more requests until a refresh
		// sets hasMore again.
		if (hasMore) {

			super.onLoadMore();
			loadData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getActivity(),
				MyFrame.CONTENT_URI, new String[] { "*" }, null,
				null, "myframe._id ASC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// A non-empty cursor always passes progressBarMain first; only an empty cursor lets
		// dataRefreshed choose the order.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(gridMyFrame, progressBarMain);
			} else {
				switchView(progressBarMain, gridMyFrame);
			}
		} else {
			switchView(progressBarMain, gridMyFrame);
		}
		
		// The adapter gets the cursor after the view switch, so the grid is shown as the new rows
		// bind.
		myFrameAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void loadData() {

		super.loadData();

		RequestParams params = new RequestParams();
		// Page size is 15 rows, starting at the current offset.
		params.put("row", 15);
		params.put("skip", paramSkip);

		// The request tag matches the one onStop cancels.
		VolleyRestClientUtils.get(getString(R.string.img_frame),
				"ShopFrameFragment", params, true, true, true,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject result) {

						try {
							// If "status" is missing, getString throws, and the outer catch
							// reports the generic load-failed message.
							String errorCode = result.getString("status");

							if ("000".equals(errorCode)) {

								final JSONArray frames = result
										.getJSONArray("category");

								if (frames != null) {

									// Parsing and provider writes run off the main thread;
									// onPostExecute then reports the result on the main thread.
									AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

										@Override
										protected Boolean doInBackground(
												Void... params) {

											List<ContentValues> contentValuesArr = MyFrame
													.fromJSONArray(frames);

											// An empty array counts as a successful end of list:
											// hasMore is cleared, and a fresh load empties the
											// table.
											if (contentValuesArr.size() > 0) {

												try {

													ContentResolver resolver = VeldeRexApp
															.getInstance()
															.getContentResolver();

													// Only a fresh load empties the table; a load-more
													// keeps the earlier pages and appends to them.
													if (!isRequestMore) {
														resolver.delete(
																MyFrame.CONTENT_URI,
																null, null);
													}

													ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

													for (int i = 0; i < contentValuesArr
															.size(); ++i) {
														// There is one insert operation per parsed row, and
														// applyBatch sends them all to the provider
														// authority in a single call.
														operations
																.add(ContentProviderOperation
																		.newInsert(
																				MyFrame.CONTENT_URI)
																		.withValues(
																				contentValuesArr
																						.get(i))
																		.build());
													}

													resolver.applyBatch(
															"com.velderex.mobile.contentprovider",
															operations);

													// The offset counts raw array entries. For example,
													// a fresh page of 15 gives 15, and the next
													// load-more of 15 gives 30.
													paramSkip = isRequestMore ? paramSkip + frames.length() : frames.length();
													return true;
												} catch (RemoteException e) {
													Log.e("ShopFrameFragment",
															"RemoteException:"
																	+ e.getMessage());
												} catch (OperationApplicationException e) {
													Log.e("ShopFrameFragment",
															"OperationApplicationException:"
																	+ e.getMessage());
												} catch (Exception e) {
													Log.e("ShopFrameFragment", "Exception:"
															+ e.getMessage());
												}

												return false;
											} else {
												// An empty page marks the end of the list. On a
												// fresh load it also empties the table, so the grid
												// ends up empty.
												hasMore = false;
												if (!isRequestMore) {
													VeldeRexApp.getInstance().getContentResolver().delete(MyFrame.CONTENT_URI, null, null);
												}
												return true;
											}
										}

										@Override
										protected void onPostExecute(
												Boolean result) {

											dataRefreshed = true;

											// Only a successful save stamps the refresh time, so a
											// failed load leaves isNeedRefresh free to ask again
											// on the next view creation.
											if (result) {

												loadSucceed();

												VeldeRexApp.getInstance()
														.setRefreshed(
																MyFrameFragment.this.getClass()
																		.getName());
											} else {
												loadFailed(null);
											}
										};

									};
									task.execute();

								} else {
									loadFailed(VeldeRexApp.getInstance().getString(
											R.string.prompt_load_failed,
											VeldeRexApp.getInstance().getString(R.string.data)));
								}
							} else if ("003".equals(errorCode)) {
								// "003" ends paging as a success without touching the stored rows.
								hasMore = false;
								loadSucceed();
							} else {
								loadFailed(VeldeRexApp.getInstance().getString(
										R.string.prompt_load_failed,
										VeldeRexApp.getInstance().getString(R.string.data)));
							}
						} catch (Exception e) {
							loadFailed(VeldeRexApp.getInstance().getString(
									R.string.prompt_load_failed,
									VeldeRexApp.getInstance().getString(R.string.data)));
						}
					}

					@Override
					public void onJSONError(String message) {
						// A JSON parse error and an HTTP failure both give the user the same
						// load-failed message as a bad status.
						loadFailed(VeldeRexApp.getInstance()
								.getString(
										R.string.prompt_load_failed,
										VeldeRexApp.getInstance().getString(
												R.string.data)));
					}

					@Override
					public void onFailure(String message, int statusCode,
							Map<String, String> headers, byte[] responseData) {
						loadFailed(VeldeRexApp.getInstance()
								.getString(
										R.string.prompt_load_failed,
										VeldeRexApp.getInstance().getString(
												R.string.data)));
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests tagged in loadData when the fragment stops.
		VolleyRestClientUtils.cancelAllRequest("ShopFrameFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The recycled view pool is cleared before the grid and adapter references are released.
		gridMyFrame.getRecycledViewPool().clear();

		myFrameAdapter = null;
		gridMyFrame = null;
	}
}
