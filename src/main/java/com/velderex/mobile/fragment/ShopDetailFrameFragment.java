/*
 * Shows the frames of one shop category in a three-column grid. loadData asks the server for the
 * category's frame detail and, off the main thread, replaces that category's row in the ShopFrame
 * content table. A CursorLoader over the same table reads the newest row for the category, parses
 * its "frames" JSON text and passes it to the adapter, so the grid is fed from the stored row
 * rather than directly by the network callback. onCreate must read categoryID from the arguments
 * before initLoader, because onCreateLoader builds its selection from that field.
 */
package com.velderex.mobile.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ShopDetailFrameAdapter;
import com.velderex.mobile.data.ShopFrame;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailFrameFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Also used as the request tag passed to VolleyRestClientUtils.get.
     */
    private final String TAG = "ShopDetailFragment";
    private Toolbar toolbar;
    private RecyclerView gridShopDetailFrame;
    private ShopDetailFrameAdapter adapter;
    /**
     * Holds "0" only until onCreate overwrites it from the arguments; the request parameter, the
     * delete selection and the loader selection all read it.
     */
    private String categoryID = "0";
    /**
     * Create the fragment through this factory: onCreate reads getArguments() without a null
     * check, and it expects the "categoryID" key stored here.
     */
    public static ShopDetailFrameFragment newInstance(String categoryID) {
        Bundle arguments = new Bundle();
        arguments.putString("categoryID", categoryID);

        ShopDetailFrameFragment dFrag = new ShopDetailFrameFragment();
        dFrag.setArguments(arguments);
        return dFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_detail_frame, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("shop detail frame");
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        setTitle(getString(R.string.shop_detail_frame_title));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        gridShopDetailFrame = (RecyclerView) view.findViewById(R.id.gridShopDetailFrame);
        // One constant feeds both the spacing decoration and the layout manager, so the gaps are
        // computed for the same column count that is laid out.
        final int SPAN = 3;
        int spacing = getResources().getDimensionPixelSize(R.dimen.recycler_gap);
        gridShopDetailFrame.addItemDecoration(new RecyclerGridSpaceDecoration(spacing, SPAN));
        gridShopDetailFrame.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),SPAN);
        // adapter is assigned further down. That is fine because the lookup is only called
        // during layout, which happens after the adapter is set.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Title and detail rows take the full width
                switch (adapter.getItemViewType(position)) {
                    // With SPAN 3, returning 3 makes these view types fill a whole row, while
                    // every other item takes one column, giving three items per row.
                    case 111:
                        return 3;
                    case 222:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        gridShopDetailFrame.setLayoutManager(gridLayoutManager);
        // Starts with no data; the grid stays empty until onLoadFinished passes it a parsed array.
        adapter = new ShopDetailFrameAdapter(getActivity(), null, null);
        gridShopDetailFrame.setAdapter(adapter);
        // Runs after the adapter is attached, so a cached row delivered by the loader and the
        // later network refresh both have a grid to fill.
        loadData();
    }

    private void loadData() {
        RequestParams params = new RequestParams();
        params.put("framecat", categoryID);
        params.put("devType", "2");
        VolleyRestClientUtils.get(getString(R.string.url_framedetail), TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    // Only a "000" status stores anything; any other status, onFailure and
                    // onJSONError change nothing, so the grid keeps whatever row was already
                    // cached.
                    if ("000".equals(response.getString("status"))) {
                        AsyncTask<Void, Void, Void> insertTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Checked on the background thread, so a detached fragment
                                    // skips both the delete and the insert.
                                    if (isActivityActive()) {
                                        // The values are built before the delete, so a
                                        // JSONException thrown here leaves the previously stored
                                        // row for the category in place.
                                        ContentValues values = ShopFrame.fromJSONObjectDetail(response, "2");
                                        // Deleting the category's rows first keeps one row per
                                        // category; the loader also sorts by _id DESC and reads
                                        // only the first row, so the newest insert is the one
                                        // shown.
                                        VeldeRexApp.getInstance().getContentResolver().delete(
                                                ShopFrame.CONTENT_URI, "categoryid=?",
                                                new String[]{categoryID});
                                        VeldeRexApp.getInstance().getContentResolver().insert(ShopFrame.CONTENT_URI,
                                                values);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                            }
                        };
                        insertTask.execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg, int statusCode, Map<String, String> headers, byte[] errorResponse) {

            }

            @Override
            public void onJSONError(String error) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Must come before initLoader below, since onCreateLoader uses categoryID in its
        // selection.
        categoryID = arguments.getString("categoryID");
        getLoaderManager().initLoader(0,null,this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection concatenates categoryID as text, so it compares against whatever string
        // the arguments held; the newest row comes first.
        return new CursorLoader(getActivity(), ShopFrame.CONTENT_URI,
                new String[]{"frames", "categoryid"},
                "categoryid="+categoryID, null,"shopframe._id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // An empty cursor leaves the adapter's current data untouched.
            if(data.moveToFirst()) {
                // The "frames" column holds JSON array text; a parse error lands in the catch
                // below and the adapter is not changed.
                JSONArray jsonArrayFrame = new JSONArray(data.getString(data.getColumnIndex("frames")));
                String categoryId = data.getString(data.getColumnIndex("categoryid"));
                adapter.swapAdapter(jsonArrayFrame, categoryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing to release here: the adapter receives a parsed JSONArray and the category string,
     * not the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
