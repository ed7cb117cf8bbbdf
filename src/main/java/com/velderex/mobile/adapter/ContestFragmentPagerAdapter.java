package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.R;
import com.velderex.mobile.fragment.ContestCategoryFragment;

/**
 * Provides the appropriate {@link Fragment} for a view pager.
 */
public class ContestFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public ContestFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (position == 1) {
            return ContestCategoryFragment.newInstance(false);
        }
        return ContestCategoryFragment.newInstance(true);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 1)
            return context.getText(R.string.tab_upcoming_contest);

        return context.getText(R.string.tab_ongoing_contest);
    }

    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }
}
