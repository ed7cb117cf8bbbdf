/*
 * Shows the patterns of one category in a horizontal list. The category id and name come from the
 * arguments set by newInstance, and a CursorLoader selects the Pattern rows whose categoryid
 * matches. Each finished load wraps the cursor in a new PatternAdapter, which is also given the id
 * and the name. The list and its layout manager are set up in onViewCreated, before the loader
 * starts in onActivityCreated.
 */
package com.velderex.mobile.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.PatternAdapter;
import com.velderex.mobile.data.Pattern;

/**
 * 
 * 图案 二级列表
 *
 */
public class PatternFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private RecyclerView patternRV;
	
	private int categoryId;
	private String categoryName;
	
	private PatternAdapter patternAdapter;
	
	public PatternFragment() {
		// Required empty public constructor
	}

	public static PatternFragment newInstance(int categoryId, String categoryName) {
		PatternFragment patternFragment = new PatternFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("categoryId", categoryId);
		bundle.putString("categoryName", categoryName);
		patternFragment.setArguments(bundle);
		return patternFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here so that categoryId is set before onCreateLoader builds its selection.
		categoryId = getArguments().getInt("categoryId");
		categoryName = getArguments().getString("categoryName");
		return inflater.inflate(R.layout.fragment_pattern_detail, container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		patternRV = (RecyclerView) rootView.findViewById(R.id.patternListView);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip
		// re-measuring.
		patternRV.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		// Items run left to right in a single row.
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		patternRV.setLayoutManager(linearLayoutManager);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0; its selection uses the categoryId read in onCreateView.
		getLoaderManager().initLoader(0, null, this);
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id is bound as a string argument to "categoryid=?", with no sort order.
		return new CursorLoader(getActivity(), Pattern.CONTENT_URI, Pattern.COLUMNS, "categoryid=?", new String[]{String.valueOf(categoryId)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A new adapter is built on each load instead of swapping the cursor, and the previous
		// adapter is replaced.
		patternAdapter = new PatternAdapter(getActivity(), cursor, categoryId, categoryName);
		patternRV.setAdapter(patternAdapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
