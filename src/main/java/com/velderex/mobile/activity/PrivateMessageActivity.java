/*
 * Hosts the private message screen: a toolbar with an up button and a tab strip bound to a
 * ViewPager whose pages come from PrivateMessagePagerAdapter. Opening the screen sets the app's
 * unread inbox count to zero, and each page change is reported to analytics.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.PrivateMessagePagerAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;

public class PrivateMessageActivity extends DefaultActivity {


    private Toolbar mToolbar;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_message_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.private_message));

        mViewPager = (ViewPager) findViewById(R.id.pager);

        final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);


        final PrivateMessagePagerAdapter pagerAdapter =
                new PrivateMessagePagerAdapter(getSupportFragmentManager(), this);


        mViewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive rather than rebuilding them
        // on swipe.
        mViewPager.setOffscreenPageLimit(2);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tabs take their titles and count from the pager adapter, so the adapter must be
        // attached first.
        tabs.setupWithViewPager(mViewPager);


        // The unread inbox count is reset as soon as this screen is opened, before either page is
        // read.
        VeldeRexApp.getInstance().setUnreadInbox(0);

        AnalyticsUtils.trackPage("pm following");

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is logged as "pm following" and any other page as "pm public".
                AnalyticsUtils.trackPage(position == 0 ? "pm following" : "pm public");
                tabs.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(this,"Private Message Page");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
