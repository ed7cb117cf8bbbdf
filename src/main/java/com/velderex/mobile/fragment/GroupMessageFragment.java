/*
 * Shows one group's chat messages from a local content provider and keeps that provider in sync
 * with the server. A CursorLoader queries the group's rows, and onLoadFinished swaps the cursor
 * into a reverse-layout list. loadData fetches pages of 15: a refresh replaces the group's cached
 * rows, while load-more appends to them. sendMessage first inserts a pending row under a temporary
 * id, then on the server's reply either replaces that row's values or marks it failed; retry and
 * delete wait for a confirmation dialog that reports back through a tag. While the fragment is
 * started, a priority broadcast receiver inserts pushed messages from other users of this group
 * and stops the broadcast from going further.
 */
package com.velderex.mobile.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.GroupMessageAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.GroupMessage;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.User;
import com.velderex.mobile.service.FirebaseNotificationListenerService;
import com.velderex.mobile.service.GroupMessageReceiver;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, as the adapter's retry, long-click and user-click listener, and
 * as the confirmation dialog's listener; the dialog tags 0 and 1 tell a resend apart from a
 * delete.
 */
public class GroupMessageFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, GroupMessageAdapter.GroupMessageListener, DialogFragmentConfirmation.ConfirmListener {

    private static final String TAG = "GroupMessageFragment";

    private GroupMessageAdapter groupMessageAdapter;
    private RecyclerView mListDetailMessage;
    /**
     * Read from the arguments in onCreateView and also copied into the receiver, which ignores
     * other groups' pushes.
     */
    private String groupId;
    /**
     * True when the newest message, list position 0, is in view or a message was just sent;
     * onLoadFinished then scrolls back to it.
     */
    private boolean scrollToFirst;
    /**
     * Paging cursor sent as "start": it is "" on refresh, and after each non-empty page it is that
     * page's last element's _id.
     */
    private String lastMsgId;
    /**
     * Written on the AsyncTask's background thread; it starts false, so load-more does nothing
     * until a page with rows has arrived.
     */
    private boolean hasMore;
    private NewMessageReceiver newMessageReceiver;
    /**
     * These four hold the tapped failed message from onRetryClicked until the user confirms, and
     * are cleared afterwards.
     */
    private String retriedId;
    private String retriedMsg;
    private String retriedStcId;
    private String retriedStcUrl;
    private String removedId;
    /**
     * Set on the first server response, so an empty local cache before then keeps the list showing
     * instead of the empty view.
     */
    private boolean dataRefreshed;
    private TextView emptyView;

