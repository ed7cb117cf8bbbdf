/*
 * Shows one category of shop packages, chosen by the sort argument, in a vertical RecyclerView
 * filled from a CursorLoader over the ShopPackage content provider. Pages are fetched from the
 * sticker list API with type, sort and a skip offset. Each page with items is parsed and written
 * to the provider on a background AsyncTask, and the loader reads rows for that category back into
 * the adapter. A refresh deletes the stored rows for the category and restarts the offset, while
 * load-more appends rows and advances the offset. Status "000" carries items, "003" ends paging,
 * and other outcomes go to loadFailed.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ShopPackageAdapter;
import com.velderex.mobile.data.ShopPackage;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopPackageFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ShopPackageAdapter packageAdapter;
    private RecyclerView listShopPackage;
    private ProgressBar progressBarMain;
    /**
     * Becomes false only when the server answers "003". After that, onLoadMore stops fetching
     * until onCreateView sets it back to true.
     */
    private boolean hasMore;
    private String sort;
    /**
     * Offset sent as "skip". For example, pages of 20 and then 20 items send 0, then 20, then 40.
     * A refresh resets it to 0.
     */
    private int paramSkip = 0;
    /**
     * Sent as the "type" request parameter on every page request.
     */
    private final int FLAG_PACKAGE = 5;
    /**
     * Set after the first network page finishes, whether it succeeded or failed. It changes how
     * onLoadFinished treats an empty cursor.
     */
    private boolean dataRefreshed;


    /**
     * The sort string is kept in the arguments so it survives fragment recreation. It filters the
     * loader query, is sent to the server, and is part of the refresh key.
     */
    public static ShopPackageFragment newInstance(String sort) {
        ShopPackageFragment fragment = new ShopPackageFragment();
        Bundle args = new Bundle();
        args.putString("sort", sort);
        fragment.setArguments(args);
        return fragment;
    }

    public ShopPackageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 9;
        // Must be read here, because onViewCreated builds the refresh key from it and
        // onCreateLoader filters by it.
        sort = getArguments().getString("sort");
        hasMore = true;
        return inflateFragmentView(inflater, container, R.layout.activity_shop_sticker);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress);
        listShopPackage = (RecyclerView) view.findViewById(R.id.list);
        listShopPackage.setHasFixedSize(true);

        packageAdapter = new ShopPackageAdapter(getActivity(), null);
        listShopPackage.setAdapter(packageAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listShopPackage.setLayoutManager(linearLayoutManager);
        loadMoreView = new LoadMoreView(getActivity());
        // The refresh runs only when isNeedRefresh allows it for this class name and sort with
        // 60000 ms. setRefreshed marks the same key after a stored page.
        if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName() + sort, 60000)) {
            requestRefresh(false);
        }
        // Called once the adapter, the layout manager and loadMoreView are set on the list.
        setReyclerView(listShopPackage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 with this fragment as callbacks. This gives the stored rows for the category
        // even when no network refresh was started.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Shop Package Page");
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String message) {
        super.loadFailed(message);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the same tag that loadData gives its request, so a page still in flight is
        // cancelled when the fragment stops.
        VolleyRestClientUtils.cancelAllRequest("ShopStickerFragment");
    }

    @Override
    protected void onRefreshed() {
        // Reset data
        paramSkip = 0;
        // With isRequestMore false, the next successful page deletes the stored rows for the
        // category before inserting, and sets paramSkip to that page's size.
        isRequestMore = false;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // Once "003" has cleared hasMore, scrolling to the end starts no more requests.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                ShopPackage.CONTENT_URI, new String[]{"*"},
                "category=?", new String[]{sort},
                "shoppackage._id ASC");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor calls switchView with the list first only while no network page has
        // finished. After that, an empty result leaves the views as they are.
        if (cursor.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(listShopPackage, progressBarMain);
            }
        } else {
            switchView(progressBarMain, listShopPackage);
        }
        // The adapter is swapped to the new cursor in every case, including an empty one.
        packageAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("type", FLAG_PACKAGE);
        params.put("sort", sort);
        params.put("skip", paramSkip);

        // The request tag here is the one cancelled in onStop.
        VolleyRestClientUtils.get(getString(R.string.api_sticker_list), "ShopStickerFragment", params, true, false, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // "000" means a page of items, "003" means no more pages, and any other status
                    // is a failure.
                    if ("000".equals(status)) {
                        final JSONArray packages = response.getJSONArray("items");
                        // A "000" answer with a missing or empty items array is reported as a
                        // failure, and no rows are written.
                        if (packages != null && packages.length() > 0) {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    List<ContentValues> contentValues = ShopPackage.fromJSONArray(packages, sort);
                                    // If parsing gives no rows or the activity is inactive, TRUE
                                    // is returned without writing anything. onPostExecute then
                                    // reports success and still marks the key as refreshed.
                                    if (contentValues.size() > 0 && isActivityActive()) {
                                        try {
                                            ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                                            // Delete old package
                                            if (!isRequestMore) {
                                                contentResolver.delete(ShopPackage.CONTENT_URI, "category=?", new String[]{sort});
                                                paramSkip = packages.length();
                                            } else {
                                                paramSkip += packages.length();
                                            }

                                            // One insert operation per parsed row, all applied in
                                            // a single batch to the provider authority.
                                            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                            for (int i = 0; i < contentValues.size(); i++) {
                                                operations.add(ContentProviderOperation.newInsert(ShopPackage.CONTENT_URI)
                                                        .withValues(contentValues.get(i))
                                                        .build());
                                            }

                                            // Apply batch insert
                                            contentResolver.applyBatch("com.velderex.mobile.contentprovider",
                                                    operations);
                                            return Boolean.TRUE;
                                        } catch (RemoteException e) {
                                            Log.e("ShopStickerFragment", "RemoteException:" + e.getMessage());
                                        } catch (OperationApplicationException e) {
                                            Log.e("ShopStickerFragment", "OperationApplicationException:" + e.getMessage());
                                        } catch (Exception e) {
                                            Log.e("ShopStickerFragment", "Exception:" + e.getMessage());
                                        }
                                        // Any exception ends here, which leads to loadFailed with
                                        // no message. The delete and the paramSkip update ran
                                        // before the batch, so they stay in effect if it throws.
                                        return Boolean.FALSE;
                                    }
                                    return Boolean.TRUE;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // Set before checking the result, so a failed write also stops
                                    // the empty-cursor view switch.
                                    dataRefreshed = true;
                                    if (result) {
                                        loadSucceed();
                                        // Marks the same key that onViewCreated checks with
                                        // isNeedRefresh.
                                        VeldeRexApp.getInstance().setRefreshed(ShopPackageFragment.this.getClass().getName() + sort);
                                    } else {
                                        loadFailed(null);
                                    }
                                }
                            }.execute();

                        } else {
                            loadFailed(getString(R.string.loading_failed_message, getString(R.string.shop_title)));
                        }

                    } else if ("003".equals(status)) {
                        // Ends paging but counts as a successful load, so the load-more state
                        // finishes normally.
                        hasMore = false;
                        loadSucceed();
                    } else {
                        loadFailed(getString(R.string.loading_failed_message, getString(R.string.shop_title)));
                    }
                } catch (Exception e) {
                    // Covers missing "status" or "items" keys and other JSON errors. They show the
                    // same failure message as a bad status.
                    Log.e("ShopStickerFragment", "Exception:" + e.getMessage());
                    loadFailed(getString(R.string.loading_failed_message, getString(R.string.shop_title)));
                }
            }

            @Override
            public void onJSONError(String message) {
                loadFailed(getString(R.string.loading_failed_message, getString(R.string.shop_title)));
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> errorResponse, byte[] responseBody) {
                loadFailed(getString(R.string.loading_failed_message, getString(R.string.shop_title)));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view pool is cleared and the references are dropped with the view. Any later use of
        // the adapter or list needs a new onViewCreated.
        listShopPackage.getRecycledViewPool().clear();
        packageAdapter = null;
        listShopPackage = null;
    }
}
