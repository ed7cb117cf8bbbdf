/*
 * Shows a paginated list of friend search results and lets the user follow them one at a time or
 * all at once. loadData requests pages of 30 rows from a web service. A background task parses
 * each page into ContentValues and writes it into a content provider, replacing the cache on a
 * fresh load and appending on a paged one. A CursorLoader reads that provider and feeds the
 * adapter. Follow actions call a second service; with no session, the pending action is saved and
 * replayed in onActivityResult after login.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.FriendsAdapter;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.FBFriend;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.RefreshingView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends DefaultListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, FollowUserCallback {

	private final String TAG = "FriendsFragment";
	private Context mContext;

	private boolean isEditProfile;
	/**
	 * session_id is read once per view creation and sent with every page request. The other three
	 * hold the arguments of a single follow that was deferred to the login screen.
	 */
	private String session_id, unfollow, user_id, statusPrivate;

	/**
	 * Offset of the next page. It is reset to 0 on refresh, set to the row count after a fresh
	 * load and increased by the row count after each paged load.
	 */
	private int paramStart;
	/**
	 * Cleared when a page returns fewer than 30 rows or no rows. onLoadMore does nothing while it
	 * is false.
	 */
	private boolean hasMore;
	private Toolbar toolbar;
	private ListView mListSearchUser;
	private ProgressBar progressBarMain;

	private FriendsAdapter friendsAdapter;
	/**
	 * Holds only the most recently parsed page and is assigned on the background thread.
	 * Follow-all loops over this list, not over every cached row.
	 */
	List<ContentValues> listFBFriend;

	private TextView txtCount, txtFollowAll;

	private final int REQ_LOGIN_FOLLOW = 10;
	private RefreshingView refreshingView;
	private LoadMoreView loadMoreView;

	/**
	 * Set once a load finishes or fails. onLoadFinished uses it to tell an empty cache before the
	 * first response apart from an empty cache afterwards.
	 */
	private boolean dataRefreshed;
	/**
	 * Marks that the pending login was started by follow-all rather than by a single follow, so
	 * onActivityResult knows which action to replay.
	 */
	private boolean followAllPending;

	public FriendsFragment() {
		hasMore = true;
	}

	/**
	 * The flag is stored under the key "isEditProfile", read back in onCreateView and later passed
	 * to onNextDiscoverFriends. getArguments() is only non-null when the fragment is built here.
	 */
	public static FriendsFragment newInstance(boolean showToolbar) {
		FriendsFragment friendsFragment = new FriendsFragment();
		Bundle args = new Bundle();
		args.putBoolean("isEditProfile", showToolbar);
		friendsFragment.setArguments(args);
		return friendsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity is later cast to AuthCallback, so a host that does not implement it
		// fails with a ClassCastException.
		mContext = getActivity();
		session_id = VeldeRexApp.getInstance().getSession()
				.getSession();
		isEditProfile = getArguments().getBoolean("isEditProfile");
		setHasOptionsMenu(true);
		return inflateFragmentView(inflater, container, R.layout.fragment_friends);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AnalyticsUtils.trackPage("fb friends");

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		final ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(getString(R.string.text_friends_fragment));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);

		txtCount = (TextView) view.findViewById(R.id.textView_title);
		txtFollowAll = (TextView) view.findViewById(R.id.textView_follow_all);
		mListSearchUser = (ListView) view.findViewById(R.id.listView);
		progressBarMain = (ProgressBar) view
				.findViewById(R.id.progressBarMain);

		friendsAdapter = new FriendsAdapter(mContext, null, 0);
		friendsAdapter.setFragment(this);

		loadMoreView = new LoadMoreView(getActivity());
		refreshingView = new RefreshingView(getActivity());

		mListSearchUser.setOnItemClickListener(this);
		mListSearchUser.setAdapter(friendsAdapter);

		// Starts the first page request. paramStart is 0 and hasMore is true at this point.
		onRefreshed();
		setListView(mListSearchUser);

		txtFollowAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listFBFriend != null && listFBFriend.size() > 0) {
					// The session is checked before the loop. Otherwise each onButtonFollowClicked
					// call would launch the login screen separately and overwrite the saved follow
					// arguments.
					if (VeldeRexApp.getInstance().getSession() == null) {
						followAllPending = true;
						Utils.goToLoginPageWithResult(getActivity(), FriendsFragment.this,
								REQ_LOGIN_FOLLOW);
						return;
					}
					for (int i = 0; i < listFBFriend.size(); i++) {
						// Each id is sent as its own follow request, with "0" for both unfollow
						// and statusPrivate.
						onButtonFollowClicked("0", listFBFriend.get(i).getAsString("userid"), "0");
					}
				} else {
					showToast(getString(R.string.text_fb_friends_empty), Toast.LENGTH_SHORT);
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items added by the host or other fragments, so only this menu is shown.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_discover_friends, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_next) {
			if (isActivityActive())
				((AuthCallback) mContext).onNextDiscoverFriends(isEditProfile);
		}
		
		// True is returned for every item, so no selection is passed on to other handlers.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 is the same id that restartLoader uses after a successful follow.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onRefreshed() {
		isRequestMore = false;
		paramStart = 0;
		hasMore = true;
		loadData();
	}

	@Override
	protected void onLoadMore() {
		if (hasMore) {
			isRequestMore = true;
			loadData();
			// The footer is added after the request starts. loadFinished removes it when the
			// request ends.
			mListSearchUser.addFooterView(loadMoreView);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects all columns, ordered by _id ascending.
		final String[] FB_FRIEND_COLUMNS = new String[] { "*" };
		return new CursorLoader(getActivity(), FBFriend.CONTENT_URI,
				FB_FRIEND_COLUMNS, null, null, "fbfriend._id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// An empty cursor before any response does the reverse switch of the one made when rows
		// exist. Once dataRefreshed is set, an empty cursor leaves the views as they are.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(mListSearchUser, progressBarMain);
			}
		} else {
			switchView(progressBarMain, mListSearchUser);
		}
		friendsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference before the loader closes the cursor.
		friendsAdapter.swapCursor(null);
	}

	@Override
	protected void loadFinished() {
		super.loadFinished();
		// The header count is checked first, so removeHeaderView only runs when the list has a
		// header.
		if (mListSearchUser.getHeaderViewsCount() > 0)
			mListSearchUser.removeHeaderView(refreshingView);
		if (mListSearchUser.getFooterViewsCount() > 0)
			mListSearchUser.removeFooterView(loadMoreView);
	}

	protected void loadFailed(String msg) {
		// Set here so the empty-cache check in onLoadFinished stops applying after a failure.
		dataRefreshed = true;
		switchView(progressBarMain, mListSearchUser);
		loadFinished();

		if (isActivityActive() && msg != null) {
			Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void loadData() {
		super.loadData();
		RequestParams urlParams = new RequestParams();
		urlParams.put("session_id", session_id);
		urlParams.put("start", paramStart);
		// Must match the 30 used in the end-of-paging check in the background task.
		urlParams.put("row", 30);
		// A third of the display width. For example, 1080 pixels gives 360.
		urlParams
				.put("size", VeldeRexApp.getInstance().sDisplayWidth / 3);

		VolleyRestClientUtils.get(getString(R.string.ws_search_fb_friend),
				TAG, urlParams, true, false, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(final JSONObject response) {

						// Responses can arrive after the fragment has left its activity. The later
						// UI and provider calls need a live activity.
						if (!isActivityActive())
							return;

						try {
							final String status = response.getString("status");
							if ("000".equals(status) && isActivityActive()) {
								final int total = response.getInt("total");
								txtCount.setText(getString(
										R.string.text_count_friends_found, total));

								final JSONArray jsonArray = response
										.getJSONArray("search_result");

								// On a fresh load, a success with an empty result list is handled
								// the same as "003". On a paged load it ends paging.
								if (jsonArray != null && jsonArray.length() > 0) {
									// Parsing and provider writes run off the main thread.
									// onPostExecute then updates the views on the main thread.
									new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground(
												Void... params) {
											listFBFriend = FBFriend
													.fromJSONArray(jsonArray);

											if (listFBFriend.size() > 0
													&& isActivityActive()) {

												if (isActivityActive()) {
													final ContentResolver cResolver = getActivity()
															.getContentResolver();

													// A fresh load replaces the cached friends, a paged load appends
													if (!isRequestMore) {
														cResolver
																.delete(FBFriend.CONTENT_URI,
																		null,
																		null);
														// For example, a 45-friend result gives 30 on the
														// first page. A load-more then adds 15, so the
														// offset becomes 45.
														paramStart = jsonArray
																.length();
													} else
														paramStart = paramStart
																+ jsonArray
																.length();

													cResolver
															.bulkInsert(
																	FBFriend.CONTENT_URI,
																	listFBFriend
																			.toArray(new ContentValues[]{new ContentValues()}));
												}

												// A short page marks the end. In the 45-friend
												// example, the 15-row second page clears hasMore.
												if (listFBFriend.size() < 30)
													hasMore = false;

											} else {
												hasMore = false;
											}

											return null;
										}

										@Override
										protected void onPostExecute(
												Void result) {
											if (!isActivityActive())
												return;

											// From here on, an empty cursor, such as after
											// following every listed friend, no longer changes the
											// views.
											dataRefreshed = true;
											loadFinished();
										};
									}.execute();
								} else if (isRequestMore) {
									// An empty paged result only ends paging. Unlike an empty
									// fresh load, it shows no dialog.
									hasMore = false;
									loadFinished();
								} else
									onFriendNotFound();

							} else if ("003".equals(status)) { // Not found any
								// friend
								onFriendNotFound();
							} else {
								// Any other status counts as a failure.
								Log.e(TAG, "Status:" + status);
								loadFailed(getString(R.string.error_load_data));
							}
						} catch (Exception e) {
							// Catches missing keys such as "total" or "search_result" and routes
							// them to the same failure path.
							Log.e(TAG, "Exception:" + e.getMessage());
							loadFailed(getString(R.string.error_load_data));
						}
					}

					@Override
					public void onFailure(String response, int statusCode,
							Map<String, String> headers, byte[] responseBytes) {
						if (!isActivityActive())
							return;

						loadFailed(getString(R.string.error_load_data));
					}

					@Override
					public void onJSONError(String responseString) {
						if (!isActivityActive())
							return;

						loadFailed(getString(R.string.error_load_data));
					}
				});
	}

	/**
	 * Ends the loading state and shows a dialog. Its OK button moves the host forward with false
	 * rather than isEditProfile.
	 */
	private void onFriendNotFound() {
		loadFinished();

		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.error_fb_friend_not_found))
				.setPositiveButton(getActivity().getString(R.string.text_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (isActivityActive())
									((AuthCallback) mContext)
											.onNextDiscoverFriends(false);
							}
						}).create().show();
	}

	@Override
	public void onButtonFollowClicked(String unfollow, final String user_id, String statusPrivate) {
		// Saves the arguments and clears followAllPending, so that after login onActivityResult
		// replays this single follow.
		if (VeldeRexApp.getInstance().getSession() == null) {
			FriendsFragment.this.unfollow = unfollow;
			FriendsFragment.this.user_id = user_id;
			FriendsFragment.this.statusPrivate = statusPrivate;
			followAllPending = false;

			Utils.goToLoginPageWithResult(getActivity(), FriendsFragment.this,
					REQ_LOGIN_FOLLOW);
			return;
		}

		AnalyticsParams params = new AnalyticsParams();
		params.put("Event Name", "Follow");
		params.put("Source", "Friends Page");
		params.put("Userid", user_id);

		AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

		RequestParams urlParams = new RequestParams();
		urlParams.put("session_id", VeldeRexApp.getInstance()
				.getSession().getSession());
		urlParams.put("followingid", user_id);

		try {
			JSONObject mParams = new JSONObject();
			mParams.put("UserID Followed", user_id);
			// The extra event tracking only runs when the host is an AuthActivity.
			if (getActivity() instanceof AuthActivity)
				((AuthActivity) getActivity()).trackEvent(
						"Follow", mParams, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		VolleyRestClientUtils.get(
				mContext.getString(R.string.ws_follow),
				TAG, urlParams, false, true, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (!isActivityActive())
							return;

						try {
							String result = response.getString("status");
							if ("000".equals(result) && isActivityActive()) {
								// Removes the followed user from the cache and restarts loader 0,
								// so the list is requeried without that row.
								mContext.getContentResolver().delete(FBFriend.CONTENT_URI, "userid=?", new String[]{user_id});
								getLoaderManager().restartLoader(0, null, FriendsFragment.this);
								showToast(getString(R.string.text_following), Toast.LENGTH_SHORT);

							} else if ("007".equals(result)) {
								// Statuses other than those listed here produce no toast.
								showToast(getString(R.string.text_user_removed), Toast.LENGTH_LONG);

							} else if ("008".equals(result)) {
								showToast(getString(R.string.text_account_disabled), Toast.LENGTH_LONG);

							} else if ("018".equals(result)) {
								showToast(getString(R.string.text_session_expired), Toast.LENGTH_LONG);

							}
						} catch (Exception e) {
							Log.e(TAG, "Exception:" + e.getMessage());
							showToast(getString(R.string.error_follow_fail),
									Toast.LENGTH_LONG);
						}
					}

					@Override
					public void onFailure(String response, int statusCode,
							Map<String, String> headers, byte[] responseBytes) {
						if (!isActivityActive())
							return;

						showToast(getString(R.string.error_follow_fail),
								Toast.LENGTH_LONG);
					}

					@Override
					public void onJSONError(String responseString) {
						if (!isActivityActive())
							return;

						showToast(getString(R.string.error_follow_fail),
								Toast.LENGTH_LONG);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login replays a follow. Otherwise the saved arguments and flag stay in
		// place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQ_LOGIN_FOLLOW:
					if (followAllPending) {
						followAllPending = false;
						// Reruns the follow-all click handler now that a session exists, so each
						// id in listFBFriend is followed.
						txtFollowAll.performClick();
					} else if (unfollow != null && user_id != null
							&& statusPrivate != null)
						onButtonFollowClicked(unfollow, user_id, statusPrivate);
					break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}
}
