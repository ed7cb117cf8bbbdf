/*
 * Hosts the feed's pager and picks the starting page from the fragment arguments. It also decides
 * whether the pager adapter runs in explore mode. The "show_explore" remote config value is read
 * in the constructor, then re-read after each remote config fetch completes. Whenever the
 * NOTIF_PAGER broadcast arrives between onStart and onStop, the adapter is told the current
 * explore state again. The page-change listener keeps the host activity's tabs, toolbar, floating
 * button and feed position in step with the selected page. It also pauses video on pages that are
 * not being shown.
 */
package com.velderex.mobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.FeedFragmentPagerAdapter;
import com.velderex.mobile.callback.ViewPagerable;

public class FeedFragment extends DefaultFragment{
	private final String TAG = this.getClass().getSimpleName();
	private String photoidUploaded = ""; 
	private ViewPager mViewPager;
	public FeedFragmentPagerAdapter adapter;
	/**
	 * Holds the last "show_explore" value read from remote config; -1 means no value has been read
	 * yet. isExplore treats only the value 1 as explore.
	 */
	private long currShowExplore = -1;
	private int targetPage;
	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts only reach this fragment
	 * while it is started.
	 */
	private BroadcastReceiver notifDataChangedPager = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			notifPagerAdapter();
		}
	};
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	public FeedFragment() {
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// Reads whatever remote config values are active when the fragment is built, so the
		// adapter created in onViewCreated can use them before the fetch completes.
		currShowExplore = mFirebaseRemoteConfig.getLong("show_explore");
	}

	public static FeedFragment newInstance(String photoid, int targetPage){
		Bundle args = new Bundle();
		args.putString("photoid", photoid);
		args.putInt("targetPage", targetPage);
		
		FeedFragment fragment = new FeedFragment();
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Fetched values are accepted only if they are at most 3600 seconds old. The listener
			// is bound to the activity, so it is dropped when the activity stops.
			mFirebaseRemoteConfig.fetch(3600L).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
				@Override public void onComplete(Task<Void> task) {
					try {
						if (task.isSuccessful()) mFirebaseRemoteConfig.activateFetched();

						// The adapter is null until onViewCreated runs, so a fetch that finishes
						// earlier only activates the values. The constructor or a later broadcast
						// then applies them.
						if (adapter != null) {
							currShowExplore = mFirebaseRemoteConfig.getLong("show_explore");
							adapter.setExploreType(isExplore());
						}
					} catch (Exception e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override public void onStart() {
		super.onStart();

		getContext().registerReceiver(notifDataChangedPager, new IntentFilter("com.velderex.feed.NOTIF_PAGER"));
	}
	
	@Override
	public void onStop() {
		super.onStop();

		try {
			getContext().unregisterReceiver(notifDataChangedPager);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	private boolean isExplore(){
		// Without a session, explore is always off, whatever value the config holds.
		if (VeldeRexApp.getInstance().getSession()==null) return false;
		return currShowExplore == 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle extras = getArguments();
		// A missing "targetPage" key defaults to 1. If there are no arguments at all, targetPage
		// keeps its field default of 0.
		if (extras!=null){
			photoidUploaded = extras.getString("photoid", "");
			targetPage = extras.getInt("targetPage", 1);
		}
		return inflater.inflate(R.layout.fragment_feed, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mViewPager = (ViewPager)view.findViewById(R.id.viewpager);
		// The adapter receives the current explore state. That state can change later through
		// setExploreType.
		adapter = new FeedFragmentPagerAdapter(getChildFragmentManager(), getActivity()
			, photoidUploaded, VeldeRexApp.getInstance().getStory(), isExplore());
		mViewPager.setAdapter(adapter);
		mViewPager.setOffscreenPageLimit("andgo".equals("prod") ? 1 : 2);
		if (getActivity() instanceof ViewPagerable){
			((ViewPagerable)getActivity()).setupViewPager(mViewPager);

			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Returns early if the activity is gone or does not expose tabs, so none of
					// the calls below run.
					if (!isActivityActive() || !(getActivity() instanceof ViewPagerable)) return;

					if (getActivity() instanceof ViewPagerable){
						((ViewPagerable) getActivity()).geTabLayout().getTabAt(position).select();

						// When page 2 is selected, the toolbar becomes scrollable and re-enters on
						// any downward scroll. The app bar is expanded without animation, so the
						// page opens with the toolbar showing.
						if (position==2) {
							Toolbar toolbar = ((ViewPagerable) getActivity()).getToolbar();
							AppBarLayout appBar = ((ViewPagerable) getActivity()).getAppBar();
							if (toolbar != null && appBar != null) {
								AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
								lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
										| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
								appBar.setExpanded(true, false);
							}
						}
					}

					// On leaving page 2, the story fragment's video is paused if it is playing,
					// and the floating button is shown again.
					if (position!=2){
						Fragment f = adapter.getItem(2);
						if (f instanceof FeedStoryFragment){
							FeedStoryFragment storyFragment = (FeedStoryFragment)f;
							if (storyFragment.isPlaying())
								storyFragment.pauseVideo();
						}
						if (getActivity() instanceof MainActivity)
							((MainActivity)getActivity()).getFloatingActionButton().setVisibility(View.VISIBLE);
					}else {
						if (getActivity() instanceof MainActivity){
							if (VeldeRexApp.getInstance().getStory().equals("1"))
								if (!"andgo".equals("prod"))
									((MainActivity)getActivity()).getFloatingActionButton().setVisibility(View.GONE);
						}
					}

					if (getActivity() instanceof MainActivity)
						((MainActivity)getActivity()).setFeedPosition(position);

					// Any page other than 1 sends STOP_VIDEO, so whatever listens for it stops
					// video when the user moves away from page 1.
					if (position!=1) {
						Intent intent = new Intent("com.velderex.feedfollowing.STOP_VIDEO");
						getContext().sendBroadcast(intent);
					}
				}

				@Override 
				public void onPageScrollStateChanged(int state) {
				}
			});
		}

		// This runs after the listener is attached. When targetPage differs from the pager's
		// current page, onPageSelected runs for it and syncs the tabs and activity state.
		mViewPager.setCurrentItem(targetPage);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onPause() {
		super.onPause();
	}

	public void notifPagerAdapter(){
		if (adapter!=null)
			adapter.setExploreType(isExplore());
	}
}
