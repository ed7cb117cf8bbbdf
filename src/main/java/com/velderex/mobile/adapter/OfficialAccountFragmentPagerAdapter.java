/*
 * Two-tab pager: position 0 builds an OfficialAccArtistFragment and every other position builds an
 * OfficialAccBrandFragment, both given the same country string. Titles come from two string
 * resources in the same position order, and getCount fixes the tab count at 2.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.OfficialAccArtistFragment;
import com.velderex.mobile.fragment.OfficialAccBrandFragment;

public class OfficialAccountFragmentPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private String country;

    public OfficialAccountFragmentPagerAdapter(FragmentManager fm, Context context, String country) {
        super(fm);
        this.mContext = context;
        // There is no setter, so every fragment this adapter creates receives this same country
        // value.
        this.country = country;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return OfficialAccArtistFragment.newInstance(country);
        } else {
            return OfficialAccBrandFragment.newInstance(country);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return mContext.getText(2131755215);
        } else {
            return mContext.getText(2131755243);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
