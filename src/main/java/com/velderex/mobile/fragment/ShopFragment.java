/*
 * Builds the shop home screen with four horizontal lists: packages, frames, stickers and patterns.
 * Each list is filled by its own CursorLoader over a content table, filtered to category SORT_NEW.
 * On view creation, one network request per item type is sent, and each success handler replaces
 * that category's rows in a background task. The loader ids, the request "type" values and the
 * ShopAdapter type arguments share the numbers 5, 1, 6 and 2 for package, frame, sticker and
 * pattern. Each package-loader delivery also restarts a banner that cycles through package
 * thumbnails on bannerHandler; stopBanner ends that cycle in onDestroyView.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.adapter.ShopAdapter;
import com.velderex.mobile.data.ShopFrame;
import com.velderex.mobile.data.ShopPackage;
import com.velderex.mobile.data.ShopPattern;
import com.velderex.mobile.data.ShopSticker;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Also the request tag: every request here is sent with it, and onStop cancels all requests
     * carrying it.
     */
    private final String LOG_TAG = "ShopFragment";
    private Toolbar toolbar;
    // Declare view
    private ImageView banner;

    private ProgressBar progressFrame;
    private ProgressBar progressSticker;
    private ProgressBar progressPattern;
    private ProgressBar progressPackage;

    private RecyclerView cardFrame;
    private RecyclerView cardSticker;
    private RecyclerView cardPattern;
    private RecyclerView cardPakcage;

    /**
     * Set in onCreateView and used later by the adapters, loaders, Glide calls and the background
     * insert tasks.
     */
    private Context mContext;

    // LayoutManager for RecyclerView
    private LinearLayoutManager packageManager;
    private LinearLayoutManager frameManager;
    private LinearLayoutManager patternManager;
    private LinearLayoutManager stickerManager;

    // Adapter for RecyclerView
    private ShopAdapter packageAdapter;
    private ShopAdapter frameAdapter;
    private ShopAdapter stickerAdapter;
    private ShopAdapter patternAdapter;

    /**
     * Stays false until the first background insert of any of the four loads reaches
     * onPostExecute. While it is false, an empty cursor puts a list into its loading state; once
     * it is true, an empty cursor leaves the views as they are.
     */
    private boolean dataRefreshed;

    // Data filter
    private final String SORT_TOP_PAID = "1";
    /**
     * Every request, stored row and loader selection in this class uses SORT_NEW; the other two
     * values are not referenced in the shown code.
     */
    private final String SORT_NEW = "2";
    private final String SORT_TOP_FREE = "3";

    /**
     * Written by showBanner: true when the package table had at least one row at the last query,
     * false otherwise.
     */
    private boolean isHaveBanner = false;

    private final Handler bannerHandler = new Handler();
    /**
     * Holds the cursor the banner runnable steps through, so stopBanner can close it once the
     * rotation ends.
     */
    private Cursor bannerCursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("shop");
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        setTitle(getString(R.string.shop_title));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        banner = (ImageView) view.findViewById(R.id.blockHeader);

        // Initialize progressbar
        progressPackage = (ProgressBar) view.findViewById(R.id.progressPakcage);
        progressFrame = (ProgressBar) view.findViewById(R.id.progressFrame);
        progressSticker = (ProgressBar) view.findViewById(R.id.progressSticker);
        progressPattern = (ProgressBar) view.findViewById(R.id.progressPattern);

        // Initialize RecyclerView
        cardPakcage = (RecyclerView) view.findViewById(R.id.cardPakcage);
        cardFrame = (RecyclerView) view.findViewById(R.id.cardFrame);
        cardSticker = (RecyclerView) view.findViewById(R.id.cardSticker);
        cardPattern = (RecyclerView) view.findViewById(R.id.cardPattern);

        // Set adapter RecyclerView
        cardPakcage.setHasFixedSize(true);
        cardFrame.setHasFixedSize(true);
        cardSticker.setHasFixedSize(true);
        cardPattern.setHasFixedSize(true);

        // The third argument uses the same type numbers as the requests and loader ids: 5 package,
        // 1 frame, 6 sticker, 2 pattern.
        packageAdapter = new ShopAdapter(mContext, null, 5);
        frameAdapter = new ShopAdapter(mContext, null, 1);
        stickerAdapter = new ShopAdapter(mContext, null, 6);
        patternAdapter = new ShopAdapter(mContext, null, 2);

        cardPakcage.setAdapter(packageAdapter);
        cardFrame.setAdapter(frameAdapter);
        cardSticker.setAdapter(stickerAdapter);
        cardPattern.setAdapter(patternAdapter);

        // Set layout manager for recyclerview
        packageManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        frameManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        stickerManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        patternManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

        cardPakcage.setLayoutManager(packageManager);
        cardFrame.setLayoutManager(frameManager);
        cardSticker.setLayoutManager(stickerManager);
        cardPattern.setLayoutManager(patternManager);
        // Load data for four columns
        loadDataPackage();
        // The requests run every time the view is created; the loaders only show rows once the
        // background inserts have written them.
        loadDataFrame();
        loadDataSticker();
        loadDataPattern();
        // Called with the others, but its body is empty.
        loadDataFilter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader ids match the type numbers handled in onCreateLoader. Because these calls come
        // after onViewCreated, the adapters and progress bars exist by the time onLoadFinished
        // runs. initLoader reuses an existing loader with the same id.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
        getLoaderManager().initLoader(5, null, this);
        getLoaderManager().initLoader(6, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id yields no loader; only the four ids started in onActivityCreated reach this
        // switch.
        switch (id) {
            case 1:
                // Only rows stored with category SORT_NEW are read, matching what the load methods
                // delete and insert, in insertion order.
                return new CursorLoader(mContext, ShopFrame.CONTENT_URI, new String[]{"*"}, "category=?",
                        new String[]{SORT_NEW}, "shopframe._id ASC");
            case 2:
                return new CursorLoader(mContext, ShopPattern.CONTENT_URI, new String[]{"*"}, "category=?",
                        new String[]{SORT_NEW}, "shoppattern._id ASC");
            case 5:
                // The package loader uses the ShopPackage.COLUMNS projection; the other three
                // request every column.
                return new CursorLoader(mContext, ShopPackage.CONTENT_URI, ShopPackage.COLUMNS, "category=?",
                        new String[]{SORT_NEW}, "shoppackage._id ASC");
            case 6:
                return new CursorLoader(mContext, ShopSticker.CONTENT_URI, new String[]{"*"}, "category=?",
                        new String[]{SORT_NEW}, "shopsticker._id ASC");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // In each case, an empty cursor before any refresh passes the list first and the progress
        // bar second to switchView, while a cursor with rows passes them in the reverse order.
        switch (loader.getId()) {
            case 1:
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        switchView(cardFrame, progressFrame);
                    }
                } else {
                    switchView(progressFrame, cardFrame);
                }
                // The cursor is swapped in even when it is empty, so the adapter always holds the
                // loader's latest result.
                frameAdapter.swapCursor(data);
                break;
            case 2:
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        switchView(cardPattern, progressPattern);
                    }
                } else {
                    switchView(progressPattern, cardPattern);
                }
                patternAdapter.swapCursor(data);
                break;
            case 5:
                // Every package delivery re-queries and restarts the banner, so it reflects the
                // current package table.
                showBanner();
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        switchView(cardPakcage, progressPackage);
                    }
                } else {
                    switchView(progressPackage, cardPakcage);
                }
                packageAdapter.swapCursor(data);
                break;
            case 6:
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        switchView(cardSticker, progressSticker);
                    }
                } else {
                    switchView(progressSticker, cardSticker);
                }
                stickerAdapter.swapCursor(data);
                break;
        }
    }

    /**
     * Left empty; the adapters keep their last cursors.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // Lifecycle Methods
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending runnables here stops the banner from loading images into a view
        // that is being torn down, and closes its cursor.
        stopBanner();
        // Each list's recycled view pool is cleared before its adapter and view fields are
        // dropped.
        cardPakcage.getRecycledViewPool().clear();
        packageAdapter = null;
        cardPakcage = null;

        cardFrame.getRecycledViewPool().clear();
        frameAdapter = null;
        cardFrame = null;

        cardSticker.getRecycledViewPool().clear();
        stickerAdapter = null;
        cardSticker = null;

        cardPattern.getRecycledViewPool().clear();
        patternAdapter = null;
        cardPattern = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Shop Home Page");
        try {
            JSONObject properties = new JSONObject();
            properties.put("Screen Name", "Shop Home Page");
            properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            // The Screen event is sent only when the host activity is a ShopActivity; other hosts
            // get only the tagScreen call.
            if (getActivity() instanceof ShopActivity) {
                ((ShopActivity)getActivity()).trackEvent("Screen", properties, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag stops pending network requests only; a background insert task that has
        // already started still runs.
        VolleyRestClientUtils.cancelAllRequest(LOG_TAG);
    }

    // Data loading
    private void loadDataPackage() {
        RequestParams params = new RequestParams();
        // Type 5 is the package type, matching the package loader id and the adapter type.
        params.put("type", 5);
        params.put("sort", SORT_NEW);

        VolleyRestClientUtils.get(getString(R.string.url_shop), LOG_TAG, params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only a "000" status leads to a write; any other status, a failure or a JSON
                    // error leaves the stored rows as they were.
                    if ("000".equals(response.getString("status"))) {

                        // A missing "items" key makes getJSONArray throw, which the catch below
                        // logs; an empty array returns before any rows are deleted.
                        final JSONArray shopPackage = response.getJSONArray("items");
                        if (shopPackage == null || shopPackage.length() <= 0)
                            return;

                        AsyncTask<Void, Void, Void> insertTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The parsing runs on the background thread, off the network
                                // callback.
                                List<ContentValues> values = ShopPackage.fromJSONArray(shopPackage, SORT_NEW);
                                if (values.size() > 0) {
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    // Deleting the category first makes the table hold only the
                                    // latest response for SORT_NEW, which the loader then
                                    // delivers.
                                    contentResolver.delete(ShopPackage.CONTENT_URI, "category=?",
                                            new String[]{SORT_NEW});

                                    contentResolver.bulkInsert(ShopPackage.CONTENT_URI,
                                            values.toArray(new ContentValues[]{new ContentValues()}));
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Runs on the main thread after the insert, so later empty cursors
                                // no longer put the lists into their loading state.
                                dataRefreshed = true;
                            }
                        };

                        insertTask.execute();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMsg, int statusCode, Map<String, String> headers,
                                  byte[] t) {

            }

            @Override
            public void onJSONError(String error) {

            }
        });
    }

    /** Stops the banner rotation and closes the cursor that it reads. */
    private void stopBanner() {
        // A null token removes every pending callback and message of this handler, which ends the
        // banner chain.
        bannerHandler.removeCallbacksAndMessages(null);
        if (bannerCursor != null) {
            bannerCursor.close();
            bannerCursor = null;
        }
    }

    /**
     * Queries all package rows with no category filter, shows the first thumbnail at once, then
     * hands the cursor to setBanner for rotation.
     */
    private void showBanner() {
        stopBanner();
        if (isActivityActive()) {
            Cursor banners = getActivity().getContentResolver().query(ShopPackage.CONTENT_URI,
                    new String[]{"*"} , null, null, null);
            // Stored before the count check, so an empty cursor is still closed by the next
            // stopBanner.
            bannerCursor = banners;
            if (banners.getCount() > 0) {
                // The cursor starts before the first row, so this moveToNext lands on row one.
                if (banners.moveToNext()) {
                    Glide.with(mContext)
                            .load(banners.getString(banners.getColumnIndex("packagethumb")))
                            .into(banner);
                }
                setBanner(banners);
                isHaveBanner = true;
                return;
            }
            isHaveBanner = false;
        }
    }

    // Rotates the banner image through the package thumbnails
    private void setBanner(final Cursor data) {
        // The Handler is bound to the main thread, where the fragment is created, so Glide runs
        // there. The chain re-posts itself every 7500 ms and stops at the first tick where
        // isActivityActive is false.
        bannerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityActive()) {
                    // Trace with three rows: row one shows at once, row two after 7500 ms, row
                    // three after 15000 ms. At 22500 ms moveToNext fails, so the cursor only
                    // rewinds to row one and row three stays on screen. At 30000 ms the next
                    // moveToNext shows row two.
                    if (data.moveToNext()) {
                        Glide.with(mContext)
                                .load(data.getString(data.getColumnIndex("packagethumb")))
                                .into(banner);
                    } else {
                        // Rewinding puts the cursor on the first row, so the next tick's
                        // moveToNext advances to the second row.
                        data.moveToFirst();
                    }
                    setBanner(data);
                }
            }
        }, 7500);
    }

    /**
     * Same flow as loadDataPackage with type 1, writing ShopFrame rows for the frame loader.
     */
    private void loadDataFrame() {
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("sort", SORT_NEW);
        VolleyRestClientUtils.get(getString(R.string.url_shop), LOG_TAG, params, true, false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if ("000".equals(response.getString("status"))) {

                                final JSONArray shopFrame = response.getJSONArray("items");
                                if (shopFrame == null || shopFrame.length() <= 0)
                                    return;

                                AsyncTask<Void, Void, Void> insertTask = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<ContentValues> frameValue = ShopFrame.fromJSONArray(shopFrame, SORT_NEW);
                                        // The insert also requires isActivityActive, checked on
                                        // the background thread, so a detached fragment writes
                                        // nothing.
                                        if (frameValue.size() > 0 && isActivityActive()) {
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            contentResolver.delete(ShopFrame.CONTENT_URI, "category=?",
                                                    new String[]{SORT_NEW});

                                            contentResolver.bulkInsert(ShopFrame.CONTENT_URI,
                                                    frameValue.toArray(new ContentValues[]{new ContentValues()}));
                                        }
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        // Set even when the check above skipped the write, since
                                        // onPostExecute always runs after doInBackground returns.
                                        dataRefreshed = true;
                                    }
                                };
                                insertTask.execute();
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int statusCode, Map<String, String> headers,
                                          byte[] t) {

                    }

                    @Override
                    public void onJSONError(String error) {

                    }
                });
    }

    /**
     * Same flow with type 6, writing ShopSticker rows, which loader id 6 reads.
     */
    private void loadDataSticker() {
        RequestParams params = new RequestParams();
        params.put("type", 6);
        params.put("sort", SORT_NEW);
        VolleyRestClientUtils.get(getString(R.string.url_shop), LOG_TAG, params, true, false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if ("000".equals(response.getString("status"))) {

                                final JSONArray shopSticker = response.getJSONArray("items");
                                if (shopSticker == null || shopSticker.length() <= 0)
                                    return;

                                AsyncTask<Void, Void, Void> insertTask = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<ContentValues> stickerValue = ShopSticker.fromJSONArray(shopSticker, SORT_NEW);
                                        // Stored only when parsing produced rows and the activity
                                        // is still active; otherwise the previous rows stay.
                                        if (stickerValue.size() > 0 && isActivityActive()) {
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            contentResolver.delete(ShopSticker.CONTENT_URI, "category=?",
                                                    new String[]{SORT_NEW});

                                            contentResolver.bulkInsert(ShopSticker.CONTENT_URI,
                                                    stickerValue.toArray(new ContentValues[]{new ContentValues()}));
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        dataRefreshed = true;
                                    }
                                };

                                insertTask.execute();
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int statusCode, Map<String, String> headers,
                                          byte[] t) {

                    }

                    @Override
                    public void onJSONError(String error) {

                    }
                });
    }

    /**
     * Same flow with type 2, writing ShopPattern rows, which loader id 2 reads.
     */
    private void loadDataPattern() {
        RequestParams params = new RequestParams();
        params.put("type", 2);
        params.put("sort", SORT_NEW);
        VolleyRestClientUtils.get(getString(R.string.url_shop), LOG_TAG, params, true, false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if ("000".equals(response.getString("status"))) {

                                final JSONArray shopPattern = response.getJSONArray("items");
                                if (shopPattern == null || shopPattern.length() <= 0)
                                    return;

                                AsyncTask<Void, Void, Void> insertTask = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<ContentValues> patternValue = ShopPattern.fromJSONArray(shopPattern, SORT_NEW);
                                        // Same guard as the frame and sticker loads: rows are
                                        // written only when parsing produced some and the activity
                                        // is active.
                                        if (patternValue.size() > 0 && isActivityActive()) {
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            contentResolver.delete(ShopPattern.CONTENT_URI, "category=?",
                                                    new String[]{SORT_NEW});

                                            contentResolver.bulkInsert(ShopPattern.CONTENT_URI,
                                                    patternValue.toArray(new ContentValues[]{new ContentValues()}));
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        dataRefreshed = true;
                                    }
                                };

                                insertTask.execute();
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int statusCode, Map<String, String> headers,
                                          byte[] t) {

                    }

                    @Override
                    public void onJSONError(String error) {

                    }
                });
    }

    /**
     * Called last in onViewCreated; with an empty body it sends no request and changes no state.
     */
    private void loadDataFilter() {
    }
}
