/*
 * Shows notifications in a vertical list, read from a content provider through two CursorLoaders.
 * One loader reads every notification. The other reads follow requests whose accept column is "-1"
 * and feeds a follow-request header in the adapter. loadData pages the server list by sending
 * "before" as the notifid of the last stored row, then a background task stores notifications and
 * follow requests, replacing both tables on a refresh and appending on load-more. Follow taps from
 * the adapter pass through onFollowClicked, a confirm dialog for unfollow only, and follow().
 * follow() calls Utils.updateFollow before the request and again with reversed values if it fails.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.NotificationActivitiesActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.adapter.NotificationAdapter;
import com.velderex.mobile.callback.NotificationCallback;
import com.velderex.mobile.data.Notification;
import com.velderex.mobile.data.RequestFollow;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the loader callbacks, the adapter's follow callback and the confirm-dialog listener.
 */
public class NotificationFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, NotificationCallback, DialogFragmentConfirmation.ConfirmListener {

    private RecyclerView mListNotification;
    private NotificationAdapter notificationAdapter;
    private Context mContext;
    private ProgressBar progressBarMain;
    /**
     * False until the refresh check in onViewCreated finds no refresh due, or until loadFinished
     * runs. It picks between a spinner and the mention text for an empty list.
     */
    private boolean dataRefreshed;
    private TextView txtMention;
    private String statusPrivate;
    private final String TAG = "NotificationFragment";
    /**
     * unFollow holds the action that follow() sends next, and follow() flips it after building the
     * request.
     */
    private boolean unFollow, hasMore = true;
    private long followingId;
    private final int REQ_LOGIN_FOLLOW = 10;
    /**
     * notifid of the last row stored. 0 asks for the first page.
     */
    private int lastId = 0;
    /**
     * The follow-request count from the last "000" response, shown in the header alongside the
     * newest request's avatar.
     */
    private String countRequestFollow;

    //Loader ID
    private final int LOAD_NOTIF = 0, LOAD_REQUEST_FOLLOW = 1;
    /**
     * Dialog type passed to showConfirmDialog and matched again in onConfirmedClicked.
     */
    private final int UNFOLLOW = 0;

    public static NotificationFragment newInstance() {

        Bundle bundle = new Bundle();
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        return inflateFragmentView(inflater, container, R.layout.fragment_notification);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListNotification =  (RecyclerView)view.findViewById(R.id.list_notification);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBar_main);
        txtMention = (TextView) view.findViewById(R.id.mention);
        txtMention.setText(getString(R.string.NOTIF_MENTION));

        // Optimization
        notificationAdapter = new NotificationAdapter(mContext, null, 0, this);
        mListNotification.setAdapter(notificationAdapter);
        LinearLayoutManager mLayoutNotification = new LinearLayoutManager(getActivity());
        mLayoutNotification.setOrientation(LinearLayoutManager.VERTICAL);
        mListNotification.setLayoutManager(mLayoutNotification);

        // Load more
        loadMoreView = new LoadMoreView(getActivity());

