/*
 * Shows a list of interest tags, lets the user tick some of them, and sends the ticked tags to a
 * follow endpoint. loadData posts a request, parses the returned tags on a background thread and
 * replaces every row under Interest.CONTENT_URI through the ContentResolver. The CursorLoader
 * started in onActivityCreated reads those rows back, and onLoadFinished switches the views and
 * hands the cursor to the adapter. The adapter reports ticks through checked and unChecked into
 * tagChecked, which the next menu action reads in followTag. After a successful follow, the host
 * activity either finishes or is told to move on through AuthCallback.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.InterestAdapter;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.callback.InterestCallback;
import com.velderex.mobile.data.Interest;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, InterestCallback {

	private final String TAG = InterestFragment.class.getSimpleName();
	private RecyclerView recycler;
	private InterestAdapter adapter;
	private ProgressBar progressBar;
	private TextView title;
	/**
	 * Set to true only after fetched tags have been stored. onLoadFinished uses it to choose the
	 * layout when the cursor is empty.
	 */
	private boolean dataRefreshed;
	/**
	 * Tags in the order they were ticked, without duplicates. followTag joins them in this order,
	 * and onRefreshed empties the list.
	 */
	private List<String> tagChecked=new ArrayList<>();
	private boolean isFromLogin,isEditProfile;
	/**
	 * Both flags travel in the arguments bundle because onCreateView reads them back from
	 * getArguments, so the fragment should be created through this method.
	 */
	public static InterestFragment newInstance(boolean isEditProfile, boolean isFromLogin) {
		InterestFragment inf = new InterestFragment();
		Bundle bundle=new Bundle();
		bundle.putBoolean("isEditProfile", isEditProfile);
		bundle.putBoolean("isFromLogin", isFromLogin);
		inf.setArguments(bundle);
		return inf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		isEditProfile = getArguments().getBoolean("isEditProfile");
		isFromLogin = getArguments().getBoolean("isFromLogin");
		return inflateFragmentView(inflater, container, R.layout.fragment_interest);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the menu, so only the items from menu_action_interest remain.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_action_interest, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not.
		if(item.getItemId()==R.id.action_next){
			// With no tag ticked, only a warning dialog is shown and no request is sent.
			if(tagChecked.size()>0){
				followTag();
			}else {
				showAlertDialog(R.string.join_interest,getString(R.string.join_interest_warning));
			}
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		AnalyticsUtils.trackPage("interest");
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.interest_fragment));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		title = (TextView) view.findViewById(R.id.title);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		recycler = (RecyclerView) view.findViewById(R.id.recycler);
		// Starts with a null cursor; rows arrive through onLoadFinished.
		adapter = new InterestAdapter(getActivity(), null);
		adapter.setFragment(this);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(RecyclerView.VERTICAL);
		recycler.setLayoutManager(llm);
		recycler.setAdapter(adapter);

		setReyclerView(recycler);
		requestRefresh(false);
		try {
			JSONObject properties = new JSONObject();
			properties.put("Screen Name", "Interest Page");
			properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
			// The screen event is tracked only when the host is an AuthActivity.
			if (getActivity() instanceof AuthActivity) {
				(((AuthActivity) getActivity())).trackEvent("Screen", properties, null);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 with this fragment as callbacks; initLoader reuses an existing loader with
		// that id instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onRefreshed() {
		super.onRefreshed();
		// Ticks from the previous list are dropped before the tags are fetched again.
		tagChecked.clear();
		loadData();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows come back in ascending _id order.
		String sorting = "interest._id ASC";
		return new CursorLoader(getActivity(), Interest.CONTENT_URI, new String[] { "*" }, null, null, sorting);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor before any successful store gets the same view switch as the loading
		// state, with the title hidden. After a refresh, or when rows exist, the list layout and
		// the title are shown.
		if (cursor.getCount() == 0) {
			if (!dataRefreshed) {
				switchView(recycler, progressBar);
				title.setVisibility(View.GONE);
			} else {
				switchView(progressBar, recycler);
				title.setVisibility(View.VISIBLE);
			}
		} else {
			switchView(progressBar, recycler);
			title.setVisibility(View.VISIBLE);
		}
		adapter.clearCheck(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void loadData() {
		super.loadData();
		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		params.put("row", 10);
		// A display width of 0 falls back to 160. Otherwise a third of the width is sent, for
		// example 1080 gives 360.
		params.put("size", VeldeRexApp.sDisplayWidth == 0 ? 160 : VeldeRexApp.sDisplayWidth / 3);
		params.put("devType", 2);

		VolleyRestClientUtils.post(getString(R.string.get_interest_url), params, true, true, new JsonHttpResponseHandler() {

			@Override
			public void onJSONError(String message) {
				if (!isActivityActive()) return;
				loadFailed(getFormattedString(R.string.invalid_format,R.string.interest_fragment));
			}

			@Override
			public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
				if (!isActivityActive()) return;
				loadFailed(getFormattedString(R.string.invalid_format,R.string.interest_fragment));
			}

			@Override
			public void onSuccess(final JSONObject result) {
				if (!isActivityActive()) return;
				try {
					// Only status "000" counts as success. Any other status goes to loadFailed,
					// and a missing key throws JSONException, which the catch below also turns
					// into loadFailed.
					if ("000".equals(result.getString("status"))) {
						final JSONArray tags = result.getJSONArray("tags");
						if (tags != null && tags.length() > 0) {
							// The parsing, delete and insert run off the main thread.
							// dataRefreshed is set afterwards in onPostExecute.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									List interests = Interest.fromJSONArray(tags);
									// The size check keeps the length-1 array passed to toArray
									// from ending up with a null slot. With one interest the array
									// is filled in place; with more, toArray returns a new array.
									if (interests.size() > 0 && isActivityActive()) {
										ContentResolver cr = getActivity().getContentResolver();
										// Deletes every stored interest before inserting, so the
										// table holds exactly the latest fetched set.
										cr.delete(Interest.CONTENT_URI, null, null);
										cr.bulkInsert(Interest.CONTENT_URI, (ContentValues[]) interests.toArray(new ContentValues[1]));
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									if (!isActivityActive()) return;
									loadFinished();
									dataRefreshed = true;
								}
							}.execute();
						} else {
							// An empty tag array ends loading without touching stored rows and
							// leaves dataRefreshed unchanged.
							loadFinished();
						}
					} else {
						loadFailed(getFormattedString(R.string.invalid_format,R.string.interest_fragment));
					}
				} catch (Exception e) {
					e.printStackTrace();
					loadFailed(getFormattedString(R.string.invalid_format,R.string.interest_fragment));
				}
			}
		});
	}

	@Override
	public void checked(String tag) {
		// Ignores a tag that is already ticked, so the joined hashtag string never repeats a tag.
		if(!tagChecked.contains(tag)){
			tagChecked.add(tag);
		}
	}

	@Override
	public void unChecked(String tag) {
		// Removes the first matching entry; there is at most one because checked skips duplicates.
		if(tagChecked.contains(tag)){
			tagChecked.remove(tag);
		}
	}

	private void followTag() {

		if(tagChecked!=null && tagChecked.size()>0){
			String [] tagArray = new String[tagChecked.size()];
			tagArray = tagChecked.toArray(tagArray);
			AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_INTERESTS,tagArray);
		}

		// Builds a comma-separated list, for example art and food give "art,food," and the trim
		// below turns it into "art,food".
		String tagJoined="";
		for (String str : tagChecked) {
			tagJoined = tagJoined + str + ",";
		}
		// The check skips the trim when no tag is ticked, so substring is never called on an empty
		// string.
		if(!tagJoined.isEmpty()){
			tagJoined = tagJoined.substring(0, tagJoined.length() - 1);
		}

		RequestParams param = new RequestParams();
		param.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
		param.put("hashtag", tagJoined);

		VolleyRestClientUtils.post(getString(R.string.follow_tag_url), param,true,true, new JsonHttpResponseHandler() {

			@Override
			public void onJSONError(String message) {
				if (!isActivityActive()) return;
				showAlertDialog(R.string.join_interest, getFormattedString(R.string.invalid_format,R.string.interest_fragment));
			}

			@Override
			public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
				if (!isActivityActive()) return;
				showAlertDialog(R.string.join_interest, getFormattedString(R.string.invalid_format,R.string.interest_fragment));
			}

			@Override
			public void onSuccess(JSONObject result) {
				if (!isActivityActive()) return;
				try {
					if ("000".equals(result.getString("status"))) {
						// From login, the host activity is finished. Otherwise the host is cast to
						// AuthCallback, so it must implement that interface or the cast throws
						// ClassCastException.
						if(isFromLogin){
							getActivity().finish();
						}else {
							((AuthCallback) getActivity()).onNextInterest(isEditProfile);
						}
					} else {
						// A non-"000" status keeps the user on this screen and shows the same
						// format error as a failed request.
						showAlertDialog(R.string.join_interest, getFormattedString(R.string.invalid_format,R.string.interest_fragment));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialog(R.string.join_interest, getFormattedString(R.string.invalid_format,R.string.interest_fragment));
				}
			}

		});
	}

}
