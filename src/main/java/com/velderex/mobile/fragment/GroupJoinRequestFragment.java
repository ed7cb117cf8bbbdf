/*
 * Shows a group's pending join requests and lets the viewer accept or decline them. Requests are
 * fetched from the server 15 at a time and written into the GroupMember content provider table on
 * a background task. A CursorLoader over that table feeds the adapter, so the list follows the
 * database rather than the raw response. Each loaded cursor's row count is written back to the
 * group row as its request count. Accept and decline send one request per user, and while it is
 * pending the user's id sits in a set shared with the adapter; declining first asks for
 * confirmation.
 */
package com.velderex.mobile.fragment;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GroupMemberAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.GroupMember;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupJoinRequestFragment extends DefaultRecyclerFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, GroupMemberAdapter.OnItemClickListener, DialogFragmentConfirmation.ConfirmListener {
    /**
     * Stores the group id under the "gid" key, which onCreateView reads back.
     */
    public static GroupJoinRequestFragment newInstance(String gId) {
        Bundle args = new Bundle();
        args.putString("gid", gId);
        GroupJoinRequestFragment frag = new GroupJoinRequestFragment();
        frag.setArguments(args);
        return frag;
    }

    private ProgressBar progressBarMain;
    private TextView emptyView;
    private GroupMemberAdapter groupMemberAdapter;
    /**
     * Offset of the next page: reset to zero on refresh and advanced after each non-empty
     * response.
     */
    private int paramSkip;
    private String groupId;
    private RecyclerView mListGroupMember;
    private int countRequest;
    /**
     * Set true by any non-empty page and false by an empty one, so one extra empty fetch ends
     * paging.
     */
    private boolean hasMore;
    /**
     * User ids, as strings, whose accept or decline request is in flight; the same set instance is
     * given to the adapter, which sees changes after notifyDataSetChanged.
     */
    private Set<String> updatingIds;
    /**
     * Holds the user chosen in onDeclined until the confirmation dialog reports back, because that
     * callback only receives a button id.
     */
    private long selectedUid;

    /**
     * Stays false until the first fetch finishes, whether it succeeds or fails, so onLoadFinished
     * can tell "nothing downloaded yet" from "no requests".
     */
    private boolean dataRefreshed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getString("groupid");
        // Created once per fragment instance, before the view and adapter that share it exist.
        updatingIds = new HashSet<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns groupId from "gid", the key newInstance writes, before the loader or the first
        // request uses it.
        groupId = getArguments().getString("gid");
        return inflateFragmentView(inflater, container, 2131493032);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(2131755669));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        mListGroupMember = (RecyclerView) view.findViewById(R.id.list_group_member);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(2131755790);
        // The adapter starts without a cursor; onLoadFinished supplies one through swapCursor.
        groupMemberAdapter = new GroupMemberAdapter(getActivity(), null, this, updatingIds);
        groupMemberAdapter.setApprovalMode(true);
        mListGroupMember.setAdapter(groupMemberAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListGroupMember.setLayoutManager(mLayoutManager);
        loadMoreView = new LoadMoreView(getActivity());
        requestRefresh(false);
        setReyclerView(mListGroupMember);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projects = new String[] {
                "*"
        };
        // Pending requests are this group's member rows whose role is an empty string, ordered by
        // _id, which is the order they were inserted.
        String selection = "gid=? AND role=\"\"";

        return new CursorLoader(getActivity(), GroupMember.CONTENT_URI, projects, selection, new String[] {
                groupId
        }, "group_member._id ASC");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader 0 queries the local table, so rows already stored can appear before the network
        // page arrives.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        new StringBuilder("dataCount:").append(data.getCount()).append(", dataRefreshed = ").append(dataRefreshed);

        countRequest = data.getCount();

        // With zero rows, the empty text stays hidden until a fetch has finished, since an empty
        // table may only mean nothing was downloaded yet.
        if (data.getCount() == 0) {
            switchView(progressBarMain, mListGroupMember);

            if (!dataRefreshed) {
                emptyView.setVisibility(View.GONE);
                switchView(mListGroupMember, progressBarMain);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                switchView(progressBarMain, mListGroupMember);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            switchView(progressBarMain, mListGroupMember);
        }

        groupMemberAdapter.swapCursor(data);
        // Runs on every load, including those after a batch insert or a deletion, keeping the
        // group's request_count equal to the rows shown.
        updateCountRequest(data.getCount());
    }

    /**
     * Updates only the Group row whose groupid column matches this fragment's group.
     */
    private void updateCountRequest(int count) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("request_count", count);
        contentResolver.update(Group.CONTENT_URI, values, "groupid=?", new String[] { groupId });
    }

    @Override
    protected void onRefreshed() {
        isRequestMore = false;
        paramSkip = 0;
        loadData();
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("start", paramSkip);
        // Fixed page size of 15; for example, after two full pages the start offset is 30.
        params.put("row", 15);

        VolleyRestClientUtils.get(getString(2131755059), "GroupMemberFragment", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String statusCode = response.getString("status");
                    if ("000".equals(statusCode)) {
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                try {
                                    JSONArray jGroupMember = response.getJSONArray("request");
                                    ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                    if (!isRequestMore) {
                                        cr.delete(GroupMember.CONTENT_URI, "gid=?",
                                                new String[] { groupId });
                                        paramSkip = 0;
                                    }
                                    if (jGroupMember != null && jGroupMember.length() > 0) {
                                        hasMore = true;
                                        List<ContentValues> listGroupMember = GroupMember.fromJSONArray(jGroupMember,
                                                groupId);

                                        if (listGroupMember.size() > 0) {
                                            // Advances by the JSON array length rather than the
                                            // parsed list size, so 15 items parsed into 14 rows
                                            // still move the offset by 15.
                                            paramSkip += jGroupMember.length();
                                            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                            for (int i = 0; i < listGroupMember.size(); i++) {
                                                operations.add(ContentProviderOperation
                                                        .newInsert(GroupMember.CONTENT_URI)
                                                        .withValues(listGroupMember.get(i))
                                                        .build()
                                                        );
                                            }
                                            cr.applyBatch("com.velderex.mobile.contentprovider", operations);
                                        }

                                    } else {
                                        hasMore = false;
                                    }
                                    return true;
                                } catch (Exception e) {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Runs on the main thread and reports to the base class; both
                                // outcomes also set dataRefreshed.
                                if (result) loadSucceed();
                                else loadFailed(getFormattedString(2131755503, 2131755669));
                            }

                        }.execute();
                    } else {
                        // Any status other than "000" counts as a failed load.
                        loadFailed(getFormattedString(2131755503, 2131755669));
                    }
                } catch (Exception e) {
                    Log.e("GroupMemberFragment", "Exception:" + e.getMessage());
                    loadFailed(getFormattedString(2131755503, 2131755669));
                }
            }

            @Override
            public void onFailure(String rawJsonData, int httpStatusCode, Map<String, String> headers, byte[] rawData) {
                loadFailed(getFormattedString(2131755503, 2131755669));
            }

            @Override
            public void onJSONError(String error) {
                loadFailed(getFormattedString(2131755503, 2131755669));
            }
        });
    }

    @Override
    protected void loadSucceed() {
        // Set on both outcomes so that later empty cursors show the empty text.
        dataRefreshed = true;
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String message) {
        dataRefreshed = true;
        super.loadFailed(message);
    }

    @Override
    protected void onLoadMore() {
        // After an empty page, reaching the list end fetches nothing until a later response is
        // non-empty.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public void onItemClick(long userId, String name, String facebookId) {
        // Opening the profile needs a host activity that implements FeedCallback; otherwise the
        // tap is ignored.
        if (getActivity() instanceof FeedCallback) {
            ((FeedCallback) getActivity()).onUserSelected(ContentUris.withAppendedId(User.CONTENT_URI, userId), facebookId, name);
        }
    }

    /**
     * Promote, demote, kick and the more menu have no effect on this screen.
     */
    @Override
    public void onPromoted(long userId, String name) {

    }

    @Override
    public void onDemoted(long userId, String name) {

    }

    @Override
    public void onKicked(long userId, String name) {

    }

    @Override
    public void onAccepted(final long uid, String name) {
        // Accept is sent at once, with no confirmation step.
        doManage(uid, "accept");
    }

    @Override
    public void onDeclined(long uid, String name) {
        try {
            selectedUid = uid;
            String prompt = String.format(getString(2131755613), getString(2131755408).toLowerCase(),
                    name);
            showConfirmDialog(getString(2131755408), prompt, Dialog.BUTTON_POSITIVE, 2131755408,
                    2131755261, true);
        } catch (Exception e) {
            new StringBuilder("Exception:").append(e.getMessage());
        }
    }

    /**
     * Marks the user busy and sends gid, uid and action. On status "000" it deletes that user's
     * member row, and the loader then drops it from the list. "050" and other statuses show
     * different failure texts built from the lowercased action label.
     */
    private void doManage(final long uid, final String action) {
        final int label;
        // "accept" gets its own label; "decline" and any other action share one label.
        if (action.equals("accept")) label = 2131755174;
        else if (action.equals("decline")) label = 2131755408;
        else label = 2131755408;

        RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("uid", uid);
        params.put("action", action);

        // Added before sending, so the adapter can show the row as busy straight away.
        updateLoadingIds(uid, true);
        final String msgText = getString(label).toLowerCase();
        VolleyRestClientUtils.get(getString(2131755054), "GroupMemberFragment", params, true, true,
                new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String statusCode = response.getString("status");
                    if ("000".equals(statusCode)) {
                        ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                        contentResolver.delete(GroupMember.CONTENT_URI,
                                "gid=? AND userid=?",
                                        new String[] { groupId, String.valueOf(uid) });
                    } else if ("050".equals(statusCode)) {
                        loadFailed(getString(2131755798, msgText));
                        updateLoadingIds(uid, false);
                    } else {
                        loadFailed(getString(2131755534, msgText));
                        updateLoadingIds(uid, false);
                    }
                } catch (Exception e) {
                    Log.e("GroupMemberFragment", "Exception:" + e.getMessage());
                    loadFailed(getString(2131755534, msgText));
                    updateLoadingIds(uid, false);
                } finally {
                    // Clears the busy mark on every success path, including after the row was
                    // deleted.
                    updateLoadingIds(uid, false);
                }
            }

            @Override
            public void onFailure(String rawHttpResponse, int httpStatusCode, Map<String, String> responseHeaders,
                    byte[] rawResponseBody) {
                loadFailed(getString(2131755534, msgText));
                updateLoadingIds(uid, false);
            }

            @Override
            public void onJSONError(String message) {
                loadFailed(getString(2131755534, msgText));
                updateLoadingIds(uid, false);
            }
        });
    }

    /**
     * Ids are stored as strings; removing an id that is absent changes nothing; every call redraws
     * the whole list.
     */
    private void updateLoadingIds(long id, boolean isAdd) {
        if (isAdd) updatingIds.add(String.valueOf(id));
        else updatingIds.remove(String.valueOf(id));
        groupMemberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMoreClicked(long uid, String name, int role, int canKick) {

    }

    @Override
    public void onConfirmedClicked(int confirmationId) {
        // Only the positive button declines; selectedUid still holds the user picked in
        // onDeclined.
        if (confirmationId == Dialog.BUTTON_POSITIVE) {
            doManage(selectedUid, "decline");
        }
    }

    @Override
    public void onNotConfirmedClicked(int confirmationId) {
    }

}
