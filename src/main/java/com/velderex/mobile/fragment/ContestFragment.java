/*
 * Hosts a two-page ViewPager of contest lists supplied by ContestFragmentPagerAdapter. When the
 * host activity implements ViewPagerable, it wires the pager to the activity's tabs. On each page
 * change it logs the page (position 0 counts as running, any other as finished), selects the
 * matching tab and resets the toolbar so it scrolls and fully re-expands.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ContestFragmentPagerAdapter;
import com.velderex.mobile.callback.ViewPagerable;
import com.velderex.mobile.utils.AnalyticsUtils;

public class ContestFragment extends DefaultFragment {

    private ViewPager mViewPager;

    public static ContestFragment newInstance(){
        return new ContestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ContestFragmentPagerAdapter(getChildFragmentManager(), getActivity()));
        // Keeps one page on each side of the current one alive, so the neighbouring list is not
        // rebuilt when the user swipes to it.
        mViewPager.setOffscreenPageLimit(1);

        AnalyticsUtils.trackPage("contest running");


        // Tab syncing and analytics on page change happen only in activities that implement
        // ViewPagerable; other hosts get a plain pager.
        if (getActivity() instanceof ViewPagerable){
            ((ViewPagerable) getActivity()).setupViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Any position other than 0 is logged as the finished page.
                    AnalyticsUtils.trackPage(position==0 ? "contest running" : "contest finished");
                    if (isActivityActive()) {
                        AnalyticsUtils.tagScreen(getActivity(), position == 0 ?
                                "Contest Running Page" : "Contest Finished Page");
                    }

                    if (isActivityActive() && getActivity() instanceof ViewPagerable) {
                        // Selecting the tab by hand keeps the activity's tabs in step with swipes
                        // on the pager.
                        TabLayout tabLayout = ((ViewPagerable) getActivity()).geTabLayout();
                        tabLayout.getTabAt(position).select();
                        Toolbar toolbar = ((ViewPagerable) getActivity()).getToolbar();
                        AppBarLayout appBarLayout = ((ViewPagerable) getActivity()).getAppBar();
                        // The toolbar is set to scroll away and come back on any upward scroll,
                        // and the app bar is expanded without animation, so a new page never opens
                        // under a collapsed bar.
                        if (toolbar != null && appBarLayout != null) {
                            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags
                                    (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                                            AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                            appBarLayout.setExpanded(true, false);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }



}
