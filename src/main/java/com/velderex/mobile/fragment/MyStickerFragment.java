/*
 * Shows a three-column grid of sticker categories and their stickers. The grid is read from a
 * content provider through a CursorLoader, and the provider is filled from a paged network list. A
 * refresh, or a scroll to the end while hasMore is true, calls loadData, which asks for 15
 * categories starting at paramSkip. On status "000" a background task turns the JSON into category
 * and sticker rows and batch-inserts them. Before inserting, it empties both tables when the
 * request is a refresh, not a load-more. The paging state in paramSkip and hasMore is reset by
 * onRefreshed.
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
import android.support.annotation.Nullable;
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
import com.velderex.mobile.adapter.MyStickerAdapter;
import com.velderex.mobile.data.Sticker;
import com.velderex.mobile.data.StickerCategory;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment callbacks build the view, then the loader delivers cursors while loadData writes to the
 * provider.
 */
public class MyStickerFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MyStickerFragment";
    private RecyclerView gridMySticker;
    private ProgressBar progressBarMain;
    private MyStickerAdapter mAdapter;
    /**
     * onLoadFinished reads this to choose which view to show for an empty cursor. It is set true
     * after every background store, whether that store succeeded or failed.
     */
    private boolean dataRefreshed = true;
    /**
     * Number of categories stored so far, sent as "skip". For example, a first page of 15 sets it
     * to 15, and a load-more that returns 7 makes it 22.
     */
    private int paramSkip = 0;
    private boolean hasMore;

    public static MyStickerFragment newInstance() {

        Bundle bundle = new Bundle();
        MyStickerFragment fragment = new MyStickerFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set on every view creation, together with hasMore, so a recreated view can page again.
        visibleThreshold = 9;
        hasMore = true;
        return inflateFragmentView(inflater, container, R.layout.fragment_mysticker);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBar_main);
        gridMySticker = (RecyclerView) view.findViewById(R.id.grid_my_sticker);

        //Add space
        int gridSpacePixel = getResources().getDimensionPixelSize(R.dimen.grid_sticker_space_size);
        // The column count here must match the span count of 3 given to the GridLayoutManager
        // below.
        gridMySticker.addItemDecoration(new RecyclerGridSpaceDecoration(gridSpacePixel, 3));

        // Optimization
        gridMySticker.setHasFixedSize(true);
        // Starts with no cursor; onLoadFinished swaps in each cursor the loader delivers.
        mAdapter = new com.velderex.mobile.adapter.MyStickerAdapter(getActivity(), null);
        gridMySticker.setAdapter((mAdapter));

        GridLayoutManager mLayoutFeedManager = new GridLayoutManager(getActivity(), 3);
        // Items of view type 111 or 222 span all three columns, and every other item takes one
        // span, so three stickers share a row.
        mLayoutFeedManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Title and category rows take the full width
                switch (mAdapter.getItemViewType(position)){
                    case 111:
                        return 3;
                    case 222:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        gridMySticker.setLayoutManager(mLayoutFeedManager);

        // Load more
        loadMoreView = new LoadMoreView(getActivity());

        // Only fetches from the network when VeldeRexApp reports this class as due for refresh.
        // Otherwise the grid shows what the tables already hold.
        if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName(), 60000)) {
            requestRefresh(false);
        }
        setReyclerView(gridMySticker);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The only loader here, id 0. Its callbacks are the three methods below.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onRefreshed() {
        // Starting again from skip 0 with isRequestMore false makes the background task clear both
        // tables before inserting the first page.
        paramSkip = 0;
        hasMore = true;
        isRequestMore = false;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        Log.i(TAG, "loadMore, hasMore:" + hasMore);
        // hasMore goes false on an empty category list or status "003". After that, reaching the
        // end of the grid issues no request until a refresh or onCreateView sets it true again.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns of the category table, ordered by category _id ascending.
        return new CursorLoader(getActivity(), StickerCategory.CONTENT_URI, new String[]{"*"}, null/*selection*/,
                null/*selectionArgs*/, "sticker_category._id ASC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no rows and dataRefreshed false, the two views are switched the opposite way from
        // the case with rows. In every other case the same switch as with rows is used.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(gridMySticker, progressBarMain);
            } else {
                switchView(progressBarMain, gridMySticker);
            }
        } else {
            switchView(progressBarMain, gridMySticker);
        }
        // The cursor is swapped after the view switch on every delivery, including an empty one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void loadData() {
        super.loadData();

        RequestParams params = new RequestParams();
        // Page size of 15 categories, offset by how many are already stored.
        params.put("row", 15);
        params.put("skip", paramSkip);
        // TAG also serves as the request tag, so onStop can cancel this request.
        VolleyRestClientUtils.get(getString(R.string.api_category_stamp_list), TAG, params, true, true, true,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject response) {

                        try {
                            String status = response.getString("status");
                            // Only "000" stores data, and "003" only ends paging. Any other
                            // status, or a response without "status", reports a failure.
                            if ("000".equals(status)) {
                                final JSONArray stickers = response.getJSONArray("category");

                                if (stickers != null) {

                                    // Parsing and provider writes run in doInBackground, off the
                                    // main thread. The result decides between loadSucceed and
                                    // loadFailed.
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // An empty conversion takes the else branch, which
                                            // stops paging, clears the tables on a refresh and
                                            // still counts as success.
                                            final List<ContentValues> cvCategories = StickerCategory.fromJSONArray(stickers);
                                            if (cvCategories.size() > 0) {
                                                try {

                                                    final List<ContentValues> cvStickers = new ArrayList<>();
                                                    // JSON category i is paired with converted row i.
                                                    // Each of its "stamps" becomes a sticker row whose
                                                    // categoryid is that row's "_id", and missing
                                                    // sticker fields become "".
                                                    for (int i = 0; i < cvCategories.size(); i++) {
                                                        final JSONObject categoryObj = stickers.getJSONObject(i);
                                                        // getJSONArray throws JSONException when "stamps" is
                                                        // absent. That ends the task with false and calls
                                                        // loadFailed(null).
                                                        final JSONArray arrStickers = categoryObj.getJSONArray("stamps");
                                                        final String catId = cvCategories.get(i).getAsString("_id");

                                                        for (int k = 0; k < arrStickers.length(); k++) {
                                                            ContentValues cvItem = new ContentValues();
                                                            JSONObject stickerObj = arrStickers.getJSONObject(k);
                                                            String stickerId = JSONUtils.getString(stickerObj, "_id", "");
                                                            String stickerName = JSONUtils.getString(stickerObj, "name", "");
                                                            String stickerUrl = JSONUtils.getString(stickerObj, "file", "");
                                                            cvItem.put("_id", stickerId);
                                                            cvItem.put("name", stickerName);
                                                            cvItem.put("file", stickerUrl);
                                                            cvItem.put("categoryid", catId);
                                                            cvStickers.add(cvItem);
                                                        }
                                                    }

                                                    ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                                                    // The deletes come only after every row has been
                                                    // built, so a JSON error in the loop above leaves
                                                    // the stored tables as they were.
                                                    if (!isRequestMore) {
                                                        contentResolver.delete(StickerCategory.CONTENT_URI, null, null);
                                                        contentResolver.delete(Sticker.CONTENT_URI, null, null);
                                                    }

                                                    ArrayList<ContentProviderOperation> cpCategoryList = new ArrayList<>();
                                                    for (int i = 0; i < cvCategories.size(); i++) {
                                                        ContentProviderOperation operation = ContentProviderOperation.newInsert(
                                                                StickerCategory.CONTENT_URI).withValues(cvCategories.get(i)).build();
                                                        cpCategoryList.add(operation);
                                                    }
                                                    // Categories are inserted in one batch before the
                                                    // sticker batch runs. Either batch can throw, which
                                                    // returns false.
                                                    contentResolver.applyBatch("com.velderex.mobile.contentprovider", cpCategoryList);

                                                    ArrayList<ContentProviderOperation> cpOperationList = new ArrayList<>();
                                                    for (int i = 0; i < cvStickers.size(); i++) {
                                                        ContentProviderOperation operation = ContentProviderOperation.newInsert(
                                                                Sticker.CONTENT_URI).withValues(cvStickers.get(i)).build();
                                                        cpOperationList.add(operation);
                                                    }
                                                    contentResolver.applyBatch("com.velderex.mobile.contentprovider", cpOperationList);

                                                    // On load-more the offset grows by the number of
                                                    // JSON categories received. On a refresh it becomes
                                                    // that number.
                                                    paramSkip = isRequestMore ? paramSkip + stickers.length() : stickers.length();
                                                    return true;
                                                } catch (RemoteException e) {
                                                    Log.e(TAG, "RemoteException:" + e.getMessage());
                                                } catch (OperationApplicationException e) {
                                                    Log.e(TAG, "OperationApplicationException:" + e.getMessage());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                return false;
                                            } else {
                                                hasMore = false;
                                                if (!isRequestMore) {
                                                    ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                                                    contentResolver.delete(StickerCategory.CONTENT_URI, null, null);
                                                    contentResolver.delete(Sticker.CONTENT_URI, null, null);
                                                }
                                            }
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean success) {
                                            // Success also records the refresh under this class
                                            // name, the same key that onViewCreated checks with
                                            // isNeedRefresh.
                                            dataRefreshed = true;
                                            if (success) {
                                                loadSucceed();
                                                VeldeRexApp.getInstance().setRefreshed(MyStickerFragment.this.getClass().getName());
                                            } else {
                                                loadFailed(null);
                                            }

                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getString(R.string.toast_something_wrong, getString(R.string.request_capital)));
                                }
                            } else if ("003".equals(status)) {
                                // Stops further load-more requests but leaves the tables and
                                // paramSkip untouched.
                                hasMore = false;
                                loadSucceed();
                            } else {
                                loadFailed(getString(R.string.toast_something_wrong, getString(R.string.request_capital)));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:" + e.getMessage());
                            loadFailed(getString(R.string.toast_something_wrong,
                                    getString(R.string.request_capital)));
                        }
                    }

                    @Override
                    public void onJSONError(final String errorMessage) {
                        loadFailed(getString(R.string.toast_something_wrong, getString(R.string.request_capital)));

                    }

                    @Override
                    public void onFailure(final String body, final int statusCode, final Map<String, String> headers, final byte[] error) {

                        loadFailed(getString(R.string.toast_something_wrong, getString(R.string.request_capital)));
                    }

                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with TAG, so no response handler runs for this fragment
        // after it stops.
        VolleyRestClientUtils.cancelAllRequest(TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The recycled item views are cleared and the view references dropped once the view is
        // gone. A later onViewCreated builds them again.
        gridMySticker.getRecycledViewPool().clear();
        mAdapter = null;
        gridMySticker = null;
    }

}
