/*
 * Shows a list of suggested users read through a CursorLoader from the SuggestedUser content
 * table, and refreshes that table from the server by replacing all of its rows once the response
 * arrives. When the done action is chosen, the adapter's selected ids are copied into userIds and
 * followed one at a time: each follow request's callback starts the next index, until the index
 * reaches the list size. Then the screen either opens the user's own profile or reports a
 * completed registration to the host, and clears the table. followRunning blocks a second run
 * while a chain is active, and dataRefreshed tells the loader callback whether an empty cursor
 * means the server has already answered.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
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

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.SuggestedUserAdapter;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.SuggestedUser;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.RefreshingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggested User Fragment
 */
public class SuggestedUserFragment extends DefaultFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, FollowUserCallback {

    private Context mContext;
    private SuggestedUserAdapter suggestedUserAdapter;
    private ListView mListSearchUser;
    private ProgressBar progressBarMain;
    /**
     * Set to true once a refresh has written the table or failed, so onLoadFinished can tell an
     * empty table that is still waiting from one that stays empty.
     */
    private boolean dataRefreshed;
    /**
     * Read from the arguments in onCreateView; picks where sendFollow goes after the last follow.
     */
    private boolean isEditProfile;

    private final String TAG = "FriendsFragment";
    /**
     * Incremented once for each follow the server confirms with status "000".
     */
    private int countFollow = 0;
    private Toolbar toolbar;
    private RefreshingView refreshingView;
    /**
     * Snapshot of the adapter's selected ids taken when done is pressed; sendFollow indexes into
     * it, so it must not change while a chain runs.
     */
    private List<String> userIds = new ArrayList<>();
    /**
     * True from the done press until sendFollow reaches the end of userIds, so repeated presses
     * start no second chain.
     */
    private boolean followRunning;

    /**
     * Only this factory sets the "isEditProfile" argument that onCreateView reads, so creating the
     * fragment another way leaves getArguments() without it.
     */
    public static SuggestedUserFragment newInstance(boolean isEditProfile) {
        SuggestedUserFragment fragment = new SuggestedUserFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEditProfile", isEditProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setHasOptionsMenu(true);
        isEditProfile = getArguments().getBoolean("isEditProfile");
        return inflater.inflate(R.layout.fragment_suggested_user, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes items the host activity added, so only this screen's menu is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_suggested_user, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done && !followRunning) {
            // The snapshot is rebuilt on every run, so ids selected since the last attempt are
            // included.
            userIds.clear();
            userIds.addAll(suggestedUserAdapter.getUserIds());
            followRunning = true;
            // The position is passed as a string and parsed back in sendFollow; "0" starts at the
            // first selected id.
            sendFollow(String.valueOf(0));
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("suggested user");

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Suggested User");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        mListSearchUser = (ListView) view.findViewById(R.id.listview_search_user);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_bar_main);

        // The adapter starts with no cursor; it gets one once the loader delivers.
        suggestedUserAdapter = new SuggestedUserAdapter(mContext, null, 2);
        suggestedUserAdapter.setFragment(this);
        refreshingView = new RefreshingView(getActivity());
        mListSearchUser.setOnItemClickListener(this);
        mListSearchUser.setAdapter(suggestedUserAdapter);

        // The network refresh starts at once, while the loader shows whatever rows are already
        // stored.
        loadData();
        try {
            JSONObject json = new JSONObject();
            json.put("Screen Name", "Suggested User Page");
            json.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if(getActivity() instanceof AuthActivity){
                ((AuthActivity)getActivity()).trackEvent("Screen", json, null);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 is the only loader here; this fragment receives its callbacks.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{ "*" };
        // Rows come back in _id order, matching the query sendFollow runs after each follow.
        return new CursorLoader(getActivity(), SuggestedUser.CONTENT_URI, projection, null, null, "suggesteduser._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty table before any refresh has finished swaps the two views in the opposite order
        // from every other case, including an empty table after a refresh.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(mListSearchUser, progressBarMain);
            } else {
                switchView(progressBarMain, mListSearchUser);
            }
        } else {
            switchView(progressBarMain, mListSearchUser);
        }

        suggestedUserAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        suggestedUserAdapter.swapCursor(null);
    }

    public void loadData() {
        // request params
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());

        // make http request
        VolleyRestClientUtils.post(getString(R.string.url_suggested_user), params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if(!isActivityActive()) return;
                try {
                    // Only status "000" with a non-empty "user" array changes the table; any other
                    // status leaves the views as they are.
                    if ("000".equals(response.getString("status"))) {
                        JSONArray user = response.getJSONArray("user");
                        if(user != null && user.length() > 0){
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    List<ContentValues> values = SuggestedUser.fromJSONArray(user);
                                    // The old rows are deleted only when parsing produced at least
                                    // one row, so a list that parses to nothing keeps the previous
                                    // suggestions.
                                    if (values.size() > 0 && isActivityActive()) {
                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        contentResolver.delete(SuggestedUser.CONTENT_URI, null, null);
                                        contentResolver.bulkInsert(SuggestedUser.CONTENT_URI, values.toArray(new ContentValues[]{ new ContentValues() }));
                                    }
                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if(!isActivityActive()) return;
                                    // Set only after the background write ends, so an empty cursor
                                    // delivered before that still counts as waiting.
                                    dataRefreshed = true;
                                }
                            }.execute();
                        }
                    }
                } catch (Exception e){
                    // A missing "status" or "user" key lands here and is treated the same as a
                    // network failure.
                    e.printStackTrace();
                    showLoadFailed();
                }
            }

