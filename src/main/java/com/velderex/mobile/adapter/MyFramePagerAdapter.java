/*
 * Supplies a three-page FragmentPagerAdapter with the frame, sticker and pattern fragments in that
 * order. Each page is titled with an upper-cased string resource read from the Context given to
 * the constructor.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.MyFrameFragment;
import com.velderex.mobile.fragment.MyPatternFragment;
import com.velderex.mobile.fragment.MyStickerFragment;

public class MyFramePagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    public MyFramePagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return MyFrameFragment.newInstance();
        } else if (position == 1) {
            return MyStickerFragment.newInstance();
        } else if (position == 2) {
            return MyPatternFragment.newInstance();
        } else {
            // Positions past 2 return null, and getCount keeps the pager from asking for them.
            return null;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 or 1 gets the last title. toUpperCase uses the default locale.
        if (position == 0)
            return String.valueOf(mContext.getText(2131755593)).toUpperCase();
        else if (position == 1)
            return String.valueOf(mContext.getText(2131756082)).toUpperCase();
        else
            return String.valueOf(mContext.getText(2131755874)).toUpperCase();
    }
}
