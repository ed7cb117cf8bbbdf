/*
 * Searches hashtags for a keyword and shows the results in a list, with a "load more" step and a
 * list of recently clicked hashtags. updateKeyword, or the keyword argument in onViewCreated,
 * resets paging through onRefreshed. loadData then asks the server for a page of 20, turns the
 * JSON into rows in a background AsyncTask, and batch-inserts the rows into the SearchHastagh
 * content provider. Loader 0 is then restarted, so onLoadFinished switches between the progress,
 * not-found and list views and hands the cursor to the adapter. A global layout listener treats a
 * growing keyboard gap as the keyboard opening and reloads the clicked hashtags as recent
 * searches. A tap opens the hashtag screen and marks the row as clicked.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.R;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.SearchActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.adapter.SearchHashtagAdapter;
import com.velderex.mobile.data.SearchHastagh;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hashtag search result list fragment which can load more
 */
public class SearchFragmentHashtag extends DefaultRecyclerFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Used as the log tag and also passed as the request tag to VolleyRestClientUtils.get.
     */
    private final String TAG = "SearchFragment";

    /**
     * Set from getActivity in onCreateView and given to the adapter it builds.
     */
    private Context mContext;
    /**
     * Held without a leading '#'. It is sent as the server's search parameter and used as the
     * loader's selection argument. Empty means no active search.
     */
    private String keyword = "";
    /**
     * Hashtag list view
     */
    private RecyclerView mListSearchHashtag;
    /**
     * Root container of the layout; its height compared with the root view's height is how the
     * keyboard is detected.
     */
    private RelativeLayout mContainer;
    /**
     * List adapter
     */
    private SearchHashtagAdapter searchHashtagAdapter;

    /**
     * The start parameter to create get string.
     */
    private int paramStart;

    /**
     * Shown while waiting for results and hidden once results or the not-found text are shown.
     */
    private ProgressBar progressBarMain;
    private TextView txtNotFound;

    /**
     * Set to true by every server callback (success, failure, JSON error), so an empty cursor can
     * mean "still loading" or "nothing found".
     */
    private boolean dataRefreshed;

    /**
     * Cleared when a server page yields no rows and set again when a page yields rows; onLoadMore
     * does nothing while it is false.
     */
    private boolean hasMore = true;

    /**
     * Set by the layout listener when the keyboard appears; it switches the loader to the
     * recent-search query and is cleared in the next onLoadFinished.
     */
    private boolean isShowRecentSearch = false;

    /**
     * Last measured keyboard gap; 0 means nothing measured yet, so the first layout pass never
     * counts as the keyboard opening.
     */
    private int heightDiffTemp = 0;

    /**
     * Kept so onDestroyView can remove the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * _id of the last row inserted from the server; passed to SearchHastagh.fromJSONArray with
     * each page and reset to 0 on refresh.
     */
    private int lastId = 0;

    public SearchFragmentHashtag() {
    }

    /**
     * Puts the keyword under "hashtag", which onCreateView reads back.
     */
    public static SearchFragmentHashtag newInstance(String keyword) {
        SearchFragmentHashtag fragment = new SearchFragmentHashtag();

        Bundle args = new Bundle();
        args.putString("hashtag", keyword);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments the keyword stays "", so no search starts.
            keyword = bundle.getString("hashtag", "");
        }
        // Strips one leading '#': "#sunset" becomes "sunset", and "#" alone becomes "".
        if (!keyword.isEmpty() && keyword.startsWith("#")) {
            keyword = keyword.substring(1);
        }

        return inflateFragmentView(inflater, container, 2131493166);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListSearchHashtag = (RecyclerView) view.findViewById(com.velderex.mobile.R.id.list_search);
        progressBarMain = (ProgressBar) view.findViewById(com.velderex.mobile.R.id.progress_bar_main);
        mContainer = (RelativeLayout) view.findViewById(R.id.container);
        txtNotFound = (TextView) view.findViewById(com.velderex.mobile.R.id.txt_not_found);

        // Starts hidden; updateKeyword shows it again when a search begins.
        progressBarMain.setVisibility(View.GONE);

        // Starts with a null cursor until the loader delivers data; the fragment is passed as the
        // click listener that onClick serves.
        searchHashtagAdapter = new SearchHashtagAdapter(mContext, null, this);
        mListSearchHashtag.setAdapter(searchHashtagAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListSearchHashtag.setLayoutManager(layoutManager);

        loadMoreView = new LoadMoreView(getActivity());
        // force is true because the field already holds this keyword, and without force the
        // unchanged keyword would return early with no load.
        if (!TextUtils.isEmpty(keyword))
            updateKeyword(keyword, true);

        setReyclerView(mListSearchHashtag);

        mLayoutListener =
            (new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The keyboard shrinks the container, so the gap grows. For example, with a
                    // 1920 root and an 1800 container the gap is 120; when the keyboard opens, the
                    // container drops to 1100 and the gap becomes 820.
                    int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
                    // Only growth after a first measurement counts; 820 > 120 triggers, but equal
                    // or shrinking gaps do not.
                    if (heightDiff > heightDiffTemp && heightDiffTemp != 0) {
                        // show keyboard
                        isShowRecentSearch = true;
                        // Restarting, rather than re-initialising, makes onCreateLoader run again
                        // so it sees the new flag.
                        getLoaderManager().restartLoader(0, null, SearchFragmentHashtag.this);
                    }
                    // Stored after the check so the next layout pass compares against this one.
                    heightDiffTemp = heightDiff;
                }
            });
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops it from reading mContainer or restarting loaders after the
        // view is gone.
        if (mContainer != null && mLayoutListener != null) {
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        }
        mLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Every load in this fragment goes through loader id 0; later restarts reuse it.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.tagScreen(getActivity(), "Search Picture Page");

        JSONObject trackSearchKey = new JSONObject();
        try {
            trackSearchKey.put("Screen Name", "Search Picture Page");
            // The screen count comes from the application singleton at each resume.
            trackSearchKey.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).trackEvent("Screen",
                    trackSearchKey, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRefreshed() {
        super.onRefreshed();
        // Both paging values go back to zero, so the next request starts at offset 0 and row
        // numbering starts over.
        paramStart = 0;
        lastId = 0;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        // After a page came back empty, further scrolling sends no requests until a refresh.
        if (hasMore) {
            super.onLoadMore();
            loadData();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no keyword and the recent flag set, this selects clicked hashtags, newest first.
        // Otherwise it selects the rows stored for the keyword in insert order.
        if ((keyword == null || keyword.isEmpty()) && isShowRecentSearch) {
            return new CursorLoader(getActivity(), SearchHastagh.CONTENT_URI, SearchHastagh.COLUMNS,
                "isclicked=?", new String[]{"true"},
                "searchhashtag.timestamp DESC");
        } else {
            return new CursorLoader(getActivity(), SearchHastagh.CONTENT_URI, SearchHastagh.COLUMNS,
                "keyword=?", new String[]{keyword},
                "searchhashtag._id ASC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The recent-search flag is consumed here, so only one load shows recent searches.
        if ((keyword == null || keyword.isEmpty()) && isShowRecentSearch) {
            isShowRecentSearch = false;
            // Keeps the newest 20. With 23 rows, positions 22, 21 and 20 are deleted by hashtag
            // name.
            if (data.getCount() > 20) {
                for (int i = data.getCount() - 1; i > 19; i--) {
                    data.moveToPosition(i);
                    VeldeRexApp.getInstance().getContentResolver().delete(SearchHastagh.CONTENT_URI,
                        "hashtag=?", new String[]{data.getString(data
                            .getColumnIndexOrThrow("hashtag"))});
                }
                // After trimming, it returns without swapping the cursor, so the list keeps what
                // it showed before.
                return;
            }
        }
        // With no keyword, the view toggling is skipped and the cursor goes straight to the
        // adapter.
        if (keyword != null && !keyword.isEmpty()) {
            // An empty cursor before any server reply means the request is still pending; after a
            // reply, it means no matches.
            if (data.getCount() == 0) {
                // There is no search result for this hashtag
                if (!dataRefreshed) {
                    // Still waiting for the server: show loading
                    switchView(mListSearchHashtag, progressBarMain);
                } else {
                    txtNotFound.setVisibility(View.VISIBLE);
                    // Hide loading
                    switchView(progressBarMain, mListSearchHashtag);
                }
            } else {
                // Search results are found
                // Show list view
                txtNotFound.setVisibility(View.GONE);
                switchView(progressBarMain, mListSearchHashtag);
            }
        }

        // Swapped even when empty, so stale rows from an earlier keyword disappear.
        searchHashtagAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    // Updates the keyword without forcing a reload.
    public void updateKeyword(String pKeyword) {
        // Null or repeated keywords are ignored here.
        updateKeyword(pKeyword, false);
    }

    /**
     * Update hashtag list based-on keyword.
     * The list will be updated if the input keyword is different with current.
     *
     * @param pKeyword new keyword.
     * @param force    reload even if the keyword is unchanged.
     */
    public void updateKeyword(String pKeyword, boolean force) {
        // With force, a null keyword also passes; the loader callbacks test for null as well as
        // empty.
        if (!force && (pKeyword == null || pKeyword.equals(keyword))) {
            return;
        }

        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put("Event Name", "Search");
        analyticsParams.put("Type", "Photo");
        analyticsParams.put("Keyword", pKeyword);
        AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_CUSTOM, null);
        // Hide list view, show search progress
        switchView(mListSearchHashtag, progressBarMain);

        // Stored before onRefreshed because loadData reads the field for the request.
        keyword = pKeyword;
        // Resets paging and sends the first request.
        onRefreshed();
        JSONObject trackSearchKey = new JSONObject();
        try {
            trackSearchKey.put("Keyword", keyword);
            trackSearchKey.put("Type", "Photo");

            if (getActivity() instanceof SearchActivity) {
                ((SearchActivity) getActivity()).trackEvent("Search",
                    trackSearchKey, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        RequestParams params = new RequestParams();
        // Each request asks for 20 rows starting at paramStart.
        params.put("search", keyword);
        params.put("start", paramStart);
        params.put("row", 20);

        VolleyRestClientUtils.get(getString(2131755092), TAG, params, true,
            false, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(final JSONObject response) {

                    // Set before parsing, so even a malformed reply counts as an answer in
                    // onLoadFinished.
                    dataRefreshed = true;
                    try {
                        final String returnCode = response.getString("status");
                        // Any status other than "000" is reported through loadFailed.
                        if ("000".equals(returnCode)) {
                            final JSONArray jsonArray = response
                                .getJSONArray("search_result");
                            if (jsonArray != null) {
                                AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... voids) {
                                        // Runs off the main thread; rows are built from the array
                                        // with the current keyword and lastId.
                                        List<ContentValues> contentValuesList = SearchHastagh
                                            .fromJSONArray(jsonArray, keyword, lastId);

                                        if (contentValuesList.size() > 0) {
                                            hasMore = true;
                                            try {
                                                ContentResolver contentResolver = VeldeRexApp.getInstance()
                                                    .getContentResolver();
                                                // On a fresh load, unclicked rows are deleted so old
                                                // results vanish while clicked ones stay for recent
                                                // searches. Example: a first page of 20 sets
                                                // paramStart to 20, and a following load-more page
                                                // of 20 makes it 40.
                                                if (!isRequestMore) {
                                                    // Remove non-clicked hashtags
                                                    contentResolver.delete(SearchHastagh.CONTENT_URI,
                                                        "isclicked=?",
                                                        new String[]{"false"});

                                                    paramStart = jsonArray.length();
                                                } else {
                                                    paramStart = paramStart + jsonArray.length();
                                                }

                                                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                for (int i = 0; i < contentValuesList.size(); i++) {
                                                    operations.add(ContentProviderOperation
                                                        .newInsert(SearchHastagh.CONTENT_URI)
                                                        .withValues(contentValuesList.get(i)).build());

                                                }
                                                // Read before applyBatch, so lastId advances even if
                                                // the batch then throws.
                                                lastId = contentValuesList.get(contentValuesList.size() - 1).getAsInteger("_id");
                                                // Inserts the whole page as one batch through the
                                                // provider authority.
                                                contentResolver.applyBatch("com.velderex.mobile.contentprovider",
                                                    operations);
                                                return true;
                                            } catch (RemoteException e) {
                                                Log.e(TAG, "RemoteException:" + e.getMessage());
                                            } catch (OperationApplicationException e) {
                                                Log.e(TAG,
                                                    "OperationApplicationException:" + e.getMessage());
                                            } catch (Exception e) {
                                                Log.e(TAG, "Exception:" + e.getMessage());
                                            }

                                            // Any exception above gives false, which onPostExecute
                                            // reports as a failed load.
                                            return false;
                                        } else {
                                            // An empty page still returns true, so the load
                                            // finishes normally and the loader refreshes.
                                            hasMore = false;
                                            return true;
                                        }
                                    }


                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // Runs on the main thread after doInBackground.
                                        if (result) {
                                            loadFinished();
                                            // The loader is restarted only while the activity is
                                            // active.
                                            if (isActivityActive()) {
                                                getLoaderManager()
                                                    .restartLoader(0, null,
                                                        SearchFragmentHashtag.this);
                                            }
                                        } else {
                                            // Load finished with error
                                            loadFailed(getFormattedString(2131755512,
                                                2131755627));
                                        }
                                    }
                                };
                                asyncTask.execute();
                            } else {
                                // A missing result array is treated as the end of the results and
                                // as a failure.
                                hasMore = false;
                                // Load finished with error
                                loadFailed(getFormattedString(2131755512,
                                    2131755627));
                            }
                        } else {
                            loadFailed(getFormattedString(2131755512,
                                2131755627));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception:" + e.getMessage());
                        loadFailed(getFormattedString(2131755512,
                            2131755627));
                    }
                }

                @Override
                public void onFailure(final String errorCode, int statusCode,
                                      Map<String, String> headers, byte[] responseBody) {
                    // A network failure reports the error and also marks the load finished; a JSON
                    // error only reports the error.
                    dataRefreshed = true;
                    loadFailed(getFormattedString(2131755512,
                        2131755627));
                    loadFinished();
                }

                @Override
                public void onJSONError(final String jsonString) {
                    dataRefreshed = true;
                    loadFailed(getFormattedString(2131755512,
                        2131755627));
                }
            });
    }

    @Override
    public void onClick(View v) {
        // Taps arrive from TextViews whose text starts with '#'.
        if (v instanceof TextView) {
            TextView tvHag = ((TextView) v);
            String hagg = tvHag.getText().toString();
            // "#travel" gives "travel"; a lone "#" is ignored.
            if (hagg.length() > 1) {
                String curHash = hagg.substring(1);

                Intent intent = new Intent(getActivity(), SingleFragmentToolbarActivity.class);
                // The hashtag screen gets the name without '#' in the "hashtag" extra.
                intent.setData(Uri.parse("velderex://hashtag/"));
                intent.putExtra("hashtag", curHash);
                startActivity(intent);

                // Marking the row clicked with a timestamp keeps it through the delete on a fresh
                // load and orders it in recent searches; the match uses the trimmed name.
                ContentValues contentValues = new ContentValues();
                contentValues.put("isclicked", "true");
                contentValues.put("timestamp", System.currentTimeMillis());
                VeldeRexApp.getInstance().getContentResolver().update(SearchHastagh.CONTENT_URI,
                    contentValues, "hashtag=?", new String[]{curHash.trim()});
            }
        }
    }
}
