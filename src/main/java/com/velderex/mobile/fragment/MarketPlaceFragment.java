/*
 * Shows a marketplace grid with a swipeable header of featured items, both drawn from content
 * providers that a single feed request fills. loadData asks for eight search rows plus a featured
 * list; a background task replaces the MarketPlace table, stores the featured rows in the Media
 * table and saves their ids in shared preferences. loadFinished then restarts both loaders: id 1
 * queries the MarketPlace table for the grid, and id 0 selects the saved featured ids from Media
 * for the header pager. featuredIds is the state the two halves share, and it survives restarts
 * through the preferences file. A "006" status ends the session and sends the user to the sign-in
 * screen.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.MarketPlaceAdapter;
import com.velderex.mobile.adapter.MarketPlaceFeaturedAdapter;
import com.velderex.mobile.callback.ViewPagerable;
import com.velderex.mobile.data.MarketPlace;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.GridViewWithHeaderAndFooter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketPlaceFragment extends DefaultListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Row id of the last search item written, passed into Media.fromJSONArray on the next parse.
     */
    private int lastId = 0;

    private GridViewWithHeaderAndFooter photoGrid;
    private ProgressBar progressBarMain;
    private MarketPlaceAdapter searchAdapter;
    private boolean dataRefreshed;
    private ViewPager featuredPager;
    private MarketPlaceFeaturedAdapter featuredAdapter;
    /**
     * Ids of the featured Media rows; the background task replaces this set and loader 0 builds
     * its IN clause from it.
     */
    private Set<String> featuredIds;

    public static MarketPlaceFragment newInstance() {
        return new MarketPlaceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Empty default, so a first launch with no saved preference gives an empty set and loader
        // 0 is not started in onActivityCreated.
        featuredIds = new HashSet<>();
        String sharedPlace = "market_place_featured";
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(sharedPlace, Context.MODE_PRIVATE);
        // copy, since the set returned by SharedPreferences must not be modified
        featuredIds = new HashSet<>(sharedPreferences.getStringSet("featured_ids", featuredIds));
        return inflateFragmentView(inflater, container, R.layout.fragment_photo_grid);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("market place");
        photoGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.photo_grid);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_main);
        if (getActivity() instanceof ViewPagerable) {
            ((ViewPagerable) getActivity()).setupViewPager(null);
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
        // The header fills the screen width less padding on both sides at a 2:3 ratio; for a 1080
        // px display and 32 px padding, width is 1016 and height rounds 677.27 to 677.
        int width = VeldeRexApp.sDisplayWidth - (padding * 2);
        int height = Math.round(((float) width) * 0.6666f);

        featuredPager = new ViewPager(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        featuredPager.setLayoutParams(params);
        // Keeps up to five featured pages on each side of the current one alive, so swiping does
        // not rebuild them.
        featuredPager.setOffscreenPageLimit(5);
        photoGrid.addHeaderView(featuredPager);

        featuredAdapter = new MarketPlaceFeaturedAdapter(getActivity(), null, width, height);
        featuredPager.setAdapter(featuredAdapter);

        searchAdapter = new MarketPlaceAdapter(getActivity(), null, 0);
        photoGrid.setAdapter(searchAdapter);

        // Fetches every time the view is created, with no staleness check.
        loadData();
        setListView(photoGrid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The grid loader always starts; the featured loader starts here only if ids were saved,
        // and otherwise first starts in loadFinished.
        getLoaderManager().initLoader(1, null, this);
        if (featuredIds.size() > 0) {
            getLoaderManager().initLoader(0, null, this);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadData() {
        super.loadData();
        RequestParams params = new RequestParams();
        // Asks for eight rows, with fixed values for devType and country.
        params.put("row", 8);
        params.put("devType", 2);
        params.put("country", "ID");
        VolleyRestClientUtils.get(getString(R.string.url_photo_feed_search),
                MarketPlaceFragment.class.getSimpleName(), params, true, false, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isActivityActive()) {
                            return;
                        }
                        try {
                            final String status = response.getString("status");
                            if ("000".equals(status) && isActivityActive()) {
                                final JSONArray feeds = response.getJSONArray("search");
                                final JSONArray featured = response.getJSONArray("featured");
                                // The featured array is written only inside this task, so a
                                // response with no search rows leaves the cached featured set
                                // unchanged.
                                if (feeds != null && feeds.length() > 0) {
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // getActivity is needed for the content resolver and
                                            // preferences below, so the task stops early once the
                                            // screen has gone.
                                            if (!isActivityActive()) {
                                                return null;
                                            }
                                            List<ContentValues> media = Media.fromJSONArray(feeds, lastId, "", null);
                                            ContentResolver resolver = getActivity().getContentResolver();
                                            if (media.size() > 0) {
                                                // Remembers the _id of the last parsed row for the
                                                // next parse.
                                                lastId = media.get(media.size() - 1).getAsInteger("_id");
                                                // A fresh load replaces the cached grid; otherwise
                                                // the new rows are added to what is there.
                                                if (!isRequestMore) {
                                                    resolver.delete(MarketPlace.CONTENT_URI, null, null);
                                                }

                                                // Because the list is not empty, toArray returns an
                                                // array holding exactly its rows, and the dummy
                                                // element passed in is never inserted.
                                                resolver.bulkInsert(MarketPlace.CONTENT_URI, media.toArray(new ContentValues[]{new ContentValues()}));

                                            }

                                            // Featured rows go into the shared Media table rather
                                            // than the MarketPlace table, so they are picked out
                                            // afterwards by id.
                                            List<ContentValues> featuredList = Media.fromJSONArray(featured, -1L, "", null);
                                            if (featuredList.size() > 0) {
                                                Set<String> ids = new HashSet<>();
                                                for (int i = 0; i < featuredList.size(); i++) {
                                                    ids.add(featuredList.get(i).getAsString("_id"));
                                                }

                                                resolver.bulkInsert(Media.CONTENT_URI, featuredList.toArray(new ContentValues[]{new ContentValues()}));

                                                String sharedPlace = "market_place_featured";
                                                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(sharedPlace, Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // commit writes the new id set to disk before
                                                // returning; as this runs on the background task,
                                                // the main thread is not blocked.
                                                editor.putStringSet("featured_ids", ids);
                                                editor.commit();
                                                // The new set takes effect when loadFinished
                                                // restarts loader 0, which rebuilds its selection
                                                // from this field.
                                                featuredIds = ids;
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            if (!isActivityActive()) {
                                                return;
                                            }
                                            // Lets an empty grid show as empty rather than keep
                                            // the spinner.
                                            dataRefreshed = true;
                                            loadFinished();
                                        }
                                    }.execute();
                                } else {
                                    loadFinished();
                                }
                            } else if ("006".equals(status)) {
                                // Clears the stored session, opens the sign-in activity and closes
                                // this one, so none of the loading callbacks run for this
                                // response.
                                VeldeRexApp.getInstance().clearSession();
                                Intent intent = new Intent(getActivity(), AuthActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            } else {
                                loadFinished();
                            }
                        } catch (Exception e) {
                            Log.e("MarketPlaceFragment", "Exception:" + e.getMessage());
                            loadFinished();
                        }
                    }

                    @Override
                    public void onFailure(String message, int code, Map<String, String> headers, byte[] bytes) {
                        if (!isActivityActive()) {
                            return;
                        }
                        loadFinished();
                    }

                    @Override
                    public void onJSONError(String error) {
                        if (!isActivityActive()) {
                            return;
                        }
                        loadFinished();
                    }
                });
    }

    @Override
    protected void loadFinished() {
        super.loadFinished();
        dataRefreshed = true;
        // Runs on every outcome, success or failure, so both cursors are requeried from the
        // provider and the header picks up the latest featured ids.
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onRefreshed() {
        // A refresh repeats the initial fetch; with no paging, it always reloads the first eight
        // rows.
        loadData();
    }

    @Override
    protected void onLoadMore() {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For ids {"5","9"} the loop builds ",?,?", which becomes "_id IN (?,?) " with both ids as
        // arguments; with no ids, the fixed "_id IN (0) " is used and no arguments are passed.
        if (id == 0) {
            String selection = "";
            String[] selectionArgs = new String[featuredIds.size()];
            int index = 0;
            for (String f : featuredIds) {
                selection += ",?";
                selectionArgs[index++] = f;
            }

            if (selection.equals("")) {
                selection = "_id IN (0) ";
                selectionArgs = null;
            } else {
                selection = "_id IN (" + selection.substring(1) + ") ";
            }
            return new CursorLoader(getActivity(), Media.CONTENT_URI, new String[]{"*"}, selection, selectionArgs, "media._id ASC");
        } else {
            return new CursorLoader(getActivity(), MarketPlace.CONTENT_URI, new String[]{"*"}, null, null, "marketp._id ASC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Loader 1 feeds the grid and controls the spinner; every other id is the featured loader,
        // whose cursor goes only to the header pager.
        if (loader.getId() == 1) {
            if (cursor.getCount() == 0) {
                // Until a load has finished, an empty grid shows the progress bar.
                if (!dataRefreshed) {
                    switchView(photoGrid, progressBarMain);
                } else {
                    switchView(progressBarMain, photoGrid);
                }
            } else {
                switchView(progressBarMain, photoGrid);
            }

            searchAdapter.swapCursor(cursor);
        } else {
            featuredAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
