/*
 * Shows a user's popular pictures in a three-column grid backed by a local PopularProfile table,
 * and pages new rows in from the server. A CursorLoader lists this uploader's rows in ascending
 * _id order. Each delivered cursor sets paramStart to its row count and lastId to the _id of its
 * last row, and chooses between the spinner, the grid and the empty text. loadData sends
 * paramStart as the offset, bulk-inserts the returned popular entries off the main thread, then
 * restarts the loader so the grid picks up the new rows. Network callbacks return early once
 * isActivityActive reports false.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.adapter.FeedPopularAdapter;
import com.velderex.mobile.data.PopularProfile;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilePopularPictFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private TextView text;
    private RecyclerView mGrid;
    private FeedPopularAdapter mAdapter;

    private Uri userUri;
    private int userId;
    private String username;
    private ProgressBar progressBarMain;
    private boolean isLoaded;

    /**
     * The _id of the last cached row, passed to PopularProfile.fromJSONArray when the next page is
     * converted; it stays 0 until a non-empty cursor arrives.
     */
    private int lastId = 0;
    /**
     * Offset sent as start; it equals the cached row count.
     */
    private int paramStart = 0;

    /**
     * Packs the URI and username under the keys that onCreateView reads back.
     */
    public static ProfilePopularPictFragment newInstante(Uri uri, String username) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putString("username", username);

        ProfilePopularPictFragment fragment = new ProfilePopularPictFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 2;
        userUri = getArguments().getParcelable("uri");
        // The URI's last path segment, narrowed to int; it is sent as profileid and used as the
        // uploader filter.
        userId = (int)ContentUris.parseId(userUri);
        username = getArguments().getString("username");

        return inflateFragmentView(inflater, container, 2131493026);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mGrid = (RecyclerView) view.findViewById(2131296733);
        mGrid.setHasFixedSize(true);
        progressBarMain = (ProgressBar) view.findViewById(2131297080);
        text = (TextView)view.findViewById(R.id.text);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressParams.topMargin = getResources().getDimensionPixelSize(2131165260);
        progressBarMain.setLayoutParams(progressParams);


        // The adapter stays empty until onLoadFinished supplies a cursor.
        mAdapter = new FeedPopularAdapter(getActivity(), null, 1, this, 2131165402);

        loadMoreView = new LoadMoreView(getActivity());

        mGrid.setAdapter(mAdapter);

        // Three columns, so each ordinary item takes a third of the width.
        GridLayoutManager grid = new GridLayoutManager(getActivity(), 3);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // full-width rows for the header and footer view types
                switch (mAdapter.getItemViewType(position)) {
                    case 111:
                    case 222:
                        return 3;
                    default:
                        return 1;
                }
            }
        });

        mGrid.setLayoutManager(grid);

        setReyclerView(mGrid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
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

        RequestParams params = new RequestParams();
        params.put("profileid", userId);
        params.put("username", username);
        // This request sends photo 0 and popular 1, and its rows are read from the popular array
        // of the response.
        params.put("photo", 0);
        params.put("popular", 1);
        params.put("size", VeldeRexApp.sDisplayWidth / 3);
        params.put("ncc", VeldeRexApp.getISO3Country());
        params.put("mcc", VeldeRexApp.sMCC);
        params.put("start", paramStart);
        // 27 rows fill nine grid rows of three; the next offset becomes however many rows the
        // cursor then holds.
        params.put("row", 27);

        VolleyRestClientUtils.get(getString(2131755084), "ProfilePopularPictFragment", params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onJSONError(String message) {
                // Parse errors, transport failures and exceptions call loadFinished, which this
                // class does not override, so isLoaded is left unchanged on these paths; only a
                // non-"000" status goes through loadFailed.
                if (!isActivityActive()) return;
                loadFinished();
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> response, byte[] error) {
                if (!isActivityActive()) return;
                loadFinished();
            }

            @Override
            public void onSuccess(final JSONObject response) {
                if (!isActivityActive()) return;

                try {
                    String status = response.getString("status");

                    if ("000".equals(status)) {
                        if (!isActivityActive()) return;
                        final JSONArray popular = response.getJSONArray("popular");
                        // A missing popular array and an empty one both skip the insert and report
                        // success directly.
                        if (popular != null && popular.length() > 0) {

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Converts the entries using lastId and an empty string, plus
                                    // the response's subscribed value read with a null fallback
                                    // argument.
                                    List<ContentValues> values = PopularProfile.fromJSONArray(popular, lastId, "", JSONUtils.getString(response, "subscribed", null));
                                    if (values.size() > 0) {
                                        // Checked again on the worker thread because getActivity
                                        // is needed to reach the content resolver.
                                        if (!isActivityActive()) return null;
                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        // All rows go to the provider in one bulkInsert call.
                                        contentResolver.bulkInsert(PopularProfile.CONTENT_URI, values.toArray(new ContentValues[]{new ContentValues()}));
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if (!isActivityActive()) return;
                                    // Restarting loader 0 re-runs the uploader query, so the new
                                    // rows reach onLoadFinished and paramStart and lastId advance.
                                    getLoaderManager().restartLoader(0, null, ProfilePopularPictFragment.this);
                                    loadSucceed();
                                }
                            }.execute();

                        } else {
                            loadSucceed();
                        }
                    } else {
                        loadFailed(getFormattedString(2131755503, 2131755559));
                    }
                } catch (Exception ex) {
                    loadFinished();
                }
            }
        });
    }

    @Override
    protected void onLoadMore() {
        // Marks the request as a load-more in the base class and fetches from the current
        // paramStart; this class keeps no end-of-data flag, so each call sends a request.
        isRequestMore = true;
        loadData();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{
                "*"
        };

        // uploader is bound as a selection argument; ordering by ascending _id puts the highest
        // _id last, which is where lastId is read.
        String where = "uploader=?";
        String[] whereArgs = new String[]{
                "" + userId
        };

        return new CursorLoader(getActivity(), PopularProfile.CONTENT_URI, columns, where, whereArgs, "popularprofile._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The cached row count becomes the next request offset.
        paramStart = cursor.getCount();

        boolean parentLoaded = true;
        if (getParentFragment() instanceof ProfileFragment) {
            parentLoaded = ((ProfileFragment) getParentFragment()).isLoaded();
        }

        // Empty cursor: the spinner shows while neither this fragment nor a parent ProfileFragment
        // has finished loading, otherwise only the empty text shows.
        if(paramStart == 0){
            if(!parentLoaded && !isLoaded){
                switchView(mGrid,progressBarMain);
                text.setVisibility(View.GONE);
            } else{
                progressBarMain.setVisibility(View.GONE);
                mGrid.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }
        }else{
            switchView(progressBarMain,mGrid);
            // Reads the last row's _id (with 27 rows, position 26), then moves back to the first
            // row before the adapter receives the cursor.
            cursor.moveToPosition(paramStart - 1);
            lastId = cursor.getInt(cursor.getColumnIndex("_id"));

            cursor.moveToPosition(0);
        }

        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
        // Both success and failure mark the first load as done, so an empty result shows the text
        // instead of the spinner.
        isLoaded = true;
    }

    @Override
    protected void loadFailed(String message) {
        super.loadFailed(message);
        isLoaded = true;
    }

    /**
     * Scrolls to the top on a repeated selection, but only while the grid still exists and has
     * items.
     */
    public void onReselected() {
        if (mGrid != null && mGrid.getAdapter().getItemCount() > 0) {
            mGrid.scrollToPosition(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        super.clearRecyclerView();
        // Discards pooled item views and drops the view references; onReselected checks mGrid for
        // null afterwards.
        mGrid.getRecycledViewPool().clear();
        mAdapter = null;
        mGrid = null;
        progressBarMain = null;
        text = null;
    }
}
