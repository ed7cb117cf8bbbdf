/*
 * Shows a list of trending hashtags that is backed by the Trending content provider. A
 * CursorLoader on Trending.CONTENT_URI feeds the adapter with the provider's rows. loadData
 * fetches pages of 27 items from the trending endpoint and writes them into that provider on a
 * background task. A refresh deletes the stored rows and resets the paging offset, while a
 * load-more appends and advances paramStart by the number of items received. Status "000" means
 * success, "006" clears the session and returns to AuthActivity, and any other outcome just ends
 * the load.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.FeedTrendingAdapter;
import com.velderex.mobile.data.Trending;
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

public class FeedTrendingFragment extends DefaultRecyclerFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, FeedTrendingAdapter.OnItemClickListener {
  private FeedTrendingAdapter adapter;
  /**
   * Set after the first successful store; while false, an empty cursor in onLoadFinished keeps
   * switching to the progress bar.
   */
  private boolean dataRefreshed;
  private ProgressBar progressBarMain;
  /**
   * Offset sent as "start": 0 on refresh, then the received count (e.g. 27), then grown by each
   * load-more page (27 + 27 = 54); it is written inside doInBackground.
   */
  private int paramStart;
  private RecyclerView recycler;

  public static FeedTrendingFragment newInstance() {
    return new FeedTrendingFragment();
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    visibleThreshold = 10;
    return inflateFragmentView(inflater, container, R.layout.fragment_trending_feed);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    recycler = (RecyclerView) view.findViewById(R.id.recycler);
    progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);

    // Starts with no cursor; rows only appear once onLoadFinished swaps one in.
    adapter = new FeedTrendingAdapter(getActivity(), null);
    adapter.setOnItemClickListener(this);
    loadMoreView = new LoadMoreView(getActivity());
    recycler.setAdapter(adapter);

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recycler.setLayoutManager(linearLayoutManager);

    // Uses this class name as the key, the same key setRefreshed receives after a successful
    // store, so a recently stored list is reused without a request.
    if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 90000)) {
      requestRefresh(false);
    }

    setReyclerView(recycler);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // Loader id 0 with this fragment as callbacks; it reads whatever the provider holds, whether
    // or not a refresh was started above.
    getLoaderManager().initLoader(0, null, this);
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();
    // Called from both onResume and setUserVisibleHint because either may happen last; the guard
    // inside sends the event only once both conditions hold.
    publishScreenViewEvent();
    try {
      JSONObject eventParams = new JSONObject();
      eventParams.put("Screen Name", "Trending Page");
      eventParams.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
      // The "Screen" event is only sent when hosted by MainActivity; other hosts get only the
      // AnalyticsUtils calls.
      if (getActivity() instanceof MainActivity)
        ((MainActivity) getActivity()).trackEvent("Screen", eventParams, null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    publishScreenViewEvent();
  }

  private void publishScreenViewEvent() {
    // Nothing is sent while the fragment is hidden or not resumed.
    if (getUserVisibleHint() && isResumed()) {
      AnalyticsUtils.tagScreen(getActivity(), "Trending Page");
      AnalyticsUtils.trackPage("com.velderex.mobile.Trending");
    }
  }

  @Override protected void loadData() {
    super.loadData();
    RequestParams params = new RequestParams();
    // Page request: "start" is the current offset, "row" the page size of 27, and "ncc" the ISO3
    // country code.
    params.put("start", paramStart);
    params.put("row", 27);
    params.put("ncc", VeldeRexApp.getISO3Country());
    VolleyRestClientUtils.get(getString(R.string.trendingurl), "FeedTrendingFragment", params, true, false,
        new JsonHttpResponseHandler() {
      // Both error paths end the load without touching stored rows or paramStart.
      @Override public void onJSONError(String response) {
        loadFinished();
      }

      @Override
      public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] body) {
        loadFinished();
      }

      @Override public void onSuccess(JSONObject response) {
        try {
          String respStatus = response.getString("status");
          if ("000".equals(respStatus)) {
            final JSONArray feeds = response.getJSONArray("trending");

            // An empty array ends the load without clearing stored rows, even on a refresh.
            if (feeds != null && feeds.length() > 0) {
              new AsyncTask<Void, Void, Boolean>() {
                @Override protected Boolean doInBackground(Void... params) {
                  // Parsing and provider writes run off the main thread; the list is used as
                  // ContentValues when inserted.
                  List userFeeds = Trending.fromJSONArray(feeds);
                  if (userFeeds.size() > 0) {
                    try {
                      ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                      // A refresh replaces everything and sets the offset to the page length,
                      // while a load-more keeps rows and adds to it.
                      if (!isRequestMore) {
                        contentResolver.delete(Trending.CONTENT_URI, null, null);
                        paramStart = feeds.length();
                      } else {
                        paramStart += feeds.length();
                      }
                      contentResolver.bulkInsert(Trending.CONTENT_URI,
                          (ContentValues[]) userFeeds.toArray(new ContentValues[]{new ContentValues()}));
                    } catch (Exception e) {
                      Log.e("FeedTrendingFragment", "Exception:" + e.getMessage());
                      // Any provider failure reports false, which routes to loadFailed instead of
                      // loadSucceed.
                      return false;
                    }

                    return true;
                  }
                  // An empty parse result still counts as success and marks the screen refreshed.
                  return true;
                }

                protected void onPostExecute(Boolean aBoolean) {
                  if (aBoolean) {
                    VeldeRexApp.getInstance().setRefreshed(FeedTrendingFragment.this.getClass().getName());
                    dataRefreshed = true;
                    loadSucceed();
                  } else {
                    loadFailed(null);
                  }
                }
              }.execute();
            }else{
              loadFinished();
            }
          } else if ("006".equals(respStatus)) {
            // session expired: clear it and go back to the login screen
            VeldeRexApp.getInstance().clearSession();
            // Finishing the host removes it from the back stack, so back does not return to this
            // screen after logging out.
            Intent intent = new Intent(getActivity(), AuthActivity.class);
            startActivity(intent);
            getActivity().finish();
          } else {
            loadFinished();
          }
        } catch (Exception e) {
          loadFinished();
        }
      }
    });
  }

  @Override protected void onRefreshed() {
    // The flag makes the success path delete old rows, and the offset restarts at 0 for the first
    // page.
    isRequestMore = false;
    paramStart = 0;
    loadData();
  }

  @Override protected void onLoadMore() {
    // Paging state comes from the base class; paramStart still holds the offset left by the last
    // successful page.
    super.onLoadMore();
    loadData();
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // All columns, with no filter or sort order, so rows come in the provider's default order.
    String[] projection = { "*" };
    return new CursorLoader(getActivity(), Trending.CONTENT_URI, projection, null, null,
        null);
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // An empty cursor changes views only before the first successful store; any rows switch to the
    // list.
    if (data.getCount() == 0) {
      if (!dataRefreshed){
        switchView(recycler, progressBarMain);
      }
    } else {
      switchView(progressBarMain, recycler);
    }
    adapter.swapCursor(data);
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {

  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // After this, adapter and recycler stay null until onViewCreated builds them again.
    recycler.getRecycledViewPool().clear();
    adapter = null;
    recycler = null;
  }

  @Override public void onItemClick(String hashtag) {
    Intent i = new Intent(getActivity(), SingleFragmentToolbarActivity.class);
    // For "#sunset" the extra is "sunset"; an empty hashtag would throw at substring(1).
    i.setData(Uri.parse("velderex://hashtag/"));
    // strip the leading '#'
    i.putExtra("hashtag", hashtag.substring(1));
    startActivity(i);
  }
}
