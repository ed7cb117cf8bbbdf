/*
 * Sets up a toolbar with up navigation, a two-tab pager and an analytics client for the
 * notifications screen. The pager adapter supplies the pages and the TabLayout mirrors them.
 * trackEvent lets hosted pages log events through the shared analytics helper using this
 * activity's client, whose queued events are flushed when the activity is destroyed.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.NotificationActivitiesPagerAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;

import org.json.JSONObject;

/**
 * Notifications and the activities of followed users, as two tabs. "targetPage" picks the tab
 * shown first.
 */
public class NotificationActivitiesActivity extends DefaultActivity {

    private MixpanelAPI mixpanelAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_activities);
        // Created before the pager, so pages calling trackEvent find a non-null client.
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_menu_notifications);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new NotificationActivitiesPagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // GRAVITY_FILL spreads the tabs evenly across the full width.
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setupWithViewPager(viewPager);
        // Set after the tabs are bound so the selected tab follows the page; without the extra the
        // first tab (0) shows, and targetPage 1 opens the second.
        viewPager.setCurrentItem(getIntent().getIntExtra("targetPage", 0));
    }

    @Override
    public void onDestroy() {
        // Flushing before super sends the events queued on this screen.
        mixpanelAPI.flush();
        super.onDestroy();
    }

    public void trackEvent(String event, JSONObject properties, JSONObject superProperties) {
        AnalyticsUtils.trackEvent(mixpanelAPI, event, properties, superProperties, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
