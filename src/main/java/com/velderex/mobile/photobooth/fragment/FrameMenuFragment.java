/*
 * Shows a horizontal strip of photo frames and passes the one the user taps, as an id and a
 * decoded bitmap, to the hosting activity through FrameMenuCallback. loadData fetches the frame
 * list from a remote endpoint, then a background task deletes the rows under
 * YoyoFrameData.CONTENT_URI and batch-inserts the new ones. Separately, a CursorLoader reads that
 * table newest `_id` first and refills the parallel `frames` and `ids` lists, which the adapter
 * renders after a fixed close entry at position 0. A tap decodes the frame from the file cache, or
 * downloads it first, before calling the callback.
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
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.fragment.DefaultRecyclerFragment;
import com.velderex.mobile.photobooth.data.YoyoFrameData;
import com.velderex.mobile.photobooth.event.FrameMenuCallback;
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

public class FrameMenuFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Set in onAttach from the host context; every later call (back button, frame selection) goes
     * through it, so it must be attached before any click arrives.
     */
    private FrameMenuCallback callback;
    private RecyclerView recyclerView;

    /**
     * Parallel to `ids`: index i of both lists describes the same database row, and adapter
     * position p reads index p - 1 because position 0 is the close entry.
     */
    private List<String> frames;
    private List<String> ids;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here at attach time, instead of at the first click, makes a host that lacks the
        // interface fail immediately with a clear message.
        if (!(context instanceof FrameMenuCallback)) {
            throw new ClassCastException("Activity must implement " + FrameMenuCallback.class.getCanonicalName());
        }

        callback = (FrameMenuCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(inflater, container, R.layout.fragment_frame_menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        // The lists must exist before the adapter is set and before loadData runs, because both
        // the adapter's item count and the network failure handlers read `frames`.
        frames = new ArrayList<>();
        ids = new ArrayList<>();

        // Horizontal and not reversed, so position 0 (the close entry) sits at the left end.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new Divider());
        recyclerView.setAdapter(new Adapter());

        setReyclerView(recyclerView);

        // Starts the network refresh as soon as the view exists; cached rows reach the screen
        // separately through the loader.
        loadData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            callback.closeFrameMenu();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 with this fragment as callbacks; it delivers whatever rows are already
        // stored, so frames can show even when the network call fails.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void loadData() {
        super.loadData();

        RequestParams params = new RequestParams();
        params.put("type", "1");

        RLog.d("Load data");
        VolleyRestClientUtils.getExternalUrl("https", "frames-host.example", new String[]{"api-v75", "photobooth.php"}, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // Three outcomes: "000" stores the items, "006" ends the session and returns
                    // to AuthActivity, and any other status reports the service as unavailable.
                    if ("000".equals(status)) {

                        // check if items array not empty
                        final JSONArray frameItems = response.getJSONArray("items");
                        // org.json's getJSONArray throws instead of returning null when "items" is
                        // absent, so that case lands in the catch below; this check mainly catches
                        // an empty array.
                        if (frameItems == null || frameItems.length() <= 0) {
                            loadFailed(getFormattedString(R.string.pmx_error_service_unavailable, R.string.app_name));
                            return;
                        }

                        // build content values list
                        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                List<ContentValues> values = YoyoFrameData.fromJSONArray(frameItems);

                                // save frame data to database
                                if (values.size() > 0) {
                                    try {
                                        ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                        // Removes all stored frames before inserting, so the table
                                        // holds only the latest response and not a merge with old
                                        // rows.
                                        resolver.delete(YoyoFrameData.CONTENT_URI, null, null);

                                        ArrayList<ContentProviderOperation> opList = new ArrayList<>();

                                        for (ContentValues data : values) {
                                            RLog.d("Insert Frame : %s", data.toString());
                                            opList.add(ContentProviderOperation.newInsert(YoyoFrameData.CONTENT_URI).withValues(data).build());
                                        }

                                        // All inserts go to the provider under this authority in
                                        // one applyBatch call; any exception from the delete or
                                        // the batch makes the task return false.
                                        resolver.applyBatch("com.velderex.mobile.contentprovider", opList);
                                    } catch (Exception ex) {
                                        RLog.e(ex);
                                        return false;
                                    }
                                }

                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                // Only the load state is updated here; the visible list changes
                                // when the loader delivers the new cursor.
                                if (success) {
                                    RLog.i("Data refreshed, activity active: %b", isActivityActive());
                                    loadSucceed();
                                } else {
                                    loadFailed(null);
                                }
                            }
                        };
                        task.execute();
                    } else if ("006".equals(status)) {
                        //Logout
                        VeldeRexApp.getInstance().clearSession();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        loadFailed(getFormattedString(R.string.pmx_error_service_unavailable, R.string.app_name));
                    }
                } catch (Exception ex) {
                    RLog.e(ex);
                    // When offline with frames already shown, the error is only logged and the
                    // cached list stays; offline with nothing shown reports no connection; online
                    // reports service unavailable.
                    if (!isConnected()) {
                        if (frames.isEmpty()) {
                            loadFailed("No internet connection");
                        }

                        return;
                    }

                    loadFailed(getFormattedString(R.string.pmx_error_service_unavailable, R.string.app_name));
                }
            }

            @Override
            public void onJSONError(String error) {
                loadFailed(getFormattedString(R.string.pmx_error_service_unavailable, R.string.app_name));
                RLog.d("Json error, %s", error);
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBody) {
                // A failure is reported only when no frames are shown; with cached frames on
                // screen it is only logged.
                if (frames.isEmpty()) {
                    if (isConnected()) {
                        loadFailed(getFormattedString(R.string.pmx_error_service_unavailable, R.string.app_name));
                    } else {
                        loadFailed("No internet connection");
                    }
                }

                RLog.d("failure, %s", error);
            }
        });
    }

    @Override
    public void onRefreshed() {
        super.onRefreshed();
        // Pull-to-refresh refetches the whole list.
        loadData();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // The request has no page parameter, so load-more fetches the same full list again and
        // replaces the stored rows.
        loadData();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"*"};
        // Newest inserted rows come first, so the order matches the insert order reversed.
        return new CursorLoader(getActivity(), YoyoFrameData.CONTENT_URI, projection, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves the current lists and adapter untouched, so the strip
        // keeps its old frames while the table is briefly empty.
        if (cursor != null && cursor.moveToFirst()) {
            // build items
            List<String> newFrames = new ArrayList<>();
            List<String> newIds = new ArrayList<>();

            do {
                String url = cursor.getString(cursor.getColumnIndex("frame_url"));
                String id = cursor.getString(cursor.getColumnIndex("frame_id"));
                newFrames.add(url);
                newIds.add(id);
            } while (cursor.moveToNext());

            // update
            frames.clear();
            frames.addAll(newFrames);

            ids.clear();
            ids.addAll(newIds);

            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private boolean isConnected() {
        // Takes the application context from the Facebook SDK, so the check works even when the
        // fragment is detached, for example when a network callback arrives late.
        ConnectivityManager cm = (ConnectivityManager) FacebookSdk.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    class Divider extends RecyclerView.ItemDecoration {

        private Divider() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each item gets equal side margins and double vertical margins; for a margin of 8 px
            // the offsets are 8 left and right, 16 top and bottom.
            int margin = getResources().getDimensionPixelSize(R.dimen.ads_margin);
            outRect.set(margin, margin * 2, margin, margin * 2);
        }
    }

    class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private Adapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // viewType 0 exists only at position 0, so RecyclerView reuses a header holder only
            // for position 0 and `header` never has to change after creation.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_frame_menu, null);
            // The view type is passed in as viewType, so viewType == 0 means the header type from
            // getItemViewType, not adapter position 0.
            return new ViewHolder(v, viewType == 0);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The close entry gets only an icon; its holder keeps null url, file and id, which is
            // fine because its click never reads them.
            if (position == 0) {
                Glide.with(getContext())
                        .load(R.drawable.ic_pmx_btn_close)
                        .into(holder.imageView);
            } else {
                // Shift by one to skip the close entry: position 1 shows frames[0] and ids[0].
                String url = frames.get(position - 1);
                File file = new FileCache(getContext()).getFile(url);
                holder.url = url;
                holder.file = file;
                holder.id = ids.get(position - 1);

                // A cached copy on disk is loaded in preference to the remote URL; the cache file
                // for a URL is the same path the download writes to.
                if (file.exists()) {
                    Glide.with(getContext())
                            .load(file)
                            .fitCenter()
                            .placeholder(R.drawable.placeholder)
                            .into(holder.imageView);
                } else {
                    Glide.with(getContext())
                            .load(url)
                            .fitCenter()
                            .placeholder(R.drawable.placeholder)
                            .into(holder.imageView);
                }

            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the close entry, so an empty list still shows one item.
            return frames.size() + 1;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            // Cancels any pending Glide request for this view, so an image loading for an old
            // position cannot appear in a reused row.
            Glide.clear(holder.imageView);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;
        /**
         * True only for the close entry; it decides whether a click clears the selection or
         * selects a frame.
         */
        private boolean header;

        private File file;
        private String url;
        private String id;

        ViewHolder(View itemView, boolean header) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            this.header = header;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (header) {
                // Clicking the close entry reports a null id and a null bitmap to the host.
                callback.onFrameSelected(null, null);
            } else {
                // A file that exists but cannot be decoded (BitmapFactory returns null) is
                // downloaded again, which replaces it.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                    if (bitmap != null) {
                        callback.onFrameSelected(id, bitmap);
                    } else {
                        download(url, file, id);
                    }
                } else {
                    download(url, file, id);
                }
            }

            // Scrolls the clicked item's left edge to the middle of the strip: width 1000 gives
            // halfWidth 500; an item at x 800 scrolls by +300, one at x 200 by -300.
            int halfWidth = recyclerView.getWidth() / 2;
            float distance = halfWidth > v.getX() ? distance(halfWidth, v.getX()) * -1 : distance(halfWidth, v.getX());

            recyclerView.smoothScrollBy((int) distance, 0);
        }
    }

    /**
     * Absolute difference of the two values, always zero or more; the caller adds the sign.
     */
    private float distance(float left, float right) {
        return Math.max(left, right) - Math.min(left, right);
    }

    private void download(final String url, final File file, final String id) {
        // The dialog is shown on the main thread before the task starts and is dismissed in
        // onPostExecute whether or not the download worked.
        final ProgressDialog dialog = showProgressDialog(null, getString(R.string.pmx_menu_loading));
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                InputStream is = null;
                FileOutputStream os = null;
                HttpURLConnection connection = null;
                try {
                    URL imageUrl = new URL(url);
                    connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    is = connection.getInputStream();

                    // Any existing file is deleted and recreated so the new bytes replace the old
                    // content instead of mixing with it.
                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();
                    os = new FileOutputStream(file);

                    // Copies the response in 4096-byte chunks until read returns -1 at the end of
                    // the stream.
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }

                    return file;
                } catch (Exception ex) {
                    RLog.e(ex);
                    // A non-null stream means the file was opened, so a partly written file is
                    // deleted and the next tap downloads again instead of decoding a truncated
                    // image.
                    if (os != null) {
                        file.delete();
                    }
                    if (!isConnected()) {
                        return null;
                    }
                } finally {
                    // The streams and the connection are closed on both paths; errors from close
                    // are ignored so they cannot hide the result.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }

                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(File result) {
                dismissProgressDialog(dialog);
                // A null result only dismisses the dialog; the host receives nothing and the user
                // can tap again.
                if (result != null) {
                    callback.onFrameSelected(id, BitmapFactory.decodeFile(result.toString()));
                }
            }
        };

        // Runs on the shared thread pool rather than the default serial executor, so a download
        // does not wait behind other AsyncTasks such as the database refresh.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
