/*
 * Two-tab pager of PMInboxFragment instances: position 0 is created with true and every other
 * position with false. What that flag selects is decided by PMInboxFragment. Titles come from two
 * string resources, upper-cased, and getCount fixes the tab count at two.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.PMInboxFragment;

public class PrivateMessagePagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    public PrivateMessagePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return PMInboxFragment.newInstance(true);
        } else {
            return PMInboxFragment.newInstance(false);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            // String.valueOf turns the resource CharSequence into a plain String, which drops any
            // styling. toUpperCase uses the default locale.
            return String.valueOf(mContext.getText(2131755581)).toUpperCase();
        } else {
            return String.valueOf(mContext.getText(2131755923)).toUpperCase();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
