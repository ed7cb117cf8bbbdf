/*
 * Hosts three tabbed pages in a ViewPager below a toolbar, which becomes the activity's support
 * action bar. MyFramePagerAdapter supplies the pages and TabLayout builds tabs from it. Selecting
 * page 0, 1 or 2 logs a page view and sets the matching title.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.MyFramePagerAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;

public class MyFramePagerFragment extends DefaultFragment{

		private Toolbar mToolbar;
		private ViewPager mViewPager;
		private Context mContext;
		private TabLayout tabs;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The activity is kept here before the view is inflated.
			this.mContext = getActivity();
			return inflater.inflate(R.layout.frag_new_pager, container, false);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			this.mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
			((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
			// After setSupportActionBar this returns the bar backed by mToolbar, so the up and
			// home settings below apply to that toolbar.
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			setTitle(getString(R.string.mypictures));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			
			mViewPager = (ViewPager) view.findViewById(R.id.pager);
			tabs = (TabLayout)view.findViewById(R.id.sliding_tabs);
			mViewPager.setAdapter(new MyFramePagerAdapter(getChildFragmentManager(), getActivity()));
			// A limit of 2 with three pages keeps every page alive, so switching tabs does not
			// rebuild any of them.
			mViewPager.setOffscreenPageLimit(2);
			
			tabs.setTabGravity(TabLayout.GRAVITY_FILL);
			// The tabs are created from the pager's adapter and follow page changes.
			tabs.setupWithViewPager(mViewPager);
            
			// onPageSelected does not fire for the first page shown, so page 0 is tracked here
			// once.
			AnalyticsUtils.trackPage("my frame");
			
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) {

				}

				@Override
				public void onPageScrollStateChanged(int i) {
				}
				
				@Override
				public void onPageSelected(int position) {
					switch (position) {
					case 0:
						AnalyticsUtils.trackPage("my frame");
						setTitle(getString(R.string.mypictures));
						break;
					case 1:
						AnalyticsUtils.trackPage("my sticker");
						setTitle(getString(R.string.mystickers));
						break;
					case 2:
						AnalyticsUtils.trackPage("my pattern");
						setTitle(getString(R.string.mypatterns));
						break;	
					default:
						break;
					}
				// Keeps the tab strip in step with the pager; positions outside 0 to 2 only
				// reselect the tab.
				tabs.getTabAt(position).select();
				}
			});
		}
}