        // When no refresh is due, dataRefreshed is set at once, so an empty table shows the
        // mention text rather than a spinner.
        if (VeldeRexApp.getInstance().isNeedRefresh(NotificationFragment.this.getClass().getName(), 120000)) {
            requestRefresh(false);
        }else {
            dataRefreshed = true;
        }
        setReyclerView(mListNotification);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both loaders report to this fragment and are told apart by id in onLoadFinished.
        getLoaderManager().initLoader(LOAD_NOTIF, null, this);
        getLoaderManager().initLoader(LOAD_REQUEST_FOLLOW, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Notification Page");

        //Track screen event
        try {
            JSONObject params = new JSONObject();
            params.put("Screen Name", "Notification Page");
            params.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            // The screen event is sent only when the host is NotificationActivitiesActivity.
            if (getActivity() instanceof NotificationActivitiesActivity) {
                ((NotificationActivitiesActivity) getActivity()).trackEvent("Screen", params, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRefreshed() {
        // Resets paging so the next request has before=0 and the background task replaces both
        // tables.
        isRequestMore = false;
        lastId = 0;
        hasMore = true;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // hasMore turns false once a page converts to no rows. After that, load-more does nothing
        // until a refresh.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOAD_NOTIF:
                return new CursorLoader(getActivity(), Notification.CONTENT_URI, new String[]{"*"}, null/*selection*/,
                        null/*selectionArgs*/, "notification._id ASC");
            case LOAD_REQUEST_FOLLOW:
                // Only requests with accept "-1" are loaded, oldest _id first.
                return new CursorLoader(getActivity(), RequestFollow.CONTENT_URI, new String[]{"*"}, "accept=?",
                        new String[]{"-1"}, "requestfollow._id ASC");
            default:
                return null;

        }

    }

    @Override
    protected void loadFinished() {

        // Skipped when the activity is no longer active, so no views or adapter are touched after
        // it goes.
        if (!isActivityActive()) {
            return;
        }
        super.loadFinished();
        dataRefreshed = true;
        notificationAdapter.removeFooter(loadMoreView);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_NOTIF:
                // An empty table before any refresh finishes shows the spinner. After a refresh it
                // shows the mention text instead of the list.
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        txtMention.setVisibility(View.GONE);
                        switchView(mListNotification, progressBarMain);
                    } else {
                        progressBarMain.setVisibility(View.GONE);
                        switchView(mListNotification, txtMention);
                    }
                } else {
                    txtMention.setVisibility(View.GONE);
                    switchView(progressBarMain, mListNotification);
                }
                notificationAdapter.swapCursor(data);
                break;
            case LOAD_REQUEST_FOLLOW:
                if (data.getCount() > 0) {
                    // Rows are ordered by _id ascending, so the avatar comes from the row with the
                    // highest _id. The count shown comes from the server, not from the cursor.
                    data.moveToPosition(data.getCount() - 1);
                    notificationAdapter.updateRequestFollow(countRequestFollow, data.getString(data.getColumnIndexOrThrow("avatar")));
                } else {
                    // With no pending requests the header gets "0" and an empty avatar.
                    notificationAdapter.updateRequestFollow("0", "");
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Runs for either loader but always clears the notification adapter.
        notificationAdapter.swapCursor(null);
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("row", 10);
        // lastId is 0 for the first page. After a page whose last row has notifid 81, a load-more
        // sends before=81.
        params.put("before", lastId);
        VolleyRestClientUtils.get(getString(R.string.api_notification), TAG, params, true, false, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                // Responses that arrive after the activity is inactive are ignored, and so is
                // every callback below that carries this guard.
                if (!isActivityActive()) {
                    return;
                }
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        countRequestFollow = JSONUtils.getString(response, "follow_request_count", "");
                        final JSONArray notifications = response.getJSONArray("notif");
                        final String requestFollow = JSONUtils.getString(response, "follow_request", "[]");

                        //If the server returns "null" or nothing, use an empty array
                        final String jsonRequestFollow = requestFollow == null || requestFollow.isEmpty() || requestFollow.equals("null") ? "[]" : requestFollow;
                        final JSONArray arrRequestFollow = new JSONArray(jsonRequestFollow);

                        // Follow requests are stored only inside this branch, so a response with
                        // no notifications leaves the request table as it was.
                        if (notifications != null && notifications.length() > 0) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {

                                    List<ContentValues> arrCvNotif = Notification.fromJSONArray(notifications);

                                    ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();

                                    // lastId comes from the last converted row in server order. It
                                    // is updated only when rows exist and the activity is active.
                                    if (arrCvNotif.size() > 0 && isActivityActive()) {
                                        ContentValues cvLastItem = arrCvNotif.get(arrCvNotif.size() - 1);
                                        lastId = cvLastItem.getAsInteger("notifid");
                                        // On a refresh the old notifications are deleted just
                                        // before the new page is inserted. On load-more the page
                                        // is appended.
                                        if (!isRequestMore) {
                                            cr.delete(Notification.CONTENT_URI, null, null);
                                        }

                                        cr.bulkInsert(Notification.CONTENT_URI, arrCvNotif.toArray(new ContentValues[]{new ContentValues()}));

                                    } else {
                                        // An empty conversion, or an inactive activity, stops
                                        // further paging.
                                        hasMore = false;
                                    }
                                    // On a refresh the request table is emptied even when the
                                    // response holds no requests, so stale requests disappear.
                                    if (!isRequestMore) {
                                        cr.delete(RequestFollow.CONTENT_URI, null, null);
                                    }

                                    List<ContentValues> cvRequestFollows = RequestFollow.fromJSONArray(arrRequestFollow);
                                    if (cvRequestFollows.size() > 0 && isActivityActive()) {
                                        cr.bulkInsert(RequestFollow.CONTENT_URI, cvRequestFollows.toArray(new ContentValues[]{new ContentValues()}));
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if (!isActivityActive())
                                        return;

                                    loadFinished();
                                }

                            }.execute();

                        } else {
                            //No notifications, reload the notification list
                            loadFinished();
                            // Nothing was stored, so the notification loader is restarted to
                            // requery the table and rerun onLoadFinished.
                            getLoaderManager().restartLoader(LOAD_NOTIF, null, NotificationFragment.this);
                        }
                    } else {
                        // Statuses other than "000" store nothing and only end the loading state.
                        loadFinished();
                    }
                } catch (Exception e) {
                    // Any exception, including a missing "status" or "notif", also ends the
                    // loading state.
                    e.printStackTrace();
                    loadFinished();
                }
            }

