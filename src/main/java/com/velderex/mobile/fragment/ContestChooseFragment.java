/*
 * Shows a vertical list of contest categories that is filled from a local content provider and
 * kept current by paged network requests. Each request (loadData) asks for eight rows at offset
 * paramSkip and parses the response on a background task. A first page replaces the stored rows
 * for the current running flag, while a load-more page appends to them. loadFinished then restarts
 * the cursor loader, which re-reads those rows into the adapter. onRefreshed and onLoadMore set
 * isRequestMore, hasMore and paramSkip before calling loadData, so they must run before the
 * request they start.
 */
package com.velderex.mobile.fragment;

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
import android.support.v7.app.AppCompatActivity;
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
import com.velderex.mobile.adapter.ContestCategoryAdapter;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContestChooseFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ContestCategoryAdapter contestCategoryAdapter;

    private RecyclerView listContest;
    private TextView emptyView;
    private ProgressBar progressBarMain;
    private LoadMoreView loadMoreView;

    /**
     * Starts true and is reset to true by each refresh; onLoadMore fetches nothing while it is
     * false.
     */
    private boolean hasMore = true;
    /**
     * Chooses which half of the stored contests this screen handles: it goes to the server as
     * "current", is written into parsed rows, and is the is_running filter for the delete and the
     * loader query.
     */
    private boolean isRunning;

    private long photoid;
    private String photourl;
    private String contentCreated;
    private String filePath;
    private boolean needResult;
    /**
     * Offset for the next page request: the row count loaded so far since the last refresh.
     */
    private int paramSkip;

    /**
     * Set once a network load finishes, or at view creation when no refresh is due; onLoadFinished
     * uses it to tell "still loading" from "really empty".
     */
    private boolean dataRefreshed;

    /**
     * @param args Bundle
     * @return ContestChooseFragment
     */
    public static ContestChooseFragment newInstance(Bundle args) {
        ContestChooseFragment fragment = new ContestChooseFragment();
        Bundle bundle = new Bundle();
        // newInstance always sets is_running to true, so instances built here list running
        // contests only.
        bundle.putBoolean("is_running", true);
        if (args != null) {
            bundle.putLong("photoid",
                    args.getLong("photoid"));
            bundle.putString("photourl",
                    args.getString("photourl"));
            bundle.putString("content",
                    args.getString("content"));
            // The caller's lower-case keys "filepath" and "needresult" are copied under camel-case
            // keys, which are the ones onCreateView reads back.
            bundle.putString("filePath",
                    args.getString("filepath"));
            bundle.putBoolean("needResult",
                    args.getBoolean("needresult"));
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        visibleThreshold = 3;
        // The arguments are read here rather than in onCreate, so the fields are set again each
        // time the view is rebuilt.
        isRunning = getArguments().getBoolean("is_running");
        photoid = getArguments().getLong("photoid");
        photourl = getArguments().getString("photourl");
        contentCreated = getArguments().getString("content");
        filePath = getArguments().getString("filePath");
        needResult = getArguments().getBoolean("needResult");
        return inflateFragmentView(inflater, container,
                R.layout.fragment_contest_choose);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("contest choose");

        listContest = (RecyclerView) rootView
                .findViewById(R.id.list_contest_category);

        progressBarMain = (ProgressBar) rootView
                .findViewById(R.id.progress);
        emptyView = (TextView) rootView
                .findViewById(2131296648);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.title_contest_choose);

        // The adapter starts with no cursor; onLoadFinished hands it one through swapCursor.
        contestCategoryAdapter = new ContestCategoryAdapter(getActivity(), null, photoid, photourl, contentCreated, needResult);
        contestCategoryAdapter.setShowDetail(false);
        // The editing callback is set only when the host activity implements
        // PictureEditingListener; other hosts get an adapter without it.
        if (getActivity() instanceof PictureEditingListener) {
            contestCategoryAdapter.setPictureEditingListener((PictureEditingListener)getActivity());
        }

        listContest.setAdapter(contestCategoryAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listContest.setLayoutManager(layoutManager);

        loadMoreView = new LoadMoreView(getActivity());

        // The app keeps a refresh record under this class name, and setRefreshed in onPostExecute
        // writes to it. When no refresh is due, the stored rows count as current, so an empty
        // cursor shows the empty view rather than the progress bar.
        if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 120000)) {
            requestRefresh(false);
        } else {
            dataRefreshed = true;
        }
        setReyclerView(listContest);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader is started before the superclass call; its first result shows whatever rows
        // are already stored, before any network reply arrives.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        // Page size of eight; together with "skip" it selects rows skip to skip+7 on the server.
        params.put("row", 8);
        params.put("skip", paramSkip);
        // The running flag is sent as 1 or 0, matching the "1"/"0" values used in the is_running
        // filters below.
        params.put("current", isRunning ? 1 : 0);

        VolleyRestClientUtils.get(getString(R.string.url_contest_category), "ContestChoose",
                params, true, true, new com.velderex.mobile.utils.JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // When the activity is gone the reply is dropped without calling
                            // loadFinished, which would return straight away in that case anyway.
                            if (!isActivityActive()) {
                                return;
                            }

                                // Only status "000" is treated as success; any other status just
                                // ends the load without touching stored data.
                                if ("000".equals(response.getString("status"))) {
                                    JSONArray array = response
                                            .getJSONArray("contestcategory");
                                    if (array != null) {
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                // Parsing and database writes run off the main
                                                // thread; the array is passed with 0 and the running
                                                // flag, so each parsed row carries the is_running
                                                // value used below.
                                                List<ContentValues> contentValuesList = Contest
                                                        .fromJSONArray(array, 0, isRunning);
                                                if (contentValuesList.size() > 0) {
                                                    // The fragment may have been detached while the task
                                                    // waited, and getActivity() is needed for the
                                                    // content resolver on the next line.
                                                    if (!isAdded() || !isActivityActive()) {
                                                        return null;
                                                    }
                                                    ContentResolver contentResolver = getActivity()
                                                            .getContentResolver();
                                                    // On a first page, old rows for this running flag
                                                    // are deleted before inserting, so a refresh
                                                    // replaces the list. Because this sits inside the
                                                    // non-empty branch, an empty first page leaves the
                                                    // stored rows as they were.
                                                    if (!isRequestMore) {
                                                        String where = "is_running=?";
                                                        String[] whereArgs = {isRunning ? "1" : "0"};
                                                        contentResolver.delete(Contest.CONTENT_URI,
                                                                where, whereArgs);
                                                        // Example: a refresh returning 8 items sets
                                                        // paramSkip to 8; a following load-more returning 5
                                                        // makes it 13.
                                                        paramSkip = array.length();
                                                    } else {
                                                        paramSkip = paramSkip + array.length();
                                                    }
                                                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                    ContentProviderOperation operation;
                                                    for (int i = 0; i < contentValuesList.size(); i++) {
                                                        operation = ContentProviderOperation
                                                                .newInsert(Contest.CONTENT_URI)
                                                                .withValues(
                                                                        contentValuesList.get(i))
                                                                .build();
                                                        operations.add(operation);
                                                    }
                                                    // A failed batch is only logged. The task still
                                                    // reaches onPostExecute, so the load is marked
                                                    // finished and the loader re-reads whatever is in
                                                    // the table.
                                                    try {
                                                        contentResolver.applyBatch(
                                                                "com.velderex.mobile.contentprovider",
                                                                operations);
                                                    } catch (RemoteException e) {
                                                        Log.e("ContestChoose",
                                                                "RemoteException:"
                                                                        + e.getMessage());
                                                    } catch (OperationApplicationException e) {
                                                        Log.e("ContestChoose",
                                                                "OperationApplicationException:"
                                                                        + e.getMessage());
                                                    }
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("inserted:");
                                                    sb.append(contentValuesList.size());
                                                    sb.append(", isRunning:").append(isRunning);
                                                } else {
                                                    // An empty parsed page ends paging. hasMore is
                                                    // set back to true only by onRefreshed, so until then
                                                    // later onLoadMore calls do nothing.
                                                    hasMore = false;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                // Runs on the main thread after the background work,
                                                // whether rows were inserted, the list was empty or
                                                // the task returned early.
                                                dataRefreshed = true;
                                                VeldeRexApp.getInstance().setRefreshed(ContestChooseFragment.this.getClass().getName());
                                                loadFinished();
                                            }
                                        }.execute();
                                    } else {
                                        // Each path that ends a request without starting the
                                        // background task calls loadFinished here, so the loading
                                        // state never stays open.
                                        loadFinished();
                                    }
                                } else {
                                    loadFinished();
                                }
                        } catch (Exception e) {
                            // A missing "status" or "contestcategory" key lands here through the
                            // JSON parser's exception, and the load still ends.
                            Log.e("ContestChoose", "Exception:" + e.getMessage());
                            loadFinished();
                        }
                    }

                    @Override
                    public void onFailure(String errorResponse, int statusCode, Map<String, String> transportHeaders, byte[] responseBody) {
                        // Transport failures and unparsable bodies end the load the same way,
                        // without changing hasMore or paramSkip, so a later load-more retries the
                        // same offset.
                        loadFinished();
                    }

                    @Override
                    public void onJSONError(String responeString) {
                        loadFinished();
                    }
                });
    }

    @Override
    protected void loadFinished() {
        // The superclass is skipped once the activity is gone, because restarting the loader needs
        // a live fragment.
        if (!isActivityActive()) {
            return;
        }
        super.loadFinished();
        // Restarting the loader re-runs the is_running query, so rows written by the background
        // task reach the adapter.
        getLoaderManager().restartLoader(0, null, this);
        // Removes the footer that onLoadMore added while the page was loading.
        contestCategoryAdapter.removeFooter(loadMoreView);
    }

    @Override
    protected void onRefreshed() {
        // A refresh starts again from offset 0 with paging re-enabled, and loadData then takes the
        // replace branch.
        isRequestMore = false;
        hasMore = true;
        paramSkip = 0;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // The footer is added after the request starts; loadFinished removes it when the request
        // ends, whatever the outcome.
        if (hasMore) {
            isRequestMore = true;
            loadData();
            contestCategoryAdapter.addFooter(loadMoreView);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads only rows for this fragment's running flag, in ascending contest._id order.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                Contest.CONTENT_URI, Contest.COLUMNS, "is_running=?",
                new String[] { isRunning ? "1" : "0" },
                "contest._id ASC");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        new StringBuilder("dataCount:").append(data.getCount()).append(",refreshed:").append(dataRefreshed);
        // With no rows, the progress bar stays up until a load has finished; after that the empty
        // view is shown. Any rows show the list.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(listContest, progressBarMain);
            } else {
                switchView(progressBarMain, emptyView);
            }
        } else {
            switchView(progressBarMain, listContest);
        }
        // The adapter gets every new cursor, empty ones included, so its contents always match the
        // last query.
        contestCategoryAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // empty
    }
}
