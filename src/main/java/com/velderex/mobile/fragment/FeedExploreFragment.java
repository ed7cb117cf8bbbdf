/*
 * Shows an explore grid of media backed by a local content provider. loadData calls the explore
 * endpoint, turns the JSON array into ContentValues on an AsyncTask, and batch-inserts them into
 * ExploreFeed.CONTENT_URI, clearing the table first on the first page. A CursorLoader on that URI
 * delivers rows to FeedPopularAdapter through onLoadFinished. Paging state (paramStart, lastId) is
 * reset by onRefreshed and advanced by loadSucceed. Each request captures refreshGeneration and
 * drops its results if the value has changed by the time they arrive. Network failures add a
 * RetryView footer whose click reloads. The GoogleApiClient callbacks do nothing.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.FeedPopularAdapter;
import com.velderex.mobile.data.ExploreFeed;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.RetryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedExploreFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  private RecyclerView gridPopular;

  private ProgressBar progressBarMain;

  /**
   * Counts successful loads since the last refresh. Zero means the next written page replaces the
   * table instead of adding to it.
   */
  private int paramStart = 0;

  /**
   * Passed to Media.fromJSONArray and then set to the _id of the last converted row. Reset to 0 on
   * refresh.
   */
  private int lastId = 0;

  private FeedPopularAdapter popularAdapter;

  /**
   * Set once a load has written rows. Before that, an empty cursor swaps the grid for the progress
   * bar; after it, an empty cursor leaves the views as they are.
   */
  private boolean dataRefreshed;

  private RetryView retryView;


  public static FeedExploreFragment newInstance() {
    FeedExploreFragment fragment = new FeedExploreFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();

    publishScreenViewEvent();

    // An adapter marked stopped is cleared on resume and redrawn in full.
    if (popularAdapter.isStopped()) {
      popularAdapter.setStopped(false);
      popularAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    visibleThreshold = 0;
    return inflateFragmentView(inflater, container, R.layout.fragment_feed_explore);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    progressBarMain = (ProgressBar) view.findViewById(R.id.progress_bar);
    gridPopular = (RecyclerView) view.findViewById(R.id.grid_popular);
    gridPopular.setHasFixedSize(true);
    popularAdapter = new FeedPopularAdapter(getContext(), null, 0, this, 2131165429);
    popularAdapter.setShowRecommendLabel(false);
    gridPopular.setAdapter(popularAdapter);
    // Three columns. The span lookup widens rows of view types 111 and 222 to all three cells and
    // gives every other row one cell.
    GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        int spanSize = 1;
        // popularAdapter is null after onDestroyView, and then every position gets span 1. For
        // example, a row of type 222 gets spanSize 3 and fills the row.
        if(popularAdapter != null) {
          int viewType = popularAdapter.getItemViewType(position);
          // header and footer rows take the full width
          switch (viewType) {
            case 111:
              spanSize = 3;
              break;
            case 222:
              spanSize = 3;
              break;
          }
        }
        return spanSize;
      }
    });
    gridPopular.setLayoutManager(mLayoutManager);

    loadMoreView = new LoadMoreView(getActivity());

    retryView = new RetryView(getActivity());
    retryView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The footer is removed before reloading, so a second failure's addFooter does not stack a
        // second retry view.
        popularAdapter.removeFooter(retryView);
        loadData();
      }
    });

    // 1000 * 60 * 2 = 120000 ms. The refresh request is made only when isNeedRefresh approves this
    // class name with that two-minute window.
    if(VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName(), 1000 * 60 * 2)) {
      requestRefresh(false);
    }

    setReyclerView(gridPopular);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Loader id 0 builds the CursorLoader in onCreateLoader and reports to this fragment's
    // LoaderCallbacks.
    getLoaderManager().initLoader(0, null, this);

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      // Glide's in-memory image cache is dropped when the fragment stops. Errors are printed, not
      // thrown.
      Glide.get(getContext()).clearMemory();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Both this and onResume call publishScreenViewEvent. It tags only when the fragment is both
    // visible and resumed, so whichever of the two happens second sends the event.
    publishScreenViewEvent();
  }

  private void publishScreenViewEvent() {
    if (getUserVisibleHint() && isResumed()) {
      AnalyticsUtils.tagScreen(getActivity(), "Clustered Explore");
      AnalyticsUtils.trackPage("Clustered Explore");
    }
  }

  @Override
  protected void loadData() {
    super.loadData();

    RequestParams params = new RequestParams();
    // One third of the display width per cell (for example, 1080 / 3 = 360), or 160 while the
    // width is still 0.
    params.put("size", VeldeRexApp.sDisplayWidth == 0 ? 160 : VeldeRexApp.sDisplayWidth / 3);
    params.put("ncc", VeldeRexApp.getISO3Country());
    params.put("mcc", VeldeRexApp.sMCC);
    params.put("mnc", VeldeRexApp.sMNC);
    params.put("lat", String.valueOf(VeldeRexApp.getLastLat()));
    params.put("lon", String.valueOf(VeldeRexApp.getLastLon()));
    params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());

    //Logging user property
    VeldeRexApp.getInstance().getFirebaseAnalytics().setUserProperty("remote_config_exp", "explore_type_3");

    // Captured now and compared later, so a response from before a refresh cannot write into or
    // report on the refreshed list.
    final int generation = refreshGeneration;

    VolleyRestClientUtils.get(VeldeRexApp.getInstance().getString(R.string.url_explore), "FeedExploreFragment", params, true, true, true, new JsonHttpResponseHandler() {

      @Override
      public void onSuccess(JSONObject response) {
        try {
          String status = response.getString("status");
          if ("000".equals(status)) {
            final JSONArray populars = response.getJSONArray("explore");
            // An empty array is reported as a failed load with the empty-list message.
            if(populars != null && populars.length() > 0) {
              new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                  // The conversion and the database writes run off the main thread.
                  List<ContentValues> values = Media.fromJSONArray(populars, lastId, "", null);
                  if(values.size() > 0) {
                    // Checked before lastId or the table are touched, so stale rows are never
                    // written.
                    if (generation != refreshGeneration) {
                      // Returns null, and onPostExecute's matching generation check exits before
                      // the result is read.
                      return null;
                    }
                    lastId = values.get(values.size() - 1).getAsInteger("_id");
                    try {
                      ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                      Log.d("FeedExploreFragment", "paramStart:" + paramStart);
                      // First page after a refresh: old rows are deleted so the new page replaces
                      // them.
                      if(paramStart == 0) {
                        cr.delete(ExploreFeed.CONTENT_URI, null, null);
                      }
                      ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                      for(int i = 0; i < values.size(); i++) {
                        ContentProviderOperation.Builder builder =
                                ContentProviderOperation.newInsert(ExploreFeed.CONTENT_URI)
                                        .withValues(values.get(i));
                        operations.add(builder.build());
                      }
                      Log.d("FeedExploreFragment", "operations:" + operations.size());

                      // Every insert goes to the provider in a single batch call under this
                      // authority.
                      cr.applyBatch("com.velderex.mobile.contentprovider", operations);
                      return Boolean.TRUE;
                    } catch (RemoteException e) {
                      Log.e("FeedExploreFragment", "RemoteException:" + e.getMessage());
                    } catch (OperationApplicationException e) {
                      Log.e("FeedExploreFragment", "OperationApplicationException:" + e.getMessage());
                    } catch(Exception e) {
                      Log.e("FeedExploreFragment", "Exception:" + e.getMessage());
                    }
                    // Any exception during the writes ends as loadFailed(null).
                    return Boolean.FALSE;
                  }
                  // A response that converts to no rows still counts as success, and paramStart
                  // advances.
                  return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean refreshDataSucceed) {
                  if (generation != refreshGeneration) {
                    return;
                  }
                  if (refreshDataSucceed) {
                    Log.d("FeedExploreFragment", "Data refreshed, activity active:" + isActivityActive());
                    dataRefreshed = true;
                    // Goes through the override below, which increments paramStart.
                    loadSucceed();
                  } else {
                    loadFailed(null);
                  }
                }
              }.execute();
            } else {
              loadFailed(getFormattedString(R.string.messageFormatFailedLoadData, R.string.empty_list));
            }
          } else if ("006".equals(status)) {
            // Status "006" clears the stored session, opens AuthActivity and finishes this
            // activity.
            VeldeRexApp.getInstance().clearSession();
            Intent intent = new Intent(getActivity(), AuthActivity.class);
            startActivity(intent);
            getActivity().finish();
          } else {
            loadFailed(getFormattedString(R.string.messageFormatFailedLoadData, R.string.empty_list));
          }
        } catch(Exception ex) {
          loadFailed(getFormattedString(R.string.messageFormatFailedLoadData, R.string.empty_list));
        }
      }

      @Override
      public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] errorResponse) {
        loadFailed(getFormattedString(R.string.messageFormatFailedLoadData, R.string.refresh_list));
        // Only a network failure adds the retry footer. A JSON error shows the message without it.
        if(popularAdapter != null)
          popularAdapter.addFooter(retryView);
      }

      @Override
      public void onJSONError(String error) {
        loadFailed(getFormattedString(R.string.messageFormatFailedLoadData, R.string.refresh_list));
      }
    });
  }

  @Override
  protected void loadSucceed() {
    super.loadSucceed();
    // Runs after the superclass bookkeeping, so the next page no longer clears the table.
    paramStart++;
  }

  @Override
  protected void loadFailed(String error) {
    super.loadFailed(error);
  }

  @Override
  public void onConnected(Bundle bundle) {

  }

  @Override
  public void onConnectionSuspended(int i) {

  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // All columns, ordered by explore._id ascending, so rows appear in _id order.
    return new CursorLoader(getActivity(), ExploreFeed.CONTENT_URI, new String[]{"*"}, null, null, "explore._id ASC");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // A null cursor is ignored and the adapter keeps its current one.
    if (data != null) {
      if (data.getCount() == 0) {
        if (!dataRefreshed) {
          switchView(gridPopular, progressBarMain);
        }
      } else {
        switchView(progressBarMain, gridPopular);
      }
      popularAdapter.swapCursor(data);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  protected void onRefreshed() {
    super.onRefreshed();
    // Reset before loadData, so this request's result replaces the table and restarts the ids from
    // 0.
    paramStart = 0;
    lastId = 0;
    loadData();
  }

  @Override
  protected void onLoadMore() {
    // Removes a leftover retry footer before asking for the next page.
    if(popularAdapter.getItemCount() > 0) {
      popularAdapter.removeFooter(retryView);
    }
    super.onLoadMore();
    loadData();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    gridPopular.getRecycledViewPool().clear();
    // Once this is null, the span lookup falls back to span 1 for every position.
    popularAdapter = null;
    gridPopular = null;
  }
}
