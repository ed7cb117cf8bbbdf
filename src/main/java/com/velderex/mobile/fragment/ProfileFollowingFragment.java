/*
 * Shows one profile's followers or followed accounts, chosen by the isFollowing argument (0 for
 * followers, 1 for following), through a local content provider table. loadData asks the server
 * for a 30-row page starting at the start offset. A background AsyncTask then writes the returned
 * rows into the matching table. The CursorLoader started in onActivityCreated queries that table
 * and hands each cursor to the adapter. A refresh or a new search resets start to 0 and clears the
 * table first, while load-more pages append. A search view feeds queries of three or more trimmed
 * characters into the same request, and typing is debounced through a Handler.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.FollowingAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Follower;
import com.velderex.mobile.data.Following;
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

public class ProfileFollowingFragment extends DefaultRecyclerFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnCloseListener, SearchView.OnQueryTextListener, FollowingAdapter.OnItemClickListener {

    /**
     * Used both as the log tag and as the tag passed with each Volley request.
     */
    private final String TAG = "ProfileFollowingFrag";
    /**
     * Selects the list kind: 1 reads and writes the Following table and 0 the Follower table. Any
     * other value makes onCreateLoader return null and the background insert return false.
     */
    private int isFollowing;
    /**
     * Id of the profile whose list is shown; it is sent as followingid and filters the loader
     * query.
     */
    private int followingId;

    private RecyclerView recyclerView;
    private FollowingAdapter adapter;

    private TextView emptyView;
    private ProgressBar progressBarMain;
    private Toolbar toolbar;

    /**
     * Becomes true once a reply has carried a follower array; onLoadFinished uses it to tell "not
     * loaded yet" apart from "loaded but empty".
     */
    private boolean dataRefreshed;

    /**
     * Paging offset sent as start. It grows by the number of rows each page inserts and is reset
     * to 0 by refresh, search and close.
     */
    private int start = 0;

    /**
     * Debounce handler for search typing; onDestroyView removes its pending messages so doSearch
     * cannot run after the views are released.
     */
    private Handler waitForTypingFinishHandler;
    private final int TRIGGER_SEARCH = 1;
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

    /**
     * Cleared when a page returns no rows or the server answers status 003; onLoadMore does
     * nothing while it is false, and doSearch sets it back to true.
     */
    private boolean hasMore = true;

    /**
     * Set in onPause and passed to requestRefresh on the next onViewCreated, then cleared, so only
     * the first view creation after a pause sees true.
     */
    private boolean isPause = false;

    private String searchQuery = "";

    /**
     * Stores both values in the arguments bundle, which onCreateView reads back, so they are kept
     * when the system recreates the fragment.
     */
    public static ProfileFollowingFragment newInstance(int isFollowing, int followingId) {
        Bundle args = new Bundle();
        args.putInt("isFollowing", isFollowing);
        args.putInt("followingId", followingId);
        ProfileFollowingFragment fg = new ProfileFollowingFragment();
        fg.setArguments(args);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on each view creation, before the base class is given the recycler view in
        // onViewCreated.
        visibleThreshold = 6;
        isFollowing = getArguments().getInt("isFollowing");
        followingId = getArguments().getInt("followingId");
        setHasOptionsMenu(true);

        // The handler is replaced on every view creation. It only reacts to TRIGGER_SEARCH
        // messages.
        waitForTypingFinishHandler = new Handler(){

            public void handleMessage(Message msg) {
                switch (msg.what){
                    case TRIGGER_SEARCH:
                        doSearch();
                        break;
                }
            }

        };

        return inflateFragmentView(inflater, container, 2131492986);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any value other than 0 is tracked as the following page.
        if (isFollowing == 0) {
            AnalyticsUtils.trackPage("follower");
        } else {
            AnalyticsUtils.trackPage("following");
        }
        recyclerView = (RecyclerView) view.findViewById(2131297097);
        progressBarMain = (ProgressBar) view.findViewById(2131297082);
        emptyView = (TextView) view.findViewById(2131296648);

        toolbar = (Toolbar)view.findViewById(2131297317);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Values other than 0 and 1 leave the action bar title unchanged.
        switch (isFollowing) {
            case 0:
                actionBar.setTitle(getResources().getString(2131755580));
                break;
            case 1:
                actionBar.setTitle(getResources().getString(2131755581));
                break;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The adapter starts with no cursor; onLoadFinished supplies one through swapCursor.
        adapter = new FollowingAdapter(getActivity(), null, this);
        loadMoreView = new LoadMoreView(getActivity());

        recyclerView.setAdapter(adapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // Passes whether the fragment is returning from a pause, then clears the flag so later
        // view creations start from false.
        requestRefresh(isPause);
        isPause = false;
        setReyclerView(recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts loader 0 with this fragment as callbacks; the query it builds is shown in
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Page size is 30 rows. For example, after two full pages start is 60, so the third
        // request asks for rows from offset 60.
        RequestParams params = new RequestParams();
        params.put("followingid", followingId);
        params.put("isfollowing", isFollowing);
        params.put("order", 3);
        params.put("start", start);
        params.put("row", 30);

        // The search term is sent only when it has at least three non-blank characters; it is sent
        // untrimmed.
        if (searchQuery != null && searchQuery.trim().length() >= 3) {
            params.put("search", searchQuery);
        }

        VolleyRestClientUtils.get(getString(2131755037), TAG, params, true, false, new JsonHttpResponseHandler() {

            @Override
            public void onJSONError(String errorMsg) {
                // Every failure path reports through the same formatted message, picking its
                // argument by list kind.
                loadFailed(getFormattedString(2131755503, isFollowing == 1 ? 2131755581 : 2131755579));
            }

            @Override
            public void onFailure(String errorMsg, int errorCode, Map<String,String> headers, byte[]errorResponse) {
                loadFailed(getFormattedString(2131755503, isFollowing == 1 ? 2131755581 : 2131755579));
            }

            @Override
            public void onSuccess(final JSONObject jsonData) {
                try {

                    // A missing status key throws JSONException, which the outer catch turns into
                    // loadFailed.
                    String status = jsonData.getString("status");
                    if ("000".equals(status)) {
                        // The rows are read from the "follower" key whether this fragment shows
                        // followers or following.
                        final JSONArray following = jsonData.getJSONArray("follower");
                        if (following != null) {
                            dataRefreshed = true;
                            // The database work runs off the main thread; onPostExecute then
                            // reports success or failure back on the main thread.
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    // Each row is tagged with followingId so the loader's
                                    // followingid filter matches it.
                                    List<ContentValues> data = Following.fromJSONArray(following, followingId);

                                    ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();

                                    try {
                                        // Only a first page, from refresh or search, clears the
                                        // table; load-more pages keep earlier rows. The delete
                                        // passes no selection.
                                        if (!isRequestMore) {
                                            if (isFollowing == 1) {
                                                contentResolver.delete(Following.CONTENT_URI, null, null);
                                            } else {
                                                contentResolver.delete(Follower.CONTENT_URI, null, null);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception:"+e.getMessage());
                                    }

                                    // An empty page ends paging but still returns true, so the
                                    // load counts as a success.
                                    if (data.size() > 0) {
                                        hasMore = true;
                                        // For example, with start at 30 and 30 rows received, the
                                        // next request uses start 60.
                                        start += data.size();

                                        // All inserts for the page go into one applyBatch call on
                                        // the provider authority.
                                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                        try {
                                            // do the insert
                                            if (isFollowing == 1) {
                                                for (int i=0;i<data.size();i++) {
                                                    ContentValues value = data.get(i);
                                                    operations.add(ContentProviderOperation.newInsert(Following.CONTENT_URI).withValues(value).build());
                                                }
                                                contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                            } else if (isFollowing == 0){
                                                for (int i=0;i<data.size();i++) {
                                                    operations.add(ContentProviderOperation.newInsert(Follower.CONTENT_URI).withValues(data.get(i)).build());
                                                }
                                                contentResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                            } else {
                                                // Reached only when isFollowing is neither 0 nor 1;
                                                // nothing is inserted and the load is reported as
                                                // failed.
                                                return false;
                                            }
                                        } catch (RemoteException rE) {
                                            Log.e(TAG, "RemoteException:"+rE.getMessage());
                                            return false;
                                        } catch (OperationApplicationException oE) {
                                            Log.e(TAG, "OperationApplicationException:"+oE.getMessage());
                                            return false;
                                        } catch (Exception e) {
                                            Log.e(TAG, "Exception:"+e.getMessage());
                                            return false;
                                        }

                                    } else {
                                        hasMore = false;
                                    }

                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    if (success) {
                                        loadSucceed();
                                    } else {
                                        loadFailed(getFormattedString(2131755503, isFollowing == 1 ? 2131755581 : 2131755579));
                                    }
                                }

                            } .execute();
                        } else {
                            loadFailed(getFormattedString(2131755503, isFollowing == 1 ? 2131755581 : 2131755579));
                        }

                    } else if ("003".equals(status)) {
                        // Reach end of data
                        hasMore = false;

                        ContentResolver contentResolver = VeldeRexApp.getInstance().getContentResolver();
                        try {
                            if (!isRequestMore) {
                                if (isFollowing == 1) {
                                    contentResolver.delete(Following.CONTENT_URI, null, null);
                                } else {
                                    contentResolver.delete(Follower.CONTENT_URI, null, null);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:"+e.getMessage());
                        }
                        // Update view
                        loadSucceed();
                    } else {
                        loadFailed(getFormattedString(2131755503, isFollowing == 1 ? 2131755581 : 2131755579));
                    }

                } catch (Exception e) {
                    loadFailed(getFormattedString(2131755503,  isFollowing == 1 ? 2131755581 : 2131755579));
                }
            }

        });
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // Marks the next page as a first page, so the background task clears the table before
        // inserting.
        isRequestMore = false;
        start = 0;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // Once the end of the data has been reached, further scroll triggers are ignored until a
        // refresh or search sets hasMore again.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        Loader<Cursor> loader = null;
        // The filter compares followingid with the id written as a quoted literal. Rows sort by
        // ascending _id, which matches the order in which they were inserted.
        String[] projection = new String[] {"*"};

        if (isFollowing == 1) {
            // Following
            loader = new CursorLoader(getActivity(), Following.CONTENT_URI, projection, "followingid='"+followingId+"'", null, "following._id ASC");
        } else if (isFollowing == 0) {
            // Follower
            loader = new CursorLoader(getActivity(), Follower.CONTENT_URI, projection, "followingid='"+followingId+"'", null, "follower._id ASC");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        emptyView.setVisibility(View.GONE);
        // With an empty cursor and no server data yet, the progress bar stays in the swap. After
        // data has arrived, the empty view appears with its text.
        if (cursor.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(recyclerView, progressBarMain);
            } else {
                switchView(progressBarMain, emptyView);
                emptyView.setText(2131755795);
            }

        } else {
            switchView(progressBarMain, recyclerView);
        }
        // The cursor is swapped in every case, including when it is empty, so the adapter never
        // keeps rows from an earlier query.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing pending search messages here stops a delayed doSearch from using the views that
        // are released below.
        waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
        recyclerView.getRecycledViewPool().clear();
        Glide.get(getContext()).clearMemory();
        // These are released on view destruction; onViewCreated creates new ones.
        adapter = null;
        recyclerView = null;
    }

    /**
     * The host activity must implement FeedCallback, otherwise the cast throws ClassCastException
     * on click.
     */
    @Override
    public void onItemClick(Uri userUri, String nickName, String photoUri) {
        ((FeedCallback) getActivity()).onUserSelected(userUri, nickName, photoUri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Any exception during menu setup is only logged, so the search item may end up partly
        // configured.
        try {
            Activity activity = getActivity();
            inflater.inflate(2131558413, menu);
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
            searchView.setOnQueryTextListener(this); // Set listener
            searchView.setQueryHint(getString((isFollowing == 1) ? 2131755584 : 2131755578));

            searchView.setOnCloseListener(this);

            MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search item behaves like closing the search view: the query
                    // is cleared and the list reloads from offset 0.
                    ProfileFollowingFragment.this.onClose();

                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception:"+e.getMessage());
        }
    }

    /**
     * Resets paging to a fresh first page. Queries shorter than three trimmed characters are
     * ignored here as well as in loadData.
     */
    private void doSearch() {
        if (searchQuery != null && searchQuery.trim().length() >= 3) {
            isRequestMore = false;
            start = 0;
            hasMore = true;
            switchView(recyclerView, progressBarMain);
            loadData();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Short submissions only show a toast and leave searchQuery and the list unchanged.
        if (query.trim().length() < 3) {
            showToast(getString(2131756134), Toast.LENGTH_SHORT);
        } else {
            searchQuery = query;
            doSearch();
        }

        // Returns false, so the search view keeps its default handling of the submit.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Example: typing "jan" then "jane" within a second removes the first pending message and
        // reposts the second, so one search runs 1000 ms after the last keystroke. Text shorter
        // than three characters neither updates searchQuery nor cancels a pending search.
        if (newText.trim().length() >= 3) {
            searchQuery = newText;
            // Debounce: search only after typing has paused
            waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
            waitForTypingFinishHandler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
        }
        return false;
    }

    @Override
    public boolean onClose() {
        // Clearing the query means the refresh sends no search parameter.
        searchQuery = "";
        onRefreshed();
        return false;
    }
}
