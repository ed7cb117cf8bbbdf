/*
 * Shows a three-column grid of shop frames for one sort category. The grid is fed by a
 * CursorLoader over the ShopFrame content provider, and the network code only writes rows into
 * that provider, after which the loader redraws the grid. loadData sends a paged GET; on success
 * an AsyncTask either replaces the category's rows (refresh) or appends to them (load more), then
 * calls loadSucceed or loadFailed and records the refresh key. The paging callbacks and the
 * background write share paramSkip, hasMore, isRequestMore and dataRefreshed.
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
import com.velderex.mobile.adapter.ShopFrameAdapter;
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

public class ShopFrameFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Offset sent as "skip". onRefreshed sets it to 0, a replacing write sets it to the page
     * length, and an appending write adds the page length. Example: a first page of 21 gives 21,
     * and a further page of 21 gives 42.
     */
    private int paramSkip = 0;
    /**
     * Set after every background write, whether it succeeded or failed. onLoadFinished reads it to
     * choose how to handle an empty cursor.
     */
    private boolean dataRefreshed;
    private String sort;
    private ShopFrameAdapter frameAdapter;
    private RecyclerView gridShopFrame;
    /**
     * Cleared only when the server answers status "003", which makes onLoadMore stop requesting.
     * onCreateView and onRefreshed set it back to true.
     */
    private boolean hasMore;
    private ProgressBar progressBarMain;
    /**
     * Sent as the "type" request parameter.
     */
    private final int FLAG_FRAME = 1;

    /**
     * sort travels in the arguments Bundle, and onCreateView reads it back from there. A fragment
     * built without these arguments gets null from getArguments() and fails in onCreateView.
     */
    public static ShopFrameFragment newInstance(String sort) {
        ShopFrameFragment fragment = new ShopFrameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sort", sort);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 9;
        sort = getArguments().getString("sort");
        hasMore = true;
        return inflateFragmentView(inflater, container, R.layout.fragment_grid);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = view.findViewById(R.id.progressBarMain);
        gridShopFrame = view.findViewById(R.id.grid);
        int space = getResources().getDimensionPixelSize(R.dimen.shop__frame_margin_right_small);
        // The spacing decoration is told 3 columns, matching the GridLayoutManager span count
        // below.
        gridShopFrame.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));
        gridShopFrame.setHasFixedSize(true);
        frameAdapter = new ShopFrameAdapter(getActivity(), null);
        gridShopFrame.setAdapter(frameAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // frameAdapter is nulled in onDestroyView, so after that every position falls back
                // to a single column.
                if (frameAdapter != null) {
                    int viewType = frameAdapter.getItemViewType(position);
                    // Special view types take the full row width
                    switch (viewType) {
                        case 111:
                        case 222:
                            return 3;
                        default:
                            return 1;
                    }
                }
                return 1;
            }
        });
        gridShopFrame.setLayoutManager(layoutManager);
        gridShopFrame.setLayoutManager(layoutManager);
        loadMoreView = new LoadMoreView(getActivity());
        // A refresh runs only when isNeedRefresh allows it for this class name and sort with 60000
        // ms. The same key is recorded by setRefreshed after a successful write, so the two keys
        // must match.
        if (VeldeRexApp.getInstance().isNeedRefresh(this.getClass().getName() + sort, 60000)) {
            requestRefresh(false);
        }
        setReyclerView(gridShopFrame);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 runs onCreateLoader, which reads the sort set in onCreateView. initLoader
        // reuses an existing loader with that id instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Shop Frame Page");
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
    }

    @Override
    protected void loadFailed(String errorMsg) {
        super.loadFailed(errorMsg);
    }

    @Override
    protected void onRefreshed() {
        // A refresh restarts paging from the first page. Clearing isRequestMore makes the
        // background write delete this category's rows before inserting.
        paramSkip = 0;
        isRequestMore = false;
        hasMore = true;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // Once the server has reported "003", no further pages are requested until a refresh
        // resets hasMore.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only the rows whose category equals this fragment's sort, ordered by _id
        // ascending.
        return new CursorLoader(getActivity(), ShopFrame.CONTENT_URI,
                new String[]{"*"}, "category=?", new String[]{sort}, "shopframe._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // If the cursor is empty and no write has finished yet, the views are passed to switchView
        // in the reverse order of the non-empty case. An empty cursor after a finished write
        // leaves the views unchanged.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(gridShopFrame, progressBarMain);
            }
        } else {
            switchView(progressBarMain, gridShopFrame);
        }
        // The adapter receives every cursor, including an empty one.
        frameAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Each page asks for 21 items (seven rows of three). Example: after a first page of 21, a
        // load-more sends skip=21.
        RequestParams r = new RequestParams();
        r.put("type", FLAG_FRAME);
        r.put("sort", sort);
        r.put("skip", paramSkip);
        r.put("row", 21);
        // Requests carry the tag "ShopFrameFragment", which onStop uses to cancel them.
        VolleyRestClientUtils.get(getString(R.string.url_frame), "ShopFrameFragment", r, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    final String status = response.getString("status");
                    // "000" means items follow, "003" means no more items, and any other status is
                    // treated as a failure.
                    if ("000".equals(status)) {
                        final JSONArray frames = response.getJSONArray("items");
                        // A "000" answer with an empty items array is reported as a failure, not
                        // as the end of the list.
                        if (frames != null && frames.length() > 0) {
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    List<ContentValues> list = ShopFrame.fromJSONArray(frames, sort);
                                    // If parsing yields no rows or the activity is not active,
                                    // nothing is written but true is returned. onPostExecute then
                                    // calls loadSucceed and records the refresh key.
                                    if (list.size() > 0 && isActivityActive()) {
                                        try {
                                            ContentResolver resolver = getActivity().getContentResolver();
                                            // On a refresh the category's old rows are deleted in
                                            // a separate call before the insert batch. paramSkip
                                            // becomes the raw JSON item count, not list.size().
                                            if (!isRequestMore) {
                                                resolver.delete(ShopFrame.CONTENT_URI, "category=?", new String[]{sort});
                                                paramSkip = frames.length();
                                            }
                                            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
                                            for (int i = 0; i < list.size(); i++) {
                                                operationList.add(ContentProviderOperation.newInsert(ShopFrame.CONTENT_URI).withValues(list.get(i)).build());
                                            }
                                            // The inserts are applied as one batch through the
                                            // provider authority. The loader then delivers the new
                                            // rows through onLoadFinished.
                                            resolver.applyBatch("com.velderex.mobile.contentprovider", operationList);
                                            // On load-more the offset advances only after the
                                            // batch succeeds, so a failed append leaves paramSkip
                                            // where it was.
                                            if (isRequestMore) {
                                                paramSkip += frames.length();
                                            }
                                            return true;
                                        } catch (RemoteException e) {
                                            Log.e("ShopFrameFragment", "RemoteException:" + e.getMessage());
                                        } catch (OperationApplicationException e) {
                                            Log.e("ShopFrameFragment", "OperationApplicationException:" + e.getMessage());
                                        }
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Boolean refresh) {
                                    // Runs on the main thread after doInBackground, in both the
                                    // success and the failure case.
                                    dataRefreshed = true;
                                    if (refresh) {
                                        loadSucceed();
                                        // Records the same key that onViewCreated checks, so a
                                        // refresh within 60000 ms after this is skipped.
                                        VeldeRexApp.getInstance().setRefreshed(ShopFrameFragment.this.getClass().getName() + sort);
                                    } else {
                                        loadFailed(null);
                                    }
                                }
                            }.execute();

                        } else {
                            loadFailed(getString(R.string.request_response_no, getString(R.string.sharefridge_title)));
                        }
                    } else if ("003".equals(status)) {
                        // "003" counts as a successful load that ends paging.
                        hasMore = false;
                        loadSucceed();
                    } else {
                        loadFailed(getString(R.string.request_response_no, getString(R.string.sharefridge_title)));
                    }
                } catch (Exception e) {
                    Log.e("ShopFrameFragment", "Exception:" + e.getMessage());
                    loadFailed(getString(R.string.request_response_no, getString(R.string.sharefridge_title)));
                }
            }

            @Override
            public void onJSONError(String exception) {
                // A response that cannot be parsed as JSON gets the same message as a rejected
                // status.
                loadFailed(getString(R.string.request_response_no, getString(R.string.sharefridge_title)));
            }

            @Override
            public void onFailure(String errorMsg, int errorCode, Map<String, String> headers, byte[] errorResponse) {
                // Transport failures are handled the same way; the error code, headers and body
                // are not used.
                loadFailed(getString(R.string.request_response_no, getString(R.string.sharefridge_title)));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests sent under the tag used in loadData.
        VolleyRestClientUtils.cancelAllRequest("ShopFrameFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grid and adapter references are released here. The SpanSizeLookup's null check on
        // frameAdapter covers any later calls.
        gridShopFrame.getRecycledViewPool().clear();
        frameAdapter = null;
        gridShopFrame = null;
    }
}
