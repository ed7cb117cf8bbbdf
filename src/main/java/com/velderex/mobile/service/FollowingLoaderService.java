/*
 * Downloads the signed-in user's following list from the API one page at a time and mirrors it
 * into the MyFollowing content provider table. onHandleWork starts at offset 0. Each page that has
 * rows is converted and batch-inserted on an AsyncTask, and its onPostExecute requests the next
 * page, so pages are fetched one after another rather than in parallel. Loading counts as
 * finished, and followingLoaded stores a timestamp, on an empty page, a zero-row page, an error
 * status other than "001", or an exception while handling the response. Network and JSON failures
 * are only logged.
 */
package com.velderex.mobile.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.data.MyFollowing;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingLoaderService extends JobIntentService {
	private static final String TAG = "FollowingLoaderService";
	/**
	 * Used both as the "row" page size and as the step added to the offset, so pages are requested
	 * at start 0, 300, 600 and so on.
	 */
	private static final int MAX_ROW = 300;

	// Schedule the start of the service
	public static void enqueueWork(Context context, Intent intent) {
		// JobIntentService ties work to this job id. 1001 keeps it apart from the 1000 used by
		// RegistrationIntentService.
		enqueueWork(context, FollowingLoaderService.class, 1001, intent);
	}

	@Override
	public void onHandleWork(Intent intent) {
		loadDataFollowing(0);
	}

	public void loadDataFollowing(final int start) {

		// Without a session no request is sent and no completion timestamp is written.
		if (VeldeRexApp.getInstance().getSession() == null) return;

		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		params.put("start", start);
		params.put("row", MAX_ROW);

		String url = getString(R.string.api_following_list);
		VolleyRestClientUtils.get(url, TAG, params, true, false, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject response) {
				try {
					String status = response.getString("status");
					if ("000".equals(status)) {

						// A missing "follower" key makes getJSONArray throw. That lands in the
						// outer catch, which also marks loading as finished.
						final JSONArray following = response.getJSONArray("follower");
						// An empty first page means the list is now empty, so old rows are
						// cleared. An empty later page just ends paging and keeps the rows stored
						// from earlier pages.
						if (following == null || following.length() <= 0) {
							// stop the loading when response is empty
							if (start == 0) getApplicationContext().getContentResolver().delete(MyFollowing.CONTENT_URI, null, null);
							followingLoaded();
							return;
						}

						// The conversion and database writes run on AsyncTask's background thread.
						// onPostExecute then decides whether to fetch another page.
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... params) {
								try {
									List<ContentValues> result = MyFollowing.fromJSONArray(following);
									if (result.size() > 0) {
										ContentResolver resolver = getApplicationContext().getContentResolver();
										ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>(result.size());
										// delete all rows when first data loaded
										if (start == 0) {
											// This delete runs as its own call before the batch,
											// not inside it. If applyBatch then fails, the table
											// is left empty.
											resolver.delete(MyFollowing.CONTENT_URI, null, null);
										}
										// inserting rows
										for (int i=0; i<result.size(); ++i) {
											batchOperations.add(ContentProviderOperation
													.newInsert(MyFollowing.CONTENT_URI)
													.withValues(result.get(i))
													.build());
										}
										try {
											// The operations target MyFollowing.CONTENT_URI, so
											// this authority has to be the one that serves that
											// URI. A failed batch is only logged.
											resolver.applyBatch("com.velderex.mobile.contentprovider", batchOperations);
										} catch (RemoteException e) {
											Log.e(TAG, "RemoteException:"+e.getMessage());
										} catch (OperationApplicationException e) {
											Log.e(TAG, "OperationApplicationException:"+e.getMessage());
										}
									}
									// Returns the number of converted rows, not the number
									// written. A batch that threw still returns a positive count,
									// so paging goes on.
									return result.size();
								} catch (Exception e) {
									// Any failure while converting returns 0, which makes
									// onPostExecute stop paging and record completion.
									return 0;
								}
							}

							@Override
							protected void onPostExecute(Integer result){
								// Any positive count asks for another page, even a short one. For
								// example, 650 rows give pages at 0 (300), 300 (300) and 600 (50).
								// The request at 900 comes back empty and calls followingLoaded.
								if (result > 0) {
									// load the next page until nothing more is returned
									loadDataFollowing(start+MAX_ROW);
								} else {
									// stop the loading when nothing was inserted
									followingLoaded();
								}
							}
						}.execute();
					} else {
						// stop the loading unless the status is "001"
						Log.e(TAG, "API Error, status:"+status);
						// With "001" paging also stops here; the only difference is that no
						// completion timestamp is written.
						if (!"001".equals(status)) followingLoaded();
					}

				} catch (Exception ex) {
					// stop the loading if fatal error detected
					followingLoaded();
					String errMessage = "Exception:" + ex.getMessage();
					Log.e(TAG, errMessage);
				}
			}

			@Override
			public void onFailure(String response, int errorCode, Map<String, String> out, byte[] body) {
				String errMsg = "onFailure:" + response;
				Log.e(TAG, errMsg);
			}

			@Override
			public void onJSONError(String response) {
				String errMsg = "onJSONError:" + response;
				Log.e(TAG, errMsg);
			}
		});
	}

	/**
	 * Stores the completion time under "VeldeRexApp.loadDataFollowing" in the "PREF_VELDEREX"
	 * preferences.
	 */
	private void followingLoaded() {
		// apply() stores the value in memory at once and writes it to disk asynchronously.
		SharedPreferences prefs = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("VeldeRexApp.loadDataFollowing", System.currentTimeMillis());
		editor.apply();
	}

}
