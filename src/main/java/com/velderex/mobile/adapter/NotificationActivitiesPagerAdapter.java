/*
 * Supplies a two-page FragmentPagerAdapter: notifications first and following activities second.
 * Each tab is titled with an upper-cased string resource taken from the Context passed in at
 * construction.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.FollowingActivitiesFragment;
import com.velderex.mobile.fragment.NotificationFragment;

public class NotificationActivitiesPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    public NotificationActivitiesPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {

        // Every position except 0 falls through to the following-activities page, and getCount
        // limits the pager to positions 0 and 1.
        if (position == 0) {
            return NotificationFragment.newInstance();
        } else {
            return FollowingActivitiesFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every position other than 0 gets the second title, upper-cased with the default locale.
        if (position == 0)
            return String.valueOf(mContext.getText(2131755850)).toUpperCase();
        else
            return String.valueOf(mContext.getText(2131755582)).toUpperCase();
    }
}
