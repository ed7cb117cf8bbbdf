/*
 * Shows a list of users in one of three modes: search results for a keyword, suggested users, or
 * recently clicked searches. Each mode reads its own content-provider table through a
 * CursorLoader. Network responses are parsed and written into those tables on an AsyncTask, and
 * the list follows through the loaders. The isSuggested and isShowRecentSearch flags decide which
 * loader's cursor onLoadFinished hands to the adapter, and a global-layout listener changes them
 * when the container's height changes. Follow and unfollow taps come back from the adapter, go
 * through a confirmation dialog or a login redirect when needed, and end in one follow request
 * whose failure reverts the local follow state.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SearchActivity;
import com.velderex.mobile.adapter.SearchUserAdapter;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.SearchUser;
import com.velderex.mobile.data.SuggestedUser;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the loader callback for all three cursors, as the adapter's follow callback, and as the
 * listener for the unfollow confirmation dialog.
 */
public class SearchFragmentUser extends DefaultRecyclerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        FollowUserCallback, DialogFragmentConfirmation.ConfirmListener {

    /**
     * Also passed as the request tag to the Volley GET calls for search and follow.
     */
    private final String TAG = "SearchFragment";
    /**
     * Request code for the login page opened by follow() when there is no session;
     * onActivityResult retries follow() when it returns RESULT_OK.
     */
    private final int REQ_LOGIN_FOLLOW = 10;
    /**
     * Confirm id given to the unfollow dialog and matched in onConfirmedClicked.
     */
    private final int UNFOLLOW = 0;

    /**
     * Stays false until a network load starts. Until then an empty cursor keeps the progress view
     * instead of showing the not-found text.
     */
    private boolean dataRefreshed;
    /**
     * Cleared when a page comes back with no rows, which stops onLoadMore from requesting more;
     * onRefreshed sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Offset sent as "start" in search requests. A fresh load sets it to the first page's size,
     * and each appended page adds its size.
     */
    private int paramStart;
    /**
     * An empty string means no search is active. The value is also the selection argument of
     * loader 0 and is stored with each search row.
     */
    private String keyword = "";

    private RecyclerView mListSearchUser;
    private SearchUserAdapter searchUserAdapter;
    private ProgressBar progressBarMain;
    private TextView txtNotFound;
    private Context mContext;

    /**
     * Paging markers the server returns as next_name and next_uname. They are sent back only on
     * load-more, and the literal text "null" is treated as absent.
     */
    private String nextN;
    private String nextU;

    /**
     * These three fields hold the follow target from the adapter callback, so follow() can run
     * later, after the dialog or after login.
     */
    private String unfollow;
    private String user_id;
    private String statusPrivate;

    /**
     * Starts true, so loader 1 (suggestions) is displayed until a keyword is set or the layout
     * listener switches modes.
     */
    private boolean isSuggested = true;
    private boolean isShowRecentSearch = false;
    private RelativeLayout mContainer;

    /**
     * Last measured gap between the root view height and the container height. Zero means nothing
     * has been measured yet, so the first layout only records the gap.
     */
    private int heightDiffTemp = 0;

    /**
     * Page index for suggested users. It is increased before each load-more request and reset to 0
     * on refresh.
     */
    private int next = 0;

