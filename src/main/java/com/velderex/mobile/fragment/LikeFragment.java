/*
 * Shows who liked one photo or text post as a vertical list that pages through a remote endpoint
 * and caches each page in a content provider. loadData requests 20 rows at the offset held in
 * start, then parses and batch-inserts them into the Like table on a background task. After a
 * successful write it restarts the cursor loader, so the list always redraws from the provider,
 * never straight from the response. A refresh clears the table and resets the offset; load-more
 * appends and advances it, and stops once an empty page clears hasMore. The host activity must
 * implement FeedCallback to receive user clicks.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.LikeAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Like;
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

public class LikeFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, LikeAdapter.OnItemClickListener {

    /**
     * Row offset sent as "skip". A first page of 20 sets it to 20, the next appended page of 20
     * moves it to 40, and onRefreshed puts it back to 0.
     */
    private int start = 0;

    private RecyclerView recycler;
    private LikeAdapter adapter;
    private ProgressBar progressBarMain;
    /**
     * Cleared when a page parses to no rows or the server answers "003"; onLoadMore then stops
     * asking for pages.
     */
    private boolean hasMore = true;
    private Uri likeUri;
    private String photoId;
    private boolean isText;
    /**
     * Set after the first successful write so that an empty cursor shows the empty list instead of
     * the progress bar.
     */
    private boolean dataRefreshed;
    private Toolbar toolbar;

    /**
     * Stores the query URI, photo id and text flag under the keys that onCreateView reads back, so
     * the fragment should be built through this method.
     */
    public static LikeFragment newInstance(Uri uri, String photoId, boolean isText) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putString("photoid", photoId);
        bundle.putBoolean("isText", isText);
        LikeFragment fragment = new LikeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        visibleThreshold = 9;
        // Reads the arguments written by newInstance; the URI and photo id drive both the request
        // and the loader query.
        likeUri = getArguments().getParcelable("uri");
        photoId = getArguments().getString("photoid");
        isText = getArguments().getBoolean("isText");
        return inflateFragmentView(inflater, container, R.layout.fragment_comments);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("like");
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_main);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.label_like));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Starts with no cursor; rows arrive only through onLoadFinished from the loader.
        adapter = new LikeAdapter(getActivity(), null, this, getResources().getInteger(R.integer.column_gallery));
        loadMoreView = new LoadMoreView(getActivity());
        recycler.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        // Fetches on view creation only when the app reports this screen as due, passing 30 * 1000
        // as the window; onPostExecute marks it refreshed under the same class-name key.
        if (VeldeRexApp.getInstance().isNeedRefresh(LikeFragment.class.getName(), 30 * 1000)) {
            requestRefresh(false);
        }
        setReyclerView(recycler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 is the only loader here; restartLoader in onPostExecute reuses the same id
        // to requery.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        // Text posts and photos share one endpoint and differ only in the "list" value.
        if (isText) {
            params.put("list", "text_like");
        } else {
            params.put("list", getResources().getString(R.string.url_photo_like));
        }

        // Page size 20; start supplies the offset, so a refresh must reset start before calling
        // here.
        params.put("row", 20);
        params.put("skip", start);
        params.put("photoid", photoId);

        VolleyRestClientUtils.get(getString(R.string.url_photo_likepage), LikeFragment.class.getSimpleName(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // "000" carries a page in "list", "003" means no more rows, and any other
                    // status is reported as a failed load.
                    if ("000".equals(status)) {
                        final JSONArray result = response.getJSONArray("list");
                        if (result != null) {
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Parsing and database writes run off the main thread; each
                                    // row is tagged with photoId so the loader's photoid filter
                                    // finds it.
                                    List<ContentValues> list = Like.fromJSONArray(result, photoId);
                                    if (list.size() > 0) {
                                        hasMore = true;

                                        try {
                                            ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                            // A refresh or first load wipes every cached like
                                            // before inserting and sets the offset to this page's
                                            // size; a load-more keeps the rows and adds the page
                                            // size to the offset.
                                            if (!isRequestMore) {
                                                resolver.delete(Like.CONTENT_URI, null, null);
                                                start = result.length();
                                            } else {
                                                start += result.length();
                                            }

                                            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                            for (int i = 0; i < list.size(); i++) {
                                                operations.add(ContentProviderOperation.newInsert(Like.CONTENT_URI)
                                                        .withValues(list.get(i))
                                                        .build());
                                            }

                                            // Applies all inserts in one batch under this
                                            // authority, which must be the provider serving
                                            // Like.CONTENT_URI.
                                            resolver.applyBatch("com.velderex.mobile.contentprovider",
                                                    operations);

                                            return true;
                                        } catch (RemoteException e) {
                                            Log.e("LikeFragment", "RemoteException:" + e.getMessage());
                                        } catch (OperationApplicationException e) {
                                            Log.e("LikeFragment", "OperationApplicationException:" + e.getMessage());
                                        } catch (Exception e) {
                                            Log.e("LikeFragment", "Exception:" + e.getMessage());
                                        }

                                        // Any failure during the delete or insert reports false,
                                        // which onPostExecute turns into loadFailed.
                                        return false;
                                    } else {
                                        hasMore = false;
                                    }

                                    // An empty page counts as success, so the loader still
                                    // restarts and loadSucceed runs with hasMore now false.
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // The task can outlive the screen; without this check the
                                    // loader and view calls below would run on a detached
                                    // fragment.
                                    if (!isActivityActive()) {
                                        return;
                                    }
                                    if (result) {
                                        // Requery the provider so the adapter gets a cursor that
                                        // includes the rows just written.
                                        getLoaderManager().restartLoader(0, null, LikeFragment.this);

                                        VeldeRexApp.getInstance().setRefreshed(LikeFragment.class.getName());
                                        dataRefreshed = true;
                                        loadSucceed();
                                    } else {
                                        loadFailed(getFormattedString(R.string.msg_failed_get_data, R.string.like));
                                    }
                                }
                            }.execute();
                        } else {
                            loadFailed(getFormattedString(R.string.msg_failed_get_data, R.string.like));
                        }
                    } else if ("003".equals(status)) {
                        // Treated as a normal end of data rather than an error, so no failure
                        // message is shown.
                        hasMore = false;
                        loadSucceed();
                    } else {
                        loadFailed(getFormattedString(R.string.msg_failed_get_data, R.string.like));
                    }
                } catch (JSONException e) {
                    loadFailed(getFormattedString(R.string.msg_failed_get_data, R.string.like));
                }
            }

            @Override
            public void onFailure(String message, int code, Map<String, String> headers, byte[] bytes) {
                // Network and parse errors only end the loading state; unlike the status branches,
                // no failure message is shown.
                loadFinished();
            }

            @Override
            public void onJSONError(String error) {
                loadFinished();
            }
        });
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // Offset back to zero so the next request fetches the first page; isRequestMore then
        // decides that the table is cleared.
        start = 0;
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Like List Page");
        try {
            JSONObject arrScreenData = new JSONObject();
            arrScreenData.put("Screen Name", "Like List Page");
            arrScreenData.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SingleFragmentToolbarActivity)
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", arrScreenData, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLoadMore() {
        // Once hasMore is false, scrolling to the end neither triggers the base load-more handling
        // nor sends a request.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every column for this photo's likes in ascending row order, which is insertion
        // order, so appended pages show below earlier ones.
        return new CursorLoader(getActivity(), likeUri, new String[]{"*"}, "photoid=?", new String[]{photoId}, "like._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty result shows the spinner only until the first fetch has been written; after
        // that the empty list itself is shown.
        if (cursor.getCount() == 0 && !dataRefreshed) {
            switchView(recycler, progressBarMain);
        } else {
            switchView(progressBarMain, recycler);
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the recycled item views and the references to the adapter and list when the view
        // goes away.
        recycler.getRecycledViewPool().clear();
        adapter = null;
        recycler = null;
    }

    @Override
    public void onItemClick(Uri uri, String id, String isFeatured) {
        // Forwards the tapped user to the host activity, which is cast to FeedCallback and so must
        // implement it.
        if (isActivityActive()) {
            ((FeedCallback) getActivity()).onUserSelected(uri, id, isFeatured);
        }
    }
}
