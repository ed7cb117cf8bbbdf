/*
 * Shows the creation tutorial as swipeable pages: a ViewPager filled by TutorialFragmentAdapter,
 * with a CircleIndicator whose dots follow the current page; it also records a page view.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.TutorialFragmentAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends DefaultActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        AnalyticsUtils.trackPage("creation tutorial");

        ViewPager vp = findViewById(R.id.viewpager_tutorial);
        CircleIndicator ci = findViewById(R.id.indicator_tutorial);
        TutorialFragmentAdapter tutorialAdapter = new TutorialFragmentAdapter(this, getSupportFragmentManager());
        vp.setAdapter(tutorialAdapter);
        // Bound after the adapter is set, because the indicator reads its page count from the
        // pager's adapter.
        ci.setViewPager(vp);
    }
}
