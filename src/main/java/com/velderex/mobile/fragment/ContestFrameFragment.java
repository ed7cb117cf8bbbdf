/*
 * Shows a vertical list of contest frame rows, read through a CursorLoader from the ContestFrames
 * content URI, and keeps that table filled from the network. loadData, which onRefreshed also
 * calls, fetches the contest frame URL. On status "000" a background task deletes every
 * ContestFrames row and bulk-inserts the parsed ones, and the loader hands the resulting cursor to
 * the adapter. Separately, emergencyLoadContestData runs once from onActivityCreated, before the
 * loader starts, and writes running contests into the Contest table, paging by paramSkip.
 * dataRefreshed is shared between the background write and onLoadFinished and decides the view
 * order while the table is empty.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.ContestFramesAdapter;
import com.velderex.mobile.callback.ContestFramesCallback;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.data.ContestFrames;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContestFrameFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContestFramesAdapter.OnItemClickListener {

    /**
     * Both network requests are sent under this tag, so the cancel in onStop targets the requests
     * this fragment started.
     */
    private String TAG = ContestFrameFragment.class.getSimpleName();
    private TextView failedLoad;
    private RecyclerView recycler;
    private ContestFramesAdapter contestFramesAdapter;
    private ProgressBar progressBarMain;
    /**
     * Holds false while a background rewrite of the ContestFrames table is pending, and true once
     * onPostExecute runs; onLoadFinished reads it only when the cursor is empty.
     */
    private boolean dataRefreshed;
    private LoadMoreView loadMoreView;
    /**
     * Offset sent as skip to the contest navigation request. A first page sets it to the number of
     * categories received and later pages add to it, e.g. 8 and then 8 more gives 16.
     */
    int paramSkip = 0;

    /**
     * The arguments bundle stays empty; the fragment takes no parameters.
     */
    public static ContestFrameFragment newInstance() {
        ContestFrameFragment fragment = new ContestFrameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, R.layout.fragment_contest_cat_frame);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
    	AnalyticsUtils.trackPage("contest frame");
        recycler = (RecyclerView) root.findViewById(R.id.recycler_view);
        progressBarMain = (ProgressBar) root.findViewById(R.id.progressBarMain);
        failedLoad = (TextView) root.findViewById(R.id.fail_load);
        recycler.setHasFixedSize(true);
        // The adapter starts with no cursor until onLoadFinished swaps one in, and passing this
        // routes item clicks to onBannerClicked.
        contestFramesAdapter = new ContestFramesAdapter(getActivity(), null, this);
        recycler.setAdapter(contestFramesAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(llm);
        loadMoreView = new LoadMoreView(getActivity());
        requestRefresh(false);
        setReyclerView(recycler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The contest navigation request is sent before the loader starts, and its rows go to the
        // Contest table, not to the ContestFrames rows this fragment's loader reads.
        emergencyLoadContestData();
        // Loader id 0 with no arguments; onCreateLoader below builds the CursorLoader over
        // ContestFrames.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Hides an earlier failure message before a new attempt so it does not stay over fresh
        // data.
        if (failedLoad.getVisibility() == View.VISIBLE) {
            failedLoad.setVisibility(View.GONE);
        }
        RequestParams paramsContestFrame = new RequestParams();
        // session_id is sent only when a session exists, so signed-out users still request the
        // frame list.
        if (VeldeRexApp.getInstance().getSession() != null) {
            paramsContestFrame.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        paramsContestFrame.put("mcc", VeldeRexApp.sMCC);
        paramsContestFrame.put("mnc", VeldeRexApp.sMNC);
        paramsContestFrame.put("devType", 2);
        paramsContestFrame.put("imei", VeldeRexApp.sDeviceId);
        VolleyRestClientUtils.get(getString(R.string.contest_frame_url), TAG, paramsContestFrame, true, true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // Only status "000" counts as success; any other status goes to
                            // loadFailed with the formatted "Contest Frame" message.
                            if ("000".equals(status)) {
                                // Returning here calls neither loadSucceed nor loadFailed, so
                                // nothing is written once the host activity is inactive.
                                if (!isActivityActive()) {
                                    return;
                                }

                                final JSONArray contest_category = response.getJSONArray("contest_category");

                                // An empty array hides the spinner and shows the failure text
                                // without clearing the table, so rows already stored stay in the
                                // list.
                                if (contest_category != null && contest_category.length() > 0) {
                                    // Cleared before the background write so that an empty cursor
                                    // arriving meanwhile is treated as data still on its way.
                                    dataRefreshed = false;
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            List<ContentValues> frames = ContestFrames.fromJSONArray(contest_category);
                                            // The activity is checked again on the worker thread
                                            // so the table is not rewritten after the screen has
                                            // gone inactive.
                                            if (frames.size() > 0 && isActivityActive()) {
                                                ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                                                // Deleting every row first means the bulk insert
                                                // leaves only this response's frames. toArray with a
                                                // one-slot array returns a new array sized to the
                                                // list when it holds more than one item.
                                                contentResolver.delete(ContestFrames.CONTENT_URI, null, null);
                                                contentResolver.bulkInsert(ContestFrames.CONTENT_URI, frames.toArray(new ContentValues[1]));
                                                return true;
                                            } else {
                                                return true;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            // Set before the result branch, so later empty cursors
                                            // are treated as settled data whichever branch runs.
                                            dataRefreshed = true;
                                            if (aBoolean) {
                                                loadSucceed();
                                                // Records this class name with the app as refreshed
                                                // after a successful write.
                                                VeldeRexApp.getInstance().setRefreshed(ContestFrameFragment.this.getClass().getName());
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    progressBarMain.setVisibility(View.GONE);
                                    failedLoad.setVisibility(View.VISIBLE);
                                }
                            } else {
                                loadFailed(getString(R.string.failed_to_load, "Contest Frame"));
                            }
                        } catch (Exception e) {
                            loadFailed(getString(R.string.failed_to_load, "Contest Frame"));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] data) {
                        loadFailed(getString(R.string.failed_to_load, "Contest Frame"));
                    }

                    @Override
                    public void onJSONError(String error) {
                        loadFailed(getString(R.string.failed_to_load, "Contest Frame"));
                    }

                });
    }

    @Override
    protected void onRefreshed() {
        // A refresh repeats only the frame request; the contest navigation request is not sent
        // again here.
        loadData();
    }

    /**
     * Fetches a page of 8 running contests from offset paramSkip, with current set to 1, and
     * stores them in the Contest table. A first page, when the inherited isRequestMore is false,
     * replaces every row whose is_running is 1; a later page appends. Status "006" signs the user
     * out and sends them to AuthActivity, and other failures report through loadFailed with the
     * contest string.
     */
    private void emergencyLoadContestData() {
        RequestParams params = new RequestParams();
        params.put("row", 8);
        params.put("skip", paramSkip);
        params.put("current", 1);
        VolleyRestClientUtils.get(getString(R.string.contest_navigation), TAG, params,
                true, false, true, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                final JSONArray contestCategories = response.getJSONArray("contestcategory");
                                if (contestCategories != null) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void[] params) {
                                            boolean isRunning = true;
                                            List<ContentValues> changeValues = Contest.fromJSONArray(contestCategories, 0, isRunning);
                                            // An empty parse result writes nothing and still
                                            // returns true, so no failure is shown.
                                            if (changeValues.size() > 0) {
                                                try {
                                                    ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                                                    // when request data from 0, the following are new data
                                                    if (!isRequestMore) {
                                                        contentResolver.delete(Contest.CONTENT_URI, "is_running=?",
                                                                new String[]{"1"});
                                                        paramSkip = contestCategories.length();
                                                    } else {
                                                        paramSkip += contestCategories.length();
                                                    }
                                                    // Each parsed row becomes one insert operation, and
                                                    // all of them are applied in a single applyBatch
                                                    // call on the provider authority below.
                                                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                                    for (int i = 0; i < changeValues.size(); i++) {
                                                        operations.add(ContentProviderOperation.newInsert(Contest.CONTENT_URI)
                                                                        .withValues(changeValues.get(i))
                                                                        .build()
                                                        );
                                                    }

                                                    contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                    new StringBuilder("inserted:").append(changeValues.size()).append(", isRunning:").append(isRunning);
                                                    return true;
                                                } catch (RemoteException e) {
                                                    Log.e(TAG, "RemoteException:" + e.getMessage());
                                                } catch (OperationApplicationException e) {
                                                    Log.e(TAG, "OperationApplicationException:" + e.getMessage());
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Exception:" + e.getMessage());
                                                }
                                                return false;
                                            }
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            if (aBoolean) {
                                                new StringBuilder("Data refreshed, activity active:").append(isActivityActive());
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getFormattedString(R.string.failed_to_load, R.string.contest));
                                }
                            } else if ("006".equals(status) && isActivityActive()) {
                                VeldeRexApp.getInstance().clearSession();
                                Intent intent = new Intent(getActivity(), AuthActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            } else {
                                loadFailed(getFormattedString(R.string.failed_to_load, R.string.contest));
                            }
                        } catch (Exception e) {
                            loadFailed(getFormattedString(R.string.failed_to_load, R.string.contest));
                        }
                    }

                    @Override
                    public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] data) {
                        loadFailed(getFormattedString(R.string.failed_to_load, R.string.contest));
                    }

                    @Override
                    public void onJSONError(String error) {
                        loadFailed(getFormattedString(R.string.failed_to_load, R.string.contest));
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"*"};
        // Selects every column of ContestFrames, newest ctst first.
        return new CursorLoader(getActivity(), ContestFrames.CONTENT_URI, projection,
                null, null, "contest_frames.ctst DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no rows, dataRefreshed chooses the order in which the recycler and the spinner are
        // passed to switchView; once rows exist, the order used after a refresh applies.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(recycler, progressBarMain);
            } else {
                switchView(progressBarMain, recycler);
            }
        } else {
            switchView(progressBarMain, recycler);
        }
        // The adapter takes each cursor the loader delivers, empty or not.
        contestFramesAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending requests sent under TAG once the fragment stops.
        VolleyRestClientUtils.cancelAllRequest(TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the pooled item views and drops the adapter and recycler references together with
        // the view.
        recycler.getRecycledViewPool().clear();
        contestFramesAdapter = null;
        recycler = null;
    }

    /**
     * Banner clicks from the adapter are forwarded to the host activity; the cast throws
     * ClassCastException unless that activity implements ContestFramesCallback.
     */
    @Override
    public void onBannerClicked(Bundle bundle) {
        ((ContestFramesCallback) getActivity()).onBannerClicked(bundle);
    }
}