            @Override
            public void onFailure(final String body, final int statusCode, final Map<String, String> headers, final byte[] error) {
                if (!isActivityActive()) {
                    return;
                }
                loadFinished();
            }

            @Override
            public void onJSONError(final String errorMessage) {
                if (!isActivityActive()) {
                    return;
                }
                loadFinished();
            }

        });
    }

    @Override
    public void onFollowClicked(long id, boolean isUnFollow, String status) {
        // Arguments are kept in fields because the confirm-dialog path calls follow() later
        // without them.
        followingId = id;
        unFollow = isUnFollow;
        statusPrivate = status;
        if (isUnFollow) {
            // Only an unfollow asks for confirmation. A follow is sent at once.
            showConfirmDialog(R.string.UNFOLLOW_CONFIRM, R.string.MESSAGE_NOT_SENT_ERROR, UNFOLLOW, R.string.UNFOLLOW_CONFIRM_BUTTON, R.string.button_cancel, true);
        } else {
            follow();
        }
    }

    @Override
    public void onNotConfirmedClicked(int type) {

    }

    @Override
    public void onConfirmedClicked(int type) {
        switch (type) {
            case UNFOLLOW:
                // A confirmed unfollow runs follow(), which reads unFollow from the stored field.
                follow();
                break;
        }
    }

    private void follow() {
        //Verify session
        if (VeldeRexApp.getInstance().getSession() == null) {
            // With no session the login page opens, and onActivityResult calls follow() again once
            // it returns RESULT_OK.
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_FOLLOW);
            return;
        }
        // Track event
        if (!unFollow) {
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Follow");
            params.put("Source", "Notification Page");
            params.put("Userid", String.valueOf(followingId));
            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        }


        final RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("followingid", followingId);
        // The request carries the action read before the flip below. For example, a follow tap
        // with unFollow false sends 0.
        params.put("unfollow", unFollow ? 1 : 0);
        // After the flip, unFollow describes the state the user will be in if the request
        // succeeds.
        if (unFollow) {
            unFollow = false;
        } else {
            unFollow = true;
            AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);

            //Track follow event
            try {
                JSONObject follow = new JSONObject();
                follow.put("UserID Followed", followingId);
                if (getActivity() instanceof SettingActivity) {
                    ((SettingActivity) getActivity()).trackEvent("Follow", follow, null);
                } else if (getActivity() instanceof NotificationActivitiesActivity) {
                    ((NotificationActivitiesActivity) getActivity()).trackEvent("Follow", follow, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Called before the request with the flipped flag. After a follow it receives "1".
        Utils.updateFollow(statusPrivate, "1", unFollow ? "1" : "0", String.valueOf(followingId));
        // A one-element array lets failedToFollow flip its own copy. The sent id and status are
        // snapshots, so later taps cannot change what a failure rolls back.
        final boolean[] finalUnFollow = {unFollow};
        final long sentFollowingId = followingId;
        final String sentStatusPrivate = statusPrivate;

        VolleyRestClientUtils.get(getString(R.string.api_follow),
                NotificationFragment.class.getName(), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        if (!isActivityActive()) {
                            return;
                        }
                        try {
                            String status = response.getString("status");
                            // Statuses other than "000" and "049" roll the change back. A
                            // JSONException only logs the error.
                            if (!"000".equals(status) && !"049".equals(status)) {
                                failedToFollow();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(final String body, final int statusCode, final Map<String, String> headers, final byte[] error) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedToFollow();
                    }

                    @Override
                    public void onJSONError(final String errorMessage) {
                        if (!isActivityActive()) {
                            return;
                        }
                        failedToFollow();
                    }

                    // A failed follow arrives with finalUnFollow[0] true: it shows the
                    // follow-failed toast, sets the copy to false, and calls updateFollow with "0"
                    // and "0" for the sent id.
                    private void failedToFollow() {
                        String toast;
                        if (finalUnFollow[0]) {
                            toast = getActivity().getResources().getString(R.string.toast_follow_failed);
                            finalUnFollow[0] = false;
                        } else {
                            toast = getActivity().getResources().getString(R.string.toast_unfollow_failed);
                            finalUnFollow[0] = true;
                        }
                        //Update database
                        Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
                        Utils.updateFollow(sentStatusPrivate, "0", finalUnFollow[0] ? "1" : "0", String.valueOf(sentFollowingId));
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login result retries follow() with the stored id, flag and status.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_LOGIN_FOLLOW:
                    follow();
                    break;
            }
        }
    }
}
