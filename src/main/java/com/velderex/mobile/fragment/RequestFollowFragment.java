/*
 * Shows the signed-in user's pending follow requests and lets them accept or reject each one, or
 * follow and unfollow the requester. Pages fetched from the server are written into the
 * RequestFollow content-provider table on a background task, and a CursorLoader on that table
 * feeds the adapter. The paging offset comes back from the loader: each delivered cursor's row
 * count becomes the next skip. Accept, reject and follow actions update local state before the
 * request is sent, and put it back when the server reports a failure.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.RequestFollowAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.callback.RequestFollowCallback;
import com.velderex.mobile.data.RequestFollow;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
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

/**
 * Acts as the callback for its loader, for its adapter's row buttons and for the unfollow
 * confirmation dialog, so all user actions come back to this class.
 */
public class RequestFollowFragment extends DefaultRecyclerFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RequestFollowCallback,
        DialogFragmentConfirmation.ConfirmListener {

    private RecyclerView recyclerView;

    private ProgressBar progressBarMain;

    private RequestFollowAdapter adapter;

    private final String TAG = "RequestFollowFragment";

    /**
     * Set true the first time an empty cursor arrives; after that, further empty cursors only hide
     * the progress bar instead of switching views again.
     */
    private boolean dataRefreshed;

    private Toolbar toolbar;

    /**
     * Row offset sent to the server. It is reset to 0 on refresh and overwritten with the row
     * count of every cursor the loader delivers.
     */
    private int skip = 0;

    /**
     * Cleared when the server returns an empty page, which stops onLoadMore from requesting
     * further pages; set again by any non-empty page and on each new view.
     */
    private boolean hasMore;

    /**
     * "1" asks the server to unfollow and "0" to follow; follow() sends this value and then flips
     * it in place.
     */
    private String unfollow;

    /**
     * Stored by onClickFollow together with the two fields around it, so follow() can still read
     * them after the confirmation dialog returns.
     */
    private String user_id;

    private String statusPrivate;

    /**
     * Request code handed to the confirmation dialog and matched in onConfirmedClicked.
     */
    private int UNFOLLOW = 0;

    public static RequestFollowFragment newInstance() {
        RequestFollowFragment fragment = new RequestFollowFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        visibleThreshold = 0;
        // Each newly created view starts out able to page, even if an earlier view had reached the
        // last page.
        hasMore = true;
        return inflateFragmentView(inflater, container,
                R.layout.fragment_default_recyclerview);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.mlstViewMain);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_bar);

        toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        // getSupportActionBar returns the toolbar-backed bar only because setSupportActionBar ran
        // first.
        actionBar.setTitle(getString(R.string.title_fragment_request_follow));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The adapter starts without a cursor; the loader supplies one through swapCursor. Passing
        // this fragment routes row clicks to onClickAccept, onClickReject, onClickProfile and
        // onClickFollow.
        adapter = new RequestFollowAdapter(getActivity(), null, this);
        recyclerView.setAdapter(adapter);

        loadMoreView = new LoadMoreView(getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        setReyclerView(recyclerView);

        // Starts the first network fetch from offset 0, while the loader shows whatever rows are
        // already stored.
        onRefreshed();

    }

    /**
     * Loader id 0 is the one onCreateLoader builds, so the stored table is shown whether or not
     * the network fetch succeeds.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Initialize cursor loader manager
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadData() {
        super.loadData();

        RequestParams params = new RequestParams();
        params.put("list",
                getResources().getString(R.string.request_follow));
        // A page of 15 rows starting at skip; after one full page has been stored, skip is 15 and
        // the next request asks for rows 15 onward.
        params.put("row", 15);
        params.put("skip", skip);
        params.put("session_id", VeldeRexApp.getInstance()
                .getSession().getSession());

        VolleyRestClientUtils.get(getString(R.string.get_follow_request_url),
                TAG, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The response can arrive after the fragment has left the screen; in that
                        // case nothing is stored and no load state changes.
                        if (!isActivityActive()) {
                            return;
                        }
                        try {
                            // Only "000" counts as success. A missing status defaults to "" and
                            // goes to loadFailed.
                            String status = JSONUtils.getString(jsonObject,
                                    "status", "");
                            if (status
                                    .equals("000")) {

                                // A missing list defaults to "[]", so it is handled like an empty
                                // page.
                                JSONArray results = new JSONArray(
                                        JSONUtils.getString(jsonObject,
                                                        "list",
                                                        "[]"));

                                if (results.length() > 0) {
                                    hasMore = true;
                                    // Parsed on the calling thread, so the background task only
                                    // does database work.
                                    final List<ContentValues> contentValuesList = RequestFollow.fromJSONArray(results);
                                    new AsyncTask<Void, Void, Boolean>() {

                                        @Override
                                        protected Boolean doInBackground(
                                                Void... params) {
                                            try {
                                                ContentResolver cr = VeldeRexApp
                                                        .getInstance()
                                                        .getContentResolver();

                                                    // On a refresh the table is emptied first, so it
                                                    // holds only the fresh first page; on load more, new
                                                    // rows are added after the existing ones.
                                                    if (!isRequestMore) {
                                                        cr.delete(RequestFollow.CONTENT_URI,
                                                                null, null);
                                                    }

                                                // All inserts go in one applyBatch call. Together
                                                // with the loader's _id ascending sort, this keeps
                                                // server order and places each new page below the
                                                // earlier ones.
                                                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                for (int i = 0; i < contentValuesList
                                                        .size(); i++) {
                                                    operations
                                                            .add(ContentProviderOperation
                                                                    .newInsert(
                                                                            RequestFollow.CONTENT_URI)
                                                                    .withValues(
                                                                            contentValuesList
                                                                                    .get(i)).build());
                                                }
                                                cr.applyBatch(
                                                        "com.velderex.mobile.contentprovider",
                                                        operations);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                                // A provider failure reports a load failure instead
                                                // of success.
                                                return false;
                                            } catch (OperationApplicationException e) {
                                                e.printStackTrace();
                                                return false;
                                            }
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(
                                                Boolean result) {
                                            // Runs on the main thread, so loadSucceed and
                                            // loadFailed can touch the views.
                                            if (result) {
                                                loadSucceed();
                                            } else {
                                                loadFailed(getFormattedString(R.string.display_problem_loading_data, R.string.try_again));
                                            }
                                        }

                                    }.execute();

                                } else {
                                    // An empty page ends paging. On a refresh it also means no
                                    // requests remain, so stale rows are cleared before the
                                    // failure message is shown.
                                    hasMore = false;
                                    if (!isRequestMore) {
                                        VeldeRexApp.getInstance().getContentResolver()
                                                .delete(RequestFollow.CONTENT_URI, null, null);
                                    }
                                    loadFailed(getFormattedString(R.string.display_problem_loading_data, R.string.try_again));
                                }

                            } else {
                                // Any status other than "000" is shown as the same load problem.
                                loadFailed(getFormattedString(R.string.display_problem_loading_data, R.string.try_again));
                            }
                        } catch (JSONException e) {
                            // A parse error is only logged; neither loadSucceed nor loadFailed is
                            // called on this path.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String responseString, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        if (!isActivityActive()) {
                            return;
                        }

                        loadFailed(getFormattedString(R.string.display_problem_loading_data, R.string.try_again));
                    }

                    @Override
                    public void onJSONError(String jsonString) {
                        if (!isActivityActive()) {
                            return;
                        }

                        loadFailed(getFormattedString(R.string.display_problem_loading_data, R.string.try_again));
                    }

                }

        );
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // Offset 0 makes loadData fetch the first page; the loader resets skip again once the
        // table changes.
        skip = 0;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // Once an empty page has been seen, load-more requests return here without calling
        // super.onLoadMore or loadData.
        if (!hasMore) {
            return;
        }
        super.onLoadMore();
        loadData();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every column, ordered by insertion id, so rows appear in the order the batches stored
        // them.
        return new CursorLoader(getActivity(), RequestFollow.CONTENT_URI,
                new String[]{"*"}, null, null,
                "requestfollow._id ASC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The next page's offset is the number of stored rows. For example, two stored pages of 15
        // give skip 30.
        skip = cursor.getCount();
        if (skip == 0) {
            if (!dataRefreshed) {
                // Called with the list first and the progress bar second, the reverse of the
                // non-empty branch below.
                switchView(recyclerView, progressBarMain);
                dataRefreshed = true;
            } else {
                progressBarMain.setVisibility(View.GONE);
            }
        } else {
            switchView(progressBarMain, recyclerView);
        }
        // Every delivered cursor, empty or not, replaces the adapter's current one.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pooled row views and Glide's in-memory image cache, and the nulled references
        // keep the destroyed views from being held.
        recyclerView.getRecycledViewPool().clear();
        Glide.get(getContext()).clearMemory();
        adapter = null;
        recyclerView = null;
    }

    @Override
    public void onClickAccept(String id, String name, String username,
                          String picture) {
        // "1" marks acceptance, and onClickReject sends "0"; both go through the same local update
        // and request.
        sendResponseFollow(id, name, username, picture, "1");
    }

    @Override
    public void onClickReject(String id, String name, String username,
                          String picture) {
        sendResponseFollow(id, name, username, picture, "0");
    }

    @Override
    public void onClickProfile(String name, String id, String picture) {
        // Does nothing unless the host activity implements FeedCallback. Long.valueOf throws
        // NumberFormatException if id is not numeric.
        if (getActivity() instanceof FeedCallback) {
            ((FeedCallback) getActivity()).onUserSelected(User.buildUri(Long
                    .valueOf(id)), name, picture);
        }
    }

    @Override
    public void onClickFollow(String unfollow, String user_id, String statusPrivate) {
        this.unfollow = unfollow;
        this.user_id = user_id;
        this.statusPrivate = statusPrivate;
        // An unfollow request needs confirmation first and reaches follow() through
        // onConfirmedClicked; a follow request runs at once.
        if (unfollow.equals("1")) {
            showConfirmDialog(R.string.ttl_confirm_dialog,
                    R.string.msg_dialog_unfollow, UNFOLLOW,
                    R.string.title_unfollow, R.string.cancel, true);
        } else {
            follow();
        }
    }

    private void follow() {

        // The analytics event is sent only for follow requests, before the request is built.
        if (unfollow.equals("0")) {
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Follow");
            params.put("Source", "Request Follow Page");
            params.put("Userid", user_id);

            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        }

        RequestParams params = new RequestParams();

        params.put("session_id", VeldeRexApp.getInstance()
                .getSession().getSession());
        params.put("followingid", user_id);
        // The server receives the requested action before the field is flipped below.
        params.put("unfollow", unfollow);

        // After the flip, the field holds the state the user should now be in: "0" after an
        // unfollow and "1" after a follow. That new state is passed to Utils.updateFollow before
        // the server answers.
        if (unfollow.equals("1")) {
            unfollow = "0";
        } else {
            unfollow = "1";
            AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);
            try {
                JSONObject propsMap = new JSONObject();
                propsMap.put("UserID Followed", user_id);

                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent(
                            "Follow", propsMap, null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Utils.updateFollow(statusPrivate, "1", unfollow, user_id);

        // Copied into finals so the handler sees this request's values, even if another tap
        // overwrites the fields before the response arrives.
        final String sentUnfollow = unfollow;
        final String sentUserId = user_id;
        final String sentStatusPrivate = statusPrivate;

        VolleyRestClientUtils.get(getString(R.string.following_user_url),
                NotificationFragment.class.getName(), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (!isActivityActive()) {
                            return;
                        }
                        try {
                            String status = jsonObject
                                    .getString("status");

                            // Both "000" and "049" are treated as success; any other status rolls
                            // back the local change.
                            if (!"000".equals(status) && !"049".equals(status)) {
                                failedToFollow();
                            }

                        } catch (JSONException e) {
                            // A response without a status is only logged, and the local change
                            // stays in place.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String responseString, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedToFollow();
                    }

                    @Override
                    public void onJSONError(String jsonString) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedToFollow();
                    }

                    // Undoes the early update. For example, a follow tap sends "0" and leaves
                    // sentUnfollow "1", so this shows the failed-follow message and restores "0"
                    // through Utils.updateFollow, with "0" as its second argument instead of the
                    // "1" used before the request.
                    private void failedToFollow() {

                        String message;
                        String restored;
                        if (sentUnfollow.equals("1")) {
                            message = getActivity().getResources()
                                    .getString(R.string.msg_failed_follow);
                            restored = "0";
                        } else {
                            message = getActivity().getResources().getString(
                                    R.string.msg_failed_unfollow);
                            restored = "1";
                        }

                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                                .show();

                        Utils.updateFollow(sentStatusPrivate, "0", restored, String.valueOf(sentUserId));
                    }
                });

    }

    private void sendResponseFollow(String userId, String name,
                                    String username, String picture, String accept) {

        RequestParams params = new RequestParams();

        params.put("session_id", VeldeRexApp.getInstance()
                .getSession().getSession());
        params.put("followerid", userId);
        params.put("accept", accept);

        // The row's accept column changes at once, before the server answers.
        ContentValues values = new ContentValues();
        values.put("accept", accept);

        VeldeRexApp
                .getInstance()
                .getContentResolver()
                .update(RequestFollow.CONTENT_URI, values, "user_id=" + userId,
                        null);

        VolleyRestClientUtils.get(getString(R.string.accept_reject_request),
                TAG, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (!isActivityActive()) {
                            return;
                        }

                        try {
                            String status = jsonObject
                                    .getString("status");
                            // Any status other than "000" sets accept to "-1" on that row.
                            if (!"000".equals(status)) {
                                ContentValues valueFail = new ContentValues();
                                valueFail.put("accept", "-1");

                                VeldeRexApp
                                        .getInstance()
                                        .getContentResolver()
                                        .update(RequestFollow.CONTENT_URI, valueFail, "user_id=" + userId,
                                                null);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String responseString, int statusCode,
                                          Map<String, String> headers, byte[] errorResponse) {
                        // This handler and onJSONError do not check isActivityActive; they use
                        // only the application's content resolver.
                        ContentValues valueFail = new ContentValues();
                        valueFail.put("accept", "-1");

                        VeldeRexApp
                                .getInstance()
                                .getContentResolver()
                                .update(RequestFollow.CONTENT_URI, valueFail, "user_id=" + userId,
                                        null);
                    }

                    @Override
                    public void onJSONError(String jsonString) {
                        ContentValues valueFail = new ContentValues();
                        valueFail.put("accept", "-1");

                        VeldeRexApp
                                .getInstance()
                                .getContentResolver()
                                .update(RequestFollow.CONTENT_URI, valueFail, "user_id=" + userId,
                                        null);
                    }

                });
    }


    @Override
    public void onConfirmedClicked(int code) {
        // Only the unfollow confirmation runs follow(), using the fields stored by the last
        // onClickFollow.
        if (code == UNFOLLOW) {
            follow();
        }

    }

    @Override
    public void onNotConfirmedClicked(int code) {
    }
}
