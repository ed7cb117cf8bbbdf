/*
 * Lists contest categories, running or finished according to the is_running argument, from a
 * content provider cache filled by paged server requests. loadData fetches eight rows from offset
 * paramSkip. A background task then replaces this flag's cached rows on the first page, or appends
 * them on later pages. A CursorLoader filtered by the same flag delivers the rows to the adapter.
 * The base recycler fragment drives onRefreshed and onLoadMore. hasMore stops paging after an
 * empty page, and dataRefreshed separates an empty cursor that means still loading from one that
 * means no data.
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
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.ContestCategoryAdapter;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestCategoryFragment  extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ContestCategoryAdapter contestCategoryAdapter;
    /**
     * Selects which cached rows this instance owns: the loader filter, the delete filter and the
     * current request parameter all follow it.
     */
    private boolean isRunning;
    /**
     * Server offset for the next page; reset to 0 on refresh and advanced by each page's array
     * length.
     */
    private int paramSkip;
    private TextView emptyView;
    private ProgressBar progressBarMain;
    private RecyclerView listContest;
    /**
     * Cleared when a page parses to no rows, and set again on refresh.
     */
    private boolean hasMore;
    /**
     * False until the first response is handled, or set at once when no refresh is needed. Until
     * then an empty cursor shows loading rather than the empty view.
     */
    private boolean dataRefreshed;

    /**
     * The flag travels in the arguments so it survives recreation. Without this factory
     * getArguments would be null in onCreateView.
     */
    public static ContestCategoryFragment newInstance(boolean isRunning){
        ContestCategoryFragment fragment = new ContestCategoryFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_running", isRunning);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Base-class field, set to 3 here.
        visibleThreshold = 3;
        isRunning = getArguments().getBoolean("is_running");
        hasMore = true;
        return inflateFragmentView(inflater, container, R.layout.fragment_contest_category);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        listContest = (RecyclerView)view.findViewById(R.id.list);
        progressBarMain = (ProgressBar)view.findViewById(R.id.progressBarMain);
        emptyView = (TextView)view.findViewById(R.id.empty_view);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // Starts with no cursor; rows arrive through onLoadFinished.
        contestCategoryAdapter = new ContestCategoryAdapter(getActivity(), null, 0L, "", "", false);
        // Contest actions reach the host only when it implements the listener.
        if (getActivity() instanceof ContestCategoryAdapter.ContestActionListener)
            contestCategoryAdapter.setActionListener((ContestCategoryAdapter.ContestActionListener)getActivity());
        listContest.setAdapter(contestCategoryAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listContest.setLayoutManager(linearLayoutManager);

        loadMoreView = new LoadMoreView(getActivity());

        // Fetches only when the app reports this class's data as stale under the 120000 threshold.
        // Otherwise cached rows are shown as they are, and dataRefreshed is set so an empty cache
        // shows the empty view.
        if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName(), 120000))
            requestRefresh(false);
        else
            dataRefreshed = true;
        setReyclerView(listContest);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Loader 0 is started before the superclass call, and its first cursor reflects whatever
        // is already cached.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends a screen event naming the running or finished page on every resume, only when the
        // host is a MainActivity.
        if (isRunning){
            try{
                JSONObject props = new JSONObject();
                props.put("Screen Name", "Contest Running Page");
                props.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                if (this.getActivity() instanceof MainActivity){
                    ((MainActivity)this.getActivity()).trackEvent("Screen", props, null);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            try{
                JSONObject props = new JSONObject();
                props.put("Screen Name", "Contest Finished Page");
                props.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                if (this.getActivity() instanceof MainActivity){
                    ((MainActivity)this.getActivity()).trackEvent("Screen", props, null);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void loadData(){
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("row", 8);
        params.put("skip", paramSkip);
        params.put("current", (isRunning?1:0));

        // A 000 status with an array goes to the background write. 006 clears the session and
        // opens AuthActivity. Any other status, an exception, or a JSON or transport error calls
        // loadFailed with the not-found message.
        VolleyRestClientUtils.get(getString(R.string.action_contest_category), "ContestCategoryFragment", params, true, false, true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                final JSONArray jsonArray = response.getJSONArray("contestcategory");
                                if (jsonArray != null){
                                    new AsyncTask<Void, Void, Boolean>(){
                                        @Override
                                        protected Boolean doInBackground(Void... voids) {
                                            List<ContentValues> cvs = Contest.fromJSONArray(jsonArray, 0, isRunning);
                                            if (cvs.size()>0){
                                                try{
                                                    ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                                    // the first page replaces the cached rows, later pages are appended
                                                    if (!isRequestMore) {
                                                        // Deleting with the loader's is_running filter
                                                        // clears only this flag's cache. Example: a first
                                                        // page of 8 sets paramSkip to 8, and a next page of
                                                        // 8 raises it to 16.
                                                        resolver.delete(Contest.CONTENT_URI, "is_running=?", new String[]{(isRunning ? "1" : "0")});
                                                        paramSkip = jsonArray.length();
                                                    } else
                                                        paramSkip = paramSkip + jsonArray.length();

                                                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                                                    for (int i=0;i<cvs.size();i++) {
                                                        operations.add(ContentProviderOperation.newInsert(
                                                                Contest.CONTENT_URI).withValues(cvs.get(i)).build());
                                                    }
                                                    // All inserts go in one batch to the
                                                    // com.velderex.mobile.contentprovider authority. Any
                                                    // exception is logged and the task reports failure.
                                                    resolver.applyBatch("com.velderex.mobile.contentprovider", operations);

                                                    return true;
                                                }catch (RemoteException e){
                                                    Log.e("ContestCategoryFragment", "RemoteException:"+e.getMessage());
                                                }catch (OperationApplicationException e){
                                                    Log.e("ContestCategoryFragment", "OperationApplicationException:"+e.getMessage());
                                                }catch (Exception e){
                                                    Log.e("ContestCategoryFragment", "Exception:"+e.getMessage());
                                                }

                                                return false;
                                            }else{
                                                // An empty first page still clears the cache, so a
                                                // list emptied on the server empties here too. An
                                                // empty later page keeps the earlier pages.
                                                if (!isRequestMore)
                                                    VeldeRexApp.getInstance().getContentResolver().delete(Contest.CONTENT_URI, "is_running=?", new String[]{(isRunning ? "1" : "0")});
                                                // Returning true lets an empty page finish as a
                                                // success.
                                                hasMore = false;

                                                return true;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            // Set in both branches, so an empty cursor afterwards
                                            // shows the empty view rather than loading.
                                            dataRefreshed = true;

                                            if (result) {
                                                loadSucceed();

                                                // Marks this class as refreshed under the same key
                                                // isNeedRefresh is asked with.
                                                VeldeRexApp.getInstance().setRefreshed(ContestCategoryFragment.this.getClass().getName());
                                            }else{
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                }else{
                                    loadFailed(getFormattedString(R.string.error_data_not_found, R.string.book));
                                }
                            }else if ("006".equals(status) && isActivityActive()){
                                VeldeRexApp.getInstance().clearSession();
                                Intent i = new Intent(getActivity(), AuthActivity.class);
                                startActivity(i);

                                getActivity().finish();
                            }else{
                                loadFailed(getFormattedString(R.string.error_data_not_found, R.string.book));
                            }
                        }catch (Exception e){
                            loadFailed(getFormattedString(R.string.error_data_not_found, R.string.book));
                        }
                    }

                    @Override
                    public void onJSONError(String errorMessage) {
                        loadFailed(getFormattedString(R.string.error_data_not_found, R.string.book));
                    }

                    @Override
                    public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                        loadFailed(getFormattedString(R.string.error_data_not_found, R.string.book));
                    }
                });

    }

    @Override
    protected void onRefreshed() {
        // Clearing isRequestMore makes the next write replace the cached rows instead of
        // appending.
        isRequestMore = false;
        paramSkip = 0;
        hasMore = true;

        loadData();
    }

    @Override
    protected void onLoadMore() {
        // Once an empty page has been seen, further scroll-triggered loads are ignored until the next refresh.
        if (hasMore) {
            // The base class's onLoadMore runs before loadData sends the request with the current
            // paramSkip.
            super.onLoadMore();

            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Uses the same is_running selection as the delete in loadData, ordered by ascending
        // contest._id.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), Contest.CONTENT_URI, Contest.COLUMNS, "is_running=?",
                new String[]{(isRunning ? "1" : "0")}, "contest._id ASC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor means still loading until dataRefreshed is set, and means no contests
        // after that; a non-empty cursor shows the list.
        if (cursor.getCount() == 0) {
            if (!dataRefreshed)
                switchView(listContest, progressBarMain);
            else
                switchView(progressBarMain, emptyView);
        } else {
            switchView(progressBarMain, listContest);
        }

        contestCategoryAdapter.swapCursor(cursor);
    }

    /**
     * Nothing is done here; the adapter's cursor is not swapped out when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
