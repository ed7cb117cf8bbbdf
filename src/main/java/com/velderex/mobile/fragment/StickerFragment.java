/*
 * Shows the stickers of one category in a three-column grid. newInstance stores the category id
 * and name as arguments. onCreateView turns the id into the argument for the "categoryid=?"
 * selection, and onActivityCreated starts loader 0. Each cursor the loader delivers becomes a new
 * StickerAdapter. The selection argument must exist before the loader is created, which the order
 * of onCreateView before onActivityCreated ensures.
 */
package com.velderex.mobile.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.adapter.StickerAdapter;
import com.velderex.mobile.data.Sticker;

public class StickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private String normalSelection = "categoryid=?";
	private String resultantSelection = normalSelection;
	private String[] selectionParams;
	private int categoryId;
	private String categoryName;


	private StickerAdapter stickerAdapter;
	private RecyclerView stickerRV;
	
	public StickerFragment() {
		
	}
	
	/**
	 * Category id and name travel as fragment arguments, so they are available again when the
	 * fragment is recreated.
	 */
	public static StickerFragment newInstance(int categoryId, String categoryName) {
		StickerFragment fragment = new StickerFragment();
		Bundle args = new Bundle();
		args.putInt("categoryId", categoryId);
		args.putString("categoryName", categoryName);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		categoryId = getArguments().getInt("categoryId");
		categoryName = getArguments().getString("categoryName");
		
		
		
		// The id is passed as a text argument to the selection; for example, category 12 selects
		// rows whose categoryid is "12".
		selectionParams = new String[] {
				String.valueOf(categoryId)
		};
		
		
		View v = inflater.inflate(2131493198, container, false);
	
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		stickerRV = (RecyclerView) view.findViewById(2131297203);
		stickerRV.setHasFixedSize(true);
		
		
		GridLayoutManager llm = new GridLayoutManager(VeldeRexApp.getInstance(), 3);
		stickerRV.setLayoutManager(llm);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(VeldeRexApp.getInstance(), Sticker.CONTENT_URI, Sticker.COLUMNS, resultantSelection, selectionParams, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A fresh adapter is built for every delivered cursor and carries the category id and name
		// along.
		stickerAdapter = new StickerAdapter(getActivity(), cursor, categoryId, categoryName);
		stickerRV.setAdapter(stickerAdapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Clears the recycled views and drops the references, since the view hierarchy is gone
		// until onCreateView runs again.
		stickerRV.getRecycledViewPool().clear();
		stickerRV = null;
		stickerAdapter = null;
	}
}
