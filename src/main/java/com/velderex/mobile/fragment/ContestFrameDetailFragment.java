/*
 * Shows the frames of one contest category as a three-column grid under a banner image. loadData
 * fetches every frame category from the server, clears the ContestFrames table and bulk-inserts
 * the parsed rows on a background task. The cursor loader started in onCreate reads that table,
 * filtered either by contest id or by frame category id. Only the first matching row is used: its
 * "bnr" column feeds the banner and its "frames" JSON string feeds the adapter.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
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
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ContestFramesDetailAdapter;
import com.velderex.mobile.data.ContestFrames;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestFrameDetailFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static String TAG = "ContestFrameDetailFragment";

    private ImageView banner;
    private RecyclerView gridDetailContest;

    CollapsingToolbarLayout collapsingToolbar;
    private Context mContext;

    public static ContestFrameDetailFragment newInstance(Bundle args) {
        ContestFrameDetailFragment contestFrameDetailFragment = new ContestFrameDetailFragment();
        contestFrameDetailFragment.setArguments(args);

        return contestFrameDetailFragment;
    }


    private String categoryId;
    private String contestId;
    private int ctst;
    private Bundle args;
    private ContestFramesDetailAdapter adapter;

    /**
     * Set when loadData starts.
     */
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frame category id comes from "frameCategoryId", while "categoryId" in the arguments
        // holds the contest id.
        categoryId = getArguments().getString("frameCategoryId");
        ctst = getArguments().getInt("ctst", 0);
        args = getArguments();
        contestId = getArguments().getString("categoryId");

        // When no "categoryId" is given, the contest id falls back to the numeric "ctst" argument
        // as text. With neither argument present it becomes "0", which makes the loader filter by
        // frame category.
        if (getArguments().containsKey("categoryId") && getArguments()
                .getString("categoryId") != null) {
            contestId = getArguments().getString("categoryId");

        } else {
            contestId = "" + ctst;
        }

        new StringBuilder().append(categoryId).append(" ").append(ctst).append(" ").append(contestId).append(" ").append(getArguments());
        // The loader starts here, before the view exists; onCreateLoader relies on contestId and
        // categoryId already being set above.
        getLoaderManager().initLoader(0, null, ContestFrameDetailFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_contest_frames_detail, container, false);
            mContext = getActivity();
            return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("contest frame detail");

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.toolbar_layout);
        banner = (ImageView) rootView.findViewById(R.id.imageViewbnr);
        gridDetailContest = (RecyclerView) rootView.findViewById(R.id.list_contest);
        int space = getResources().getDimensionPixelSize(R.dimen.grid_contest_detail_space);
        // The spacing decoration and the layout manager both use three columns, so the gaps line
        // up with the grid cells.
        gridDetailContest.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));
        gridDetailContest.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridDetailContest.setLayoutManager(gridLayoutManager);
        // The adapter gets the full arguments and the chosen contest id; its grid items are filled
        // later by onLoadFinished.
        adapter = new ContestFramesDetailAdapter(getActivity(), args, contestId);
        gridDetailContest.setAdapter(adapter);
        loadData();



    }

    /**
     * A progress dialog is shown for the request and dismissed on every reply path except a
     * success received after the activity has gone.
     */
    private void loadData() {
        loaded = true;
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.app_loading));
        progressDialog.show();
        RequestParams params = new RequestParams();
        // The session id is sent only when a session exists; the network and device fields are
        // always sent.
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        }

        params.put("mcc", VeldeRexApp.sMCC);
        params.put("mnc", VeldeRexApp.sMNC);
        params.put("devType", 2);
        params.put("imei", VeldeRexApp.sDeviceId);

		VolleyRestClientUtils.get(getString(R.string.url_contest_frames),
                TAG, params,true,true, new com.velderex.mobile.utils.JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
                            // Only status "000" changes stored data; any other status just closes
                            // the dialog.
                            if ("000".equals(response.getString("status"))) {
                                if (!isActivityActive()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                // The whole table is cleared, not just this category's rows,
                                // before the fresh data is inserted.
                                VeldeRexApp.getInstance().getContentResolver().delete(ContestFrames.CONTENT_URI, null, null);

                                final JSONArray contest_category = response.getJSONArray("contest_category");
                                // add or put category data
                                if (contest_category != null && contest_category.length() > 0) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... voids) {
                                            List<ContentValues> insert;
                                            // Parsing runs in the background, and rows are
                                            // inserted only when at least one parsed.
                                            insert = ContestFrames.fromJSONArray(contest_category);
                                            if (insert.size() > 0) {
                                                if (!isActivityActive()) {
                                                    return true;
                                                }
                                                // The one-element array only fixes the element type
                                                // for toArray, which makes a larger array when there
                                                // is more than one row.
                                                ContentValues[] list = new ContentValues[]{new ContentValues()};
                                                VeldeRexApp.getInstance().getContentResolver()
                                                        .bulkInsert(ContestFrames.CONTENT_URI, insert.toArray(list));
                                                return true;
                                            }
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                        }
                                    }.execute();
                                }
                            } else {
                                progressDialog.dismiss();
                            }
						} catch (Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
						}
					}

                    @Override
                    public void onJSONError(String responseString) {
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onFailure(String errorResponse, int statusCode, Map<String, String> transportHeaders, byte[] responseBody) {
                        progressDialog.dismiss();
                    }
				});
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A non-zero contest id filters rows by ctst; zero filters by the frame category id. The
        // id is put straight into the selection text, with no selection arguments. Rows come
        // newest _id first.
        if (Integer.valueOf(contestId) != 0) {
            return new CursorLoader(getActivity(), ContestFrames.CONTENT_URI, new String[]{"*"}, "ctst=" + contestId, null, "contest_frames._id DESC");
        } else {
            return new CursorLoader(getActivity(), ContestFrames.CONTENT_URI, new String[]{"*"}, "categoryid="+ categoryId, null, "contest_frames._id DESC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int col = data.getColumnCount();
        new StringBuilder().append(data.getCount());
        // Only the first row is read; further matching rows are ignored, and an empty cursor
        // leaves the banner and grid unchanged.
        if (data.moveToFirst()) {
            Glide.with(getActivity()).load(data.getString(data.getColumnIndexOrThrow("bnr"))).into(banner);

            JSONArray array;
            try {
                // The "frames" column stores a JSON array as text; if it fails to parse, the
                // exception is printed and the grid keeps its previous items.
                array = new JSONArray(data.getString(data.getColumnIndexOrThrow("frames")));
                adapter.update(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // empty
    }


}