    /**
     * Kept in a field so onDestroyView can remove the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Stores the keyword under the "hashtag" argument key, which onCreateView reads back.
     */
    public static SearchFragmentUser newInstance(String keyword) {
        SearchFragmentUser fragmentUser = new SearchFragmentUser();
        Bundle bundle = new Bundle();
        bundle.putString("hashtag", keyword);
        fragmentUser.setArguments(bundle);
        return fragmentUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        Bundle arg = getArguments();
        if (arg != null) {
            keyword = arg.getString("hashtag", "");
        }

        // Resets the app singleton's refresh-following flag; follow() sets it to 1 once a follow
        // request is made.
        VeldeRexApp.getInstance().setRefreshFollowing(0);

        return inflateFragmentView(inflater, container, R.layout.fragment_search_hashtag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressPic);
        mContainer = (RelativeLayout) view.findViewById(R.id.container);
        txtNotFound = (TextView) view.findViewById(R.id.txt_not_found);

        loadMoreView = new LoadMoreView(getActivity());

        mListSearchUser = (RecyclerView) view.findViewById(R.id.listSearchHashtag);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListSearchUser.setLayoutManager(mLayoutManager);
        // The adapter starts with no cursor. onLoadFinished swaps one in once the matching loader
        // delivers.
        searchUserAdapter = new SearchUserAdapter(mContext, null, this, 1);
        mListSearchUser.setAdapter(searchUserAdapter);

        // keyword is cleared before the call because updateKeyword returns early when the new
        // keyword equals the current one. Without this the initial search would never be sent.
        if (keyword != null && !keyword.isEmpty()) {
            String initialKeyword = keyword;
            keyword = "";
            updateKeyword(initialKeyword);
        } else {
            loadDataSuggestedUser();
        }

        // Hands the list to the base class, which drives the refresh and load-more callbacks
        // below.
        setReyclerView(mListSearchUser);

        // Loader ids: 0 = search results, 1 = suggested users, 2 = recent searches
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // A growing gap means the container got shorter, which switches to recent
                        // searches. A shrinking gap switches back to suggestions, or to the search
                        // results when a keyword is set.
                        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();

                        // Example: the first layout gives root 1920 minus container 1800, a gap of
                        // 120, and this is only recorded. If the container then shrinks to 1000,
                        // the gap is 920, which is larger than 120, so recent searches show. If it
                        // returns to 1800, 120 is less than 920, so suggestions or results show
                        // again.
                        if (heightDiff > heightDiffTemp && heightDiffTemp != 0) {
                            isShowRecentSearch = true;
                            isSuggested = false;
                            getLoaderManager().restartLoader(2, null, SearchFragmentUser.this);
                        } else if (heightDiff < heightDiffTemp) {
                            isShowRecentSearch = false;
                            // When no keyword has been entered, this mode falls back to
                            // suggestions (loader 1); otherwise it goes back to search results
                            // (loader 0).
                            isSuggested = keyword == null || keyword.isEmpty();
                            getLoaderManager().restartLoader(isSuggested ? 1 : 0, null, SearchFragmentUser.this);
                        }
                        heightDiffTemp = heightDiff;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Removes the listener because it reads mContainer and the loader manager, which must not
        // be used once the view is destroyed.
        mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All three loaders start up front. onLoadFinished ignores cursors whose id does not match
        // the current mode, so each one is shown only while its mode is active.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(2, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Search People Page");
        try {
            JSONObject result = new JSONObject();
            result.put("Screen Name", "Search People Page");
            result.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            // The screen event goes only to a SearchActivity host; other hosts get just the
            // tagScreen call.
            if (getActivity() instanceof SearchActivity)
                ((SearchActivity) getActivity()).trackEvent("Screen", result, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current mode from its first page. updateKeyword also calls this to start a new
     * search.
     */
    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        hasMore = true;

        if (!isSuggested) {
            // Resetting the offset makes the search request start from row 0.
            paramStart = 0;
            loadData();
        } else {
            next = 0;
            loadDataSuggestedUser();
        }
    }

    @Override
    protected void onLoadMore() {

        // While hasMore is false, the base load-more step and the request are both skipped.
        if (hasMore) {
            super.onLoadMore();
            if (isSuggested) {
                loadDataSuggestedUser();
            } else {
                loadData();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Every loader selects all columns. Each id also sets its own selection and sort order.
        String[] fullCol = new String[]{"*"};

        if (id == 1) {
            return new CursorLoader(getActivity(), SuggestedUser.CONTENT_URI, fullCol, null, null, "suggesteduser._id ASC");
        } else if (id == 0) {
            // The keyword is bound when the loader is created. This is why the search code calls
            // restartLoader(0) after each response, so the query uses the current keyword.
            return new CursorLoader(getActivity(), SearchUser.CONTENT_URI, fullCol, "keyword=?",
                    new String[]{keyword}, "searchuser._id ASC");
        } else if (id == 2) {
            // Recent searches are the search rows marked as clicked, newest first by timestamp.
            return new CursorLoader(getActivity(), SearchUser.CONTENT_URI, fullCol, "isclicked=?",
                    new String[]{"true"}, "searchuser.timestamp DESC");
        }

        // Any id other than 0, 1 or 2 gets no loader.
        return null;
    }

    /**
     * The displayed cursor is chosen by the mode flags: loader 1 in suggestion mode, loader 2 in
     * recent mode, loader 0 otherwise. Cursors from the other loaders are dropped. An empty cursor
     * keeps the progress view before any network load. After a load, it shows the list view
     * instead, plus the not-found text outside recent mode.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isSuggested) {
            if (loader.getId() == 1) {
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        // Same view order updateKeyword uses when a search starts, so the progress
                        // view stays up.
                        switchView(mListSearchUser, progressBarMain);
                    } else {
                        if (!isShowRecentSearch) {
                            txtNotFound.setVisibility(View.VISIBLE);
                        }

                        switchView(progressBarMain, mListSearchUser);
                    }
                } else {
                    // A non-empty cursor hides any earlier not-found text before the list is
                    // shown.
                    txtNotFound.setVisibility(View.GONE);
                    switchView(progressBarMain, mListSearchUser);

                    if (loader.getId() == 2 && (keyword == null || keyword.isEmpty()) && isShowRecentSearch) {
                        if (data.getCount() > 20) {

                            for (int i = data.getCount() - 1; i > 19; i--) {
                                data.moveToPosition(i);
                                String userId = data.getString(data.getColumnIndexOrThrow("userid"));
                                if (userId != null) {
                                    VeldeRexApp.getInstance().getContentResolver().delete(SearchUser.CONTENT_URI,
                                            "userid=?", new String[]{userId});
                                }
                            }
                            return;
                        }
                    }
                }

                // Tells the adapter which loader its rows came from before it gets the cursor.
                searchUserAdapter.setFlag(loader.getId());
                searchUserAdapter.swapCursor(data);
                return;
            }
        } else if (isShowRecentSearch) {
            if (loader.getId() == 2) {
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        switchView(mListSearchUser, progressBarMain);
                    } else {
                        if (!isShowRecentSearch) {
                            txtNotFound.setVisibility(View.VISIBLE);
                        }

                        switchView(progressBarMain, mListSearchUser);
                    }
                } else {
                    txtNotFound.setVisibility(View.GONE);
                    switchView(progressBarMain, mListSearchUser);

                    // Trimming runs only for the recent-search cursor, with no keyword entered and
                    // the recent list on screen.
                    if (loader.getId() == 2 && (keyword == null || keyword.isEmpty()) && isShowRecentSearch) {
                        if (data.getCount() > 20) {

                            // keep only the 20 most recent searches
                            for (int i = data.getCount() - 1; i > 19; i--) {
                                // Example: with 23 rows sorted newest first, i takes the values
                                // 22, 21 and 20. The rows for those users are deleted by userid,
                                // which keeps positions 0 to 19.
                                data.moveToPosition(i);
                                String userId = data.getString(data.getColumnIndexOrThrow("userid"));
                                if (userId != null) {
                                    VeldeRexApp.getInstance().getContentResolver().delete(SearchUser.CONTENT_URI,
                                            "userid=?", new String[]{userId});
                                }
                            }
                            // After trimming, this cursor is not given to the adapter.
                            return;
                        }
                    }
                }

                searchUserAdapter.setFlag(loader.getId());
                searchUserAdapter.swapCursor(data);
                return;
            }
        } else {
            // Search mode shows only loader 0, whose rows are filtered by the current keyword.
            if (loader.getId() == 0) {
                if (data.getCount() == 0) {
                    if (!dataRefreshed) {
                        switchView(mListSearchUser, progressBarMain);
                    } else {
                        if (!isShowRecentSearch) {
                            txtNotFound.setVisibility(View.VISIBLE);
                        }

                        switchView(progressBarMain, mListSearchUser);
                    }
                } else {
                    txtNotFound.setVisibility(View.GONE);
                    switchView(progressBarMain, mListSearchUser);

                    if (loader.getId() == 2 && (keyword == null || keyword.isEmpty()) && isShowRecentSearch) {
                        if (data.getCount() > 20) {

                            for (int i = data.getCount() - 1; i > 19; i--) {
                                data.moveToPosition(i);
                                String userId = data.getString(data.getColumnIndexOrThrow("userid"));
                                if (userId != null) {
                                    VeldeRexApp.getInstance().getContentResolver().delete(SearchUser.CONTENT_URI,
                                            "userid=?", new String[]{userId});
                                }
                            }
                            return;
                        }
                    }
                }

                // Unlike the two branches above, the search branch falls through to the end of the
                // method after the swap.
                searchUserAdapter.setFlag(loader.getId());
                searchUserAdapter.swapCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A null keyword or an unchanged one is ignored. Otherwise the fragment logs the search and
     * enters search mode. It then shows the progress view and refreshes, which resets the offset
     * and calls loadData.
     */
    public void updateKeyword(String keyword) {
        if (keyword == null || keyword.equals(this.keyword)) {
            return;
        }

        // track event
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Search");
        params.put("Type", "User");
        params.put("Keyword", keyword);
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        // Clears any not-found text left by an earlier empty result before the new search runs.
        txtNotFound.setVisibility(View.GONE);
        this.keyword = keyword;
        // Both mode flags are cleared, so onLoadFinished will show loader 0.
        isSuggested = false;
        isShowRecentSearch = false;
        switchView(mListSearchUser, progressBarMain);
        onRefreshed();
        try {
            JSONObject result = new JSONObject();
            result.put("Keyword", keyword);
            result.put("Type", "User");
            if (getActivity() instanceof SearchActivity)
                ((SearchActivity) getActivity()).trackEvent("Search", result, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the suggested-follow endpoint with the session, a size and the page index. The
     * returned users are written to the suggested-user table on a background thread. A fresh load
     * replaces the table; a load-more appends to it. An empty list ends paging, and parse, status
     * and network errors all end with the same failure message.
     */
    protected void loadDataSuggestedUser() {
        super.loadData();

        // Set before the request, so an empty table after this load counts as "nothing found" and
        // no longer as "still loading".
        dataRefreshed = true;

        final RequestParams params = new RequestParams();

        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        // Size is a third of the display width; for example, 1080 pixels gives 360.
        params.put("size", VeldeRexApp.sDisplayWidth / 3);

        // The index is increased only for load-more, so the first load of a refresh asks for page
        // 0.
        if (isRequestMore) {
            next = next + 1;
        }

        params.put("next", next);

        VolleyRestClientUtils.post(getString(R.string.url_suggested_follow), params, true, false, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONObject resultRespone) {
                try {
                    // "000" is the success status, the same code the search and follow handlers
                    // check.
                    if ("000".equals(resultRespone.getString("status"))) {
                        final JSONArray user = resultRespone.getJSONArray("user");

                        if (user != null) {
                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    List<ContentValues> contentList = SuggestedUser.fromJSONArray(user);
                                    if (contentList.size() > 0) {
                                        try {
                                            ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                            // The delete runs in the same background task, just
                                            // before the inserts. A refresh therefore replaces the
                                            // old suggestions, while a load-more keeps them and
                                            // appends.
                                            if (!isRequestMore) {
                                                cr.delete(SuggestedUser.CONTENT_URI, null, null);
                                            }

                                            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                            for (int i = 0; i < contentList.size(); i++) {
                                                ContentProviderOperation operation = ContentProviderOperation.newInsert(
                                                        SuggestedUser.CONTENT_URI).withValues(contentList.get(i)).build();
                                                operations.add(operation);
                                            }

                                            new StringBuilder("operations:").append(operations.size());

                                            // All inserts go to the provider as one batch under
                                            // the authority string.
                                            cr.applyBatch("com.velderex.mobile.contentprovider", operations);
                                            return true;
                                        } catch (Exception e) {
                                            Log.e(TAG, "Exception:" + e.getMessage());
                                            return false;
                                        }
                                    } else {
                                        // An empty page ends paging but still counts as success,
                                        // so loadSucceed runs.
                                        hasMore = false;
                                    }

                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // The result from the background task chooses between the
                                    // success and failure callbacks of the base class.
                                    if (result) {
                                        loadSucceed();
                                    } else {
                                        loadFailed(getFormattedString(R.string.sorry_something, 2131755985));
                                    }
                                }

                            }.execute();
                        } else {
                            loadFailed(getFormattedString(R.string.sorry_something, 2131755985));
                        }
                    } else {
                        loadFailed(getFormattedString(R.string.sorry_something, 2131755985));
                    }
                } catch (Exception e) {
                    loadFailed(getFormattedString(R.string.sorry_something, 2131755985));
                }
            }

            @Override
            public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                loadFailed(getFormattedString(R.string.sorry_something, 2131755985));
            }

            @Override
            public void onJSONError(String errorResponse) {
                loadFailed(getFormattedString(R.string.sorry_something, 2131755985));
            }
        });
    }

    /**
     * Sends a GET search with the keyword, offset and a page size of 15. On load-more it also
     * sends the paging markers. Result rows are written to the search-user table on a background
     * thread, then loader 0 is restarted so it queries the current keyword.
     */
    @Override
    public void loadData() {
        super.loadData();

        dataRefreshed = true;

        RequestParams params = new RequestParams();

        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }
        params.put("search", keyword);
        params.put("start", paramStart);
        params.put("row", 15);

        if (isRequestMore) {
            // The markers are added only when present and not the text "null", so a missing marker
            // is simply left out of the request.
            if (nextN != null && !nextN.isEmpty() && !nextN.equals("null"))
                params.put("next_n", nextN);

            if (nextU != null && !nextU.isEmpty() && !nextU.equals("null"))
                params.put("next_u", nextU);
        }

        VolleyRestClientUtils.get(getString(R.string.url_search), TAG, params, true, false, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                // The response can arrive after the activity is gone. This guard stops getActivity
                // and getLoaderManager from being used then.
                if (!isActivityActive()) {
                    return;
                }

                try {
                    // The markers are replaced before the status is checked, so even a failed
                    // response overwrites them, possibly with null.
                    nextN = JSONUtils.getString(response, "next_name", null);
                    nextU = JSONUtils.getString(response, "next_uname", null);

                    if ("000".equals(response.getString("status"))) {
                        final JSONArray jsonArray = response.getJSONArray("search_result");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {

                                    List<ContentValues> contentList;
                                    // Each row is tagged with the keyword, which lets loader 0's
                                    // "keyword=?" selection find it.
                                    contentList = SearchUser.fromJSONArray(jsonArray, keyword);

                                    // Activity state is checked again on the background thread,
                                    // because getActivity is needed for the content resolver.
                                    if (contentList.size() > 0 && isActivityActive()) {
                                        ContentResolver cr = getActivity().getContentResolver();
                                        if (!isRequestMore) {
                                            // A fresh search deletes only non-clicked rows, so
                                            // clicked rows, which form the recent-search list,
                                            // survive.
                                            cr.delete(SearchUser.CONTENT_URI, "isclicked=?", new String[]{"false"});
                                            // Example: a first page of 15 rows sets the offset to
                                            // 15, and a second page of 15 makes it 30.
                                            paramStart = jsonArray.length();
                                        } else {
                                            paramStart += jsonArray.length();
                                        }

                                        // List.toArray returns a new array of the right size when
                                        // the list holds more than the one slot given, so every
                                        // row is inserted.
                                        ContentValues[] cArray = new ContentValues[1];
                                        cr.bulkInsert(SearchUser.CONTENT_URI, contentList.toArray(cArray));
                                    } else {
                                        hasMore = false;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    if (!isActivityActive()) {
                                        return;
                                    }

                                    loadFinished();
                                    // Restarting re-creates loader 0 with the current keyword, so
                                    // the new rows appear.
                                    getLoaderManager().restartLoader(0, null, SearchFragmentUser.this);
                                }

                            }.execute();
                        } else {
                            // An empty result ends paging and restarts the loader, so it queries
                            // the current keyword.
                            loadFinished();
                            hasMore = false;
                            getLoaderManager().restartLoader(0, null, SearchFragmentUser.this);
                        }
                    } else {
                        // On a non-success status the spinner stops and the loader re-queries; the
                        // stored rows and paging state are left as they were.
                        loadFinished();
                        getLoaderManager().restartLoader(0, null, SearchFragmentUser.this);
                    }
                } catch (Exception e) {
                    // A parse error only stops the loading state; the loader is not restarted.
                    Log.e(TAG, "Exception:" + e.getMessage());
                    loadFinished();
                }
            }

            @Override
            public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                if (!isActivityActive()) {
                    return;
                }

                loadFinished();
                // A network failure also shows a long toast, then re-queries the table so any rows
                // already stored stay visible.
                Toast.makeText(getActivity(), getString(2131755392), Toast.LENGTH_LONG).show();
                getLoaderManager().restartLoader(0, null, SearchFragmentUser.this);
            }

