/*
 * Shows one frame category as a paged three-column grid, reading rows from a content provider
 * through a CursorLoader filtered by that category. loadData fetches a page from the server and
 * writes it into the provider, replacing the category's rows on a fresh load or adding to them
 * when paging. The loader's cursor then feeds the adapter. The fields paramSkip, hasMore and
 * dataRefreshed carry paging and first-load state between the refresh, load-more, network and
 * loader callbacks. A network refresh on view creation happens only when this category's 60000 ms
 * window has passed.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.SimplifiedShopFrameAdapter;
import com.velderex.mobile.data.ShopFrame;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicEditorFrameCategoriesFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimplifiedShopFrameAdapter frameAdapter;
    private ProgressBar progressBarMain;
    /**
     * Category id taken from the "sort" argument. It is used as the query selection argument, the
     * request's "sort" parameter, the delete filter and part of the refresh key.
     */
    private String sort;
    /**
     * Offset sent as "skip". It is reset to 0 by onRefreshed and advanced only after a page has
     * been written to the provider.
     */
    private int paramSkip = 0;
    /**
     * Cleared only by a "003" reply. While false, onLoadMore sends no request.
     */
    private boolean hasMore;
    /**
     * Sent as the request's "type" parameter.
     */
    private final int FLAG_FRAME = 1;
    /**
     * Set once a page write finishes, whether it succeeded or not. Before that, an empty cursor
     * means data is still loading, so the progress bar is shown.
     */
    private boolean dataRefreshed;
    private RecyclerView gridShopFrame;

    /**
     * onCreateView reads the "sort" argument, so the fragment must be built here or be given that
     * argument some other way.
     */
    public static PicEditorFrameCategoriesFragment newInstance(String id) {
        PicEditorFrameCategoriesFragment f = new PicEditorFrameCategoriesFragment();
        Bundle b = new Bundle();
        b.putString("sort", id);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nine items is three full rows of this three-column grid.
        this.visibleThreshold = 9;
        this.sort = getArguments().getString("sort");
        hasMore = true;
        return inflateFragmentView(inflater, container, R.layout.fragment_shop_frame);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress);
        gridShopFrame = (RecyclerView) view.findViewById(R.id.grid);

        int space = getResources().getDimensionPixelSize(R.dimen.collage_item_space);
        // The column count passed here matches the span count of 3 in the layout manager below, so
        // spacing lines up with the columns.
        gridShopFrame.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));
        gridShopFrame.setHasFixedSize(true);

        // The adapter starts with no cursor. onLoadFinished supplies one.
        frameAdapter = new SimplifiedShopFrameAdapter(getActivity(), null);
        gridShopFrame.setAdapter(frameAdapter);

        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // frameAdapter is set to null in onDestroyView, so every position falls back to a
                // span of one cell.
                if (frameAdapter != null) {
                    int type = frameAdapter.getItemViewType(i);
                    // Special view types span the full row
                    switch (type) {
                        case 111:
                        case 222:
                            return 3;
                    }
                }
                return 1;
            }
        });
        gridShopFrame.setLayoutManager(mLayoutManager);
        loadMoreView = new LoadMoreView(getActivity());

        // The refresh key is the class name plus the category, so each category has its own
        // timestamp and a 60000 ms window.
        if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName() + sort, 60000)) {
            requestRefresh(false);
        }
        setReyclerView(gridShopFrame);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String error) {
        super.loadFailed(error);
    }

    @Override
    protected void onRefreshed() {
        // With isRequestMore false, the next "000" reply deletes this category's rows before
        // inserting, so the list restarts from offset 0.
        paramSkip = 0;
        isRequestMore = false;
        hasMore = true;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // hasMore is cleared only by a "003" reply and set again in onCreateView or on refresh, so
        // paging stays off until the list restarts once the end is reached.
        if (hasMore) {
            super.onLoadMore();
            // loadData runs after the base class has handled load-more.
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Shop Frame Page");
        // LoaderManager reuses an existing loader with id 0 if there is one. Returning to the
        // fragment therefore keeps the current query instead of building a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Only rows tagged with this fragment's category are selected, ordered by _id ascending.
        String select = "category=?";

        return new CursorLoader(getActivity(),
                ShopFrame.CONTENT_URI,
                new String[]{"*"},
                select,
                new String[]{sort},
                "shopframe._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Before dataRefreshed is set, an empty cursor swaps the two views so the progress bar
        // shows. After a completed page write, an empty cursor leaves the views as they are.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(gridShopFrame, progressBarMain);
            }
        } else {
            switchView(progressBarMain, gridShopFrame);
        }
        // The cursor is handed over even when empty, so the adapter always shows the current query
        // result.
        frameAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();

        params.put("type", FLAG_FRAME);
        params.put("sort", sort);
        params.put("skip", paramSkip);
        // Page size is 21 items, which is seven rows of three.
        params.put("row", 21);

        // Requests carry the tag "FrameCategoriesFragment", which onStop uses to cancel them.
        VolleyRestClientUtils.get(getString(R.string.server_url_frame_category), "FrameCategoriesFragment", params, true, true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            switch (status) {
                                case "000":
                                    // Status "000" with an empty or absent item list is reported
                                    // as a server failure, not as the end of the list.
                                    final JSONArray frames = response.getJSONArray("items");
                                    if (frames != null && frames.length() > 0) {
                                        // Provider writes run in a background task. The callbacks
                                        // in onPostExecute then report the outcome.
                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                boolean result = false;
                                                List<ContentValues> listFrame = ShopFrame.fromJSONArray(frames, sort);
                                                // If nothing was parsed or the activity is gone, no
                                                // write happens, but the load still counts as
                                                // successful.
                                                if (listFrame.size() > 0 && isActivityActive()) {
                                                    try {
                                                        ContentResolver resolver = getActivity().getContentResolver();
                                                        // On a fresh load, old rows for the category are
                                                        // deleted and skip becomes the page length. When
                                                        // paging, the page length is added to skip. For
                                                        // example, a refresh returning 21 items sets skip to
                                                        // 21, and the next page of 21 raises it to 42.
                                                        if (!isRequestMore) {
                                                            resolver.delete(ShopFrame.CONTENT_URI, "category=?", new String[]{sort});
                                                            paramSkip = frames.length();
                                                        } else {
                                                            paramSkip += frames.length();
                                                        }
                                                        // One insert operation per parsed row, applied
                                                        // together in one batch.
                                                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                                        for (int i = 0; i < listFrame.size(); i++) {
                                                            operations.add(ContentProviderOperation
                                                                    .newInsert(ShopFrame.CONTENT_URI)
                                                                    .withValues(listFrame.get(i))
                                                                    .build());
                                                        }
                                                        resolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                        result = true;
                                                    } catch (RemoteException e) {
                                                        // On either exception, result stays false and
                                                        // onPostExecute calls loadFailed(null).
                                                        Log.e("FrameCategoriesFragment", "RemoteException:" + e.getMessage());
                                                    } catch (OperationApplicationException e) {
                                                        Log.e("FrameCategoriesFragment", "OperationApplicationException:" + e.getMessage());
                                                    }
                                                } else {
                                                    result = true;
                                                }
                                                return result;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                // Set on failure as well, so later empty cursors no
                                                // longer show the progress bar.
                                                dataRefreshed = true;
                                                if (result) {
                                                    loadSucceed();
                                                    // Uses the same key as the isNeedRefresh check in
                                                    // onViewCreated, which restarts this category's
                                                    // 60000 ms window.
                                                    VeldeRexApp.getInstance().setRefreshed(PicEditorFrameCategoriesFragment.this.getClass().getName() + sort);
                                                } else {
                                                    loadFailed(null);
                                                }
                                            }
                                        }.execute();
                                    } else {
                                        loadFailed(getString(R.string.msg_server_unavailable_with_params, getString(R.string.app_name)));

                                    }
                                    break;

                                // "003" marks the end of the list. It is treated as a successful
                                // load, and paging stops.
                                case "003":
                                    hasMore = false;
                                    loadSucceed();
                                    break;
                                default:
                                    loadFailed(getString(R.string.msg_server_unavailable_with_params, getString(R.string.app_name)));
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e("FrameCategoriesFragment", "Exception:" + e.getMessage());
                            loadFailed(getString(R.string.msg_server_unavailable_with_params, getString(R.string.app_name)));
                        }
                    }

                    @Override
                    public void onJSONError(String responseBody) {
                        loadFailed(getString(R.string.msg_server_unavailable_with_params, getString(R.string.app_name)));
                    }

                    @Override
                    public void onFailure(String errorMsg, int statusCode, Map<String, String> headers, byte[] responseBody) {
                        loadFailed(getString(R.string.msg_server_unavailable_with_params, getString(R.string.app_name)));
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the requests sent with the tag used in loadData.
        VolleyRestClientUtils.cancelAllRequest("FrameCategoriesFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycled views are cleared and the references dropped along with the view. getSpanSize's
        // null check allows for the cleared adapter.
        gridShopFrame.getRecycledViewPool().clear();
        frameAdapter = null;
        gridShopFrame = null;
    }
}
