/*
 * Searches groups and shows them in a RecyclerView fed from a local content provider table through
 * three cursor loaders: suggested groups (id 1), rows for the current keyword (id 0) and clicked
 * groups newest first (id 2). Network requests, loadSuggestedGroup for suggestions and loadData
 * for keyword search, write each page of groups into that table on a background thread.
 * onLoadFinished then passes the adapter only the cursor that matches the current mode. The mode
 * is set by isSuggested and isShowRecentSearch, which updateKeyword and a layout listener change,
 * while paramStart, hasMore and next carry paging state between refresh and load-more calls. The
 * loaders are initialised in onActivityCreated, and the first fetch is started from onViewCreated.
 */
package com.velderex.mobile.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SearchActivity;
import com.velderex.mobile.adapter.SearchGroupAdapter;
import com.velderex.mobile.data.SearchGroup;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the cursor loader callback for all three loader ids, so each delivered cursor is routed
 * by its loader id together with the mode flags.
 */
public class SearchFragmentGroup extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = "SearchFragmentGroup";

    private ProgressBar progressBarMain;

    /**
     * Offset sent as "start". A fresh load sets it to the size of the page received, and each
     * later page adds its size: a first page of 15 groups gives 15, and a next page of 10 gives
     * 25.
     */
    private int paramStart;
    /**
     * While false, onLoadMore sends no request; onRefreshed sets it back to true.
     */
    private boolean hasMore = true;

    /**
     * Replaced in onCreate whenever arguments exist. It is both the "search" request parameter and
     * the selection argument of loader 0.
     */
    private String keyword = "kkasjkdskf";

    /**
     * True selects suggestion requests in refresh and load-more, and lets only loader 1's cursor
     * reach the adapter.
     */
    private boolean isSuggested = true;
    /**
     * True only while the layout gap has grown; loader 2's cursor is then shown instead of keyword
     * results.
     */
    private boolean isShowRecentSearch = false;
    private TextView txtNotFound;
    private RelativeLayout mContainer;
    /**
     * Last measured layout gap. Because it starts at 0, the first layout pass only records a value
     * and never switches to recent searches.
     */
    private int heightDiffTemp = 0;
    private Context mContext;

    // Set once a request has been sent; until then an empty cursor keeps the progress bar shown
    private boolean dataRefreshed;
    private RecyclerView mListSearchGroup;
    private SearchGroupAdapter searchGroupAdapter;
    /**
     * Paging token from the last suggestion response, sent back only on load-more requests.
     */
    private String next;
    /**
     * Kept in a field so onDestroyView can remove the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * The keyword is stored under the "hashtag" argument key, which onCreate reads back.
     */
    public static SearchFragmentGroup newInstance(String keyword) {
        SearchFragmentGroup f = new SearchFragmentGroup();
        Bundle args = new Bundle();
        args.putString("hashtag", keyword);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // A missing key yields an empty keyword, which sends onViewCreated down the
            // suggestions path.
            keyword = arguments.getString("hashtag", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        VeldeRexApp.getInstance().setRefreshFollowing(0);
        return inflateFragmentView(inflater, container, 2131493166);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain =  (ProgressBar) view.findViewById(R.id.progress_bar_main);
        mContainer = (RelativeLayout) view.findViewById(R.id.container);
        txtNotFound = (TextView) view.findViewById(R.id.search_fragment_not_found);
        loadMoreView = new LoadMoreView(getActivity());

        mListSearchGroup = (RecyclerView)view.findViewById(R.id.search_fragment_child_group_listview);

        LinearLayoutManager linearLayoutManagerLike = new LinearLayoutManager(getActivity());
        linearLayoutManagerLike.setOrientation(LinearLayoutManager.VERTICAL);

        mListSearchGroup.setLayoutManager(linearLayoutManagerLike);
        // The adapter starts with no cursor; rows arrive later through swapCursor in
        // onLoadFinished.
        searchGroupAdapter = new SearchGroupAdapter( mContext,null, this);
        mListSearchGroup.setAdapter(searchGroupAdapter);
        // A non-empty keyword starts a keyword search; otherwise suggestions are requested.
        if (keyword != null && !keyword.isEmpty()){
            // keyword is cleared before the call because updateKeyword does nothing when the new
            // value equals the current one, so without this the initial search would never be
            // sent.
            String initialKeyword = keyword;
            keyword = "";
            updateKeyword(initialKeyword);
        }else
            loadSuggestedGroup();
        setReyclerView(mListSearchGroup);

        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The gap between the root view's height and the container's height drives the
                // mode. A growing gap switches to recent searches, and a shrinking gap switches
                // back to suggestions, or to the keyword results when a keyword is set.
                int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();

                // Example: with a stored gap of 100 and a new gap of 800, recent mode starts and
                // loader 2 restarts. A later gap of 100 takes the second branch. An equal gap
                // changes nothing except the stored value.
                if (heightDiff > heightDiffTemp  && heightDiffTemp != 0) {
                    isShowRecentSearch = true;
                    isSuggested = false;
                    // Restarting makes loader 2 deliver a fresh cursor, which onLoadFinished uses
                    // now that the flags select recent mode.
                    getLoaderManager().restartLoader(2, null, SearchFragmentGroup.this);
                } else if(heightDiff < heightDiffTemp){
                    isShowRecentSearch = false;
                    isSuggested = keyword == null || keyword.isEmpty();
                    // Loader 1 is restarted when no keyword is set, otherwise loader 0, so the
                    // matching cursor is delivered again.
                    getLoaderManager().restartLoader(isSuggested ? 1 : 0, null, SearchFragmentGroup.this);
                }
                heightDiffTemp = heightDiff;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removed before the view is torn down so the listener no longer fires against this
        // fragment's views after destruction.
        mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All three loaders start together; each delivers a cursor, but onLoadFinished ignores
        // those that do not match the current mode.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(2, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Analytic
        try {
            // Screen-view event, sent only when hosted by SearchActivity; a JSON failure is only
            // printed.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Screen Name", "Search Group Page");
            jsonObject.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if(getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).trackEvent("Screen", jsonObject, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // A refresh resets paging for the active mode. Both modes restart at offset 0, and
        // suggestions also drop the next token.
        paramStart = 0;
        hasMore = true;
        // Keyword mode and recent mode both have isSuggested false, so both refresh through the
        // keyword request.
        if(!isSuggested) {
            loadData();
        }else{
            next = null;
            loadSuggestedGroup();
        }
    }

    @Override
    protected void onLoadMore() {
        // Once a response has cleared hasMore, further scroll-to-end calls send nothing until a
        // refresh.
        if (hasMore) {
            super.onLoadMore();
            // Suggestions page using paramStart and the next token; keyword search pages using
            // paramStart alone.
            if( isSuggested )
                loadSuggestedGroup();
            else
                loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every column is requested; the adapter reads what it needs from the cursor.
        String[] projection = { "*" };
        // The keyword selection argument is captured when the loader is created, so a new keyword
        // only takes effect after loader 0 is restarted, as loadData does. Any other id yields no
        // loader.
        if(id == 1)
            return new CursorLoader(getActivity(), SearchGroup.CONTENT_URI, projection, "suggested=?", new String[]{"1"}, "searchgroup._id ASC");
        else if( id == 0)
            return new CursorLoader(getActivity(), SearchGroup.CONTENT_URI, projection, "keyword=? and suggested=?", new String[]{keyword, "0"}, "searchgroup._id ASC");
        else if(id == 2)
            return new CursorLoader(getActivity(), SearchGroup.CONTENT_URI, projection, "isclicked=? ", new String[]{"true"}, "searchgroup.timestamp DESC");
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Each branch swaps in only the cursor from the loader that belongs to the current mode; a
        // cursor from any other loader falls through without changing the adapter.
        if( isSuggested ) {
            if( loader.getId() == 1) {

                // An empty cursor before any request keeps the progress bar. After a request it
                // shows the list area, plus the not-found text unless recent searches are shown.
                if(cursor.getCount() == 0) {
                    if(!dataRefreshed) switchView(mListSearchGroup, progressBarMain);
                    else{
                        if(!isShowRecentSearch) {
                            txtNotFound.setVisibility(View.VISIBLE);
                        }
                        switchView(progressBarMain, mListSearchGroup);
                    }
                }
                else{
                    txtNotFound.setVisibility(View.GONE);
                    switchView(progressBarMain, mListSearchGroup);
                    if( loader.getId() == 2 && (keyword == null || keyword.isEmpty()) && isShowRecentSearch){
                        if( cursor.getCount() > 20) {
                            for (int i = cursor.getCount() - 1; i > 19; i--) {
                                cursor.moveToPosition(i);
                                VeldeRexApp.getInstance().getContentResolver().delete(SearchGroup.CONTENT_URI, "groupid=?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("groupid")))});
                            }
                            return;
                        }
                    }
                }
                // Hands the matching cursor to the adapter, replacing whatever it showed before.
                searchGroupAdapter.swapCursor(cursor);
                return;
            }
        }
        else{
            // Recent mode shows only loader 2, the clicked groups ordered by newest timestamp.
            if( isShowRecentSearch ) {
                if (loader.getId() == 2) {
                    new StringBuilder().append("isShowRecent data:").append(cursor.getCount());
                    if(cursor.getCount() == 0) {
                        if(!dataRefreshed) switchView(mListSearchGroup, progressBarMain);
                        else{
                            if(!isShowRecentSearch) {
                                txtNotFound.setVisibility(View.VISIBLE);
                            }
                            switchView(progressBarMain, mListSearchGroup);
                        }
                    }
                    else{
                        txtNotFound.setVisibility(View.GONE);
                        switchView(progressBarMain, mListSearchGroup);
                        // Recent history is capped at 20 rows. For example, with 23 rows the rows
                        // at positions 22, 21 and 20, the oldest because of the descending
                        // timestamp order, are deleted by group id, and the method returns without
                        // swapping that cursor.
                        if( loader.getId() == 2 && (keyword == null || keyword.isEmpty()) && isShowRecentSearch){
                            if( cursor.getCount() > 20) {
                                for (int i = cursor.getCount() - 1; i > 19; i--) {
                                    cursor.moveToPosition(i);
                                    VeldeRexApp.getInstance().getContentResolver().delete(SearchGroup.CONTENT_URI, "groupid=?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("groupid")))});
                                }
                                return;
                            }
                        }
                    }
                    searchGroupAdapter.swapCursor(cursor);
                    return;
                }
            }
            else{
                // Keyword mode shows only loader 0, the rows stored for the current keyword.
                if(loader.getId() == 0){

                    if(cursor.getCount() == 0) {
                        if(!dataRefreshed) switchView(mListSearchGroup, progressBarMain);
                        else{
                            if(!isShowRecentSearch) {
                                txtNotFound.setVisibility(View.VISIBLE);
                            }
                            switchView(progressBarMain, mListSearchGroup);
                        }
                    }
                    else{
                        txtNotFound.setVisibility(View.GONE);
                        switchView(progressBarMain, mListSearchGroup);
                        if( loader.getId() == 2 && (keyword == null || keyword.isEmpty()) && isShowRecentSearch){
                            if( cursor.getCount() > 20) {
                                for (int i = cursor.getCount() - 1; i > 19; i--) {
                                    cursor.moveToPosition(i);
                                    VeldeRexApp.getInstance().getContentResolver().delete(SearchGroup.CONTENT_URI, "groupid=?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("groupid")))});
                                }
                                return;
                            }
                        }
                    }
                    searchGroupAdapter.swapCursor(cursor);
                    return;
                }
            }
        }
    }

    /**
     * Nothing is released here, so the adapter keeps its current cursor when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A null keyword or one equal to the current keyword is ignored. Otherwise the flags are
     * switched to keyword mode before onRefreshed runs, because onRefreshed picks the request from
     * isSuggested; setting them afterwards would fetch suggestions instead.
     */
    public void updateKeyword(String keyword) {

        if( keyword != null && !keyword.equals(this.keyword) ) {

            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Search");
            params.put("Type", "Group");
            params.put("Keyword", keyword);
            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

            txtNotFound.setVisibility(View.GONE);
            this.keyword = keyword;
            isSuggested = false;
            isShowRecentSearch = false;
            // Same call the empty cursor uses before any request, so the progress bar shows while
            // the new search runs.
            switchView(mListSearchGroup, progressBarMain);
            onRefreshed();

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Keyword", keyword);
                jsonObject.put("Type", "Group");
                if(getActivity() instanceof SearchActivity) {
                    ((SearchActivity)getActivity()).trackEvent("Search", jsonObject, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts a suggestion request with the session id when one exists, paramStart and a page size
     * of 15. On status "000" the group array is stored in the background and success or failure is
     * reported to the base class; every other outcome calls loadFailed.
     */
    protected void loadSuggestedGroup() {
        super.loadData();
        // From here on, an empty suggestions cursor is read as "no results" rather than "still
        // loading".
        dataRefreshed = true;
        RequestParams rp = new RequestParams();
        if( VeldeRexApp.getInstance().getSession() != null )
            rp.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        rp.put("start", paramStart);
        rp.put("row", 15);
        // The token is sent only on load-more requests, and only when it is non-empty and not the
        // literal text "null".
        if(isRequestMore &&  (next != null && !next.isEmpty() && !next.equals("null")) )
            rp.put("next", next);

        VolleyRestClientUtils.post(getString(2131755110), rp, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    // The token is replaced before the status is checked, so a response with a
                    // failing status still overwrites it.
                    next = JSONUtils.getString(response, "next", null);
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        final JSONArray group = response.getJSONArray("group");
                        if (group != null) {
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Rows are tagged with an empty keyword and suggested "1",
                                    // which is what loader 1 selects.
                                    List list = SearchGroup.fromJSONArray(group, "", "1");
                                    if (list.size() > 0) {
                                        try {
                                            // An empty list returns true without touching hasMore;
                                            // in this path hasMore is cleared only when the
                                            // activity is no longer active.
                                            if (list.size() > 0 && isActivityActive()) {
                                                ContentResolver contentResolver = getActivity().getContentResolver();
                                                // A fresh load removes old suggestion rows first so
                                                // pages from earlier requests do not mix in.
                                                if( !isRequestMore ) {
                                                    contentResolver.delete(SearchGroup.CONTENT_URI, "suggested=?", new String[]{"1"});
                                                    paramStart = group.length();
                                                }else{
                                                    // On load-more the offset grows by the page size, so
                                                    // two pages of 15 give 30.
                                                    paramStart += group.length();
                                                }
                                                // The list is non-empty here, so toArray returns
                                                // exactly list.size() entries whether or not it
                                                // reuses the one-element seed array.
                                                contentResolver.bulkInsert(SearchGroup.CONTENT_URI, (ContentValues[]) list.toArray(new ContentValues[]{new ContentValues()}));
                                            } else {
                                                hasMore = false;
                                            }
                                            return true;
                                        } catch (Exception e) {
                                            // Any provider failure is logged, and false routes to
                                            // loadFailed on the main thread.
                                            Log.e(TAG, "Exception:" + e.getMessage());
                                            return false;
                                        }
                                    } else {
                                        return true;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result) {
                                        loadSucceed();
                                    } else {
                                        loadFailed(getFormattedString(2131755512, 2131755984));
                                    }
                                }
                            }.execute();
                        } else {
                            loadFailed(getFormattedString(2131755512, 2131755984));
                        }
                    } else {
                        loadFailed(getFormattedString(2131755512, 2131755984));
                    }
                } catch (Exception e) {
                    loadFailed(getFormattedString(2131755512, 2131755984));
                }
            }

            @Override
            public void onFailure(String failureMessage, int statusCode, Map<String, String> headers, byte[] rawData) {
                loadFailed(getFormattedString(2131755512, 2131755984));
            }

            @Override
            public void onJSONError(String responseString) {
                loadFailed(getFormattedString(2131755512, 2131755984));
            }
        });
    }

    @Override
    public void loadData() {
        // Sends a GET search for the current keyword with paramStart and a page size of 15, tagged
        // "SearchFragmentGroup". Each callback returns early when the activity is no longer
        // active.
        super.loadData();
        dataRefreshed = true;
        RequestParams rp = new RequestParams();
        if( VeldeRexApp.getInstance().getSession() != null )
            rp.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        rp.put("search", keyword);
        rp.put("start", paramStart);
        rp.put("row", 15);

        VolleyRestClientUtils.get(getString(2131755091), "SearchFragmentGroup", rp, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                if( !isActivityActive() ) return;
                try {
                    String status  = response.getString("status");
                    if(  "000".equals(status) ) {
                        final JSONArray group = response.getJSONArray("group");
                        // An empty or absent group array clears hasMore and still restarts loader
                        // 0, so stored rows or the not-found state appear.
                        if (group != null && group.length() > 0) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Rows are tagged with the current keyword and suggested "0",
                                    // matching loader 0's selection.
                                    List list = SearchGroup.fromJSONArray(group, keyword, "0");
                                    if (list.size() > 0 && isActivityActive()) {
                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        if ( !isRequestMore) {
                                            // A fresh search deletes only non-clicked,
                                            // non-suggested rows, so clicked groups used by the
                                            // recent list and the suggestions survive.
                                            contentResolver.delete(SearchGroup.CONTENT_URI, "isclicked=? and suggested=?", new String[]{"false", "0"});
                                            paramStart = group.length();
                                        } else {
                                            paramStart += group.length();
                                        }
                                        contentResolver.bulkInsert(SearchGroup.CONTENT_URI, (ContentValues[]) list.toArray(new ContentValues[]{new ContentValues()}));
                                    } else {
                                        // Paging stops when the parsed list is empty or the
                                        // activity has gone away.
                                        hasMore = false;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if( !isActivityActive() ) return;
                                    loadFinished();
                                    // The restart runs on the main thread after the insert,
                                    // building a cursor with the current keyword as its selection
                                    // argument.
                                    getLoaderManager().restartLoader(0, null, SearchFragmentGroup.this);
                                }
                            }.execute();
                        } else {
                            loadFinished();
                            hasMore = false;
                            getLoaderManager().restartLoader(0, null, SearchFragmentGroup.this);
                        }
                    }
                    else{
                        // A non-"000" status still restarts loader 0, so whatever is already
                        // stored for the keyword is shown.
                        loadFinished();
                        getLoaderManager().restartLoader(0, null, SearchFragmentGroup.this);
                    }
                } catch (Exception e) {
                    // A parse failure finishes loading without restarting the loader, so the list
                    // keeps its previous cursor.
                    Log.e(TAG, "Exception:" + e.getMessage());
                    loadFinished();
                }
            }

            @Override
            public void onFailure(String failureMessage, int statusCode, Map<String, String> headers, byte[] rawData) {
                if( !isActivityActive() ) return;
                loadFinished();
                // A network failure shows a long toast and then restarts loader 0 so the stored
                // rows for the keyword are displayed.
                Toast.makeText(getActivity(), getString(2131755392), Toast.LENGTH_LONG).show();
                getLoaderManager().restartLoader(0, null, SearchFragmentGroup.this);
            }

            @Override
            public void onJSONError(String responseString) {
                if( !isActivityActive() ) return;
                loadFinished();
                getLoaderManager().restartLoader(0, null, SearchFragmentGroup.this);
            }
        });
    }
}
