/*
 * Lists following-activity entries stored in the FollowingActivities content provider, read by a
 * CursorLoader ordered by _id ascending. loadData sends the session id to the activities endpoint.
 * On status "000" with a non-empty "data" array, a background task deletes the stored rows unless
 * loading more, then bulk-inserts the new ones. Ending paths reach the overridden loadFinished,
 * which marks the data refreshed, removes the load-more footer and restarts the loader so the list
 * re-queries. Each response callback returns early once isActivityActive is false.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.NotificationActivitiesActivity;
import com.velderex.mobile.adapter.FollowingActivitiesAdapter;
import com.velderex.mobile.data.FollowingActivities;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link FollowingActivitiesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FollowingActivitiesFragment extends DefaultRecyclerFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Also used as the request tag passed to VolleyRestClientUtils.
   */
  private final String TAG = "FolActFragment";
  /**
   * False only while the first refresh is pending; it decides whether an empty cursor shows the
   * progress bar or the empty message.
   */
  private boolean dataRefreshed;
  private Context mContext;
  private TextView txtMention;
  private RecyclerView mListActivities;
  private FollowingActivitiesAdapter followingActivitiesAdapter;

  private boolean dataEmpty = false;

  private ProgressBar progressBarMain;

  public FollowingActivitiesFragment() {

  }

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of fragment FollowingActivitiesFragment.
   */
  public static FollowingActivitiesFragment newInstance() {
    FollowingActivitiesFragment fragment = new FollowingActivitiesFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContext = getActivity();
    return inflateFragmentView(inflater, container, R.layout.fragment_following_activities);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    mListActivities = (RecyclerView) view.findViewById(R.id.recycler);
    progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
    txtMention = (TextView) view.findViewById(R.id.txt_mention);

    followingActivitiesAdapter = new FollowingActivitiesAdapter(mContext, null, 0);
    mListActivities.setAdapter(followingActivitiesAdapter);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mListActivities.setLayoutManager(linearLayoutManager);

    loadMoreView = new LoadMoreView(getActivity());

    // When stored data is recent enough no request is made, so the flag is set at once and an
    // empty list shows txtMention instead of a spinner.
    if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 120000)) {
      requestRefresh(false);
    } else {
      dataRefreshed = true;
    }

    setReyclerView(mListActivities);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    getLoaderManager().initLoader(0, null, this);
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();
    AnalyticsUtils.tagScreen(getActivity(), "Following Activities Page");
    try {
      JSONObject eventParams = new JSONObject();
      eventParams.put("Screen Name", "Following Activities Page");
      eventParams.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

      if (getActivity() instanceof NotificationActivitiesActivity)
        ((NotificationActivitiesActivity) getActivity()).trackEvent("Screen", eventParams, null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Ordered by the table's _id ascending.
    return new CursorLoader(getActivity(),
        FollowingActivities.CONTENT_URI,
        new String[] {"*"},
        null,
        null,
        "followingactivities._id ASC");
  }

  @Override protected void onRefreshed() {
    // Clearing the flag makes the success path delete stored rows before inserting.
    isRequestMore = false;
    loadData();
  }

  /**
   * Left empty with no super call, so reaching the end of the list starts no request from here.
   */
  @Override protected void onLoadMore() {
  }

  @Override protected void loadFinished() {
    // Skipped once the activity is gone, since the adapter and loader manager would be touched
    // after teardown.
    if (isActivityActive()) {
      super.loadFinished();
      dataRefreshed = true;
      followingActivitiesAdapter.removeFooter(loadMoreView);
      // Re-querying shows the inserted rows and re-evaluates the empty case now that dataRefreshed
      // is true.
      getLoaderManager().restartLoader(0, null, this);
    }
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Three outcomes: empty before the first refresh shows the progress bar, empty afterwards
    // shows txtMention, and any rows show the list.
    if (data.getCount() == 0) {
      if (!dataRefreshed) {
        txtMention.setVisibility(View.GONE);
        switchView(mListActivities, progressBarMain);
      } else {
        progressBarMain.setVisibility(View.GONE);
        switchView(mListActivities, txtMention);
      }
    } else {
      txtMention.setVisibility(View.GONE);
      switchView(progressBarMain, mListActivities);
    }
    followingActivitiesAdapter.swapCursor(data);
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override protected void loadData() {
    super.loadData();
    RequestParams params = new RequestParams();
    // The session id identifies the user; this class sends no paging parameters.
    params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());

    VolleyRestClientUtils.get(getString(R.string.activitiesurl), TAG, params, true, false,
        new JsonHttpResponseHandler() {
      @Override public void onJSONError(final String response) {
        // Callbacks can arrive after the host is gone; returning early avoids using a null
        // activity.
        if (!isActivityActive())
          return;

        loadFinished();
      }

      @Override
      public void onFailure(final String response, int statusCode, Map<String, String> headers, byte[] body) {
        if (!isActivityActive())
          return;

        loadFinished();
      }

      @Override public void onSuccess(JSONObject response) {
        if (!isActivityActive())
          return;

        try {
          String respStatus = response.getString("status");
          if ("000".equals(respStatus)) {
            final JSONArray jsonArray = response.getJSONArray("data");

            if (jsonArray != null && jsonArray.length() > 0) {
              new AsyncTask<Void, Void, Void>() {

                @Override protected Void doInBackground(Void... params) {
                  List feeds = FollowingActivities.fromJSONArray(jsonArray);

                  if (feeds.size() > 0) {
                    // Checked again because getActivity() is needed next and the host may have
                    // gone during parsing.
                    if (!isActivityActive())
                      return null;

                    ContentResolver contentResolver = getActivity().getContentResolver();
                    // Only a non-load-more request clears old entries, so a refresh replaces the
                    // list.
                    if (!isRequestMore) {
                      contentResolver.delete(FollowingActivities.CONTENT_URI, null, null);
                    }
                    contentResolver.bulkInsert(FollowingActivities.CONTENT_URI, (ContentValues[]) feeds.toArray(
                        new ContentValues[] {new ContentValues()}));
                  }
                  return null;
                }

                @Override protected void onPostExecute(Void aVoid) {
                  if (!isActivityActive())
                    return;

                  loadFinished();
                }
              }.execute();
            } else {
              if (!"049".equals(respStatus)){
                loadFinished();
              }
            }
          } else {
            loadFinished();
          }
        } catch (Exception e) {
          // A missing "status" or "data" key throws here, and the load still ends so the spinner
          // does not stay.
          Log.e("", "Exception:" + e.getMessage());
          loadFinished();
        }
      }
    });
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // After this, the list and adapter stay null until onViewCreated runs again.
    mListActivities.getRecycledViewPool().clear();
    followingActivitiesAdapter = null;
    mListActivities = null;
  }
}
