/*
 * Shows a four-column grid of stickers read from the YoyoStickerGifData provider and hands the one
 * the user picks to a StickerGifCallback. loadData sends two requests to the sticker service, with
 * types 3 and 2. Each successful reply replaces the provider rows of sticker group 0 or group 1 on
 * a background task, and the cursor loader feeds the rows to the Adapter sorted by group, then by
 * id from highest to lowest. Tapping a cell uses the file that FileCache maps to the sticker's URL
 * when that file reads back; otherwise download fetches the file first. Group 1 is delivered as a
 * Bitmap and the other groups as raw bytes.
 */
package com.velderex.mobile.photobooth.fragment;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.CursorRecyclerAdapter;
import com.velderex.mobile.fragment.DefaultRecyclerFragment;
import com.velderex.mobile.photobooth.data.YoyoStickerGifData;
import com.velderex.mobile.photobooth.event.StickerGifCallback;
import com.velderex.mobile.photobooth.util.IOUtils;
import com.velderex.mobile.photobooth.util.RLog;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerListFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private Adapter adapter;
    /**
     * Set only by instance(); a fragment built through the empty constructor has no listener, yet
     * the close button, cell taps and finished downloads all call it.
     */
    private StickerGifCallback listener;
    /**
     * Starts true and turns false the first time a sticker row is bound. While it is true, network
     * failures are reported through loadFailed; after that they are dropped, so the grid already
     * on screen stays as it is.
     */
    private boolean empty = true;

    public static StickerListFragment instance(StickerGifCallback listener) {
        StickerListFragment fragment = new StickerListFragment();
        // The callback is kept in a plain field rather than the arguments Bundle, so only this
        // instance holds it.
        fragment.listener = listener;

        return fragment;
    }

    public StickerListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, R.layout.fragment_sticker_gif_list);
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        // Set adapter
        adapter = new Adapter(null, R.dimen.image_recycler_view_item_margin);
        recyclerView.setAdapter(adapter);
        // Set layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        // Each position takes 1 of the 4 grid columns, except view types 111 and 222, which take
        // all 4 and so sit on a row of their own. The adapter field is read on every call, and
        // while it is still null every position gets one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter adapter = StickerListFragment.this.adapter;
                if (adapter != null) {
                    int viewType = adapter.getItemViewType(position);
                    // Header/message rows span the full width
                    switch (viewType) {
                        case 111:
                            return 4;
                        case 222:
                            return 4;
                    }
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        setReyclerView(recyclerView);
        // Load data first
        loadData();

        // Close button
        contentView.findViewById(R.id.closeBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.closeStickerList();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 queries the sticker provider, and its rows arrive in onLoadFinished
        // separately from the network requests that loadData sends.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads every column, ordered with group 0 before group 1 and, inside a group, by
        // sticker_id from highest to lowest.
        return new CursorLoader(
                getActivity(), YoyoStickerGifData.CONTENT_URI, new String[]{"*"}, null, null, "sticker_group ASC, sticker_id DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the grid keeps the rows it already shows.
        if (data != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();

        // After the superclass handles the refresh, both sticker requests are sent again.
        loadData();
    }

    @Override
    public void loadData() {
        RLog.d("loadData");
        super.loadData();

        // The first request, type 3, fills sticker group 0, and the one below, type 2, fills group
        // 1. They run independently, so each reply calls loadSucceed or loadFailed on its own, and
        // one loadData can end in two such calls.
        RequestParams sparams = new RequestParams();
        sparams.put("type", "3");

        VolleyRestClientUtils.getExternalUrl(
                "https",
                "api.sticker-service.example",
                new String[]{"api-v75", "photobooth.php"},
                sparams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        RLog.d("response:" + response);


                        try {
                            // Status 000 carries an items array to store, and 006 ends the
                            // session. Any other status, a missing key or any exception thrown in
                            // this block is reported with the error and no_data strings.
                            String retCode = response.getString("status");

                            if ("000".equals(retCode)) {
                                final JSONArray stickers = response.getJSONArray("items");
                                // An empty items array is reported as a failure and leaves the
                                // stored group 0 rows as they are.
                                if (stickers != null && stickers.length() > 0) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // The same group number, 0, is passed here and used in
                                            // the delete below, so this request replaces only its
                                            // own group's rows.
                                            List<ContentValues> createList = YoyoStickerGifData.fromJSONArray(stickers, 0);

                                            // When the conversion yields no values, nothing is
                                            // deleted and the task still reports success.
                                            if (createList.size() > 0) {
                                                try {
                                                    ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();

                                                    String where = "sticker_group = ?";
                                                    // Old group 0 rows are removed first, in a separate
                                                    // call from the batch insert, so once both steps
                                                    // succeed the group holds only the rows of this
                                                    // reply.
                                                    resolver.delete(YoyoStickerGifData.CONTENT_URI, where, new String[]{"0"});

                                                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                    for (int i = 0; i < createList.size(); i++) {
                                                        ContentValues values = createList.get(i);
                                                        ContentProviderOperation operation =
                                                                ContentProviderOperation.newInsert(YoyoStickerGifData.CONTENT_URI)
                                                                        .withValues(values)
                                                                        .build();

                                                        operations.add(operation);
                                                    }

                                                    // All inserts go through one applyBatch call on the
                                                    // app's provider authority. An exception from the
                                                    // delete or from the batch is logged and becomes a
                                                    // false result.
                                                    resolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                    return true;
                                                } catch (Exception ex) {
                                                    RLog.e(ex);
                                                    return false;
                                                }
                                            }

                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            // Runs on the main thread after the database work; a
                                            // false result reaches loadFailed with no message.
                                            if (result) {
                                                RLog.i("Data refreshed, activity active:" + isActivityActive());
                                                loadSucceed();
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getFormattedString(R.string.error, R.string.no_data));
                                }
                            } else if ("006".equals(retCode)) {
                                // Status 006 clears the stored session, starts the auth screen and
                                // finishes the host activity.
                                VeldeRexApp.getInstance().clearSession();
                                Intent i = new Intent(getActivity(), AuthActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            } else {
                                loadFailed(getFormattedString(R.string.error, R.string.no_data));
                            }
                        } catch (Exception e) {
                            loadFailed(getFormattedString(R.string.error, R.string.no_data));
                        }
                    }

                    @Override
                    public void onJSONError(String error) {
                        loadFailed(getFormattedString(R.string.error, R.string.no_data));
                    }

                    @Override
                    public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                        // Only acts while no sticker has been bound yet, so a failure on top of a
                        // filled grid is silent. isConnected chooses between the generic error
                        // text and the no-connection message.
                        if (empty) {
                            if (isConnected()) {
                                loadFailed(getFormattedString(R.string.error, R.string.no_data));
                            } else {
                                loadFailed("No internet connection");
                            }
                        }
                    }
                }

        );

        // Mirrors the request above for type 2, storing and replacing the rows of group 1.
        RequestParams pparams = new RequestParams();
        pparams.put("type", "2");

        VolleyRestClientUtils.getExternalUrl(
                "https",
                "api.sticker-service.example",
                new String[]{"api-v75", "photobooth.php"},
                pparams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        RLog.d("response:" + response);


                        try {
                            String retCode = response.getString("status");

                            if ("000".equals(retCode)) {
                                final JSONArray stickers = response.getJSONArray("items");
                                if (stickers != null && stickers.length() > 0) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // Group 1 here, matching the delete argument below.
                                            List<ContentValues> createList = YoyoStickerGifData.fromJSONArray(stickers, 1);

                                            if (createList.size() > 0) {
                                                try {
                                                    ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();

                                                    String where = "sticker_group = ?";
                                                    resolver.delete(YoyoStickerGifData.CONTENT_URI, where, new String[]{"1"});

                                                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                    for (int i = 0; i < createList.size(); i++) {
                                                        ContentValues values = createList.get(i);
                                                        ContentProviderOperation operation =
                                                                ContentProviderOperation.newInsert(YoyoStickerGifData.CONTENT_URI)
                                                                        .withValues(values)
                                                                        .build();

                                                        operations.add(operation);
                                                    }

                                                    resolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                                    return true;
                                                } catch (Exception ex) {
                                                    RLog.e(ex);
                                                    return false;
                                                }
                                            }

                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            if (result) {
                                                RLog.i("Data refreshed, activity active:" + isActivityActive());
                                                loadSucceed();
                                            } else {
                                                loadFailed(null);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    loadFailed(getFormattedString(R.string.error, R.string.no_data));
                                }
                            } else if ("006".equals(retCode)) {
                                VeldeRexApp.getInstance().clearSession();
                                Intent i = new Intent(getActivity(), AuthActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            } else {
                                loadFailed(getFormattedString(R.string.error, R.string.no_data));
                            }
                        } catch (Exception e) {
                            loadFailed(getFormattedString(R.string.error, R.string.no_data));
                        }
                    }

                    @Override
                    public void onJSONError(String error) {
                        loadFailed(getFormattedString(R.string.error, R.string.no_data));
                    }

                    @Override
                    public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                        if (empty) {
                            if (isConnected()) {
                                loadFailed(getFormattedString(R.string.error, R.string.no_data));
                            } else {
                                loadFailed("No internet connection");
                            }
                        }
                    }
                }

        );
    }

    private boolean isConnected() {
        // True while the active network is connected or connecting. With no active network,
        // getActiveNetworkInfo returns null and the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager) FacebookSdk.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void download(final String link, final File file, final int group, final String id) {
        // The dialog is shown on the calling thread and dismissed in onPostExecute whether or not
        // the download worked.
        final ProgressDialog progressDialog = showProgressDialog(null, getString(R.string.sticker_downloading));

        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPostExecute(File result) {
                dismissProgressDialog(progressDialog);

                // Only a completed download reaches the listener; a failed one just closes the
                // dialog. Group 1 is decoded into a Bitmap, which BitmapFactory returns as null
                // for data it cannot decode, and every other group is passed as the file's bytes.
                if (result != null) {
                    if (group == 1) {
                        Bitmap sticker = BitmapFactory.decodeFile(result.toString());
                        listener.onStickerSelected(sticker, id);
                    } else {
                        listener.onAnimationSelected(IOUtils.readBytes(result), id);
                    }
                }
            }

            @Override
            protected File doInBackground(Void... params) {
                InputStream is = null;
                FileOutputStream os = null;

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(link).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    is = connection.getInputStream();

                    // The input stream is opened before the old file is removed, so a failure to
                    // connect leaves an earlier cached copy in place.
                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();
                    os = new FileOutputStream(file);

                    // Each write takes only the count that read returned, so a short last chunk
                    // never copies stale buffer bytes: a 10,000-byte body read in full chunks ends
                    // with 1808 bytes after two 4096-byte chunks.
                    byte data[] = new byte[4096];
                    int count = 0;
                    while ((count = is.read(data)) != -1) {
                        os.write(data, 0, count);
                    }

                    return file;
                } catch (Exception ex) {
                    RLog.e(ex);
                    isConnected();
                    // A non-null os means the file was created and opened, so the partly written
                    // file is deleted and the next tap downloads it again.
                    if (os != null) {
                        file.delete();
                    }
                } finally {
                    // Streams are closed and the connection dropped on both the success and the
                    // failure path. Close errors are swallowed so they cannot replace the returned
                    // result.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            // Intentionally ignore
                        }
                    }

                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ex) {
                            // Intentionally ignore
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // Reached only after an exception; onPostExecute treats null as failure.
                return null;
            }
        };

        // Runs on the thread pool, so several downloads can run at once instead of queueing behind
        // other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Grid cell for one sticker. Its fields are filled by Adapter.onBindViewHolder, and onClick
     * relies on them having been bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        String stickerURL;
        String id;
        int group;
        /**
         * The local cache location that FileCache gives for stickerURL; download writes into it
         * and onClick reads it back.
         */
        File file;


        ViewHolder(View itemView, int size) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            // The icon becomes a square, size pixels on each side.
            params.width = params.height = size;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A cached file is used only when it decodes to a Bitmap (group 1) or yields bytes
            // (other groups). A missing or unreadable file falls through to download, which
            // overwrites it.
            if (file.exists()) {
                if (group == 1) {
                    Bitmap sticker = BitmapFactory.decodeFile(file.toString());
                    if (sticker != null) {
                        listener.onStickerSelected(sticker, id);

                        return;
                    }
                } else {
                    if (IOUtils.readBytes(file) != null) {
                        listener.onAnimationSelected(IOUtils.readBytes(file), id);

                        return;
                    }
                }

            }

            download(stickerURL, file, group, id);
        }

    }

    /**
     * Cursor adapter whose sticker cells use view type 333; other view types are created by
     * CursorRecyclerAdapter.
     */
    class Adapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
        private int targetSize;

        public Adapter(Cursor cursor, int sizeDimensionResId) {
            super(StickerListFragment.this.getContext(), cursor);

            int sizeDimen = context.getResources().getDimensionPixelSize(sizeDimensionResId);
            // The cell side in pixels is the screen width minus the margin dimension, split over
            // the four columns and rounded. With a 1080px screen and a 10px margin that is 1070 /
            // 4 = 267.5, which rounds to 268.
            targetSize = VeldeRexApp.sDisplayWidth - sizeDimen;
            targetSize = Math.round(targetSize / 4.0f);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 333:
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_recycler_camera_item, parent, false);
                    ViewHolder holder = new ViewHolder(itemView, targetSize);
                    return (VH) holder;

                default:
                    // Any view type other than 333 gets a holder from the superclass, and
                    // onBindViewHolder below leaves it untouched.
                    return (VH) super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor c) {
            if (holder instanceof ViewHolder) {
                // Binding any sticker cell marks the list as non-empty, which silences later
                // network failure messages in loadData.
                empty = false;

                ViewHolder sticker = (ViewHolder) holder;
                int group = c.getInt(c.getColumnIndexOrThrow("sticker_group"));
                sticker.stickerURL = c.getString(c.getColumnIndexOrThrow("sticker_url"));
                sticker.id = c.getString(c.getColumnIndexOrThrow("sticker_id"));
                sticker.group = group;
                RLog.d("Sticker ID %s", sticker.id);

                // Group 0 is loaded as an animated GIF, with its source data kept in Glide's disk
                // cache, and other groups are loaded as still images. Both show sticker_default
                // until the image arrives.
                if (group == 0) {
                    Glide.with(context)
                            .load(sticker.stickerURL)
                            .asGif()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.sticker_default)
                            .into(sticker.icon);
                } else {
                    Glide.with(context)
                            .load(sticker.stickerURL)
                            .fitCenter()
                            .placeholder(R.drawable.sticker_default)
                            .into(sticker.icon);
                }

                // The cache file is resolved from the URL on every bind, so a recycled holder
                // points at the file of its current row.
                FileCache cache = new FileCache(context);
                sticker.file = cache.getFile(sticker.stickerURL);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Cancel any pending Glide load for the recycled view
            if (holder instanceof ViewHolder) {
                ViewHolder thumb = (ViewHolder) holder;
                Glide.clear(thumb.icon);
            }
        }
    }
}
