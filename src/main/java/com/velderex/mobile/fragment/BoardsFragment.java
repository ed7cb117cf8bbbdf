/*
 * Lists boards from a local content-provider table that is replaced with the server's list after
 * each successful refresh. loadData sends the screen size, keeps the returned ad positions in
 * admob and rewrites Board.CONTENT_URI on a background task. The CursorLoader from
 * onActivityCreated then passes the new cursor to onLoadFinished, which fills the adapter and
 * gives it the ad positions. onViewCreated starts a refresh only when VeldeRexApp reports one is
 * due for this class, and each stored result is recorded through setRefreshed.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.BoardsAdapter;
import com.velderex.mobile.data.Board;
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

public class BoardsFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, BoardsAdapter.OnItemClickListerner {

    private RecyclerView recycler;

    private BoardsAdapter boardsAdapter;

    private ProgressBar progressBar;

    /**
     * Ad positions from the last "admob" array. Each successful response replaces them, and
     * onLoadFinished adjusts them before passing them to the adapter.
     */
    List<Integer> admob = new ArrayList<>();

    /**
     * Becomes true once a response has been processed, so an empty table after that point stops
     * showing the progress bar.
     */
    private boolean dataRefreshed;

    public static BoardsFragment newInstance() {
        return new BoardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, 2131492925);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AnalyticsUtils.trackPage("boards");

        recycler = (RecyclerView) view.findViewById(2131296921);
        progressBar = (ProgressBar) view.findViewById(2131297082);
        recycler.setHasFixedSize(true);
        Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        boardsAdapter = new BoardsAdapter(getActivity(), null, this, getResources().getString(2131755238));
        recycler.setAdapter(boardsAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(llm);
        setReyclerView(recycler);
        // A refresh is requested only when VeldeRexApp reports one is due for this class name with
        // 120000; otherwise the loader's cached rows are shown as they are.
        if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 120000)) requestRefresh(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Boards Page");

        try {
            JSONObject json = new JSONObject();
            json.put("Screen Name", "Boards Page");
            json.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).trackEvent("Screen", json, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Boards come as one full list with no paging, so load-more does nothing.
     */
    @Override
    protected void onLoadMore() {
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String msg) {
        super.loadFailed(msg);
    }

    /**
     * A refresh runs the same request as the first load.
     */
    @Override
    protected void onRefreshed() {
        loadData();
    }

    @Override
    protected void loadData() {

        super.loadData();

        RequestParams params = new RequestParams();
        params.put("w", VeldeRexApp.sDisplayWidth);
        params.put("h", VeldeRexApp.sDisplayHeight);
        // The tag "BoardsFragment" passed here is the one onStop cancels.
        VolleyRestClientUtils.get(getString(2131755019),
                "BoardsFragment",
                params,
                true,
                false,
                true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {

                            String status = response.getString("status");
                            //Querying returns data
                            if ("000".equals(status)) {
                                //Check is activitity alive
                                if (!isActivityActive()) return;

                                JSONArray arrAdmob = response.getJSONArray("admob");
                                // The list is cleared first so positions from earlier responses do
                                // not pile up. A non-integer entry fails the cast and is reported
                                // through the catch as a load failure.
                                admob.clear();
                                for (int idx = 0; idx < arrAdmob.length(); idx++) {
                                    admob.add((Integer) arrAdmob.get(idx));
                                }

                                final JSONArray jsonArray = response.getJSONArray("boards");

                                // An empty array reports a failure and keeps the stored boards. A
                                // missing array throws and ends in the catch.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... voids) {

                                            List<ContentValues> resolve = Board.fromJSONArray(jsonArray);

                                            // Delete then bulkInsert replaces the whole table. If
                                            // nothing parses or the activity is gone, the old rows
                                            // stay, and false makes onPostExecute report a
                                            // failure.
                                            if (resolve.size() > 0 && isActivityActive()) {
                                                ContentResolver resolver = getActivity().getContentResolver();
                                                resolver.delete(Board.CONTENT_URI, null, null);
                                                resolver.bulkInsert(Board.CONTENT_URI, resolve.toArray(new ContentValues[]{new ContentValues()}));
                                                return true;
                                            }
                                            return false;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean isSuccess) {
                                            // Set in both outcomes so onLoadFinished stops waiting
                                            // on an empty table.
                                            dataRefreshed = true;

                                            if (isSuccess) {
                                                loadSucceed();
                                                // Marks this class as refreshed in VeldeRexApp;
                                                // isNeedRefresh in onViewCreated checks that record
                                                // later.
                                                VeldeRexApp.getInstance().setRefreshed(BoardsFragment.this.getClass().getName());
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();

                                } else {
                                    loadFailed(getFormattedString(2131755503, 2131755239));
                                }
                            } else if ("006".equals(status) && isActivityActive()) {
                                // Status "006" clears the session, opens AuthActivity and finishes
                                // the activity without reporting a load result.
                                VeldeRexApp.getInstance().clearSession();
                                Intent loginIntent = new Intent(getActivity(), AuthActivity.class);
                                startActivity(loginIntent);
                                getActivity().finish();
                            } else {
                                //"Cannot query Board."
                                loadFailed(getFormattedString(2131755503, 2131755239));

                            }
                        } catch (Exception ex) {
                            //"Cannot query Board."
                            loadFailed(getFormattedString(2131755503, 2131755239));
                        }
                    }

                    @Override
                    public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] data) {
                        //Cannot query Board
                        loadFailed(getFormattedString(2131755503, 2131755239));
                    }

                    @Override
                    public void onJSONError(String msg) {
                        //Cannot query Board
                        loadFailed(getFormattedString(2131755503, 2131755239));
                    }
                }
        );
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        // All columns of every board, with the highest _id first.
        String sortOrder = "board._id DESC";

        String[] projection = new String[]{"*"};

        return new CursorLoader(getActivity(), Board.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The progress bar shows only while the table is empty and no response has been processed.
        // Otherwise the recycler is shown, even when it is empty.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(recycler, progressBar);
            } else {
                switchView(progressBar, recycler);
            }
        } else {
            switchView(progressBar, recycler);
        }
        int rows = data.getCount();
        boardsAdapter.swapCursor(data);
        // Ads are passed only when there are rows to place them among.
        if (rows > 0) {
            // Position 0 is moved to 10. indexOf finds the first 0 and remove deletes it by index,
            // since remove(0) would drop the first element instead; 10 is then added if it is not
            // already there. So [0, 5] becomes [5, 10] and [0, 10] becomes [10], and the admob
            // field itself keeps the change.
            if (admob.contains(0)) {
                admob.remove(admob.indexOf(0));

                if (!admob.contains(10)) {
                    admob.add(10);
                }
            }
            boardsAdapter.addAds(admob);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests made with the tag used in loadData.
        VolleyRestClientUtils.cancelAllRequest("BoardsFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears pooled item views and drops the adapter and recycler references once the view is
        // gone; onViewCreated creates both again.
        recycler.getRecycledViewPool().clear();
        boardsAdapter = null;
        recycler = null;
    }
}
