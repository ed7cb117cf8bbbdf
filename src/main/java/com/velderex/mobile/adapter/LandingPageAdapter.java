/*
 * Supplies a fixed five pages to a ViewPager, page i being the LandingFragment created for index
 * i, so indices 0 through 4 are requested.
 */
package com.velderex.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.LandingFragment;

public class LandingPageAdapter extends FragmentPagerAdapter{
    public LandingPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return LandingFragment.newInstante(i);
    }

    @Override
    public int getCount() {
        return 5;
    }
}
