/*
 * Lists the groups the user belongs to so some can be picked for sharing. Groups are paged from
 * the server fourteen at a time into a local content provider and shown through a CursorLoader
 * over the member rows. loadData sends the current offset skip; a successful first page first
 * deletes the cached member groups, and each non-empty page is parsed and batch-inserted on a
 * background thread before skip and hasMore advance. Refresh resets paging; load more runs only
 * while hasMore is true. The menu action hands the adapter's selection back to the host activity.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.ShareGroupAdapter;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.utils.JSONUtils;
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

public class ShareGroupFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = "ShareGroupFragment";

    private RecyclerView list;
    private LinearLayout noData;
    private ProgressBar progress;
    private ShareGroupAdapter adapter;

    private Toolbar toolbar;

    /**
     * Offset of the next page; it grows by the number of rows parsed from each page.
     */
    private int skip;
    private boolean hasMore = true;
    /**
     * Set true when a load finishes and false on refresh; it picks which view switchView favours
     * when the cursor is empty.
     */
    private boolean isRefreshed;

    /**
     * Groups already chosen, passed to the adapter so they start selected.
     */
    private JSONArray groupSelected;

    public static ShareGroupFragment newInstance(String groupSelected) {
        ShareGroupFragment fragment = new ShareGroupFragment();

        Bundle arguments = new Bundle();
        arguments.putString("groupSelected", groupSelected);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loader id 0 is the one restarted when an empty page arrives.
        getLoaderManager().initLoader(0, null, this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(2131558415, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Besides the selection, the host is told whether at least one private group is in it.
        if (item.getItemId() == 2131297156) {
            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                int groupPrivateSelected = adapter.getGroupPrivateSelected().size();
                ((SingleFragmentToolbarActivity) getActivity()).selectGroupToShare(adapter.getGroupSelected(), groupPrivateSelected > 0);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String member = getArguments().getString("groupSelected");

        // Only a string wrapped in brackets is parsed: "[1,2]" gives a two-element array, while
        // "1,2", an empty string, null or malformed JSON all give an empty array, so groupSelected
        // is never null.
        if (member != null && !member.isEmpty()) {
            if (member.startsWith("[") && member.endsWith("]")) {
                try {
                    groupSelected = new JSONArray(member);
                } catch (JSONException e) {
                    e.printStackTrace();
                    groupSelected = new JSONArray();
                }
            } else {
                groupSelected = new JSONArray();
            }
        } else {
            groupSelected = new JSONArray();
        }

        // Each new view starts paging from the first page.
        skip = 0;

        return inflateFragmentView(inflater, container, 2131493182);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progress = (ProgressBar) view.findViewById(R.id.progress);
        list = (RecyclerView) view.findViewById(R.id.list);
        noData = (LinearLayout) view.findViewById(R.id.no_data);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Init toolbar
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(2131755767));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        adapter = new ShareGroupAdapter(getActivity(), null, this, groupSelected);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);

        loadData();

        loadMoreView = new LoadMoreView(getActivity());
        setReyclerView(list);
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        skip = 0;
        hasMore = true;
        isRefreshed = false;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // Once a page is empty or a request fails, hasMore is false and scrolling loads nothing
        // more until a refresh.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    protected void loadData() {
        // Without a session no request is sent and super.loadData() is not called.
        if (VeldeRexApp.getInstance().getSession() == null) {
            return;
        }

        super.loadData();

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        // row is the page size and start the offset.
        params.put("row", 14);
        params.put("start", skip);
        // Captures the offset this request used, so onPostExecute can tell whether paging was
        // reset meanwhile.
        final int start = skip;

        VolleyRestClientUtils.get(getString(2131755053), TAG, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!isActivityActive()) return;

                // First page replaces the cached member groups
                if (skip == 0 && "000".equals(jsonObject.optString("status"))) {
                    // This delete runs only for a successful first page, so a failed one keeps
                    // the cached list.
                    VeldeRexApp.getInstance().getContentResolver().delete(Group.CONTENT_URI,
                            "is_member=?", new String[]{"1"});
                }

                try {
                    if ("000".equals(jsonObject.getString("status"))) {
                        // A missing "group" key yields an empty array and is treated as the end of
                        // the list.
                        final JSONArray jGroup = JSONUtils.getArray(jsonObject, "group", new JSONArray("[]"));

                        if (jGroup == null || jGroup.length() <= 0) {
                            hasMore = false;
                            loadFinished();

                            // An empty page inserts nothing, so the loader is restarted to
                            // re-query the rows now stored, which after the first-page delete may
                            // be none.
                            getLoaderManager().restartLoader(0, null, ShareGroupFragment.this);
                        } else {
                            // Parsing and the batch insert run off the main thread. skip and
                            // hasMore are updated on the main thread afterwards, unless paging
                            // restarted meanwhile.
                            new AsyncTask<Void, Void, Boolean>() {

                                private int count;

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // count is the number of rows parsed, and it advances skip
                                    // even when the batch insert fails.
                                    List<ContentValues> arrayList = Group.fromJSONArray(jGroup);
                                    count = arrayList.size();

                                    if (arrayList.size() > 0) {
                                        try {

                                            ArrayList<ContentProviderOperation> operation = new ArrayList<>();

                                            for (int i = 0; i < arrayList.size(); ++i) {
                                                operation.add(ContentProviderOperation
                                                        .newInsert(Group.CONTENT_URI)
                                                        .withValues(arrayList.get(i))
                                                        .build());
                                            }

                                            VeldeRexApp.getInstance().getContentResolver()
                                                    .applyBatch("com.velderex.mobile.contentprovider", operation);

                                            return true;
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } catch (OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    // A refresh during this request makes skip differ from start,
                                    // so the stale page leaves paging untouched. Example: a page
                                    // sent at 14 that returns 14 groups moves skip to 28 and keeps
                                    // hasMore true.
                                    if (skip == start) {
                                        hasMore = count > 0;

                                        // Both branches give the same result, since skip is 0 in
                                        // the first.
                                        if (skip == 0) {
                                            skip = count;
                                        } else {
                                            skip = skip + count;
                                        }
                                    }
                                    loadFinished();
                                }
                            }.execute();
                        }
                    } else {
                        // A status other than "000" shows an error and stops paging.
                        loadFailed(getFormattedString(2131755503, 2131755609));
                        hasMore = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFinished();
                }
            }

            @Override
            public void onJSONError(String message) {
                // A parse or transport failure also stops paging until a refresh.
                hasMore = false;
                loadFailed(getFormattedString(2131755503, 2131755609));
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                hasMore = false;
                loadFailed(getFormattedString(2131755503, 2131755609));
            }
        });
    }

    @Override
    protected void loadFinished() {
        super.loadFinished();
        isRefreshed = true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows whose is_member is "1", ordered by tablegroup._id ascending.
        return new CursorLoader(getActivity(), Group.CONTENT_URI, new String[]{"*"},
                "is_member=?", new String[]{"1"}, "tablegroup._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no rows the list is hidden, and switchView gets progress and noData in an order set
        // by isRefreshed.
        if (data.getCount() == 0) {
            list.setVisibility(View.GONE);
            if (isRefreshed) {
                switchView(progress, noData);
            } else {
                switchView(noData, progress);
            }
        } else {
            switchView(progress, list);
            noData.setVisibility(View.GONE);
        }
        // Every delivered cursor, empty or not, is handed to the adapter.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
