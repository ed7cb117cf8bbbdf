/*
 * Shows pattern categories as tabs over a ViewPager. A CursorLoader reads every PatternCategory
 * row ordered by its sorting column. Each finished load builds a new PatternCategoryPagerAdapter
 * from the cursor and reconnects the tabs to the pager. The pager and the tabs are looked up in
 * onViewCreated, before the loader is started in onActivityCreated, because onLoadFinished uses
 * both.
 */
package com.velderex.mobile.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.PatternCategoryPagerAdapter;
import com.velderex.mobile.data.PatternCategory;

/**
 * 
 * 图案模块 一级列表
 *
 */
public class PatternCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ViewPager mViewPager;
	
	private TabLayout tabs;
	
	public PatternCategoryFragment() {
		// Required empty public constructor
	}
	
	public static PatternCategoryFragment newInstance() {
		PatternCategoryFragment patternCategoryFragment = new PatternCategoryFragment();
		return patternCategoryFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_pattern, container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		tabs = (TabLayout) rootView.findViewById(R.id.tabs);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 starts here, after onViewCreated has set mViewPager and tabs.
		getLoaderManager().initLoader(0, null, this);
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// There is no selection, so every category row becomes a page, in ascending sorting order.
		return new CursorLoader(getActivity(), PatternCategory.CONTENT_URI, PatternCategory.COLUMNS, null, null, "sorting ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A new adapter is built on every load rather than swapping the cursor into the old one.
		PatternCategoryPagerAdapter patternCategoryPagerAdapter = new PatternCategoryPagerAdapter(getChildFragmentManager(), getActivity(), cursor);
		mViewPager.setAdapter(patternCategoryPagerAdapter);
		// Runs after setAdapter so the tabs take their count and titles from the new adapter.
		tabs.setupWithViewPager(mViewPager);
		// Keeps one page on each side of the current page alive.
		mViewPager.setOffscreenPageLimit(1);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
