/*
 * Shows the popular feed as a three-column grid backed by a content provider table. loadData
 * requests one page from the API, where paramStart counts successfully loaded pages. The returned
 * rows are written into PopularFeed in the background, replacing the table when the first page is
 * loaded. The CursorLoader observes that table and swaps each new cursor into the adapter, so the
 * grid updates from the database rather than from the response. A refresh resets the paging state
 * and reloads. A network failure adds a retry footer that reloads when tapped, and the footer is
 * removed again before the next load-more.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.FeedPopularAdapter;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.RetryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedPopularFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private RecyclerView gridPopular;
	private FeedPopularAdapter popularAdapter;
	/**
	 * Counts successful loads: loadSucceed increments it, and onRefreshed resets it to 0. A value
	 * of 0 makes the next background write clear the table first. For example, after two
	 * successful loads the next request sends start=2.
	 */
	private int paramStart = 0;
	/**
	 * Set from the "_id" of the last row of each page and passed into Media.fromJSONArray for the
	 * next page. onRefreshed resets it to 0.
	 */
	private int lastId = 0;
	/**
	 * Set after the first successful write. From then on, an empty cursor no longer switches the
	 * view in onLoadFinished.
	 */
	private boolean dataRefreshed;
	private ProgressBar progressBarMain;
	private RetryView retryView;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	public FeedPopularFragment() {
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
	}

	public static FeedPopularFragment newInstance() {
		return new FeedPopularFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		visibleThreshold = 0;
		return inflateFragmentView(inflater, container, R.layout.fragment_feed_popular);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		progressBarMain = (ProgressBar)view.findViewById(R.id.progressBarMain);
		gridPopular = (RecyclerView)view.findViewById(R.id.gridPopular);

		gridPopular.setHasFixedSize(true);
		popularAdapter = new FeedPopularAdapter(getContext(), null, 0, this, 2131165429);
		gridPopular.setAdapter(popularAdapter);

		GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (popularAdapter!=null){
					int viewType = popularAdapter.getItemViewType(position);

					// header and footer rows span the whole grid
					switch (viewType){
						case 111:
							return 3;
						case 222:
							return 3;
						default:
							return 1;
					}
				}
				return 1;
			}
		});

		gridPopular.setLayoutManager(manager);

		loadMoreView = new LoadMoreView(getActivity());

		retryView = new RetryView(getActivity());
		retryView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				popularAdapter.removeFooter(retryView);
				loadData();
			}
		});

		// Refreshes on view creation only when isNeedRefresh reports that this class needs it,
		// with 60000 as the threshold. loadSucceed records the refresh by calling setRefreshed
		// with the same class name.
		if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName(), 60000)) requestRefresh(false);

		setReyclerView(gridPopular);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);

		try {
			mFirebaseRemoteConfig.fetch(3600L).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
				@Override public void onComplete(Task<Void> task) {
					if (task.isSuccessful()) {
						mFirebaseRemoteConfig.activateFetched();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the adapter's stopped flag and redraws every item once resumed.
		if (popularAdapter.isStopped()) {
			popularAdapter.setStopped(false);
			popularAdapter.notifyDataSetChanged();
		}

		try {
			publishScreenViewEvent();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Screen Name", "Popular Page");
			jsonObject.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
			if (getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).trackEvent("Screen", jsonObject, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		publishScreenViewEvent();
	}

	private void publishScreenViewEvent(){
		// This is called from both onResume and setUserVisibleHint, and it tags the screen only
		// when both conditions hold. So the event fires when a visible page resumes, or when a
		// resumed page becomes visible.
		if (getUserVisibleHint() && isResumed()) {
			AnalyticsUtils.tagScreen(getActivity(), "Popular Page");
			AnalyticsUtils.trackPage("com.velderex.mobile.Popular");
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		long ctype = mFirebaseRemoteConfig.getLong("popular_ctype");
		RequestParams params = new RequestParams();
		params.put("row", "27");
		params.put("start", paramStart);
		// Asks for images one third of the screen width, matching the three grid columns. For
		// example, a width of 1080 gives 360, and a width of 0 falls back to 160.
		params.put("size", VeldeRexApp.sDisplayWidth == 0 ? 160 : (VeldeRexApp.sDisplayWidth / 3));
		params.put("ncc", VeldeRexApp.getISO3Country());
		params.put("mcc", VeldeRexApp.sMCC);
		params.put("mnc", VeldeRexApp.sMNC);
		params.put("ctype", ctype);

		//FirebaseAnalytics
		if (ctype == 0 || ctype == 2) {
			VeldeRexApp.getInstance().getFirebaseAnalytics().setUserProperty("remote_config_exp", "explore_type_" + ctype);
		}

		// Captures refreshGeneration at request time. If the field has changed by the time the
		// background work or onPostExecute runs, the stale result is discarded and neither success
		// nor failure is reported.
		final int generation = refreshGeneration;
		VolleyRestClientUtils.get(getString(R.string.base_api_url), "FeedPopularFragment", params, true, true, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					String status = response.getString("status");
					// "000" means success. "006" clears the session and sends the user to
					// AuthActivity. Any other status is reported as a failure.
					if ("000".equals(status)) {
						final JSONArray popular = response.getJSONArray("popular");
						// An empty or missing "popular" array counts as a failure, so an empty
						// page never advances paramStart.
						if (popular!=null && popular.length()>0) {
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... voids) {
									List<ContentValues> values = Media.fromJSONArray(popular, lastId, "", null);
									if (values.size()>0){
										if (generation != refreshGeneration) return null;
										// Updated before the write is attempted, so a failed batch
										// still moves lastId forward.
										lastId = values.get(values.size()-1).getAsInteger("_id");
										try {
											ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
											// The first page replaces the table contents. Later
											// pages are appended to what is already stored.
											if (paramStart==0){
												contentResolver
														.delete(PopularFeed.CONTENT_URI, null, null);
											}

											ArrayList<ContentProviderOperation> operations = new ArrayList<>();
											for (int i=0; i<values.size(); i++){
												operations.add(ContentProviderOperation.newInsert(PopularFeed.CONTENT_URI)
														.withValues(values.get(i))
														.build());
											}
											// All rows of the page are inserted in one batch. The
											// loader then re-queries and delivers the new cursor
											// to onLoadFinished.
											contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
											return true;
										} catch (RemoteException e) {
											Log.e("FeedPopularFragment", "RemoteException:"+e.getMessage());
										} catch (OperationApplicationException e) {
											Log.e("FeedPopularFragment", "OperationApplicationException:"+e.getMessage());
										} catch (Exception e) {
											Log.e("FeedPopularFragment", "Exception:"+e.getMessage());
										}
										return false;
									}
									// Reached when Media.fromJSONArray yields no rows from a
									// non-empty array. This is still reported as success, so
									// paramStart advances.
									return true;
								}

								@Override
								protected void onPostExecute(Boolean isSuccess) {
									if (generation != refreshGeneration) return;
									if (isSuccess) {
										dataRefreshed = true;
										loadSucceed();
									} else {
										loadFailed(null);
									}
								}
							}.execute();
						}else {
							loadFailed(getFormattedString(R.string.error_were_having_some_issues, R.string.title_popular));
						}
					}else if ("006".equals(status)){
						VeldeRexApp.getInstance().clearSession();
						Intent intent = new Intent(getActivity(), AuthActivity.class);
						startActivity(intent);
						getActivity().finish();
					}else {
						loadFailed(getFormattedString(R.string.error_were_having_some_issues, R.string.title_popular));
					}
				} catch (Exception e) {
					loadFailed(getFormattedString(R.string.error_were_having_some_issues, R.string.title_popular));
				}
			}

			@Override
			public void onJSONError(String message) {
				loadFailed(getFormattedString(R.string.error_were_having_some_issues, R.string.title_popular));
			}

			@Override
			public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] bytesResponse) {
				loadFailed(getFormattedString(R.string.error_were_having_some_issues, R.string.title_popular));

				// Only transport failures add the retry footer. JSON and status errors just report
				// the message.
				if (popularAdapter!=null) popularAdapter.addFooter(retryView);
			}
		});
	}
	
	@Override protected void loadSucceed(){
		super.loadSucceed();

		VeldeRexApp.getInstance().setRefreshed(this.getClass().getName());
		// Advances the page counter only after the rows are stored, so a failed page is requested
		// again with the same start value.
		paramStart++;
	}

	@Override protected void loadFailed(String message) {
		super.loadFailed(message);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection={"*"};
		// Orders rows by _id ascending, so pages appear in the order of the ids
		// Media.fromJSONArray assigns.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), PopularFeed.CONTENT_URI, projection, null, null, "popular._id ASC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data!=null) {
			// An empty cursor switches views only while no write has succeeded yet. After that, an
			// empty table leaves the current view as it is.
			if (data.getCount() == 0) {
				if (!dataRefreshed)
					switchView(gridPopular, progressBarMain);
			} else {
				switchView(progressBarMain, gridPopular);
			}
			popularAdapter.swapCursor(data);
		}
	}

	@Override public void onLoaderReset(Loader<Cursor> loader) {}

	@Override protected void onRefreshed(){
		super.onRefreshed();
		
		// Both paging values go back to 0, so the next write clears the table and the id sequence
		// starts over.
		paramStart = 0;
		lastId = 0;
		loadData();
	}

	protected void onLoadMore(){
		if (popularAdapter.containsFooter(retryView)) {
			// The footer removal is posted to the grid's queue instead of running inside this
			// call. The load below starts immediately.
			gridPopular.post(new Runnable() {
				@Override public void run() {
					popularAdapter.removeFooter(retryView);
				}
			});
		}

		super.onLoadMore();
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();

		Glide.get(getContext()).clearMemory();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties the recycled view pool and then drops the adapter and grid references.
		// onReselected checks gridPopular for null because of this.
		gridPopular.getRecycledViewPool().clear();
		popularAdapter = null;

		gridPopular = null;
	}

	public void onReselected() {
		// Scrolls back to the top only when the view exists and the grid has at least one item.
		if (gridPopular!=null && gridPopular.getAdapter().getItemCount()>0) gridPopular.scrollToPosition(0);
	}
}
