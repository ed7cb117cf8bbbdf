/*
 * Shows the members of one group from a local content provider table and keeps that table filled
 * from a paged server endpoint, with keyword search and member management. loadData fetches a page
 * of members, and a background task clears or appends rows in the table that the CursorLoader
 * queries; onLoadFinished then hands the cursor to the adapter and picks between list, progress
 * and empty text. Paging state (paramSkip, hasMore and the base class's isRequestMore) is shared
 * between the refresh, load-more and background-insert paths. Management runs in order:
 * onMoreClicked opens a dialog, its kick/promote/demote callback records selectedUid and asks for
 * confirmation, and onConfirmedClicked sends the action through doManage.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GroupMemberAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.GroupMember;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as loader callback, row click listener and confirmation listener at once, so the adapter
 * and both dialogs call back into this same instance.
 */
public class GroupMemberFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        GroupMemberAdapter.OnItemClickListener, DialogFragmentConfirmation.ConfirmListener {
    private ProgressBar progressBarMain;
    private TextView emptyView;
    private String groupId;
    /**
     * Offset sent as "start"; it is reset to 0 on a refresh and grows by the number of members
     * each page returns.
     */
    private int paramSkip;
    /**
     * Set true by any non-empty page and false by an empty one, so load-more stops only after a
     * request comes back with no members.
     */
    private boolean hasMore;
    /**
     * Tells onLoadFinished whether an empty cursor means "still waiting for the server" (show
     * progress) or "really no members" (show empty text).
     */
    private boolean dataRefreshed;
    private RecyclerView mListGroupMember;
    private GroupMemberAdapter groupMemberAdapter;
    /**
     * Carries the chosen user from the kick/promote/demote callback to onConfirmedClicked, because
     * the confirmation callback only receives an action code.
     */
    private long selectedUid;
    /**
     * User ids, as strings, that have a management request in flight; the adapter gets this same
     * set, so it sees changes after notifyDataSetChanged.
     */
    private Set<String> updatingIds;
    private SearchView mSearchView;
    /**
     * Null until the first search and "" after the search field is cleared; both are treated as
     * "no filter" in the loader and in loadData.
     */
    private String searchKeyword;
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Trimmed before sendKeyword applies its length rule, so "  ab " counts as two
            // characters and only shows the hint. Returning false lets the SearchView keep its
            // default submit handling.
            sendKeyword(query.trim());
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            try {
                // Fires only when a filter was active and the box becomes empty; typing or
                // deleting single characters otherwise does nothing.
                if (searchKeyword != null && searchKeyword.length() > 0 && newText.isEmpty()) {
                    searchKeyword = "";
                    // Re-queries only the local table with an empty filter; it does not fetch from
                    // the server again.
                    getLoaderManager().restartLoader(0, null, GroupMemberFragment.this);
                }
            } catch (Exception e) {
                Log.e(GroupMemberFragment.class.getSimpleName(), "Exception:" + e.getMessage());
            }
            return false;
        }
    };


    /**
     * Searches with the given keyword if it has at least three characters, otherwise shows a hint.
     *
     * @param keyword the search keyword
     */
    public void sendKeyword(String keyword) {
        if (keyword.length() >= 3) {
            searchKeyword = keyword;
            // onRefreshed fetches the first page from the server with the keyword, and
            // restartLoader applies the same keyword to the local query.
            onRefreshed();
            getLoaderManager().restartLoader(0, null, this);
        } else {
            // Keywords under three characters never reach searchKeyword, which keeps them out of
            // both the local filter and the "search" request parameter.
            showToast(getString(2131756033), Toast.LENGTH_SHORT);
        }
    }

    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackPage("Group Member");
        AnalyticsUtils.tagScreen(getActivity(), "Group Member");
    }

    /**
     * Stores the group id under "gid", the key that onCreateView reads.
     */
    public static GroupMemberFragment newInstance(String groupId) {
        final Bundle args = new Bundle();
        args.putString("gid", groupId);
        final GroupMemberFragment fragment = new GroupMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        try {
            groupId = getArguments().getString("groupid");
            // The set must exist before onViewCreated passes it to the adapter and before doManage
            // adds to it.
            updatingIds = new HashSet<String>();
            paramSkip = 0;
        } catch (Exception e) {
            Log.e(GroupMemberFragment.class.getSimpleName(), "Exception:" + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onViewCreated and before the loader is created, so the id is set when the
        // query and the requests use it.
        groupId = getArguments().getString("gid");
        return super.inflateFragmentView(inflater, container, 2131493032);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar acb = ((AppCompatActivity) getActivity()).getSupportActionBar();
        acb.setTitle(getResources().getString(2131755614));
        acb.setDisplayHomeAsUpEnabled(true);
        acb.setDisplayShowHomeEnabled(true);

        mListGroupMember = (RecyclerView) view.findViewById(R.id.listItemGroup);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarProfile);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        groupMemberAdapter = new GroupMemberAdapter(getActivity(), null, this, updatingIds);
        mListGroupMember.setAdapter(groupMemberAdapter);

        android.support.v7.widget.LinearLayoutManager linearLayoutManager = new android.support.v7.widget.LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(android.support.v7.widget.LinearLayoutManager.VERTICAL);
        linearLayoutManager.setStackFromEnd(false);
        mListGroupMember.setLayoutManager(linearLayoutManager);
        loadMoreView = new LoadMoreView(getActivity());
        // Asks the app, keyed by this class name with 120000 as its threshold, whether to fetch
        // again. If not, dataRefreshed is set so that an empty local table shows the empty text
        // instead of a progress bar that would never end.
        boolean isNeedRefresh = VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 120000);
        if (isNeedRefresh) {
            requestRefresh(false);
        } else {
            dataRefreshed = true;
        }
        setReyclerView(mListGroupMember);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131558413, menu);
        final MenuItem search = menu.findItem(R.id.menu_search);
        // The listener is attached here, so search works only after the options menu has been
        // created.
        mSearchView = (SearchView) MenuItemCompat.getActionView(search);
        mSearchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same id that the search code restarts, so those calls replace this
        // query instead of adding a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onRefreshed() {
        // Clearing isRequestMore makes the background task delete the group's old rows before
        // inserting, unless a keyword is active.
        isRequestMore = false;
        paramSkip = 0;
        loadData();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {"*"};
        // The keyword is wrapped for a substring match, for example "abc" becomes "%abc%" and no
        // keyword becomes "%%". It is passed as a bound argument, but any % or _ typed by the user
        // still acts as a LIKE wildcard.
        String keySearch = "%" + (searchKeyword == null ? "" : searchKeyword) + "%";
        // Rows with an empty role are left out, and the keyword may match either the display name
        // or the username.
        final String selection = "gid=? AND role!=\"\" AND (name LIKE ? OR username LIKE ?)";
        final String[] selectionArgs = new String[]{groupId, keySearch, keySearch};
        final String sortOrder = "group_member._id ASC";
        return new CursorLoader(getActivity(), GroupMember.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // For an empty cursor the progress bar shows until a load has finished, then the empty
        // text shows; a non-empty cursor always shows the list.
        if (cursor.getCount() == 0) {

            switchView(progressBarMain, mListGroupMember);
            //wait for list refreshed, show progress, if empty, show empty text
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
        // The adapter reads rows straight from this cursor, so the list changes whenever the
        // loader delivers a new one.
        groupMemberAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }

    /**
     * Requests 15 members starting at paramSkip; for example, after two full pages the third
     * request sends start=30.
     */
    protected void loadData() {
        super.loadData();
        final RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("start", paramSkip);
        params.put("row", 15);
        //send keyword
        if (searchKeyword != null) {
            // Same three-character minimum as sendKeyword, so a shorter stored keyword is simply
            // not sent.
            if (searchKeyword.length() >= 3) {
                params.put("search", searchKeyword);
            }
        }
        String url = getString(2131755055);
        VolleyRestClientUtils.get(url, GroupMemberFragment.class.getSimpleName(), params, true,
                true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                try {
                    final String status = jsonObject.getString("status");
                    // Only status "000" counts as success; any other status, or a missing field
                    // that throws, ends in loadFailed.
                    if ("000".equals(status)) {
                        final JSONArray jsonArray = jsonObject.getJSONArray("members");
                        // Deletes and inserts run off the main thread; onPostExecute returns to it
                        // to report the result.
                        AsyncTask<Void, Void, Boolean> task =
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        // Update the group member table
                                        try {
                                            ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                            // A fresh load without a keyword replaces the group's
                                            // rows, so members who left disappear. Load-more pages
                                            // and keyword searches only append rows, and the local
                                            // LIKE filter narrows what is shown.
                                            if (!isRequestMore && (searchKeyword == null || searchKeyword.isEmpty())) {
                                                cr.delete(GroupMember.CONTENT_URI, "gid=?", new String[]{groupId});
                                                paramSkip = 0;
                                            }

                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                hasMore = true;
                                                List<ContentValues> listGroupMember =
                                                        GroupMember.fromJSONArray(jsonArray, groupId);
                                                if (listGroupMember.size() > 0) {
                                                    // Advances by the raw array length, for example from
                                                    // 15 to 30 after a full page, even if fewer rows
                                                    // were converted.
                                                    paramSkip += jsonArray.length();
                                                    ArrayList<android.content.ContentProviderOperation> batchOperation
                                                            = new ArrayList<android.content.ContentProviderOperation>();
                                                    for (int i = 0, size = listGroupMember.size(); i < size; i++) {
                                                        final ContentProviderOperation.Builder builder =
                                                                ContentProviderOperation
                                                                        .newInsert(GroupMember.CONTENT_URI)
                                                                        .withValues(listGroupMember.get(i));
                                                        batchOperation.add(builder.build());
                                                    }
                                                    // All rows of the page go in one batch; an exception
                                                    // from it is caught below, returns false and leads
                                                    // to loadFailed.
                                                    cr.applyBatch("com.velderex.mobile.contentprovider", batchOperation);
                                                }
                                            } else {
                                                hasMore = false;
                                            }
                                            return true;
                                        } catch (Exception e) {
                                            Log.e(GroupMemberFragment.class.getSimpleName(), "RemoteException:" + e
                                                    .getMessage());
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        if (result) {
                                            loadSucceed();
                                        } else {
                                            loadFailed(getFormattedString(2131755503, 2131755738));
                                        }
                                    }
                                };
                        task.execute();
                    } else {
                        // The same error message is used for a bad status, a parse exception, a
                        // network failure and a JSON error.
                        loadFailed(getFormattedString(2131755503, 2131755738));
                    }

                } catch (Exception e) {
                    Log.e(GroupMemberFragment.class.getSimpleName(), "Exception:" + e.getMessage());
                    loadFailed(getFormattedString(2131755503, 2131755738));
                }
            }

            @Override
            public void onFailure(String result, int status, Map<String, String> headers, byte[] data) {
                loadFailed(getFormattedString(2131755503, 2131755738));
            }

            @Override
            public void onJSONError(String response) {
                loadFailed(getFormattedString(2131755503, 2131755738));
            }

        });
    }

    /**
     * Both outcomes set dataRefreshed, so an empty result after any finished load shows the empty
     * text instead of the progress bar.
     */
    protected void loadSucceed() {
        dataRefreshed = true;
        super.loadSucceed();
    }

    protected void loadFailed(String errorMessage) {
        dataRefreshed = true;
        super.loadFailed(errorMessage);
    }

    @Override
    protected void onLoadMore() {
        // Skips the request after an empty page; otherwise the base class is notified before the
        // next page is fetched at the current paramSkip.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    /**
     * Accept and decline confirmations do nothing here.
     */
    @Override
    public void onAccepted(long userId, String username) {
    }

    @Override
    public void onDeclined(long userId, String name) {
    }

    @Override
    public void onItemClick(long userId, String username, String name) {
        // Opens the user only when the host activity implements FeedCallback, passing a User
        // content URI built from the id.
        if (getActivity() instanceof FeedCallback) {
            Uri uri = ContentUris.withAppendedId(User.CONTENT_URI, userId);
            ((FeedCallback) getActivity()).onUserSelected(uri, name, username);
        }
    }

    @Override
    public void onMoreClicked(long userId, String username, int role, int canKick) {
        // Setting this fragment as target lets the dialog call back onKicked, onPromoted or
        // onDemoted.
        GroupMemberDialogFragment fragment = GroupMemberDialogFragment.newInstance(username, userId, role, canKick);
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), GroupMemberFragment.class.getSimpleName());
    }

    @Override
    public void onKicked(long uid, String name) {
        try {
            // The action code given to the dialog (2 here, 1 for promote, -1 for demote) is what
            // onConfirmedClicked maps back to a request; any exception while building the dialog
            // is swallowed.
            selectedUid = uid;
            String content = String.format(getString(2131755613), getString(2131755676)
                    .toLowerCase(), name);
            showConfirmDialog(getString(2131755676), content, 2, 2131755676, 2131755261, true
            );
        } catch (
                Exception e
                )

        {
        }
    }

    @Override
    public void onPromoted(long uid, String name) {
        try {
            // Code 1 is mapped to "promote" in onConfirmedClicked.
            selectedUid = uid;
            String content = String.format(getString(2131755613), getString(2131755954)
                    .toLowerCase(), name);
            showConfirmDialog(getString(2131755954), content, 1, 2131755954, 2131755261, true
            );
        } catch (
                Exception e
                )

        {
        }
    }

    @Override
    public void onDemoted(long uid, String name) {
        try {
            // Code -1 is mapped to "demote" in onConfirmedClicked.
            selectedUid = uid;
            String content = String.format(getString(2131755613), getString(2131755423)
                    .toLowerCase(), name);
            showConfirmDialog(getString(2131755423), content, -1, 2131755423, 2131755261, true
            );
        } catch (
                Exception e
                )

        {
        }
    }

    @Override
    public void onConfirmedClicked(int eActionButton) {
        // Any other code, including a cancel, sends nothing.
        if (eActionButton == 1) {
            doManage(selectedUid, "promote");
        } else if (eActionButton == -1) {
            doManage(selectedUid, "demote");
        } else if (eActionButton == 2) {
            doManage(selectedUid, "kick");
        }

    }

    @Override
    public void onNotConfirmedClicked(int eActionButton) {

    }

    /**
     * Sends one management action for one user and marks that user as busy until a response or
     * failure arrives, then updates or deletes the local row.
     */
    private void doManage(final long uid, final String action) {
        final RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("uid", uid);
        params.put("action", action);
        String actionLabel;
        // The label is used only in user messages; an unknown action falls back to the same label
        // as "accept".
        if (action.equals("accept")) {
            actionLabel = getString(2131755174);
        } else if (action.equals("decline")) {
            actionLabel = getString(2131755408);
        } else if (action.equals("promote")) {
            actionLabel = getString(2131755954);
        } else if (action.equals("demote")) {
            actionLabel = getString(2131755423);
        } else if (action.equals("kick")) {
            actionLabel = getString(2131755676);
        } else {
            actionLabel = getString(2131755174);
        }
        // updateLoadingIds adds the id again, which changes nothing in a set; its role here is to
        // refresh the adapter.
        updatingIds.add(String.valueOf(uid));
        updateLoadingIds(uid, true);
        // Built once before the request so that every failure path shows the same text.
        final String errorMessage = getString(2131755534, actionLabel.toLowerCase());
        String url = getString(2131755054);
        VolleyRestClientUtils.get(url, GroupMemberFragment.class.getSimpleName(), params, true, true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        try {
                            final String status = jsonObject.getString("status");
                            if ("000".equals(status)) {
                                ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                // A kick removes the member's row; other actions copy role, action
                                // and cankick from the response into that row.
                                if ("kick".equals(action)) {
                                    cr.delete(GroupMember.CONTENT_URI, "gid=?  AND  userid=?",
                                            new String[]{groupId, String.valueOf(uid)});
                                } else {
                                    try {
                                        final String role = jsonObject.getString("role");
                                        final String cankick = jsonObject.getString("cankick");
                                        final String act = jsonObject.getString("action");
                                        ContentValues cv = new ContentValues();
                                        cv.put("role", role);
                                        cv.put("action", act);
                                        cv.put("cankick", cankick);
                                        cr.update(GroupMember.CONTENT_URI, cv, "gid=?  AND  userid=?",
                                                new String[]{groupId, String.valueOf(uid)});
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else if ("050".equals(status)) {
                                showToast(getString(2131755798, actionLabel
                                        .toLowerCase()), Toast.LENGTH_SHORT
                                );
                            } else {
                                showToast(errorMessage, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            Log.e(GroupMemberFragment.class.getSimpleName(), "Exception:" + e.getMessage());
                            showToast(errorMessage, Toast.LENGTH_SHORT);
                        } finally {
                            // Runs on every onSuccess path, so a bad response can't leave a row
                            // showing as busy.
                            updateLoadingIds(uid, false);
                        }
                    }


                    @Override
                    public void onFailure(String result, int status, Map<String, String> headers, byte[] data) {
                        showToast(errorMessage, Toast.LENGTH_SHORT);
                        updateLoadingIds(uid, false);
                    }

                    @Override
                    public void onJSONError(String response) {
                        showToast(errorMessage, Toast.LENGTH_SHORT);
                        updateLoadingIds(uid, false);
                    }
                }
        );
    }

    /**
     * Ids are stored as strings to match how doManage adds them; notifyDataSetChanged redraws all
     * rows so the affected row's busy state updates.
     */
    private void updateLoadingIds(long uid, boolean isLoading) {
        if (isLoading) {
            updatingIds.add(String.valueOf(uid));
        } else {
            updatingIds.remove(String.valueOf(uid));
        }
        groupMemberAdapter.notifyDataSetChanged();
    }

}
