/*
 * Shows photo search results for a keyword in a three-column grid; responses are cached in the
 * SearchPhoto content provider table and a CursorLoader reads them back. loadData fetches a page
 * of 27 starting at paramStart. A background task clears this keyword's cached rows on a fresh
 * load, inserts the new rows in one batch and advances paramStart. The loader, filtered by the
 * same keyword and position value, feeds onLoadFinished, which swaps the cursor and chooses
 * spinner, grid or empty text. isPosition selects sort 1 and stored position "1", otherwise 2.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.SearchPhotoAdapter;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.SearchPhoto;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPhotoFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private final String TAG = "SearchPhotoFragment";

    private RecyclerView gridPhoto;

    private String keyword;

    private ProgressBar progressBarMain;
    /**
     * True only from onCreate until the first onViewCreated, so the automatic refresh runs once
     * per fragment instance and not each time the view is recreated.
     */
    private boolean initData;
    private SearchPhotoAdapter searchPhotoAdapter;
    private boolean hasMore;
    private TextView emptyView;
    /**
     * Lets onLoadFinished tell "no rows yet because the request is pending" from "the server
     * answered"; it is set by any success response, even one with a failing status.
     */
    private boolean dataRefreshed;
    private boolean isPosition;
    /**
     * Offset of the next page, advanced by the number of results received: after two full pages it
     * is 54. onRefreshed resets it to 0.
     */
    private int paramStart = 0;
    /**
     * isPosition is unboxed for putBoolean, so it must not be null.
     */
    public static SearchPhotoFragment newInstance(String key, Boolean isPosition) {
        SearchPhotoFragment fragment = new SearchPhotoFragment();
        Bundle args = new Bundle();
        args.putString("keyword", key);
        args.putBoolean("isPosition", isPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nine items, which is three rows of this three-column grid.
        visibleThreshold = 9;
        isPosition = getArguments().getBoolean("isPosition");
        keyword = getArguments().getString("keyword");
        if(keyword != null)
            keyword = keyword.trim();
        return inflateFragmentView(inflater, container, R.layout.fragment_search_photo);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_main);
        gridPhoto = (RecyclerView) view.findViewById(R.id.grid_photo);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        gridPhoto.setHasFixedSize(true);
        searchPhotoAdapter = new SearchPhotoAdapter(getActivity(), null, photoClickedListener);
        gridPhoto.setAdapter(searchPhotoAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Before the adapter is created, or after onDestroyView clears it, every position
                // takes a single column.
                if(null == searchPhotoAdapter) return 1;
                int viewType = searchPhotoAdapter.getItemViewType(position);
                // the adapter's extra row types span all three columns
                if(viewType == 111) {
                    return 3;
                }else if(viewType == 222) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        gridPhoto.setLayoutManager(gridLayoutManager);
        loadMoreView = new LoadMoreView(getActivity());

        if(initData) {
            requestRefresh(false);
            initData = false;
        }
        setReyclerView(gridPhoto);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader is started after onCreateView has read keyword and isPosition, which
        // onCreateLoader uses in its selection.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadData() {
        super.loadData();

        RequestParams paramObj = new RequestParams();
        paramObj.put("search", keyword);
        // 27 results per page fill nine rows of three.
        paramObj.put("row", "27");
        paramObj.put("start", paramStart);
        paramObj.put("sort", isPosition? 1: 2);
        // One third of the display width, the size of one grid cell; for example a width of 1080
        // gives 360.
        paramObj.put("size",(VeldeRexApp.sDisplayWidth/3));
        VolleyRestClientUtils.get(getString(R.string.url_search_suggest), "SearchPhotoFragment", paramObj, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                dataRefreshed = true;
                try {
                    final String status = json.getString("status");
                    // Only the status "000" is handled as success; any other status, or an
                    // exception while parsing, ends in loadFailed.
                    if ("000".equals(status)) {
                        final JSONArray photos = json.getJSONArray("search_result");
                        if(null != photos) {
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    try {
                                        ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                                        // On a refresh, as opposed to a load-more request, the
                                        // cached rows for this keyword and position value are
                                        // deleted first, so the new first page replaces the old
                                        // results instead of adding to them.
                                        if(!isRequestMore) {
                                            String where = "keyword = ? AND position = ?";
                                            contentResolver.delete(SearchPhoto.CONTENT_URI, where,
                                                    new String[]{String.valueOf(keyword), isPosition? "1":"2"});
                                        }
                                        List<ContentValues> photoValues = SearchPhoto.fromJSONArray(photos, keyword, isPosition? "1":"2");
                                        // An empty page sets hasMore to false but still returns
                                        // true, so loadFinished runs and onLoadMore stops
                                        // fetching. A non-empty page moves paramStart on by its
                                        // length, for example from 0 to 27.
                                        if(photoValues.size() > 0) {
                                            hasMore = true;
                                            paramStart += photos.length();
                                        } else {
                                            hasMore = false;
                                            return true;
                                        }

                                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                                        for (int i = 0; i < photoValues.size(); i++) {
                                            operations.add(ContentProviderOperation.
                                                    newInsert(SearchPhoto.CONTENT_URI).
                                                    withValues(photoValues.get(i)).
                                                    build());
                                        }
                                        // All rows of the page are inserted through a single
                                        // applyBatch call on the app's content provider authority.
                                        contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                        return true;
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception:" + e.getMessage());
                                        return false;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Boolean isSuccess) {
                                    // Runs on the main thread after the database work, reporting
                                    // either finished loading or a connection error.
                                    if(isSuccess) {
                                        loadFinished();
                                    } else {
                                        loadFailed(getFormattedString(R.string.failed_msg, R.string
                                                .connection_error));
                                    }
                                }
                            }.execute();
                        } else {
                            loadFailed(getFormattedString(R.string.failed_msg, R.string
                                    .connection_error));
                        }
                    } else {
                        loadFailed(getFormattedString(R.string.failed_msg, R.string
                                .connection_error));
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                    loadFailed(getFormattedString(R.string.failed_msg, R.string
                            .connection_error));
                }

            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                loadFailed(getFormattedString(R.string.failed_msg, R.string
                        .connection_error));
            }

            @Override
            public void onJSONError(String msg) {
                loadFailed(getFormattedString(R.string.failed_msg, R.string
                        .connection_error));
            }
        });
    }

    private SearchPhotoAdapter.PhotoClickedListener photoClickedListener = new SearchPhotoAdapter.PhotoClickedListener() {
        @Override
        public void onPhotoClicked(Uri uri, String mediaId, long positionSelected) {
            try {
                // Only a host of type SingleFragmentToolbarActivity receives the selection; a
                // mediaId that is not a number throws, and the exception is only logged.
                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).onMediaSelected(Media.CONTENT_URI, Long
                            .parseLong(mediaId), positionSelected, "false", "photo", "");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where = "keyword = ? AND position = ?";
        // Uses the same selection as the delete in loadData, so the grid shows exactly the cached
        // rows of this keyword and position value, in _id order.
        CursorLoader loader = new CursorLoader(getActivity(), SearchPhoto.CONTENT_URI, new String[]{"*"}, where,
                new String[]{String.valueOf(keyword), isPosition? "1":"2"},
                "searchphoto._id ASC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            emptyView.setVisibility(View.GONE);
            // With no rows, the spinner stays until a response has arrived, and after that the "no
            // photo found" text names the keyword. With rows, the grid replaces the spinner.
            if (cursor.getCount() == 0) {
                if (!dataRefreshed) {
                    switchView(gridPhoto, progressBarMain);
                } else {
                    emptyView.setText(VeldeRexApp.getInstance().getString(R.string
                            .no_photo_found, keyword));
                    switchView(gridPhoto, emptyView);
                    progressBarMain.setVisibility(View.GONE);
                }
            } else {
                switchView(progressBarMain, gridPhoto);
            }

            // The cursor is swapped in for every result, including an empty one, so the adapter
            // always reflects the current table contents.
            searchPhotoAdapter.swapCursor(cursor);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // A refresh starts again from the first page.
        paramStart = 0;
        loadData();
        
    }

    @Override
    protected void onLoadMore() {
        // When the last page came back empty, load-more requests are ignored and the superclass is
        // not told about them.
        if(hasMore){
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references after clearing the recycler; with searchPhotoAdapter null, the
        // span lookup falls back to one column.
        super.clearRecyclerView();
        gridPhoto.getRecycledViewPool().clear();
        searchPhotoAdapter = null;
        gridPhoto = null;
        progressBarMain = null;
        emptyView = null;
    }
}
