/*
 * Shows the frames of one shop category in a three-column grid. onCreate reads the category id and
 * starts a CursorLoader over the ShopFrame rows of that category, newest _id first. onLoadFinished
 * reads only the first row, parses its "frames" column as a JSON array and hands it, with the
 * row's category id, to the adapter. onViewCreated builds the grid, where two view types span the
 * full row, and also sends a GET with the category id as "framecat" and "devType" "2".
 */
package com.velderex.mobile.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.SimplifiedFrameCatDetailsAdapter;
import com.velderex.mobile.data.ShopFrame;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicEditorFrameCatDetailsFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private SimplifiedFrameCatDetailsAdapter adapter;

	/**
	 * The default "0" is replaced in onCreate by the argument passed to newInstance.
	 */
	private String categoryID = "0";
	
	private RecyclerView gridShopDetailFrame;

	public static PicEditorFrameCatDetailsFragment newInstance(String categoryID) {
		Bundle args = new Bundle();
		args.putString("categoryID", categoryID);
		PicEditorFrameCatDetailsFragment frag = new PicEditorFrameCatDetailsFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shopframe, container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		AnalyticsUtils.trackPage("shop detail frame");
		
		gridShopDetailFrame = (RecyclerView) rootView.findViewById(R.id.moduleGridView);
		int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_space);
		// The spacing decoration is sized for three columns, matching the span count of the grid
		// below.
		gridShopDetailFrame.addItemDecoration(new RecyclerGridSpaceDecoration(spacingInPixels, 3));
		gridShopDetailFrame.setHasFixedSize(true);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// adapter is assigned below, before the grid's first layout. The lookup only
				// runs during layout.
				int viewType = adapter.getItemViewType(position);
				// these two view types take the full row
				switch (viewType) {
				case 111:
					return 3;
				case 222:
					return 3;
				}
				// Every other item takes one of the three spans, so three of them fit in a row.
				return 1;
			}
		});
		gridShopDetailFrame.setLayoutManager(gridLayoutManager);
		// Created with no data; content arrives through swapAdapter when the loader finishes.
		adapter = new SimplifiedFrameCatDetailsAdapter(getActivity(), null, null);
		gridShopDetailFrame.setAdapter(adapter);
		loadData();
	}

	private void loadData() {
		RequestParams params = new RequestParams();
		params.put("framecat", categoryID);
		params.put("devType", "2");
		VolleyRestClientUtils.get(getString(R.string.fetch_frame_hint_url), "FrameCatDetailsFragment", params, true, true,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(final JSONObject response) {
						try {
							final String status = response.getString("status");
							if ("000".equals(status)) {
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] body) {

					}

					@Override
					public void onJSONError(String response) {

					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initLoader because onCreateLoader puts the id into its selection.
		categoryID = getArguments().getString("categoryID");
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The id is joined into the selection text unquoted, e.g. "categoryid=12". Sorting by _id
		// descending puts the newest row first, and that is the only row read.
		return new CursorLoader(getActivity(), ShopFrame.CONTENT_URI,
				new String[]{"frames",
						"categoryid"},
				"categoryid=" + categoryID, null,
				"shopframe._id DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			// With no rows the adapter keeps its data. A "frames" value that is not a JSON array
			// throws, the error is printed, and the adapter again keeps its data.
			if (cursor.moveToFirst()) {
				JSONArray jsonFrames = new JSONArray(
						cursor.getString(cursor.getColumnIndex("frames")));
				String categoryId = cursor.getString(cursor.getColumnIndex("categoryid"));
				adapter.swapAdapter(jsonFrames, categoryId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
