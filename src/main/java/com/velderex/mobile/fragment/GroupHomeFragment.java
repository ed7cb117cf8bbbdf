/*
 * Shows the signed-in user's groups in a two-column grid. The grid has a header with a
 * create-group entry and empty-state art, and a footer with a horizontal strip of suggested groups
 * and a "see more" link. Network responses are never bound to the views directly. The paged group
 * request and the suggestion request write rows into the content provider, and two CursorLoaders
 * read those rows back and swap the cursors into their adapters. Paging state lives in skip and
 * hasMore. A refresh resets skip to zero so the next first page replaces every stored Group row,
 * and all group loading is skipped when there is no session.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.SearchActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.GroupHomeAdapter;
import com.velderex.mobile.adapter.GroupSuggestedAdapter;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.SearchGroup;
import com.velderex.mobile.utils.AnalyticsUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GroupHomeFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Tag is used both for logging and as the request tag passed to the REST client in loadData.
     */
    private final String TAG = "GroupHomeFragment";
    /**
     * Request code for the login round trip started by the create entry; onActivityResult replays
     * the create click when it returns RESULT_OK.
     */
    private final int REQ_LOGIN_HEADER = 11;
    private GroupHomeAdapter adapter;
    private GroupSuggestedAdapter adapterSuggested;
    private RecyclerView list;
    private View header;
    private LinearLayout headerCreate;
    private ImageView headerImageNoData;
    private TextView headerDescNoData;
    private View footer;
    private RecyclerView footerList;
    private TextView footerSeeMore;
    /**
     * Offset sent as "start" in the paged request; it grows by the number of rows inserted from
     * each page, so pages of 14 give 0, then 14, then 28.
     */
    private int skip = 0;
    /**
     * Gate for onLoadMore: cleared when a page is empty, fails or has a non-"000" status, and set
     * again whenever a page yields rows.
     */
    private boolean hasMore = true;
    private LoadMoreView loadMoreView;
    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on these to pick the query and the
     * adapter.
     */
    private final int LOAD_MYGROUP = 0;
    private final int LOAD_SUGGESTEDGROUP = 1;

    private GroupHomeAdapter.GroupClickedListener groupClickedListener;
    /**
     * Id of the group last opened with request code 99, kept until its result arrives so its
     * unread counters can be cleared.
     */
    private String viewedGroupId;
    /**
     * Value supplied through setFirstId; the create flow passes it minus one as the "id" extra.
     */
    private int firstId = 0;

    public GroupHomeFragment() {
        // The listener is built in the constructor so it exists before onViewCreated hands it to
        // the adapter. It records the group id first so that onActivityResult knows which row to
        // update when request 99 returns.
        groupClickedListener = new GroupHomeAdapter.GroupClickedListener() {
            @Override
            public void onGroupClicked(String groupId, String role, String groupType) {
                try {
                    viewedGroupId = groupId;
                    Intent intent = new Intent(getActivity(), SingleFragmentToolbarActivity.class);
                    intent.putExtra("uri", Group.CONTENT_URI);
                    intent.putExtra("groupid", groupId);
                    intent.putExtra("Role", role);
                    intent.putExtra("Group Type", groupType);
                    // Started for a result rather than with startActivity so that returning from
                    // the group screen reaches onActivityResult with request code 99.
                    startActivityForResult(
                            intent,
                            99);
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }
        };
    }

    public static GroupHomeFragment newInstance() {
        GroupHomeFragment fragment = new GroupHomeFragment();
        return fragment;
    }

    public void setFirstId(int id){
        firstId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, R.layout.list_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        list = (RecyclerView) view.findViewById(R.id.list);
        // Header and footer are inflated with no parent because the adapter hosts them as list
        // items rather than as children of the fragment layout.
        header = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_group_home, null);
        headerCreate = (LinearLayout) header.findViewById(R.id.create);
        headerImageNoData = (ImageView) header.findViewById(R.id.image);
        headerDescNoData = (TextView) header.findViewById(R.id.desc);

        footer = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_group_home, null);
        footerList = (RecyclerView) footer.findViewById(R.id.list);
        footerSeeMore = (TextView) footer.findViewById(R.id.seeMore);

        // Both adapters start with a null cursor; rows appear only after onLoadFinished swaps in
        // loader data.
        adapter = new GroupHomeAdapter(getActivity(), null, groupClickedListener, this);
        adapterSuggested = new GroupSuggestedAdapter(getActivity(), null);
        list.setAdapter(adapter);
        footerList.setAdapter(adapterSuggested);
        loadMoreView = new LoadMoreView(getActivity());
        // Registers the grid with the base class, which is assumed to drive the onRefreshed and
        // onLoadMore callbacks below.
        super.setReyclerView(list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null) {
                    // View types 111 and 222 span the full grid width
                    switch (adapter.getItemViewType(position)) {
                        // Ordinary group cells take one of the two spans, so two groups share each
                        // row.
                        default:
                            return 1;
                        case 111:
                            return 2;
                        case 222:
                            return 2;
                    }
                }
                // Fallback of one span while the adapter is not yet set.
                return 1;
            }
        });
        list.setLayoutManager(layoutManager);
        LinearLayoutManager footerLayoutManager = new LinearLayoutManager(getActivity());
        footerLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        footerList.setLayoutManager(footerLayoutManager);

        // Order matters: the load-more spinner is added as a footer before the suggestion footer,
        // so it sits directly under the last group and above the suggestions.
        adapter.addHeader(header);
        adapter.addFooter(loadMoreView);
        adapter.addFooter(footer);

        // The spinner stays hidden until onLoadMore shows it. Member groups are fetched only with
        // a session, but suggestions are fetched either way because that request treats session_id
        // as optional.
        loadMoreView.setVisibility(View.GONE);
        if (VeldeRexApp.getInstance().getSession() != null) {
            loadData();
        }
        loadSuggestedGroup();

        headerCreate.setOnClickListener(this);
        header.setOnClickListener(this);
        footerSeeMore.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The member-group loader is not started without a session, so a signed-out user sees only
        // the header and the suggestion footer.
        if (VeldeRexApp.getInstance().getSession() != null) {
            getLoaderManager().initLoader(LOAD_MYGROUP, null, this);
        }

        getLoaderManager().initLoader(LOAD_SUGGESTEDGROUP, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // LOAD_MYGROUP reads locally stored groups flagged is_member=1. Every other id falls
        // through to the suggestion query, which reads search rows flagged suggested=1; both are
        // ordered by insertion id.
        switch (id) {
            case LOAD_MYGROUP:
                return new CursorLoader(getActivity(),
                        Group.CONTENT_URI,
                        new String[]{"*"},
                        "is_member=?",
                        new String[]{"1"},
                        "tablegroup._id ASC");

            default:
            case LOAD_SUGGESTEDGROUP:
                return new CursorLoader(getActivity(),
                        SearchGroup.CONTENT_URI,
                        new String[]{"*"},
                        "suggested=?",
                        new String[]{"1"},
                        "searchgroup._id ASC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_MYGROUP:
                // Hiding the spinner here, rather than in the network callback, keeps it visible
                // until the newly inserted page has actually been read back into the grid.
                loadMoreView.setVisibility(View.GONE);
                // With zero member rows, the header switches to its empty-state image and
                // description; any row hides them.
                if (data.getCount() > 0) {
                    headerImageNoData.setVisibility(View.GONE);
                    headerDescNoData.setVisibility(View.GONE);
                } else {
                    headerImageNoData.setVisibility(View.VISIBLE);
                    headerDescNoData.setVisibility(View.VISIBLE);
                }
                data.getCount();
                adapter.swapCursor(data);
                break;

            default:
            case LOAD_SUGGESTEDGROUP:
                adapterSuggested.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics fires only when the page is both resumed and user-visible. Calling the check
        // from onResume and from setUserVisibleHint means whichever of the two happens last sends
        // the event.
        publishScreenViewEvent();

        try {
            JSONObject eventData = new JSONObject();
            eventData.put("Screen Name", "Group Page");
            eventData.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            // The extra screen event is sent only when the host is the main activity, since
            // trackEvent lives there.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).trackEvent("Screen", eventData, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        publishScreenViewEvent();
    }

    private void publishScreenViewEvent() {
        if (getUserVisibleHint() && isResumed()) {
            AnalyticsUtils.tagScreen(getActivity(), "Group Home");
            AnalyticsUtils.trackPage("Group Home");
        }
    }

    @Override
    protected void onRefreshed() {
        // Without a session there is nothing to reload, so only the refresh spinner is stopped.
        // With one, skip is reset to zero so the response wipes and rebuilds the stored list.
        if (VeldeRexApp.getInstance().getSession() != null) {
            super.onRefreshed();
            skip = 0;
            loadData();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onLoadMore() {
        // Further pages are requested only while hasMore is set; an empty or failed page blocks
        // load-more until a later page yields rows again.
        if (hasMore) {
            super.onLoadMore();
            loadMoreView.setVisibility(View.VISIBLE);
            loadData();
        }
    }

    @Override
    protected void loadData() {
        // Guarded here as well as by callers, because onLoadMore can call this without checking
        // the session.
        if (VeldeRexApp.getInstance().getSession() == null) {
            return;
        }

        super.loadData();
        final RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        // Each page asks for 14 rows starting at skip, the count of rows already inserted.
        params.put("row", 14);
        params.put("start", skip);

        VolleyRestClientUtils.get(getString(R.string.URL_GET_UNJOINED_GROUP), TAG, params, new JsonHttpResponseHandler() {

            @Override
            public void onJSONError(String responseString) {
                hasMore = false;
                loadMoreView.setVisibility(View.GONE);
                loadFailed(getFormattedString(R.string.error_layout, R.string.error_fail_load_server));
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The response is dropped if the host activity is no longer active, so nothing
                // touches views or the resolver after the screen goes away.
                if (!isActivityActive()) return;
                try {
                    // Status "000" marks success; any other status is shown as a load failure and
                    // stops paging.
                    if ("000".equals(response.getString("status"))) {
                        // On the first page every stored Group row is deleted before the new rows
                        // are inserted, so a refresh replaces the list instead of appending
                        // duplicates.
                        if (skip == 0) {
                            VeldeRexApp.getInstance().getContentResolver().delete(Group.CONTENT_URI, null, null);
                        }

                        // A missing "group" key yields an empty array, which takes the
                        // no-more-data branch below.
                        final JSONArray groups = JSONUtils.getArray(response, "group", new JSONArray("[]"));

                        if (groups != null && groups.length() > 0) {

                            // Parsing and the batch insert run off the main thread; the grid
                            // updates through the loader once the provider holds the new rows.
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    final List<ContentValues> values = Group.fromJSONArray(groups);
                                    if (values.size() > 0) {
                                        hasMore = true;
                                        ContentProviderOperation operation;
                                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                        try{
                                            // Skip is advanced before the batch is applied, so a
                                            // failed batch still moves the offset past these rows.
                                            if(skip == 0){
                                                skip = values.size();
                                            }else{
                                                skip += values.size();
                                            }
                                            for (int i =0; i<values.size();i++){
                                                operation = ContentProviderOperation.newInsert(Group.CONTENT_URI).withValues(values.get(i)).build();
                                                operations.add(operation);
                                            }
                                            // All rows of the page are inserted in one applyBatch
                                            // call against the provider authority. RemoteException
                                            // or OperationApplicationException falls through to
                                            // return false.
                                            VeldeRexApp.getInstance().getContentResolver().applyBatch("com.velderex.mobile.contentprovider", operations);
                                            return true;
                                        }catch(RemoteException e){
                                            e.printStackTrace();
                                        }catch(OperationApplicationException e){
                                            e.printStackTrace();
                                        }
                                    }else {
                                        hasMore = false;
                                    }
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    // On success the spinner stays up and is hidden in
                                    // onLoadFinished; on failure nothing new will be loaded, so it
                                    // is hidden here.
                                    if (!success) {
                                        loadMoreView.setVisibility(View.GONE);
                                    }
                                }
                            }.execute();

                        }else {
                            hasMore = false;
                            loadMoreView.setVisibility(View.GONE);
                        }
                    }else {
                        loadFailed(getFormattedString(R.string.error_layout, R.string.error_fail_load_server));
                        hasMore = false;
                        loadMoreView.setVisibility(View.GONE);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the base class is told the load ended even when the
                // response cannot be parsed.
                loadFinished();
            }

            @Override
            public void onFailure(String message, int error, Map<String, String> errorsResponse, byte[] responseBody) {
                hasMore = false;
                loadMoreView.setVisibility(View.GONE);
                loadFailed(getFormattedString(R.string.error_layout, R.string.error_fail_load_server));
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == headerCreate) {
            onHeaderCreateClick();
        }else if (view == footerSeeMore) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
        }
    }

    /**
     * Without a session the user is sent to login with REQ_LOGIN_HEADER. A successful login brings
     * control back here through onActivityResult, and the session is then present so the create
     * page opens.
     */
    private void onHeaderCreateClick() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_HEADER);
        }else {
            Intent i = new Intent(getContext(), SingleFragmentToolbarActivity.class);
            i.putExtra("targetPage", 2);
            i.putExtra("id", firstId-1);
            startActivity(i);
        }
    }

    /**
     * Suggestions always come from the first 20 results, so each call replaces the whole suggested
     * set rather than paging it.
     */
    protected void loadSuggestedGroup() {
        final RequestParams params = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        params.put("start", 0);
        params.put("row", 20);

        VolleyRestClientUtils.post(getString(R.string.URL_GET_GROUP_RECOMMENDATION), params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if ("000".equals(response.getString("status"))) {
                        final JSONArray groups = response.getJSONArray("group");
                        // The parsed rows are written off the main thread. When the list is empty
                        // nothing is written and the task still reports success.
                        if (groups != null) {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    List<ContentValues> list = SearchGroup.fromJSONArray(groups, "", "1");
                                    if (list.size() > 0) {
                                        try {
                                            // Old suggested rows are deleted just before the bulk
                                            // insert so the strip shows only the latest set; if
                                            // the activity is gone, the write is skipped but true
                                            // is still returned.
                                            if (list.size() > 0 && isActivityActive()) {
                                                ContentResolver resolver = getActivity().getContentResolver();
                                                resolver.delete(SearchGroup.CONTENT_URI, "suggested=?", new String[]{"1"});
                                                resolver.bulkInsert(SearchGroup.CONTENT_URI,
                                                        list.toArray(new ContentValues[]{new ContentValues()}));
                                            }
                                            return true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }else {
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean sucess) {
                                    // After a failed write, the suggestion loader is restarted so
                                    // the strip re-reads whatever rows the provider still holds.
                                    if (!sucess && isActivityActive()) {
                                        getLoaderManager().restartLoader(LOAD_SUGGESTEDGROUP, null, GroupHomeFragment.this);
                                    }
                                }
                            }.execute();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, int error, Map<String, String> errorsResponse, byte[] responseBody) {
                Log.e(TAG, "onFailure : " +message);
            }

            @Override
            public void onJSONError(String message) {
                Log.e(TAG, "onJSONError : " +message);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("HomeFragment", "onActivityResult:" + requestCode + ", viewedGroupId:" + viewedGroupId);
        // Only RESULT_OK results are handled here; every other result and request code is passed
        // to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_LOGIN_HEADER) {
                onHeaderCreateClick();
            }else if (requestCode == 99) {
                if (viewedGroupId != null) {
                    try {
                        // Returning from a viewed group zeroes its new_feeds and new_message
                        // counters in the stored row, then forgets the id so a later result cannot
                        // clear the same group again.
                        ContentValues values = new ContentValues();
                        values.put("new_feeds", "0");
                        values.put("new_message", "0");
                        VeldeRexApp.getInstance().getContentResolver().update(Group.CONTENT_URI,
                                values,
                                "groupid=?",
                                new String[]{viewedGroupId});

                        viewedGroupId = null;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception:" + e.getMessage());
                    }
                }
            }else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
