/*
 * Shows photos for one hashtag taken from the "hashtag" extra, with the tag as the toolbar title
 * and pager tabs whose pages come from SearchPhotoPagerAdapter. Tab changes are reported to
 * analytics, and the up arrow behaves like back.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.SearchPhotoPagerAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;

public class SearchPhotoActivity extends DefaultActivity {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private String keyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_photo_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The title adds a # in front, so a "cats" extra shows as "#cats"; the adapter receives
        // the keyword exactly as given.
        keyword = getIntent().getStringExtra("hashtag");

        getSupportActionBar().setTitle("#"+keyword);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        final SearchPhotoPagerAdapter pagerAdapter =
                new SearchPhotoPagerAdapter(getSupportFragmentManager(), keyword);

        mViewPager.setAdapter(pagerAdapter);
        // Keeps up to two neighbouring pages alive instead of rebuilding them on each swipe.
        mViewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab titles come from the adapter, so the adapter is attached to the pager first.
        tabLayout.setupWithViewPager(mViewPager);

        AnalyticsUtils.trackPage("search photo recent");
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is logged as "search photo recent" and any other page as "search photo
                // most viewed".
                AnalyticsUtils.trackPage(position == 0 ? "search photo recent" : "search photo most viewed");
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow takes the same path as the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
