/*
 * Shows a two-column, paged grid of stories for one category, using a remote feed kept in a local
 * content provider. loadData asks for 16 items at the current skip offset. A background task then
 * writes them to Story.CONTENT_URI in one batch, after deleting the category's cached rows when
 * the page is the first. A CursorLoader filtered by catid reads those rows back into the adapter.
 * skip and lastId carry paging state between requests, and dataRefreshed tells onLoadFinished
 * whether an empty cursor means "still loading" or "no stories".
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.FeedStoryAdapter;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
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

public class FeedStoryCategoryFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private int catId;
    private String name;
    private Toolbar toolbar;

    private TextView message;
    private ProgressBar progressBarMain;
    private RecyclerView listContent;

    private FeedStoryAdapter adapter;

    public FeedStoryCategoryFragment() {
    }

    /**
     * The keys "id" and "name" written here are read back in onCreateView, so a rename must change
     * both places.
     */
    public static FeedStoryCategoryFragment newInstance(int catId, String catName) {
        FeedStoryCategoryFragment fragment = new FeedStoryCategoryFragment();
        Bundle args = new Bundle();
        args.putInt("id", catId);
        args.putString("name", catName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 0;
        // catId and name are read before the view exists, so onViewCreated can set the title and
        // start loadData with the category already known.
        catId = getArguments().getInt("id");
        name = getArguments().getString("name");
        return inflateFragmentView(inflater, container, R.layout.fragment_story_detail);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Story Category Page");
        try {
            JSONObject object = new JSONObject();
            object.put("Screen Name", "Story Category Page");
            object.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SingleFragmentToolbarActivity)
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", object, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        // Pull-to-refresh is turned off for this screen; further pages come through onLoadMore.
        mSwipeRefreshLayout.setEnabled(false);
        message = (TextView) v
                .findViewById(R.id.message);
        progressBarMain = (ProgressBar) v
                .findViewById(R.id.progressBarMain);
        listContent = (RecyclerView) v.findViewById(R.id.listContent);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        listContent.setHasFixedSize(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The adapter starts without a cursor; onLoadFinished swaps in the query result.
        adapter = new FeedStoryAdapter(getContext(), null);
        listContent.setAdapter(adapter);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        listContent.setLayoutManager(layoutManager);
        loadMoreView = new LoadMoreView(getActivity());
        setReyclerView(listContent);
        // The first request goes out with skip 0, so its batch clears this category's cached rows
        // before inserting.
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 is the same id that onPostExecute restarts when a response brings nothing to
        // write.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * skip is the number of feed items fetched so far and is sent as the offset; after two full
     * pages of 16 it is 32.
     */
    private int skip = 0;
    /**
     * lastId holds the _id of the last row written and is passed to Story.fromJSONArray when the
     * next page is built.
     */
    private int lastId = 0;

    /**
     * dataRefreshed stays false until the first background task finishes, and nothing in this
     * class sets it back to false.
     */
    private boolean dataRefreshed;

    @Override
    protected void loadData() {
        super.loadData();
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Screen Viewed");
        params.put("Name", "Story Category Page");
        params.put("Category", name);
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        RequestParams requestParams = new RequestParams();
        // Page size is 16 items per request.
        requestParams.put("row", "16");
        requestParams.put("catid", catId);
        requestParams.put("skip", skip);
        VolleyRestClientUtils.get(getString(R.string.url_feed_story_category), "FeedStoryCatFragment", requestParams, true, false, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    String status = jsonObject.getString("status");
                    // Only status "000" is handled as success; any other status, or an exception
                    // while parsing, ends in loadFailed with the same generic message.
                    if ("000".equals(status)) {
                        String feeds = jsonObject.getString("feeds");
                        // A missing, empty or literal "null" feeds value becomes an empty array,
                        // which makes doInBackground return false.
                        feeds = (feeds == null || feeds.isEmpty() || feeds.equals("null")) ? "[]" : feeds;
                        final JSONArray story = new JSONArray(feeds);
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... arg0) {

                                // The application's resolver is used because this code runs off
                                // the main thread and does not rely on the fragment still being
                                // attached.
                                ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                if (story != null && story.length() > 0) {
                                    List<ContentValues> contentValuesList = Story.fromJSONArray(story, lastId, null, null);
                                    if (contentValuesList.size() > 0) {
                                        // The last row's _id is read before the batch runs; if
                                        // that row has no _id, unboxing throws and the generic
                                        // catch turns it into a null result.
                                        try {
                                            //Get lastid
                                            int newLastId = contentValuesList.get(contentValuesList.size() - 1).getAsInteger("_id");
                                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                            // skip 0 marks a first page, whether from the initial
                                            // load or a refresh. The delete goes first in the
                                            // batch so the inserts that follow are not removed.
                                            if (skip == 0)
                                                operations.add(ContentProviderOperation.newDelete(Story.CONTENT_URI).withSelection("catid=" + catId, null).build());
                                            for (int i = 0; i < contentValuesList.size(); i++) {
                                                operations.add(
                                                        ContentProviderOperation.newInsert(Story.CONTENT_URI).withValues(contentValuesList.get(i)).build());
                                            }
                                            // The delete and all inserts go through one batch; on any
                                            // exception the method returns null.
                                            cr.applyBatch("com.velderex.mobile.contentprovider", operations);
                                            // Both counters move only after applyBatch succeeds,
                                            // so a failed write asks for the same page again. skip
                                            // grows by the raw JSON item count, not by the number
                                            // of rows built.
                                            lastId = newLastId;
                                            skip += story.length();
                                            return true;
                                        } catch (RemoteException e) {
                                            Log.e("FeedStoryCatFragment", "RemoteException:" + e.getMessage());
                                        } catch (OperationApplicationException e) {
                                            Log.e("FeedStoryCatFragment", "OperationApplicationException:" + e.getMessage());
                                        } catch (Exception e) {
                                            Log.e("FeedStoryCatFragment", "Exception:" + e.getMessage());
                                        }
                                        // null means the write failed, while false means there was
                                        // nothing to write; onPostExecute treats the two cases
                                        // differently.
                                        return null;
                                    }
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The flag is set before branching so that an empty requery shows
                                // the message instead of the progress bar.
                                dataRefreshed = true;
                                // null reports an error and true calls loadSucceed. false restarts
                                // the loader so the cursor is re-evaluated with dataRefreshed now
                                // true. For example, an empty first page gives false, then a
                                // cursor with count 0, then the message view.
                                if (result == null)
                                    loadFailed(getFormattedString(R.string.generic_error, R.string.feed_story_category_fragment));
                                else if (result)
                                    loadSucceed();
                                else
                                    getLoaderManager().restartLoader(0, null, FeedStoryCategoryFragment.this);
                            }
                        }.execute();
                    } else {
                        loadFailed(getFormattedString(R.string.generic_error, R.string.feed_story_category_fragment));
                    }
                } catch (Exception e) {
                    loadFailed(getFormattedString(R.string.generic_error, R.string.feed_story_category_fragment));
                }
            }

            @Override
            public void onJSONError(String error) {
                loadFailed(getFormattedString(R.string.generic_error, R.string.feed_story_category_fragment));
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBody) {
                loadFailed(getFormattedString(R.string.generic_error, R.string.feed_story_category_fragment));
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query selects every column for rows whose catid matches, ordered by _id ascending.
        return new CursorLoader(getActivity(),
                Story.CONTENT_URI,
                new String[]{"*"},
                "catid=" + catId, null,
                "story._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves both the views and the adapter as they were.
        if (data != null) {
            // Empty before the first refresh keeps the progress bar; empty after it shows the message
            if (data.getCount() == 0) {
                if (!dataRefreshed)
                    switchView(listContent, progressBarMain);
                else
                    switchView(progressBarMain, message);
            } else
                switchView(progressBarMain, listContent);
            // The new cursor goes to the adapter after the visible view has been chosen.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // The load-more footer is added before the next page is requested.
        adapter.addFooter(loadMoreView);
        loadData();
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // Resetting both counters makes the next batch delete this category's cached rows and
        // restarts lastId at 0.
        skip = 0;
        lastId = 0;
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Glide's in-memory image cache is cleared whenever the fragment pauses.
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pooled item views are released first, and then the fragment drops its references to the
        // adapter and the list.
        listContent.getRecycledViewPool().clear();
        adapter = null;
        listContent = null;
    }
}
