/*
 * Shows a paged list of accounts stored in a content provider under category 2 and keeps those
 * rows in step with a server endpoint. A CursorLoader with id 0 supplies the category-2 rows to
 * the adapter. loadData asks the server for a page using the current skip and country, then a
 * background task writes the returned accounts into the provider. A fresh refresh replaces the
 * stored rows, and a load-more appends to them. onResume and updateCountry restart paging from
 * zero. A follow tap made without a session is stored and replayed after the login screen returns
 * RESULT_OK.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.OfficialAccFragmentAdapter;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.OfficialAccount;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccBrandFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, FollowUserCallback {

	private String TAG = OfficialAccBrandFragment.class.getSimpleName();
	private RecyclerView mListOfficialAccount;

	private OfficialAccFragmentAdapter mOfficialAccountCategoryAdapter;

	private ProgressBar progressBarMain;

	private String country;

	/**
	 * Count of accounts already fetched, sent as "skip". onRefreshed resets it to 0. After a fresh
	 * page of 20 it becomes 20, and a following load-more page of 15 makes it 35.
	 */
	private int paramSkip;

	/**
	 * Request code passed to the login page and matched in onActivityResult to replay a pending
	 * follow.
	 */
	private final int REQ_LOGIN_FOLLOW = 10;

	/**
	 * unfollow, user_id and statusPrivate hold the arguments of a follow tap made without a
	 * session. They are only checked for null before the tap is replayed, and they are never
	 * cleared afterwards.
	 */
	private String unfollow;
	private String user_id;
	private String statusPrivate;
	/**
	 * Gates onLoadMore. It is set false by an empty page, status "006" or any other non-success
	 * status, and set back to true by onRefreshed or a stored non-empty page.
	 */
	private boolean hasMore = true;
	/**
	 * Starts false and becomes true once a server response has been handled (empty page or
	 * finished background task). Nothing in this class sets it back to false.
	 */
	private boolean dataRefreshed;

	/**
	 * The country is passed through the arguments bundle because onCreateView reads it back from
	 * there.
	 */
	public static OfficialAccBrandFragment newInstance(String country) {

		OfficialAccBrandFragment fragment = new OfficialAccBrandFragment();
		Bundle args = new Bundle();
		args.putString("country", country);
		fragment.setArguments(args);
		return fragment;
	}

	public OfficialAccBrandFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// getArguments() is non-null only when the fragment was built through newInstance.
		country = getArguments().getString("country");

		return inflateFragmentView(inflater, container, R.layout.fragment_trending);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		mListOfficialAccount = (RecyclerView) view
				.findViewById(R.id.listNews);
		progressBarMain = (ProgressBar) view
				.findViewById(R.id.progressBarMain);

		// The adapter starts with no cursor, and onLoadFinished supplies it. This fragment is
		// passed in as the FollowUserCallback that receives follow taps.
		mOfficialAccountCategoryAdapter = new OfficialAccFragmentAdapter(getActivity(), null, this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mListOfficialAccount.setLayoutManager(linearLayoutManager);

		loadMoreView = new LoadMoreView(getActivity());

		mListOfficialAccount.setAdapter(mOfficialAccountCategoryAdapter);

		setReyclerView(mListOfficialAccount);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 is the same id used by every restartLoader call in this class.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume refetches the first page from the server.
		onRefreshed();
	}

	@Override
	protected void onRefreshed() {
		// isRequestMore is read by the background task in loadData. While it is false, the task
		// deletes the stored category-2 rows before inserting instead of appending.
		isRequestMore = false;
		paramSkip = 0;
		hasMore = true;
		loadData();
	}

	@Override
	protected void onLoadMore() {
		// When hasMore is false, scrolling to the end sends nothing until a refresh resets it.
		if (hasMore) {
			super.onLoadMore();
			loadData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// brand accounts are stored under category 2
		return new CursorLoader(getActivity(), OfficialAccount.CONTENT_URI,
				new String[]{"*"}, "category=?",
				new String[]{ "2" },
				"officialaccount._id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor before any server response uses one switchView order. Any non-empty
		// cursor, or an empty one after a response, uses the reverse order.
		if (data.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(mListOfficialAccount, progressBarMain);
			} else {
				switchView(progressBarMain, mListOfficialAccount);
			}
		} else {
			switchView(progressBarMain, mListOfficialAccount);
		}

		mOfficialAccountCategoryAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	protected void loadData() {

		super.loadData();

		RequestParams params = new RequestParams();

		// The session id is sent only when a session exists, so the request also works without a
		// logged-in user.
		if (VeldeRexApp.getInstance().getSession() != null) {
			params.put("session_id", VeldeRexApp.getInstance().getSession()
					.getSession());
		}
		params.put("skip", paramSkip);
		params.put("country", country);

		VolleyRestClientUtils.get(getString(R.string.server_url_official_category), TAG, params,
				true, false, true, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {

						try {
							String status = response.getString("status");
							// "000" is the success status. "006" and every other status are
							// handled in the branches below.
							if ("000".equals(status)) {
								// the brand accounts are the second entry of "cat"
								JSONArray officialAccount = response.getJSONArray("cat").getJSONObject(1).getJSONArray("acc");
								// An empty page stops paging and marks the data refreshed. It
								// restarts the loader so the view is redrawn from the rows already
								// stored, which this path leaves untouched.
								if (officialAccount == null || officialAccount.length() <= 0) {
									hasMore = false;
									dataRefreshed = true;
									getLoaderManager().restartLoader(0, null, OfficialAccBrandFragment.this);
									loadFinished();
									return;
								}
								// Parsing and provider writes run off the main thread.
								// onPostExecute reports the outcome back on the main thread.
								new AsyncTask<Void, Void, Boolean>() {

									@Override
									protected Boolean doInBackground(Void... params) {
										// Converts the accounts into rows tagged with category 2,
										// the same value the loader filters on.
										final List data = OfficialAccount.fromJSONArray(officialAccount, 2);

										// If conversion yields no rows, the task returns true
										// without touching the provider or paramSkip, so the next
										// load-more repeats the same skip.
										if (data.size() > 0) {
											try {
												ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
												// A fresh refresh deletes the old category-2 rows so
												// the list is replaced, not appended to. paramSkip
												// counts the raw JSON entries, not the converted
												// rows.
												if (!isRequestMore) {
													contentResolver.delete(OfficialAccount.CONTENT_URI,
															"category=?",
															new String[]{"2"});
													paramSkip = officialAccount.length();
												}else {
													paramSkip += officialAccount.length();
												}
												// The cast needs fromJSONArray to return
												// ContentValues. Any other element type throws
												// inside this try and makes the task return false.
												contentResolver.bulkInsert(OfficialAccount.CONTENT_URI,
														(ContentValues[]) data.toArray(new ContentValues[]{}));
												hasMore = true;
												return true;
											} catch (Exception e) {
												// Any failure while writing ends in loadFailed(null)
												// from onPostExecute.
												Log.e(TAG, "Exception:" + e.getMessage());
												return false;
											}
										}
										return true;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										// dataRefreshed is set whether or not the write succeeded.
										dataRefreshed = true;
										if (result) {
											loadSucceed();
											// Records this fragment's class name with the
											// application object through setRefreshed.
											VeldeRexApp.getInstance().setRefreshed(OfficialAccBrandFragment.this.getClass().getName() );
										} else {
											loadFailed(null);
										}
									}
								}.execute();
							} else if ("006".equals(status)) {
								// Status "006" clears the session, opens AuthActivity and finishes
								// the host activity.
								hasMore = false;

								VeldeRexApp.getInstance().clearSession();
								Intent intent = new Intent(getActivity(), AuthActivity.class);
								startActivity(intent);
								getActivity().finish();
							} else {
								// Any other status stops paging and shows the not-found failure
								// message.
								hasMore = false;
								loadFailed(getFormattedString(R.string.alert_loading_failed, R.string.official_accounts_not_found));
							}
						} catch (Exception e) {
							e.printStackTrace();
							loadFailed(getFormattedString(R.string.alert_loading_failed, R.string.official_accounts_not_found));
						}
					}

					@Override
					public void onFailure(String requestURL, int httpStatusCode,
										  Map<String, String> headers, byte[] errorResponse) {
						// Network failures and unparseable bodies show the same message. They
						// leave hasMore unchanged, so a later load-more can try again.
						loadFailed(getFormattedString(R.string.alert_loading_failed, R.string.official_accounts_not_found));
					}

					@Override
					public void onJSONError(String responseBody) {
						loadFailed(getFormattedString(R.string.alert_loading_failed, R.string.official_accounts_not_found));
					}
				});
	}

	@Override
	protected void loadFailed(String retryText) {
		super.loadFailed(retryText);
		// After the base failure handling, the loader is restarted so the list redraws from
		// whatever rows are stored.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onButtonFollowClicked(String unfollow, String userId, String statusPrivate) {
		// Without a session, the tap is stored and the login page is opened. onActivityResult
		// calls this method again on RESULT_OK.
		if (VeldeRexApp.getInstance().getSession() == null) {
			this.unfollow = unfollow;
			this.user_id = userId;
			this.statusPrivate = statusPrivate;
			Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_FOLLOW);
			return;
		}

		AnalyticsParams params = new AnalyticsParams();
		params.put("Event Name", "Follow");
		params.put("Source", "Notification Page");
		params.put("Userid", userId);
		AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

		RequestParams requestParams = new RequestParams();
		requestParams.put("session_id", VeldeRexApp.getInstance().getSession()
				.getSession());
		requestParams.put("followingid", userId);

		try {
			JSONObject followedEvent = new JSONObject();
			followedEvent.put("UserID Followed", userId);
			// The follow is tracked only when the host is a MainActivity. A JSONException here is
			// logged and does not stop the request.
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).trackEvent("Follow", followedEvent, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);
		VolleyRestClientUtils.get(getActivity().getString(R.string.server_url_follow), TAG, requestParams,
				false, true, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						String status;
						try {
							status = response.getString("status");
							// On success, is_follower is set to 1 on every stored row with this
							// userid, whatever its category. The category-2 rows are then queried
							// directly and swapped into the adapter so the button changes at once.
							if ("000".equals(status)) {
								ContentValues contentValues = new ContentValues();
								contentValues.put("is_follower", 1);
								VeldeRexApp.getInstance().getContentResolver().update(OfficialAccount.CONTENT_URI,
										contentValues, "userid=?",
										new String[]{userId});
								Cursor cursor = getActivity().getContentResolver().query(OfficialAccount.CONTENT_URI,
										new String[]{"*"}, "category=?",
										new String[]{"2"}, "officialaccount._id ASC");
								mOfficialAccountCategoryAdapter.swapCursor(cursor);
								mOfficialAccountCategoryAdapter.notifyDataSetChanged();
								showToast(getFormattedString(R.string.following, 0), Toast.LENGTH_SHORT);
							} else if ("007".equals(status)) {
								showToast(getString(R.string.wrong_session), Toast.LENGTH_LONG);
							} else if ("008".equals(status)) {
								showToast(getString(R.string.user_not_active),
										Toast.LENGTH_LONG);
							} else if ("018".equals(status)) {
								showToast(getString(R.string.blocked_by_user),
										Toast.LENGTH_LONG);
							}
						} catch (Exception e) {
							Log.e(TAG, "Exception:" + e.getMessage());
						}
					}

					@Override
					public void onFailure(String requestURL, int httpStatusCode,
					                      Map<String, String> headers, byte[] errorResponse) {
						// Failures of the follow request are only logged, and nothing is shown to
						// the user.
						Log.e(TAG, "Failed, code:" + httpStatusCode);
					}

					@Override
					public void onJSONError(String responseBody) {
						Log.e(TAG, "Failed, response:" + responseBody);
					}
				});
	}

	/**
	 * Sets the new country and switches the view. It deletes the stored category-2 rows on the
	 * calling thread, then refetches from skip 0.
	 */
	public void updateCountry(String country) {
		this.country = country;
		switchView(mListOfficialAccount, progressBarMain);
		VeldeRexApp.getInstance().getContentResolver().delete(OfficialAccount.CONTENT_URI,
				"category=?",
				new String[]{"2"});
		onRefreshed();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The pending follow is replayed only on RESULT_OK with the login request code and all
		// three stored values present.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQ_LOGIN_FOLLOW:
					if (unfollow != null && user_id != null && statusPrivate != null) {
						onButtonFollowClicked(unfollow, user_id, statusPrivate);
					}
					break;
			}
		}
	}
}
