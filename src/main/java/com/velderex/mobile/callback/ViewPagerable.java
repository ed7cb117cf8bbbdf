/*
 * Host contract that exposes its TabLayout, AppBarLayout and Toolbar and configures a given
 * ViewPager for paged content.
 */
package com.velderex.mobile.callback;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

public interface ViewPagerable {
    void setupViewPager(ViewPager viewPager);
    TabLayout geTabLayout();
    AppBarLayout getAppBar();
    Toolbar getToolbar();
}
