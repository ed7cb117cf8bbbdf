/*
 * Shows the photo and video posts of one contest in a grid, under a banner and a join button
 * driven by the contest's own row. The URI passed to newInstance gives the contest id for the
 * gallery request and is also loaded through a CursorLoader, where showContest copies the row's
 * rule, content, desc, category id, banner and is_running into fields. loadData pages the gallery
 * by paramSkip and adds posts straight into the adapter, while onRefreshed and onLoadMore reset or
 * advance that paging. Joining needs a session: without one the user goes to login first, and an
 * OK result from the terms screen hands the stored contest fields to the host's
 * goToContestRequirement.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.ContestTermActivity;
import com.velderex.mobile.adapter.ContestGalleryAdapter;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.GridViewWithHeaderAndFooter;
import com.velderex.mobile.view.LoadMoreView;
import com.velderex.mobile.view.RefreshingView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle Gallery listing of a single contest
 */
public class ContestGalleryFragment extends DefaultListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Request code for the login screen opened when joining without a session; the terms screen
     * uses request code 0 instead.
     */
    private final int REQ_LOGIN_JOIN_CONTEST = 11;
    private ContestGalleryAdapter contestGalleryAdapter;
    private GridViewWithHeaderAndFooter gridContest;
    private ProgressBar progressBarMain;
    private Uri contestUri;
    private int contestId;
    private String content = "";
    /**
     * content and framecat are filled by showContest and passed on in onActivityResult; framecat
     * keeps its value when the rule JSON cannot be parsed.
     */
    private int framecat = 0;
    /**
     * Set to false when a page comes back empty and back to true by onRefreshed; onLoadMore
     * requests another page only while it is true.
     */
    private boolean hasMore = true;
    private Button joinContest;
    private Toolbar toolbar;
    private String url;
    private String categoryId;
    private RefreshingView refreshingView;
    private LoadMoreView loadMoreView;
    private ImageView banner;
    /**
     * Number of posts received so far, sent as start; each added post increments it, so two pages
     * of 16 give a start of 32 for the third request.
     */
    private int paramSkip;
    /**
     * Set once any response carries an endperiod other than -1. From then on loadData and
     * onLoadMore return at once, and onRefreshed does not clear it.
     */
    private boolean doNotRequestMore = false;

    public static ContestGalleryFragment newInstance(Uri contestUri) {
        ContestGalleryFragment fragment = new ContestGalleryFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", contestUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visibleThreshold = 6;
        contestUri = getArguments().getParcelable("uri");
        // The last path segment of the URI is taken as the contest id, e.g. a URI ending in /42
        // gives 42; parseId throws if that segment is not a number.
        contestId = (int) ContentUris.parseId(contestUri);
        return inflateFragmentView(inflater, container, R.layout.fragment_grid_gallery);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("contest gallery");
        gridContest = (GridViewWithHeaderAndFooter) view.findViewById(R.id.grid_gallery);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressBarMain);
        banner = (ImageView) view.findViewById(R.id.banner);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        joinContest = (Button) view.findViewById(R.id.btn_join_contest);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.contest));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        contestGalleryAdapter = new ContestGalleryAdapter(getActivity());
        loadMoreView = new LoadMoreView(getActivity());
        refreshingView = new RefreshingView(getActivity());
        // The refreshing header goes in before the adapter is set, and loadFinished removes it
        // when the first request ends.
        gridContest.addHeaderView(refreshingView);
        gridContest.setAdapter(contestGalleryAdapter);
        // The first page is requested here directly rather than waiting for a refresh.
        loadData();
        setListView(gridContest);

        gridContest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // Only ContestPost items open the media screen, and only when the host implements
                // FeedCallback; other items are ignored.
                if (item instanceof ContestGalleryAdapter.ContestPost) {
                    if (getActivity() instanceof FeedCallback) {
                        int mediaId = ((ContestGalleryAdapter.ContestPost) item).getPhotoId();
                        // A null, empty or literal "null" userId becomes 0; otherwise it is parsed
                        // as a long, e.g. "57" gives 57.
                        long uid = (userId != null && !userId.isEmpty() && !userId.equals("null")) ? Long.valueOf(userId) : 0;
                        ((FeedCallback) getActivity()).onMediaSelected(Media.CONTENT_URI, uid, mediaId, "false", "", "");
                    }
                }
            }
        });

        joinContest.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void loadData() {
        // Once doNotRequestMore is set nothing more is fetched, including on refresh.
        if (doNotRequestMore) {
            return;
        }
        super.loadData();
        RequestParams params = new RequestParams();
        params.put("row", 16);
        params.put("contestcategoryid", contestId);
        params.put("start", paramSkip);
        params.put("size", 160);
        VolleyRestClientUtils.get(getString(R.string.contest_gallery_url), "ContestGalleryFragment", params,
            true, false, true, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // getInt throws when endperiod is absent; the catch below logs it, skips
                        // the rest of parsing and still reaches loadFinished.
                        int endperiod = response.getInt("endperiod");
                        if (endperiod != -1) {
                            doNotRequestMore = true;
                        }
                        String status = response.getString("status");
                        if ("000".equals(status)) {
                            if (!isActivityActive()) {
                                return;
                            }
                            JSONArray gallery = response.getJSONArray("contest");
                            if (gallery != null) {
                                if (gallery.length() > 0) {
                                    // A first-page response clears the grid before adding, and a
                                    // load-more response appends.
                                    if (!isRequestMore) {
                                        contestGalleryAdapter.clear();
                                    }
                                    JSONObject photo;
                                    for (int i = 0; i < gallery.length(); i++) {
                                        photo = (JSONObject) gallery.get(i);
                                        contestGalleryAdapter.add(JSONUtils.getInt(photo, "photoid", 0),
                                                JSONUtils.getString(photo, "photo", ""),
                                                JSONUtils.getString(photo, "video", ""));
                                        // paramSkip advances by one per post added, so the next
                                        // start follows the last received post.
                                        paramSkip++;
                                    }
                                } else {
                                    // An empty page ends paging until onRefreshed resets
                                    // hasMore.
                                    hasMore = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ContestGalleryFragment", "Exception:" + e.getMessage());
                    }
                    // Runs after a bad status, an exception or a successful parse, but not after
                    // the inactive-activity return above.
                    loadFinished();
                }

                @Override
                public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] data) {
                    loadFinished();
                }

                @Override
                public void onJSONError(String error) {
                    loadFinished();
                }
            });
    }

    @Override
    protected void loadFinished() {
        // Skips all view work when the activity is inactive.
        if (!isActivityActive()) {
            return;
        }
        super.loadFinished();
        // Header and footer are removed only when present, so this can run after any request, with
        // or without them.
        if (gridContest.getHeaderViewCount() > 0) {
            gridContest.removeHeaderView(refreshingView);
        }
        if (gridContest.getFooterViewCount() > 0) {
            gridContest.removeFooterView(loadMoreView);
        }
        contestGalleryAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRefreshed() {
        // A refresh restarts paging at offset 0 and lifts a stop caused by an empty page, then
        // requests the first page again.
        isRequestMore = false;
        hasMore = true;
        paramSkip = 0;
        loadData();
    }

    @Override
    protected void onLoadMore() {
        if (doNotRequestMore) {
            return;
        }
        if (hasMore) {
            // isRequestMore makes the response append instead of clearing, and the footer added
            // here is removed again by loadFinished.
            isRequestMore = true;
            loadData();
            gridContest.addFooterView(loadMoreView);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"*"};
        // Loads the single contest row behind contestUri, with every column.
        return new CursorLoader(getActivity(), contestUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the banner, the fields and the join button as they are.
        if (data.moveToFirst()) {
            showContest(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void showContest(Cursor data) {
        try {
            // The rule column holds JSON; frm_cat defaults to 0 when absent, and a parse error
            // leaves framecat unchanged.
            JSONObject jsonRule = new JSONObject(data.getString(data.getColumnIndexOrThrow("rule")));
            framecat = JSONUtils.getInt(jsonRule, "frm_cat", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        content = data.getString(data.getColumnIndexOrThrow("content"));
        // desc is used as the terms page url; joinContest does nothing while it is still null
        // before the row loads.
        url = data.getString(data.getColumnIndexOrThrow("desc"));
        categoryId = data.getString(data.getColumnIndexOrThrow("contestcategoryid"));
        Glide.with(this).load(data.getString(data.getColumnIndexOrThrow("banner"))).into(banner);
        // Join is offered only for a contest whose is_running is "1".
        if (data.getString(data.getColumnIndexOrThrow("is_running")).equals("1")) {
            joinContest.setVisibility(View.VISIBLE);
        } else {
            joinContest.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == joinContest) {
            if (VeldeRexApp.getInstance().getSession() == null) {
                // Without a session, login starts for a result under REQ_LOGIN_JOIN_CONTEST, and
                // onActivityResult resumes the join when it returns OK.
                Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_JOIN_CONTEST);
            } else {
                joinContest();
            }
        }
    }

    private void joinContest() {
        if (url != null) {
            // The terms activity starts under request code 0, which onActivityResult matches to
            // continue to the requirement step.
            Intent intent = new Intent(getActivity(), ContestTermActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("uri", contestUri);
            intent.putExtra("valid", true);
            intent.putExtra("needResult", true);
            intent.putExtra("content", getString(R.string.term_condition));
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here; other result codes and unknown request codes go
        // to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_LOGIN_JOIN_CONTEST:
                    joinContest();
                    break;
                case 0:
                    if (resultCode == Activity.RESULT_OK && getActivity() instanceof FeedCallback) {
                        // Passes the category id, contest URI, framecat and content that
                        // showContest last read to the host.
                        Bundle args = new Bundle();
                        args.putString("categoryId", categoryId);
                        args.putParcelable("contestUri", contestUri);
                        args.putInt("framecat", framecat);
                        args.putString("content", content);
                        ((FeedCallback) getActivity()).goToContestRequirement(args);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