    /**
     * The "groupid" key is read back in onCreateView, so the fragment must be built here; without
     * arguments getArguments() returns null and onCreateView fails.
     */
    public static GroupMessageFragment newInstance(String groupId) {
        Bundle args = new Bundle();
        args.putString("groupid", groupId);
        GroupMessageFragment frg = new GroupMessageFragment();
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment; its groupId stays "" until onCreateView fills it in.
        newMessageReceiver = new NewMessageReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groupId = getArguments().getString("groupid");
        newMessageReceiver.groupId = groupId;
        return inflateFragmentView(inflater, container, R.layout.group_message_detail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListDetailMessage = (RecyclerView) view.findViewById(R.id.list_detail_message);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        // The adapter starts with no cursor; the loader supplies one in onLoadFinished.
        groupMessageAdapter = new GroupMessageAdapter(getActivity(), null, 0, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout, position 0 sits at the bottom; the query sorts _id descending, so
        // the newest row lands there.
        linearLayoutManager.setReverseLayout(true);
        mListDetailMessage.setLayoutManager(linearLayoutManager);
        mListDetailMessage.setAdapter(groupMessageAdapter);

        loadMoreView = new LoadMoreView(getActivity());
        // Automatic refresh depends on the app-level check keyed by this class name, with 60000
        // passed as its threshold.
        if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName(), 60000)) {
            requestRefresh(false);
        }
        mListDetailMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The flag only changes once scrolling is idle or settling, not on every drag
                // step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                    // Being at position 0 means the user is at the newest message, so later cursor
                    // swaps keep them pinned there; any other position leaves the scroll where it
                    // is.
                    if (firstVisible == 0) {
                        scrollToFirst = true;
                    } else {
                        scrollToFirst = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
                super.onScrolled(recyclerView, dX, dY);
            }
        });
        // Hands the list to the base class for its own refresh and load-more handling.
        setReyclerView(mListDetailMessage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 starts here, after onCreateView has set groupId, which the query's selection
        // argument needs.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onRefreshed() {
        // With isRequestMore false and an empty start id, the next loadData deletes the group's
        // cached rows before inserting the first page.
        isRequestMore = false;
        lastMsgId = "";
        groupMessageAdapter.resetLastId();
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            IntentFilter filter = new IntentFilter(FirebaseNotificationListenerService.ACTION_GROUP_MSG_BROADCAST);
            filter.setPriority(10);// Make your broadcast receiver run first.
            // The receiver is only registered between onStart and onStop; a failed registration is
            // printed and otherwise ignored.
            getContext().registerReceiver(newMessageReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Paired with the onStart registration; an exception, for example when nothing was
            // registered, is only printed.
            getContext().unregisterReceiver(newMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener added in onViewCreated so it doesn't outlive the view.
        mListDetailMessage.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"*"};
        // Selects all columns for this group only, newest _id first, which matches the reverse
        // layout.
        return new CursorLoader(getActivity(), GroupMessage.CONTENT_URI, projection,
                "groupid=?", new String[]{groupId}, "group_message._id DESC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        groupMessageAdapter.swapCursor(data);
        if (scrollToFirst) {
            mListDetailMessage.scrollToPosition(0);
        }
        // The empty view shows only after a server response has arrived; any non-empty cursor
        // shows the list again.
        if (data.getCount() == 0) {
            if (dataRefreshed)
                switchView(mListDetailMessage, emptyView);
        } else {
            switchView(emptyView, mListDetailMessage);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

    }

    /**
     * A non-empty mlsId means a resend, so the existing row id is reused; otherwise a new local id
     * is built from the adapter's last id.
     */
    public void sendMessage(String message, String stcId, String stcUrl, String mlsId) {
        RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("message", message);
        if (stcId != null && !stcId.isEmpty())
            params.put("sticker_id", stcId);
        Session session = VeldeRexApp.getInstance().getSession();
        // mlsId is reassigned, so the response callbacks can't capture it; insertedId is the final
        // copy they use to find the row.
        final String insertedId;
        if (mlsId != null && !mlsId.isEmpty())
            mlsId = insertedId = mlsId;
        else {
            // derive a temporary local id from the newest message id
            String lastId = groupMessageAdapter.getLastId();
            // Example: last id "abc_4" gives "abc_5", and "abc" gives "abc_1". A leading "_" at
            // index 0 also takes the "_1" branch. If the text after the first "_" isn't an
            // integer, parseInt throws out of this method.
            if (lastId != null) {
                int sepIndex = lastId.indexOf("_");
                if (sepIndex > 0) {
                    int increasingNb = Integer.parseInt(lastId.substring(sepIndex + 1));
                    mlsId = insertedId = lastId.substring(0, sepIndex) + "_" + (increasingNb + 1);
                } else {
                    mlsId = insertedId = lastId + "_1";
                }
            } else mlsId = insertedId = "111111111111111111111111";
        }
        // The local timestamp is formatted in UTC as "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Set so that the loader refresh caused by the insert below scrolls to the new message.
        scrollToFirst = true;
        ContentValues values = new ContentValues();
        values.put("_id", mlsId);
        values.put("groupid", groupId);
        values.put("userid", session.getUserid());
        values.put("name", session.getName());
        values.put("username", session.getUsername());
        values.put("avatar", session.getAvatar());
        values.put("message", message);
        values.put("sid", stcId == null ? "" : stcId);
        values.put("file", stcUrl == null ? "" : stcUrl);
        values.put("time", f.format(new Date()));
        // "1" marks the row as pending; updateFailed sets "2", and on success the server's values
        // replace the row.
        values.put("sending", "1");
        // Inserted before the request so the message shows at once, whatever the network result.
        VeldeRexApp.getInstance().getContentResolver().insert(GroupMessage.CONTENT_URI, values);
        VolleyRestClientUtils.post(getString(R.string.url_post_message_stc), params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject body) {
                try {
                    String status = body.getString("status");
                    // "000" is the success status checked by each request in this class.
                    boolean isSuccess = "000".equals(status);
                    if (isSuccess) {
                        JSONObject grpMsgRes = body.getJSONObject("group_message");
                        ContentValues newValues = GroupMessage.fromJSONObject(grpMsgRes, groupId);
                        VeldeRexApp.getInstance().getContentResolver().update(GroupMessage.CONTENT_URI, newValues,
                                "_id=?",
                                new String[]{insertedId});
                    } else {
                        updateFailed();
                    }
                } catch (Exception e) {
                    // An exception here is only logged, so the row keeps its pending state.
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] responseBody) {
                Log.e(TAG, "Failed, code:" + statusCode);
                updateFailed();
            }

            @Override
            public void onJSONError(String error) {
                updateFailed();
            }

            // Marks only the temporary row as failed ("2"), so the adapter can offer a retry for
            // it.
            public void updateFailed() {
                ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                ContentValues newValues = new ContentValues();
                newValues.put("sending", "2");
                resolver.update(GroupMessage.CONTENT_URI, newValues, "_id=?",
                        new String[]{insertedId});
            }
        });
    }

    @Override
    protected void onLoadMore() {
        // start loading more
        if (hasMore) {
            // The request only goes out while the last page returned rows.
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    protected void loadData() {
        // The base class runs even when the group id is missing, which ends the method with no
        // request.
        super.loadData();
        if (groupId == null || groupId.isEmpty())
            return;
        RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("start", lastMsgId);
        // Asks for 15 rows per page.
        params.put("row", 15);
        VolleyRestClientUtils.get(getString(R.string.url_get_group_message), TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject body) {
                try {
                    // it means retrieving fragment data succeeded
                    dataRefreshed = true;
                    String status = body.getString("status");
                    if ("000".equals(status)) {
                        // The provider writes run off the main thread. The array is fetched when
                        // the task is built, so a missing "group_message" key is caught by the
                        // outer handler.
                        new AsyncTask<Void, Void, Boolean>() {
                            private JSONArray jsonArray = body.getJSONArray("group_message");

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    if (jsonArray != null && jsonArray.length() > 0) {

                                        // set last post id
                                        JSONObject lastPost = (JSONObject) jsonArray.get(jsonArray.length() - 1);
                                        // The last element's _id becomes the start for the next
                                        // load-more.
                                        lastMsgId = lastPost.getString("_id");
                                        List<ContentValues> posts = GroupMessage.fromJSONArray(jsonArray, groupId);
                                        if (posts.size() > 0) {
                                            VeldeRexApp app = VeldeRexApp.getInstance();
                                            ContentResolver resolver = app.getContentResolver();
                                            // Only a refresh clears the group's cached rows;
                                            // load-more appends to them.
                                            if (!isRequestMore)
                                                resolver.delete(GroupMessage.CONTENT_URI, "groupid=?", new String[]{groupId});
                                            resolver.bulkInsert(GroupMessage.CONTENT_URI,
                                                    posts.toArray(new ContentValues[]{new ContentValues()}));
                                        }
                                        // Any non-empty page sets it true, even one shorter than
                                        // 15, so paging ends only when a request returns no rows.
                                        hasMore = true;
                                    } else {
                                        hasMore = false;
                                    }
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // False only when the background work threw; both outcomes are
                                // reported on the main thread.
                                if (result) {
                                    loadSucceed();
                                } else {
                                    loadFailed(getFormattedString(R.string.text_error_retriving_data, R.string.text_feeds));
                                }
                            }
                        }.execute();
                    } else {
                        loadFailed(getFormattedString(R.string.text_error_retriving_data, R.string.text_feeds));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadFailed(getFormattedString(R.string.text_error_retriving_data, R.string.text_feeds));
                }
            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] responseBody) {
                loadFailed(getFormattedString(R.string.text_error_retriving_data, R.string.text_feeds));
            }

            @Override
            public void onJSONError(String error) {
                loadFailed(getFormattedString(R.string.text_error_retriving_data, R.string.text_feeds));
            }
        });
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.trackPage("Group Message");
        AnalyticsUtils.tagScreen(getActivity(), "Group Message");
        // The event is only sent when the host is that activity type; the page tracking above
        // always runs.
        if (getActivity() instanceof SingleFragmentToolbarActivity) {
            try {
                JSONObject screenEvent = new JSONObject();
                screenEvent.put("Screen Name", "Group Message");
                screenEvent.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", screenEvent, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void loadFailed(String errorMessage) {
        super.loadFailed(errorMessage);
    }

    @Override
    public void onRetryClicked(String id, String message, String stcId, String stcUrl) {
        retriedId = id;
        retriedMsg = message;
        retriedStcId = stcId;
        retriedStcUrl = stcUrl;
        // Tag 0 makes onConfirmedClicked resend the message.
        showConfirmDialog(R.string.text_resent, R.string.txt_resend_message_confirmation, 0, R.string.text_resent, R.string.text_ok, true);
    }

    @Override
    public void onLongClicked(String selectedId, String stickerId, String stickerUrl, String message) {
        removedId = selectedId;
        // Tag 1 makes onConfirmedClicked delete the stored id.
        showConfirmDialog(R.string.text_remove, R.string.txt_delete_confirmation, 1, R.string.text_remove, R.string.text_ok, true);
    }

    @Override
    public void onUserClicked(long id, String name, String imageUrl) {
        // Hosts that don't implement FeedCallback ignore the click; the user URI is the user
        // content URI with the id appended.
        if (getActivity() instanceof FeedCallback) {
            ((FeedCallback) getActivity()).onUserSelected(ContentUris.withAppendedId(User.CONTENT_URI, id), name, imageUrl);
        }
    }

    @Override
    public void onConfirmedClicked(int tag) {
        if (tag == 0) {
            // resent
            sendMessage(retriedMsg, retriedStcId, retriedStcUrl, retriedId);
            retriedId = null;
            retriedMsg = null;
            retriedStcId = null;
            retriedStcUrl = null;
        } else if (tag == 1) {
            // remove
            doDelete(removedId);
            removedId = null;
        }
    }


    /**
     * The local row is removed only after the server answers "000"; "050" shows a no-permission
     * toast, and any other status or error shows a failure toast.
     */
    private void doDelete(final String msgId) {
        RequestParams params = new RequestParams();
        params.put("gid", groupId);
        params.put("messageid", msgId);
        params.put("row", 15);
        // The lower-cased delete label fills the toast messages.
        final String actionName = getString(R.string.text_delete).toLowerCase();
        VolleyRestClientUtils.get(getString(R.string.url_delete_group_msg), TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject body) {
                try {
                    String status = body.getString("status");
                    if ("000".equals(status)) {
                        VeldeRexApp.getInstance().getContentResolver().delete(GroupMessage.CONTENT_URI,
                                "_id=?", new String[]{msgId});
                    } else if ("050".equals(status)) {
                        showToast(getString(R.string.text_invoke_action_no_auth, actionName), Toast.LENGTH_SHORT);
                    } else {
                        showToast(getString(R.string.text_failed_invoke_action, actionName), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                    showToast(getString(R.string.text_failed_invoke_action, actionName), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] responseBody) {
                showToast(getString(R.string.text_failed_invoke_action, actionName), Toast.LENGTH_SHORT);
            }

            @Override
            public void onJSONError(String error) {
                showToast(getString(R.string.text_failed_invoke_action, actionName), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onNotConfirmedClicked(int tag) {

    }

    /**
     * A static nested class, so it holds no reference to the fragment; its groupId defaults to "",
     * so nothing matches until it is set.
     */
    static class NewMessageReceiver extends BroadcastReceiver {
        protected String groupId = "";

        private NewMessageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(FirebaseNotificationListenerService.ACTION_GROUP_MSG_BROADCAST)) {
                    String msg = intent.getStringExtra(GroupMessageReceiver.KEY_MSG);
                    // The pushed payload is a JSON string; a missing extra or bad JSON ends in the
                    // catch below.
                    JSONObject jsnMsg = new JSONObject(msg);
                    JSONObject jsnGroupMsg = jsnMsg.getJSONObject("group");
                    // Pushes for other groups return without aborting, so other receivers still
                    // get them.
                    if (jsnGroupMsg == null || !groupId.equals(jsnGroupMsg.getString("_id")))
                        return;
                    JSONObject jsnFrmMsg = jsnMsg.getJSONObject("frm");
                    // The user's own messages are skipped here because sendMessage already
                    // inserted them, though the broadcast is still stopped.
                    if (jsnFrmMsg.getInt("userid") != VeldeRexApp.getInstance().getSession().getUserid()) {
                        // Copies the sender object under "from" before the conversion.
                        jsnMsg.put("from", jsnMsg.getJSONObject("frm"));
                        ContentValues newVal = GroupMessage.fromJSONObject(jsnMsg, jsnGroupMsg.getString("_id"));
                        VeldeRexApp.getInstance().getContentResolver().insert(GroupMessage.CONTENT_URI, newVal);
                    }
                    // Since the fragment registers with priority 10, aborting this ordered
                    // broadcast keeps lower-priority receivers from handling this group's message
                    // while the screen is started.
                    abortBroadcast();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
