/*
 * Shows the user's blocked accounts from a local content-provider table and keeps that table in
 * step with the server. loadData sends a paged request that starts at paramStart. Its success
 * handler writes the returned rows into BlockedList.CONTENT_URI, and the CursorLoader started in
 * onActivityCreated then hands a new cursor to onLoadFinished and the adapter. A refresh replaces
 * the stored rows and a load-more appends to them; the outcomes handled here end in loadFinished,
 * which removes the header and footer progress views. An unblock tap arrives from the adapter,
 * asks for confirmation, sends a server request and deletes that user's row locally.
 */
package com.velderex.mobile.fragment;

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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.adapter.BlockedListAdapter;
import com.velderex.mobile.callback.UnblockUserCallback;
import com.velderex.mobile.data.BlockedList;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.RefreshingView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedListFragment extends DefaultListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, UnblockUserCallback {

    private final String TAG = "BlockedListFragment";

    private Context mContext;

    private ListView mListBlocked;

    private BlockedListAdapter blockedListAdapter;

    private TextView txtMention;

    private ProgressBar progressBarMain;

    /**
     * Offset sent as "start" with each page request. onRefreshed resets it to 0, a stored refresh
     * sets it to the number of rows received, and a stored load-more adds that number, so 10 rows
     * and then 7 more leave it at 17.
     */
    private int paramStart;

    private LoadMoreView loadMoreView;

    private RefreshingView refreshingView;

    /**
     * Set once a server response has been stored or handled. onLoadFinished uses it to tell an
     * empty table that is still waiting for data from one that the server has really left empty.
     */
    private boolean dataRefreshed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setTitle(getString(2131755236));
        return inflateFragmentView(inflater, container, 2131492922);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AnalyticsUtils.trackPage("blocked list");

        mListBlocked = (ListView) view.findViewById(2131296921);
        progressBarMain = (ProgressBar) view.findViewById(2131297082);
        txtMention = (TextView) view.findViewById(2131296609);
        // The adapter starts with no cursor and gets one in onLoadFinished. Passing this routes
        // unblock taps back here through UnblockUserCallback.
        blockedListAdapter = new BlockedListAdapter(mContext, null, 0, this);
        loadMoreView = new LoadMoreView(getActivity());
        refreshingView = new RefreshingView(getActivity());
        // The refreshing header is added before setAdapter so the list shows it during the first
        // load; loadFinished removes it when that load ends.
        mListBlocked.addHeaderView(refreshingView);
        mListBlocked.setAdapter(blockedListAdapter);
        // Cleared before the first request, so an empty cached table keeps the progress indicator
        // in onLoadFinished until a server response is handled.
        dataRefreshed = false;
        loadData();

        setListView(mListBlocked);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 is the only loader here. The unblock handler restarts the same id, so it
        // replaces this query rather than adding a second one.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Blocked List Page");

        try {
            JSONObject json = new JSONObject();
            json.put("Screen Name", "Blocked List Page");
            json.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof SettingActivity) {
                ((SettingActivity) getActivity()).trackEvent("Screen", json, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRefreshed() {
        // Resetting the offset makes the request ask for the first page, and the success handler
        // then clears the table before inserting.
        isRequestMore = false;
        paramStart = 0;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // The footer is added after the request is sent, and loadFinished removes it when the
        // response is handled.
        isRequestMore = true;
        loadData();
        mListBlocked.addFooterView(loadMoreView);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // No selection, so every stored row is returned, sorted by ascending blockedlist._id.
        return new CursorLoader(getActivity(),
                BlockedList.CONTENT_URI,
                BlockedList.COLUMNS,
                null,
                null,
                "blockedlist._id ASC");
    }

    @Override
    protected void loadFinished() {
        super.loadFinished();
        // Both counts are checked first because each view is present only part of the time: the
        // header from onViewCreated until the first finish, and the footer only during a
        // load-more.
        if (mListBlocked.getHeaderViewsCount() > 0) mListBlocked.removeHeaderView(refreshingView);
        if (mListBlocked.getFooterViewsCount() > 0) mListBlocked.removeFooterView(loadMoreView);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        new StringBuilder("data = ").append(data.getCount()).append(", datarefres = ").append(dataRefreshed);

        // Three cases. Stored rows show the list. An empty table before any response keeps the
        // progress bar. An empty table after a response switches from the progress bar to
        // txtMention.
        if (data.getCount() == 0) {
            if (dataRefreshed) {
                switchView(progressBarMain, txtMention);
            } else {
                txtMention.setVisibility(View.GONE);
                switchView(mListBlocked, progressBarMain);
            }
        } else {
            txtMention.setVisibility(View.GONE);
            switchView(progressBarMain, mListBlocked);
        }
        // The cursor is swapped in every case, including an empty one, so the adapter always
        // matches the latest query.
        blockedListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        blockedListAdapter.swapCursor(null);
    }

    @Override
    protected void loadData() {
        super.loadData();

        RequestParams params = new RequestParams();
        // Each request carries the current session id, the offset, and a page size of 10 in "row".
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("start", paramStart);
        params.put("row", 10);

        VolleyRestClientUtils.get(getString(2131755115), TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {

                    String status = response.getString("status");
                    //Querying returns data
                    if ("000".equals(status)) {

                        //Check is activitity alive
                        if (!isActivityActive()) return;

                        // getJSONArray throws when "block" is missing; the catch below then ends
                        // the load.
                        final JSONArray jsonArray = response.getJSONArray("block");

                        // An empty "block" array on a refresh empties the stored table.
                        if (jsonArray != null && jsonArray.length() > 0) {

                            // Parsing and provider writes run off the main thread. onPostExecute
                            // returns to it to set the flag and end the loading state.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    List<ContentValues> resolve = BlockedList.fromJSONArray(jsonArray);

                                    // isActivityActive is checked again because the activity can
                                    // be gone by the time the task runs. If the array parses to no
                                    // rows, the table and offset stay as they were.
                                    if (resolve.size() > 0 && isActivityActive()) {
                                        ContentResolver resolver = getActivity().getContentResolver();

                                        // A refresh deletes the old rows first, so afterwards the
                                        // table holds only the first page. A load-more appends the
                                        // new page to what is stored.
                                        if (!isRequestMore) {
                                            resolver.delete(BlockedList.CONTENT_URI, null, null);
                                            paramStart = jsonArray.length();
                                        } else {
                                            paramStart += jsonArray.length();
                                        }


                                        // resolve is non-empty here, so toArray either fills the
                                        // one-element array or returns a larger one, and the
                                        // result holds exactly the parsed rows.
                                        resolver.bulkInsert(BlockedList.CONTENT_URI, resolve.toArray(new ContentValues[]{new ContentValues()}));
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    dataRefreshed = true;

                                    loadFinished();
                                }

                            }.execute();
                        } else {
                            // On a load-more, an empty page leaves the stored rows and paramStart
                            // unchanged and only ends the loading state.
                            if (!isRequestMore) getActivity().getContentResolver().delete(BlockedList.CONTENT_URI, null, null);
                            dataRefreshed = true;

                            loadFinished();
                        }
                    } else if ("006".equals(status) && isActivityActive()) {
                        // Status "006" clears the stored session, opens AuthActivity and finishes
                        // the current activity; loadFinished is not called on this path.
                        VeldeRexApp.getInstance().clearSession();
                        Intent loginIntent = new Intent(getActivity(), AuthActivity.class);
                        startActivity(loginIntent);
                        getActivity().finish();

                    } else {
                        // Any other status ends the loading state without touching the table.
                        loadFinished();
                    }
                } catch (Exception ex) {
                    // Exceptions from missing fields or provider calls are logged and still end
                    // the load, so the progress views are removed.
                    Log.e(TAG, "Exception:" + ex.getMessage());
                    loadFinished();
                }
            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] data) {
                //Cannot query blocked list
                loadFinished();
            }

            @Override
            public void onJSONError(String msg) {
                //Cannot query blocked list
                loadFinished();
            }
        });
    }

    @Override
    public void onButtonUnblockClicked(final String userid) {
        // The request is sent only after the user confirms. The negative button has no listener
        // and just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(2131756093))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RequestParams params = new RequestParams();
                        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
                        // Uses the same endpoint as loadData, with unblockid naming the user in
                        // place of the paging fields.
                        params.put("unblockid", userid);

                        VolleyRestClientUtils.get(getString(2131755115), TAG, params, true, true, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {

                                //After unblock success, remove from database
                                try {

                                    String status = response.getString("status");

                                    //Querying returns data
                                    if ("000".equals(status)) {

                                        //Check is activitity alive
                                        if (!isActivityActive()) return;

                                        ContentResolver resolver = getActivity().getContentResolver();
                                        // Only rows whose userid equals the unblocked id are
                                        // removed, and only after the server has answered with
                                        // "000".
                                        resolver.delete(BlockedList.CONTENT_URI,
                                                "userid=?",
                                                new String[]{userid});

                                        // The loader is restarted so the adapter gets a freshly
                                        // queried cursor that the loader manages.
                                        getLoaderManager().restartLoader(0, null, BlockedListFragment.this);
                                        blockedListAdapter.notifyDataSetChanged();
                                    }

                                } catch (Exception ex) {
                                    Log.e(TAG, "Exception:" + ex.getMessage());
                                }
                            }

                            // A failed or unreadable response leaves the local row in place, so
                            // the user stays in the list.
                            @Override
                            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] data) {

                            }

                            @Override
                            public void onJSONError(String msg) {

                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}
