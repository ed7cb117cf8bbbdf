/*
 * Lets the user pick recipients from their followers or from a user search, then sends one fixed
 * message to each of them. Network pages are written into content-provider tables. Loader 0 reads
 * the Follower rows and loader 1 reads the SearchUser rows, and each feeds its cursor to the
 * adapter. isSuggested picks which loader's results reach the adapter; submitting a new keyword
 * sets it to false, and nothing shown sets it back. Adapter callbacks add and remove ids in
 * listMember, and the send action posts one request per id.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GroupInviteVeldeRexAdapter;
import com.velderex.mobile.callback.GroupInviteVelderexCallback;
import com.velderex.mobile.data.Follower;
import com.velderex.mobile.data.Following;
import com.velderex.mobile.data.SearchUser;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInviteVelderexFragment
		extends
		DefaultRecyclerFragment
		implements
		LoaderManager.LoaderCallbacks<Cursor>,
		GroupInviteVelderexCallback
{
	
	/**
	 * Used both as the log tag and as the request tag passed to VolleyRestClientUtils.get.
	 */
	private final String			 TAG		  = "GroupInviteVelderex";
	private String				 userId;
	private String				 msg;
	/**
	 * Ids of the chosen recipients. addMember appends without checking for duplicates, and
	 * removeMember drops only the first equal entry.
	 */
	private List<String>		 listMember;

	private GroupInviteVeldeRexAdapter	 mAdapter;
	private RecyclerView		 recyclerView;
	/**
	 * Cleared when a response comes back with no rows; onLoadMore does nothing while it is false.
	 */
	private boolean				 hasMore	  = true;

	/**
	 * Paging offset sent as "start". onRefreshed resets it to 0, and each stored page moves it
	 * forward.
	 */
	private int					 start		  = 0;
	private ProgressBar			 progressBarMain;
	private boolean				 isSuggested  = true;
	/**
	 * Set once a follower response is being stored or a search is issued. On an empty cursor,
	 * onLoadFinished uses it to choose between the loading view and the list.
	 */
	private boolean				 dataRefreshed;
	private SearchView			 mSearchView;
	private String				 keyword	  = "";
	/**
	 * Paging tokens from the last search response, sent back only on load-more requests.
	 */
	private String				 nextN;
	private String				 nextU;
	private RelativeLayout container;
	/**
	 * Makes the screen close on the first successful send only, even though each selected id gets
	 * its own request.
	 */
	private boolean				 sendClosed;

	/**
	 * The message travels in the arguments bundle and is read back in onCreate.
	 */
	public static GroupInviteVelderexFragment newInstance(String msg)
	{
		GroupInviteVelderexFragment fragment = new GroupInviteVelderexFragment();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		fragment.setArguments(bundle);
		return fragment;
	}

	public GroupInviteVelderexFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listMember = new ArrayList<>();
		if (getArguments() != null)
		{
			msg = getArguments().getString("msg");
			// userId is set only when arguments exist. Without them it stays null, and loader 0 is
			// created with a null selection argument.
			userId = String.valueOf(VeldeRexApp.getInstance().getSession().getUserid());
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clears any items already in the menu, so only the send action from menu_send is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_send, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.action_send:
				// Sends one request per selected id and passes the index for the dialog title. For
				// example, with 3 ids the titles are formatted with 1/3, 2/3 and 3/3.
				if (listMember.size() > 0)
				{
					for (int i = 0; i < listMember.size(); i++)
					{
						sendMessage(msg, listMember.get(i), i);
					}
				}
				return true; // consume.
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.inflateFragmentView(inflater, container, R.layout.group_invite_velderex);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		mSearchView = (SearchView) view.findViewById(R.id.searchView);
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
		container = (RelativeLayout) view.findViewById(R.id.container);

		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.select_velderex_user));
		// show back
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		mSearchView.setIconified(true);
		mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchView.onActionViewExpanded();
		mSearchView.setSubmitButtonEnabled(true);
		mSearchView.setOnQueryTextListener(queryListener);
		mSearchView.setQueryHint(getString(R.string.search_tips_hint_user_home));
		// This overrides the earlier setSubmitButtonEnabled(true), so no submit button is shown;
		// the IME search action still triggers onQueryTextSubmit.
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.clearFocus();

		// The adapter starts with no cursor; onLoadFinished swaps one in.
		mAdapter = new GroupInviteVeldeRexAdapter<>(getActivity(), null,this);

		loadMoreView = new LoadMoreView(getActivity());

		recyclerView.setAdapter(mAdapter);
		LinearLayoutManager lm = new LinearLayoutManager(getActivity());
		lm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(lm);

		setReyclerView(recyclerView);

		// Fetches the first page of followers, because isSuggested starts true.
		loadData();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// These ids must match the cases in onCreateLoader and the restartLoader(1, …) calls.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onRefreshed()
	{
		super.onRefreshed();
		// A refresh always starts paging again from offset 0 in the current mode.
		start = 0;
		hasMore = true;
		if (!isSuggested)
			loadDataSearch();
		else
			loadData();
	}

	@Override
	protected void onLoadMore()
	{
		if (hasMore)
		{
			super.onLoadMore();
			if (isSuggested)
				loadData();
			else
				loadDataSearch();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection = { "*" };

		// Any id other than 0 or 1 returns null.
		CursorLoader loader = null;
		switch (id)
		{
			case 0:
				loader = new CursorLoader(getActivity(), Follower.CONTENT_URI, projection, "followingid=?", new String[] { userId }, "follower._id ASC");
				break;
			case 1:
				// The keyword is bound when the loader is created, so a new keyword only takes
				// effect through restartLoader(1, …).
				loader = new CursorLoader(getActivity(), SearchUser.CONTENT_URI, projection, "keyword=?", new String[] { keyword }, "searchuser._id ASC");
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Only the loader matching the current mode updates the adapter; results from the other
		// loader are ignored.
		if (isSuggested)
		{
			if (loader.getId() == 0)
			{
				// An empty cursor before any response has been handled keeps the loading view, the
				// same switchView order updateKeyword uses. Once data has been refreshed, an empty
				// result shows the list instead.
				if (data.getCount() == 0)
				{
					if (!dataRefreshed)
					{
						switchView(recyclerView, progressBarMain);
					}
					else
					{
						switchView(progressBarMain, recyclerView);
					}
				}
				else
				{
					switchView(progressBarMain, recyclerView);
				}
				// Tells the adapter which table the next cursor comes from, 0 for followers and 1
				// for search users.
				mAdapter.setFlag(loader.getId());
				mAdapter.swapCursor(data);
			}
		}
		else
		{
			if (loader.getId() == 1)
			{
				if (data.getCount() == 0)
				{
					if (!dataRefreshed)
					{
						switchView(recyclerView, progressBarMain);
					}
					else
					{
						switchView(progressBarMain, recyclerView);
					}
				}
				else
				{
					switchView(progressBarMain, recyclerView);
				}
				mAdapter.setFlag(loader.getId());
				mAdapter.swapCursor(data);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

	}

	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Trimmed, so surrounding spaces alone do not count as a new keyword.
			updateKeyword(query.trim());
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			return false;
		}
	};

	public void updateKeyword(String newKeyword)
	{
		// A null or unchanged keyword causes no reload.
		if (newKeyword != null && !newKeyword.equals(keyword))
		{
			keyword = newKeyword;
			isSuggested = false;
			switchView(recyclerView, progressBarMain);
			// Clears the list, then onRefreshed resets start and calls loadDataSearch because
			// isSuggested is now false.
			mAdapter.clearList();
			onRefreshed();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Releases the view pool and Glide's memory cache, then drops the view references with the
		// view.
		recyclerView.getRecycledViewPool().clear();
		Glide.get(getContext()).clearMemory();
		mAdapter = null;
		recyclerView = null;
	}

	@Override
	protected void loadData()
	{
		super.loadData();
		RequestParams rp = new RequestParams();
		rp.put("followingid", userId);
		// Requests 30 rows from offset start.
		rp.put("isfollowing", 0);
		rp.put("order", 3);
		rp.put("start", start);
		rp.put("row", 30);

		VolleyRestClientUtils.get(getString(R.string.api_get_daybreak), TAG, rp, true, false, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				try {
					String status = response.getString("status");
					// "000" carries a follower array; "003" is treated as the end of the list, and
					// any other status is a failure.
					if ("000".equals(status)) {
						final JSONArray following = response.getJSONArray("follower");
						if (following != null)
						{
							dataRefreshed = true;
							// Parsing and provider writes run off the main thread; onPostExecute
							// reports the result.
							AsyncTask<Void, Void, Boolean> ast = new AsyncTask<Void, Void, Boolean>() {

								@Override
								protected Boolean doInBackground(Void... params) {
									List<ContentValues> cvList = Following.fromJSONArray(following, VeldeRexApp.getInstance().getSession().getUserid());
									int length = cvList.size();
									if (length > 0) {
										hasMore = true;
										// start moves forward by the number of stored rows; for
										// example, 30 rows at offset 30 make it 60.
										start += cvList.size();
										// Get the content resolver implementation

										ContentResolver mResolver = VeldeRexApp.getInstance().getContentResolver();

										ArrayList<ContentProviderOperation> mBatchOperation = new ArrayList<>();

										try {
											// a fresh load replaces the stored followers
											if (!isRequestMore)
											{
												mResolver.delete(Follower.CONTENT_URI, null, null);
											}

											for (int i = 0; i < cvList.size(); i++) {
												mBatchOperation.add(
														ContentProviderOperation.newInsert(Follower.CONTENT_URI)
																.withValues(cvList.get(i))
																.build()
												);
											}
											// The authority string must match the provider that
											// serves Follower.CONTENT_URI.
											mResolver.applyBatch("com.velderex.mobile.contentprovider", mBatchOperation);
											return true;
										} catch (RemoteException e) {
											Log.e(TAG, "RemoteException:" + e.getMessage());
										} catch (OperationApplicationException e) {
											Log.e(TAG, "OperationApplicationException:" + e.getMessage());
										} catch (Exception e) {
										}
										// Any caught exception ends here, and onPostExecute
										// reports it through loadFailed.
										return false;
									}
									else {
										// An empty page ends paging but still counts as success.
										hasMore = false;
										return true;
									}
								}

								@Override
								protected void onPostExecute(Boolean result) {
									if (result) {
										loadSucceed();
									} else {
										loadFailed(getFormattedString(R.string.cannot_get_info_param, R.string.velderex_user));
									}
								}
							};
							ast.execute();
						}
						else {
							loadFailed(getFormattedString(R.string.cannot_get_info_param, R.string.velderex_user));
						}
					}
					else if ("003".equals(status)) {
						hasMore = false;
						loadSucceed();
					}
					else {
						loadFailed(getFormattedString(R.string.cannot_get_info_param, R.string.velderex_user));
					}

				} catch (Exception e) {
					loadFailed(getFormattedString(R.string.cannot_get_info_param, R.string.velderex_user));
				}
			}

			@Override
			public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data)
			{
				loadFailed(getFormattedString(R.string.cannot_get_info_param, R.string.velderex_user));
			}

			@Override
			public void onJSONError(String error)
			{
				loadFailed(getFormattedString(R.string.cannot_get_info_param, R.string.velderex_user));
			}
		});
	}

	private void sendMessage(String message, String id, int pos){
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		// The title shows this send's position out of the total selected count.
		String title = String.format(getString(R.string.send_message_group), String.valueOf(pos + 1), String.valueOf(listMember.size()));
		showProgressDialog(dialog, title);
		RequestParams rp = new RequestParams();
		rp.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		rp.put("toid", id);
		rp.put("message", message);
		VolleyRestClientUtils.post(getString(R.string.api_send_message), rp, true, true, new JsonHttpResponseHandler() {

			public void onSuccess(JSONObject response) {
				// If the activity is gone, only the dialog is dismissed.
				if(!isActivityActive()){
					dismissProgressDialog(dialog);
					return;
				}

				try{
					String status = response.getString("status");
					if("000".equals(status)){
						Toast.makeText(VeldeRexApp.getInstance(), getString(R.string.send_message_success), Toast.LENGTH_SHORT).show();
						// Only the first "000" response closes the screen; later successes just
						// show the toast.
						if (!sendClosed) {
							sendClosed = true;
							getActivity().onBackPressed();
						}
					}
					// Any other status dismisses the dialog without a message.
					dismissProgressDialog(dialog);

				}catch (Exception e){
					e.printStackTrace();
					dismissProgressDialog(dialog);
				}
			}

			public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
				dismissProgressDialog(dialog);
			}

			public void onJSONError(String error) {
				dismissProgressDialog(dialog);
			}

		});
	}

	@Override
	public void addMember(String member)
	{
		listMember.add(member);
	}

	@Override
	public void removeMember(String member)
	{
		listMember.remove(member);
	}

	@Override
	public void clearMember()
	{
		listMember.clear();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Utils.hideKeyboard(getActivity(), getActivity().getWindow());
	}

	public void loadDataSearch()
	{
		super.loadData();
		// Marked before the request, so an empty search result shows the list instead of the
		// loading view.
		dataRefreshed = true;
		RequestParams rp = new RequestParams();
		// session_id is sent only when a session exists.
		if (VeldeRexApp.getInstance().getSession() != null)
			rp.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		rp.put("search", keyword);
		rp.put("start", start);
		// Search pages are 15 rows, not 30 as for followers.
		rp.put("row", 15);

		if (isRequestMore) {

			// Tokens that are empty or the literal text "null" are not sent.
			if (this.nextN != null && !this.nextN.isEmpty() && !this.nextN.equals("null")) {
				rp.put("next_n", this.nextN);
			}

			if (this.nextU != null && !this.nextU.isEmpty() && !this.nextU.equals("null")) {
				rp.put("next_u", this.nextU);
			}
		}

		VolleyRestClientUtils.get(getString(R.string.api_search_user), TAG, rp, true, false, new JsonHttpResponseHandler()
		{

			public void onSuccess(final JSONObject response)
			{
				if (!isActivityActive())
				{
					return;
				}

				try
				{
					// Tokens are saved before the status check, so any parsed response replaces
					// them, and a missing key sets them to null.
					nextN = JSONUtils.getString(response, "next_name", null);
					nextU = JSONUtils.getString(response, "next_uname", null);

					String status = response.getString("status");
					if ("000".equals(status))
					{
						final JSONArray result = response.getJSONArray("search_result");
						// An empty or missing array ends paging and still restarts loader 1 so the
						// view shows the stored rows.
						if (result != null && result.length() > 0)
						{
							new AsyncTask<Void, Void, Void>()
							{
								@Override
								protected Void doInBackground(Void... params)
								{
									List<ContentValues> cvList = SearchUser.fromJSONArray(result, keyword);
									// When there are no rows, or the activity is already gone,
									// paging is marked finished instead of storing anything.
									if (cvList.size() > 0 && isActivityActive())
									{
										ContentResolver cr = getActivity().getContentResolver();

										if (!isRequestMore)
										{
											cr.delete(SearchUser.CONTENT_URI, null, null);
											// A fresh search clears the table and sets start to
											// the length of the returned array.
											GroupInviteVelderexFragment.this.start = result.length();
										}
										else
										{
											start += result.length();
										}
										// The table is written before onPostExecute restarts
										// loader 1, so the reload sees these rows.
										cr.bulkInsert(SearchUser.CONTENT_URI, cvList.toArray(new ContentValues[1]));
									}
									else
									{
										hasMore = false;
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result)
								{
									if (!isActivityActive())
									{
										return;
									}
									loadFinished();
									// Restarted rather than initialized so the query uses the
									// current keyword.
									getLoaderManager().restartLoader(1, null, GroupInviteVelderexFragment.this);
								}
							}.execute();
						}
						else
						{
							loadFinished();
							hasMore = false;
							getLoaderManager().restartLoader(1, null, GroupInviteVelderexFragment.this);
						}
					}
					else
					{
						loadFinished();
						getLoaderManager().restartLoader(1, null, GroupInviteVelderexFragment.this);
					}
				}
				catch (Exception e)
				{
					// After an exception, loading finishes without restarting loader 1.
					Log.e(TAG, "Exception:" + e.getMessage());
					loadFinished();
				}
			}

			public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data)
			{
				if (!isActivityActive())
				{
					return;
				}
				loadFinished();
				// A network failure shows a toast and reloads whatever rows are already stored for
				// the keyword.
				Toast.makeText(getActivity(), getString(R.string.error_try_later), Toast.LENGTH_LONG).show();
				getLoaderManager().restartLoader(1, null, GroupInviteVelderexFragment.this);
			}

			public void onJSONError(String error)
			{
				if (!isActivityActive())
				{
					return;
				}
				loadFinished();
				getLoaderManager().restartLoader(1, null, GroupInviteVelderexFragment.this);
			}
		});

	}

}