            @Override
            public void onFailure(String e, int statusCode, Map<String, String> headers, byte[] responseBody) {
                if(!isActivityActive()) return;
                showLoadFailed();
            }

            @Override
            public void onJSONError(String e) {
                if(!isActivityActive()) return;
                showLoadFailed();
            }
        });
    }

    private void showLoadFailed() {
        // Marks the refresh as finished so an empty cursor afterwards no longer keeps the waiting
        // view.
        dataRefreshed = true;
        switchView(progressBarMain, mListSearchUser);
    }

    /**
     * Follows the selected users one after another, starting at the given position,
     * and leaves the screen once all of them have been handled.
     */
    public void sendFollow(String position) {
        // With three selected ids, the calls run for "0", "1" and "2", each from the previous
        // request's callback, and the call with "3" equals the size and finishes.
        final int index = Integer.valueOf(position);

        if(progressBarMain.getVisibility() == View.GONE)
            progressBarMain.setVisibility(View.VISIBLE);

        // Reaching the end with an empty list means nothing was selected: a warning is shown and
        // no navigation happens.
        if(index == userIds.size()){
            if(userIds.size() > 0){

                if(isEditProfile){
                    Intent i = new Intent(getActivity(), SingleFragmentToolbarActivity.class);
                    // The profile screen is given the uri, the username with "@" in front and the
                    // display name of the signed-in user.
                    i.putExtra("uri", User.buildUri(VeldeRexApp.getInstance().getSession().getUserid()));
                    i.putExtra("username", "@" + VeldeRexApp.getInstance().getSession().getUsername());
                    i.putExtra("name", VeldeRexApp.getInstance().getSession().getName());
                    startActivity(i);
                    getActivity().finish();
                }else{
                    ((AuthCallback) mContext).onLoginSuccessedFromRegister();
                }

                // The remaining suggestions are cleared so they do not show again later.
                VeldeRexApp.getInstance().getContentResolver().delete(SuggestedUser.CONTENT_URI, null, null);
            } else {
                showAlertDialog(R.string.warning, getString(R.string.follow_minimal_one));
            }
            progressBarMain.setVisibility(View.GONE);
            // Cleared on both end paths, so done can start a new chain.
            followRunning = false;
            return;
        }

        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Follow");
        params.put("Source", "Suggested User Page");
        // The analytics event, the request and the tracking call all use the id at this index.
        params.put("Userid", userIds.get(index));
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        RequestParams requestParams = new RequestParams();
        requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        requestParams.put("followingid", userIds.get(index));

        try {
            JSONObject json = new JSONObject();
            json.put("UserID Followed", userIds.get(index));
            if(getActivity() instanceof AuthActivity){
                ((AuthActivity)getActivity()).trackEvent("Follow", json, null);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        VolleyRestClientUtils.get(mContext.getString(R.string.url_user_follow), TAG, requestParams, false, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if(!isActivityActive()) return;
                try {
                    if ("000".equals(response.getString("status"))) {
                        countFollow++;
                        // The followed user's row is removed and the list is queried again, so the
                        // adapter drops that user right away.
                        mContext.getContentResolver().delete(SuggestedUser.CONTENT_URI, "userid=?", new String[]{userIds.get(index)});

                        Cursor cursor = mContext.getContentResolver().query(
                                SuggestedUser.CONTENT_URI,
                                new String[]{"*"},
                                null,
                                null,
                                "suggesteduser._id ASC"
                        );
                        suggestedUserAdapter.swapCursor(cursor);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                } finally {
                    // Runs even when parsing fails or the status is not "000", so one bad reply
                    // does not stop the chain.
                    sendFollow(String.valueOf(index + 1));
                }
            }

            @Override
            public void onFailure(String e, int statusCode, Map<String, String> headers, byte[] responseBody) {
                // Logged before the activity check, so the failure is recorded even after the
                // screen is gone.
                Log.e(TAG, "Failed, code:" + String.valueOf(statusCode));
                if(!isActivityActive()) return;
                // A failed follow is skipped and the chain moves on to the next id, as on success.
                sendFollow(String.valueOf(index + 1));
            }

            @Override
            public void onJSONError(String e) {
                Log.e(TAG, "Failed, response:" + String.valueOf(e));
                if(!isActivityActive()) return;
                // A response that is not valid JSON is handled like a failure: the chain goes on
                // to the next index.
                sendFollow(String.valueOf(index + 1));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    }

    @Override
    public void onButtonFollowClicked(String userid, String username, String name) {
    }
}
