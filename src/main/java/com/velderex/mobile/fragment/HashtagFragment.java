/*
 * Shows photo search results for one hashtag in a ViewPager fed by SearchPhotoPagerAdapter, with
 * tabs bound to the pager and a toolbar titled with the hashtag. Each page change records an
 * analytics page view: position 0 counts as recent, any other position as most viewed.
 */
package com.velderex.mobile.fragment;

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
import com.velderex.mobile.adapter.SearchPhotoPagerAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;

public class HashtagFragment extends DefaultFragment {

    private String hashtag;

    private TabLayout tabLayout;

    private Toolbar toolbar;

    public static HashtagFragment newInstance(String hashtag) {
        HashtagFragment fragment = new HashtagFragment();

        Bundle arg = new Bundle();
        arg.putString("hashtag",hashtag);

        fragment.setArguments(arg);

        return fragment;
    }

    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read here so the value is ready when onViewCreated builds the adapter and title.
        hashtag = getArguments().getString("hashtag");

        View rootView = inflater.inflate(R.layout.fragment_hashtag, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mViewPager = (ViewPager)view.findViewById(R.id.viewpager);

        // The child fragment manager makes the pages belong to this fragment and go away with it.
        SearchPhotoPagerAdapter adapter = new SearchPhotoPagerAdapter(getChildFragmentManager(),hashtag);

        mViewPager.setAdapter(adapter);

        // Keeps up to two pages either side of the current one alive, so changing tabs does not
        // rebuild them.
        mViewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout)view.findViewById(R.id.tab_layout);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The tabs take their titles and selection from the pager's adapter.
        tabLayout.setupWithViewPager(mViewPager);

        toolbar = (Toolbar)view.findViewById(R.id.toolbar);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The hashtag with a leading #, e.g. sunset gives #sunset.
        actionBar.setTitle("#"+this.hashtag);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The first view is logged as recent because the pager starts at position 0.
        AnalyticsUtils.trackPage("search photo recent");

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Also selects the matching tab so it follows swipes.
                AnalyticsUtils.trackPage(position == 0 ? "search photo recent" : "search photo most viewed");
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
}