            @Override
            public void onJSONError(String errorResponse) {
                if (!isActivityActive()) {
                    return;
                }

                loadFinished();
                getLoaderManager().restartLoader(0, null, SearchFragmentUser.this);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * The three values are stored first so follow() can run later. The value "1" requests an
     * unfollow and goes through a confirmation dialog; any other value goes straight to follow().
     */
    @Override
    public void onButtonFollowClicked(String unfollow, String user_id, String statusPrivate) {
        this.unfollow = unfollow;
        this.user_id = user_id;
        this.statusPrivate = statusPrivate;

        if (unfollow.equals("1")) {
            // The dialog's confirm id is UNFOLLOW, which onConfirmedClicked routes back to
            // follow().
            showConfirmDialog(R.string.unfollow_confirm, 2131755198,
                    UNFOLLOW, R.string.cancel, 2131755785, true);
        } else {
            follow();
        }
    }

    /**
     * Without a session, the user is sent to login and the stored fields are kept for the retry.
     * Otherwise the request carries the current unfollow value, which is then flipped so the field
     * holds the new state. In search mode the local follow state is updated before the response
     * arrives.
     */
    private void follow() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_FOLLOW);
            return;
        }

        // Only a follow action ("0") is logged here; unfollows are not.
        if (unfollow.equals("0")) {
            // track event
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Follow");
            params.put("Source", "Search User Page");
            params.put("Userid", user_id);
            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
        }

        VeldeRexApp.getInstance().setRefreshFollowing(1);

        final RequestParams params = new RequestParams();
        // The session is not null here because of the check at the top.
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("followingid", user_id);
        // The parameter is read before the flip below, so the server receives the requested
        // action, not the resulting state.
        params.put("unfollow", unfollow);

        // Example: the request sends "1" (unfollow), and the field becomes "0", meaning not
        // followed; a follow request sends "0" and the field becomes "1".
        if (unfollow.equals("1")) {
            unfollow = "0";
        } else {
            unfollow = "1";
            AnalyticsUtils.trackAction(AnalyticsUtils.ACTION_FOLLOW);
            try {
                JSONObject result = new JSONObject();
                result.put("UserID Followed", user_id);
                if (getActivity() instanceof SearchActivity)
                    ((SearchActivity) getActivity())
                            .trackEvent("Follow", result, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // In suggestion mode the local state is not updated here; a successful follow removes the
        // user from the suggestions instead.
        if (!isSuggested) {
            Utils.updateFollow(statusPrivate, "1", unfollow, user_id);
        }

        // The new state is held in a one-element array so the anonymous handler can flip it if the
        // request fails.
        final String[] finalUnfollow = new String[]{unfollow};

        VolleyRestClientUtils.get(mContext.getString(R.string.url_follow), TAG, params, false, true, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject resultObj) {
                if (!isActivityActive()) {
                    return;
                }

                try {
                    String statusCode = resultObj.getString("status");
                    if ("000".equals(statusCode)) {
                        // After a successful follow from suggestions, that user's row is deleted
                        // from the suggested-user table.
                        if (isSuggested) {
                            mContext.getContentResolver().delete(SuggestedUser.CONTENT_URI, "userid=?",
                                    new String[]{user_id});
                        }
                    } else if ("007".equals(statusCode)) {
                        Toast.makeText(mContext, getString(R.string.can_not_follow_yourself), Toast.LENGTH_LONG).show();
                        failedToFollow();
                    } else if ("008".equals(statusCode)) {
                        Toast.makeText(mContext, getString(R.string.can_not_follow_because_of_removed_or_not_available), Toast.LENGTH_LONG).show();
                        failedToFollow();
                    } else if ("018".equals(statusCode)) {
                        Toast.makeText(mContext, getString(R.string.can_not_follow), Toast.LENGTH_LONG).show();
                        failedToFollow();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                Log.e(TAG, "Failed, code:" + statusCode);
                failedToFollow();
            }

            @Override
            public void onJSONError(String errorResponse) {
                Log.e(TAG, "Failed, response:" + errorResponse);
                failedToFollow();
            }

            // Flips the new state back and reapplies it in search mode. Example: after a follow,
            // finalUnfollow is "1", and a failure turns it back to "0". The second argument is "0"
            // here, where the update in follow() passed "1". The handler reads statusPrivate and
            // user_id from the fields when it runs.
            private void failedToFollow() {
                if (!isSuggested) {
                    if (finalUnfollow[0].equals("1")) {
                        finalUnfollow[0] = "0";
                    } else {
                        finalUnfollow[0] = "1";
                    }

                    Utils.updateFollow( statusPrivate, "0", finalUnfollow[0], user_id);
                }
            }
        });
    }

    /**
     * Only the unfollow confirmation leads to action; it sends the stored request through
     * follow().
     */
    @Override
    public void onConfirmedClicked(int confirmId) {
        switch (confirmId) {
            case UNFOLLOW: {
                follow();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onNotConfirmedClicked(int confirmId) {
    }

    /**
     * A successful login started by follow() retries the request with the fields stored before the
     * redirect. Other request codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_LOGIN_FOLLOW: {
                    follow();
                    break;
                }

                default:
                    break;
            }
        }
    }
}
