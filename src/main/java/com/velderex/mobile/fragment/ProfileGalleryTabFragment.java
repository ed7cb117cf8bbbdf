/*
 * Shows a user's uploaded photos in a three-column grid backed by a local Media table, and pulls
 * pages from the server to fill that table. A CursorLoader queries rows whose uploader matches the
 * id parsed from the argument URI. Each delivered cursor sets paramStart to its row count and
 * decides whether the spinner, the grid or the empty text is visible. loadData requests the page
 * starting at paramStart, batch-inserts the returned feeds on a background thread, then reports
 * success or failure to the base class. onLoadMore repeats this while hasMore is true, and
 * isLoaded and hasMore are shared between the network callbacks and the cursor callback.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.adapter.FeedPopularAdapter;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileGalleryTabFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private TextView text;
    private RecyclerView mGrid;
    private FeedPopularAdapter mAdapter;

    /**
     * Content URI for the profile; its trailing numeric id becomes userId, which is used both in
     * the request and in the local uploader filter.
     */
    private Uri userUri;
    private int userId;
    private String username;
    private ProgressBar progressBarMain;
    /**
     * Set once any request finishes, whether it succeeded or failed; with an empty cursor it
     * decides between showing the spinner and showing the empty text.
     */
    private boolean isLoaded;
    /**
     * Cleared when the server returns an empty feeds array and set again on a non-empty one;
     * onLoadMore sends nothing while it is false.
     */
    private boolean hasMore = true;
    /**
     * Offset for the next server page, taken from the number of locally cached rows in each
     * delivered cursor.
     */
    private int paramStart;

    /**
     * Packs the URI and username under the keys that onCreateView reads back; onCreateView uses
     * both directly, so both must be supplied.
     */
    public static ProfileGalleryTabFragment newInstance(Uri uri, String username) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putString("username", username);

        ProfileGalleryTabFragment fragment = new ProfileGalleryTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        visibleThreshold = 2;
        userUri = getArguments().getParcelable("uri");
        // parseId reads the URI's last path segment as a long, which is narrowed to int here.
        userId = (int) ContentUris.parseId(userUri);
        username = getArguments().getString("username");

        return inflateFragmentView(inflater, container, 2131493026);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pull-to-refresh from the base class is turned off, so new rows arrive only through
        // load-more paging.
        mSwipeRefreshLayout.setEnabled(false);

        mGrid = (RecyclerView) view.findViewById(2131296733);
        mGrid.setHasFixedSize(true);
        progressBarMain = (ProgressBar) view.findViewById(2131297080);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new FeedPopularAdapter(getActivity(), null, 1, this, 2131165402);
        text = (TextView)view.findViewById(R.id.text);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressParams.topMargin = getResources().getDimensionPixelSize(2131165260);
        progressBarMain.setLayoutParams(progressParams);

        loadMoreView = new LoadMoreView(getActivity());

        mGrid.setAdapter(mAdapter);

        // Three spans per row, so ordinary items that take one span sit three side by side.
        GridLayoutManager grid = new GridLayoutManager(getActivity(), 3);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // onDestroyView sets the adapter to null, so a layout pass after that gets a plain
                // one-span answer instead of failing.
                if (mAdapter == null) return 1;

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
        // Loader id 0 is the only one used here; onCreateLoader ignores the id and the null args
        // and builds the uploader query.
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
        params.put("photo", 1);
        params.put("popular", 0);
        // Asks for images sized to one grid column; for example, a 1080-pixel-wide display
        // requests 360.
        params.put("size", VeldeRexApp.sDisplayWidth / 3);
        params.put("ncc", VeldeRexApp.getISO3Country());
        params.put("mcc", VeldeRexApp.sMCC);
        // Page window: with 21 rows cached, start is 21 and the server is asked for the next 21
        // rows, which fill seven grid rows of three.
        params.put("start", paramStart);
        params.put("row", 21);

        VolleyRestClientUtils.get(getString(2131755084), "ProfileGalleryTab", params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onJSONError(String message) {
                // Unparsable responses and transport failures both end the load with the same
                // formatted error message.
                loadFailed(getFormattedString(2131755503, 2131755559));
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> response, byte[] error) {
                loadFailed(getFormattedString(2131755503, 2131755559));
            }

            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    String status = response.getString("status");
                    // Only status "000" continues; any other status, a null feeds array, or an
                    // exception while reading the response ends in loadFailed with the same
                    // message.
                    if ("000".equals(status)) {
                        final JSONArray feeds = response.getJSONArray("feeds");
                        if (feeds != null) {
                            if (feeds.length() > 0) {
                                // A non-empty page keeps paging enabled; parsing and inserting
                                // then run off the main thread in an AsyncTask.
                                hasMore = true;
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // Converts each feed entry into ContentValues for the
                                        // Media table, passing -1, the profile username, and the
                                        // subscribed string read from the response with null as
                                        // its fallback argument.
                                        List<ContentValues> values = Media.fromJSONArray(feeds, -1, username,
                                                JSONUtils.getString(response, "subscribed", null));
                                        if (values.size() > 0) {
                                            try {
                                                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                                                // Builds one insert operation per row; all of them
                                                // are applied in a single applyBatch call against
                                                // the app's provider authority.
                                                for (int i = 0; i < values.size(); i++) {
                                                    ops.add(ContentProviderOperation.newInsert(Media.CONTENT_URI)
                                                            .withValues(values.get(i))
                                                            .build());
                                                }
                                                VeldeRexApp.getInstance().getContentResolver().applyBatch("com.velderex.mobile.contentprovider", ops);
                                                return true;
                                            } catch (Exception ex) {
                                                Log.e("ProfileGalleryTab", "Exception:" + ex.getMessage());
                                                return false;
                                            }
                                        }
                                        // An empty conversion result inserts nothing but still
                                        // counts as success.
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean succeed) {
                                        if (succeed) {
                                            loadSucceed();
                                        } else {
                                            loadFailed(null);
                                        }
                                    }
                                }.execute();
                            } else {
                                // An empty page marks the end of the data, so later scrolls stop
                                // sending requests.
                                hasMore = false;
                                loadSucceed();
                            }
                        } else {
                            loadFailed(getFormattedString(2131755503, 2131755559));
                        }
                    } else {
                        loadFailed(getFormattedString(2131755503, 2131755559));
                    }
                } catch (Exception ex) {
                    loadFailed(getFormattedString(2131755503, 2131755559));
                }
            }
        });
    }

    @Override
    protected void loadSucceed() {
        super.loadSucceed();
        // Marking the fragment as loaded lets the next empty cursor show the empty text rather
        // than the spinner.
        isLoaded = true;
    }

    @Override
    protected void loadFailed(String message) {
        super.loadFailed(message);
        isLoaded = true;
    }

    @Override
    protected void onLoadMore() {
        // Without this gate, scrolling past the end would keep sending requests that return
        // nothing.
        if (hasMore) {
            super.onLoadMore();

            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{
                "*"
        };

        // Limits the cached media to this uploader and orders them newest first by local _id.
        String where = "uploader='" + userId + "'";
        return new CursorLoader(getActivity(), Media.CONTENT_URI, columns, where, null, "media._id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The row count doubles as the next request offset, so it is updated here before loadData
        // can run again.
        paramStart = cursor.getCount();

        boolean parentLoaded = true;
        // When nested in a ProfileFragment, the parent's load state also counts; otherwise the
        // parent is treated as loaded.
        if (getParentFragment() instanceof ProfileFragment) {
            parentLoaded = ((ProfileFragment) getParentFragment()).isLoaded();
        }

        // Empty cursor: the spinner shows while neither this fragment nor the parent has finished
        // loading, otherwise only the empty text shows. Any rows hide the text, and the grid is
        // passed to switchView as the second view.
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
            text.setVisibility(View.GONE);
            switchView(progressBarMain,mGrid);
        }


        // The adapter receives every new cursor, including empty ones, so the grid always matches
        // the current query.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Scrolls to the top on a repeated tab tap; the null check covers calls made after
     * onDestroyView has cleared mGrid.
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
        // Discards pooled item views, then drops the view and adapter references; the span lookup
        // and onReselected check these fields for null.
        mGrid.getRecycledViewPool().clear();
        mAdapter = null;
        mGrid = null;
        progressBarMain = null;
        text = null;
    }
}
