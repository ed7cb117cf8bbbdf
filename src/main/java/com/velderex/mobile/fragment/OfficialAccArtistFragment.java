/*
 * Shows official accounts of category 1 in a RecyclerView, reading them from a local content
 * provider through a CursorLoader while a paged REST call keeps that table filled. loadData sends
 * skip, country and row to the API. On status "000" a background task parses the accounts and
 * writes them to the provider: a fresh load replaces the category's rows and a load-more appends
 * to them, and paramSkip and hasMore move forward with each page. Follow taps either send the
 * follow request and mark the row as followed, or, when there is no session, are stored and
 * replayed after login returns RESULT_OK.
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

@SuppressWarnings("rawtypes")
public class OfficialAccArtistFragment extends DefaultRecyclerFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, FollowUserCallback {
	/**
	 * Also tags the Volley requests and the log lines written by this fragment.
	 */
	private String TAG = OfficialAccArtistFragment.class.getSimpleName();
	private ProgressBar progressBarMain;
	private RecyclerView mListOfficialAccount;
	private OfficialAccFragmentAdapter mOfficialAccountCategoryAdapter;
	private String country;

	/**
	 * Set in onPostExecute after any page result, success or failure, so that onLoadFinished can
	 * tell an empty table before the first fetch from one that is still empty after it.
	 */
	private boolean dataRefreshed;
	/**
	 * Offset of the next page. After a first page of 10 rows it is 10, and a load-more returning 4
	 * rows makes it 14.
	 */
	private int paramSkip;
	/**
	 * user_id, unfollow and statusPrivate keep a follow tap made without a session;
	 * onActivityResult replays it only when all three are non-null.
	 */
	private String user_id;
	private String unfollow;
	private String statusPrivate;
	private final int REQ_LOGIN_FOLLOW = 10;
	/**
	 * Starts true in the constructor and is set false when a page has fewer than 10 rows, has no
	 * rows or returns an error status; onLoadMore does nothing while it is false.
	 */
	private boolean hasMore;

	public OfficialAccArtistFragment() {
		hasMore = true;
	}

	/**
	 * onCreateView reads "country" from the arguments, so the fragment must carry that argument,
	 * as it does when built here.
	 */
	public static OfficialAccArtistFragment newInstance(String country) {
		OfficialAccArtistFragment fragment = new OfficialAccArtistFragment();
		Bundle bundle = new Bundle();
		bundle.putString("country", country);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		country = getArguments().getString("country");
		View view = inflateFragmentView(inflater, container,
				R.layout.view_recyclerview);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListOfficialAccount = (RecyclerView) view
				.findViewById(R.id.list_official_account_explore_category);
		progressBarMain = (ProgressBar) view
				.findViewById(R.id.progressbar_main);
		// The adapter starts with no cursor; onLoadFinished and the follow handler swap one in.
		mOfficialAccountCategoryAdapter = new OfficialAccFragmentAdapter(
				this.getActivity(), null, this);
		LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		mListOfficialAccount.setLayoutManager(llm);
		loadMoreView = new LoadMoreView(this.getActivity());
		mListOfficialAccount.setAdapter(mOfficialAccountCategoryAdapter);
		setReyclerView(mListOfficialAccount);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 is the same id that loadFailed restarts.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// Category 1 matches the value the refresh passes to fromJSONArray and the rows it
		// deletes.
		String selection = "category=?";
		return new CursorLoader(getActivity(), OfficialAccount.CONTENT_URI,
				new String[] { "*" },
				selection, new String[] { String.valueOf(1) },
				"officialaccount._id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// An empty table before the first fetch completes swaps the two views the other way round
		// from every other case; once dataRefreshed is set, an empty result is shown the same way
		// as a filled one.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(mListOfficialAccount, progressBarMain);
			} else {
				switchView(progressBarMain, mListOfficialAccount);
			}
		} else {
			switchView(progressBarMain, mListOfficialAccount);
		}
		mOfficialAccountCategoryAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	@Override
	protected void onRefreshed() {
		// Back to page one: with isRequestMore false, the background task deletes the old category
		// rows before it inserts the new ones.
		isRequestMore = false;
		paramSkip = 0;
		hasMore = true;
		loadData();
	}

	@Override
	protected void onLoadMore() {
		// Load-more requests after the last page are ignored.
		if (hasMore) {
			super.onLoadMore();
			loadData();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume fetches page one again.
		onRefreshed();
	}

	protected void loadData() {
		super.loadData();
		RequestParams params = new RequestParams();
		// session_id is sent only when logged in; without a session the request goes out without
		// it.
		if (VeldeRexApp.getInstance().getSession() != null) {
			params.put("session_id",
					VeldeRexApp.getInstance().getSession().getSession());
		}
		params.put("skip", paramSkip);
		params.put("country", country);
		// The page size of 10 is the same number the insert step compares against to decide
		// whether more pages exist.
		params.put("row", 10);
		VolleyRestClientUtils.get(getString(R.string.api_oa), TAG, params,
				true, false, true, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(String message, int statusCode,
							Map<String, String> headers, byte[] bytes) {
						loadFailed(getFormattedString(R.string.txt_cannot_load,
								R.string.noun_officialaccount));
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							String statusCode = response.getString("status");
							if ("000".equals(statusCode)) {
								// Only the first element of "cat" is read, and its "acc" array
								// holds the accounts. A missing key throws and ends in the outer
								// catch, which shows the generic cannot-load message.
								JSONObject objData = response.getJSONArray(
										"cat").getJSONObject(0);
								final JSONArray arrData = objData
										.getJSONArray("acc");
								if (arrData != null && arrData.length() > 0) {
									// Parsing and provider writes run off the main thread;
									// onPostExecute reports the result back on the main thread.
									new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(
												Void... params) {
											List insert = OfficialAccount
													.fromJSONArray(arrData, 1);
											if (insert.size() > 0) {
												try {
													ContentResolver cr = VeldeRexApp
															.getInstance()
															.getContentResolver();
													// A fresh load deletes the category and sets
													// paramSkip to this page's length. A load-more adds
													// to it, so 10 then 10 gives 20.
													if (!isRequestMore) {
														cr.delete(
																OfficialAccount.CONTENT_URI,
																"category=?",
																new String[] { String
																		.valueOf(1) });
														paramSkip = arrData
																.length();
													} else {
														paramSkip += arrData
																.length();
													}
													// insert is non-empty here, so the array returned by
													// toArray holds exactly the parsed rows.
													cr.bulkInsert(
															OfficialAccount.CONTENT_URI,
															(ContentValues[]) insert
																	.toArray(new ContentValues[] { new ContentValues() }));
													// A short page marks the end: 7 rows set hasMore
													// false, while exactly 10 keep it true.
													if (insert.size() < 10) {
														hasMore = false;
													} else {
														hasMore = true;
													}
													return true;
												} catch (Exception e) {
													return false;
												}
											} else {
												hasMore = false;
												return false;
											}
										}

										@Override
										protected void onPostExecute(
												Boolean result) {
											dataRefreshed = true;
											if (result) {
												loadSucceed();
												VeldeRexApp.getInstance().setRefreshed(
														OfficialAccArtistFragment.this.getClass().getName());
											} else
												loadFailed(null);
										}
									}.execute();
								} else {
									hasMore = false;
									loadFailed(null);
								}
							} else if ("006".equals(statusCode)) {
								// log out
								hasMore = false;
								VeldeRexApp.getInstance().clearSession();
								Intent intent = new Intent(getActivity(),
										AuthActivity.class);
								startActivity(intent);
								getActivity().finish();
							} else {
								// Any other status stops paging and shows the cannot-load message.
								hasMore = false;
								loadFailed(getFormattedString(
										R.string.txt_cannot_load,
										R.string.noun_officialaccount));
							}
						} catch (Exception e) {
							loadFailed(getFormattedString(
									R.string.txt_cannot_load,
									R.string.noun_officialaccount));
						}
					}

					@Override
					public void onJSONError(String responseString) {
						loadFailed(getFormattedString(R.string.txt_cannot_load,
								R.string.noun_officialaccount));
					}
				});
	}

	@Override
	protected void loadFailed(String message) {
		// Network callbacks can arrive after the fragment is detached; the guard keeps
		// getLoaderManager from being used then. Restarting the loader queries the table again so
		// the list matches it.
		if (isAdded()) {
			super.loadFailed(message);
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onButtonFollowClicked(String textFollow, final String userId,
			String userPrivate) {
		// With no session the tap is saved and the login screen is opened with REQ_LOGIN_FOLLOW.
		if (VeldeRexApp.getInstance().getSession() == null) {
			unfollow = textFollow;
			user_id = userId;
			statusPrivate = userPrivate;
			Utils.goToLoginPageWithResult(getActivity(),
					OfficialAccArtistFragment.this, REQ_LOGIN_FOLLOW);
		} else {
			AnalyticsParams params = new AnalyticsParams();
			params.put("Event Name", "Follow");
			params.put("Source", "Notification Page");
			params.put("Userid", userId);
			AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM,
					null);

			RequestParams param = new RequestParams();
			param.put("session_id", VeldeRexApp.getInstance().getSession()
					.getSession());
			param.put("followingid", userId);

			try {
				JSONObject followedEvent = new JSONObject();
				followedEvent.put("UserID Followed", userId);
				// The tracking event is sent only when the host is MainActivity; a JSON error is
				// printed and the follow continues.
				if (getActivity() instanceof MainActivity) {
		            ((MainActivity)getActivity()).trackEvent("Follow",
		                   followedEvent, null);
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);

			VolleyRestClientUtils.get(
					getActivity().getString(R.string.api_follow), TAG, param,
					false, true, new JsonHttpResponseHandler() {
						@Override
						public void onFailure(String message, int statusCode,
								Map<String, String> headers, byte[] bytes) {
							Log.e(TAG, "Failed, code:" + statusCode);
						}

						@Override
						public void onSuccess(JSONObject response) {
							try {
								String statusCode = response.getString("status");
								if ("000".equals(statusCode)) {
									// On success, is_follower is set to 1 on the matching userid
									// row. Category 1 is then queried directly and swapped into
									// the adapter, so the button changes at once.
									ContentValues values = new ContentValues();
									values.put(
											"is_follower",
											1);
									VeldeRexApp
											.getInstance()
											.getContentResolver()
											.update(OfficialAccount.CONTENT_URI,
													values,
													"userid=?",
													new String[] { userId });
									mOfficialAccountCategoryAdapter
											.swapCursor(getActivity()
													.getContentResolver()
													.query(OfficialAccount.CONTENT_URI,
															new String[] { "*" },
															"category=?",
															new String[] { String
																	.valueOf(1) },
															"officialaccount._id ASC"));
									mOfficialAccountCategoryAdapter
											.notifyDataSetChanged();
									showToast(
											getFormattedString(
													R.string.txt_follow_success,
													0), Toast.LENGTH_SHORT);
								} else if ("007".equals(statusCode)) {
									showToast(
											getString(R.string.txt_cant_follow_private_user),
											Toast.LENGTH_LONG);
								} else if ("008".equals(statusCode)) {
									showToast(
											getString(R.string.txt_cant_follow_private_row),
											Toast.LENGTH_LONG);
								} else if ("018".equals(statusCode)) {
									showToast(
											getString(R.string.txt_cant_follow_myself),
											Toast.LENGTH_LONG);
								}
							} catch (Exception e) {
								Log.e(TAG, "Exception:" + e.getMessage());
							}
						}

						@Override
						public void onJSONError(String responseString) {
							Log.e(TAG, "Failed, response:" + responseString);
						}
					});
		}
	}

	/**
	 * Deleting the category rows first keeps accounts from the previous country off the list, and
	 * onRefreshed then fetches page one with the new country.
	 */
	public void updateCountry(String country) {
		this.country = country;
		switchView(mListOfficialAccount, progressBarMain);
		VeldeRexApp.getInstance()
				.getContentResolver()
				.delete(OfficialAccount.CONTENT_URI,
						"category=?",
						new String[] { String.valueOf(1) });
		onRefreshed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// The saved follow is replayed only for this request code after a successful login;
			// the saved fields are not cleared afterwards.
			if (requestCode == REQ_LOGIN_FOLLOW) {
				if (unfollow != null && user_id != null
						&& statusPrivate != null) {
					onButtonFollowClicked(unfollow, user_id, statusPrivate);
				}
			}
		}

	}

}
