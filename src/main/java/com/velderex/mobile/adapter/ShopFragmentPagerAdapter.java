/*
 * Supplies a three-tab pager for one shop section chosen by flag: package, frame, pattern or
 * sticker fragments. Each tab builds that section's fragment with a sort code: position 0 gets new
 * items, 1 gets top paid and 2 gets top free. getPageTitle labels the positions in the same order,
 * and getCount fixes the pager at those three pages.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.ShopFrameFragment;
import com.velderex.mobile.fragment.ShopPackageFragment;
import com.velderex.mobile.fragment.ShopPatternFragment;
import com.velderex.mobile.fragment.ShopStickerFragment;

public class ShopFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Sort codes are passed as strings to each fragment's newInstance; their declaration order is
     * not the tab order, which getItem sets.
     */
    private final String SORT_TOP_PAID = "1";
    private final String SORT_NEW = "2";
    private final String SORT_TOP_FREE = "3";

    /**
     * Flag values the caller passes to pick a section; each switch case in getItem matches one of
     * them.
     */
    private final int FLAG_PACKAGE = 5;
    private final int FLAG_FRAME = 1;
    private final int FLAG_STICKER = 6;
    private final int FLAG_PATTERN = 2;
    private final int FLAG_FILTER = 7;

    private Context context;
    private int flag;
    /**
     * FragmentPagerAdapter calls getItem only for positions whose fragment the FragmentManager
     * does not already hold, so flag must not change over the adapter's life.
     */
    public ShopFragmentPagerAdapter(FragmentManager fm, Context context, int flag) {
        super(fm);
        this.context = context;
        this.flag = flag;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for a position above 2 or for a flag with no case below.
        Fragment fragment = null;
        switch (flag){
            case FLAG_PACKAGE:
                if(position == 0){
                    // An instance is created only to call newInstance; the fragment returned is
                    // whatever newInstance builds for the sort code.
                    ShopPackageFragment shopPackageFragment = new ShopPackageFragment();
                    fragment = shopPackageFragment.newInstance(SORT_NEW);
                }
                else if(position == 1){
                    ShopPackageFragment shopPackageFragment = new ShopPackageFragment();
                    fragment = shopPackageFragment.newInstance(SORT_TOP_PAID);
                } else if(position == 2){
                    ShopPackageFragment shopPackageFragment = new ShopPackageFragment();
                    fragment = shopPackageFragment.newInstance(SORT_TOP_FREE);
                }
                break;

            // Same position-to-sort mapping as the package case, here with frame fragments.
            case FLAG_FRAME:
                if(position == 0){
                    ShopFrameFragment shopFrameFragment = new ShopFrameFragment();
                    fragment = shopFrameFragment.newInstance(SORT_NEW);
                }
                else if(position == 1){
                    ShopFrameFragment shopFrameFragment = new ShopFrameFragment();
                    fragment = shopFrameFragment.newInstance(SORT_TOP_PAID);
                } else if(position == 2){
                    ShopFrameFragment shopFrameFragment = new ShopFrameFragment();
                    fragment = shopFrameFragment.newInstance(SORT_TOP_FREE);
                }
                break;

            // Same mapping again, with pattern fragments.
            case FLAG_PATTERN:
                if(position == 0){
                    ShopPatternFragment shopPatternFragment = new ShopPatternFragment();
                    fragment = shopPatternFragment.newInstance(SORT_NEW);
                }
                else if(position == 1){
                    ShopPatternFragment shopPatternFragment = new ShopPatternFragment();
                    fragment = shopPatternFragment.newInstance(SORT_TOP_PAID);
                } else if(position == 2){
                    ShopPatternFragment shopPatternFragment = new ShopPatternFragment();
                    fragment = shopPatternFragment.newInstance(SORT_TOP_FREE);
                }
                break;

            // Same mapping again, with sticker fragments.
            case FLAG_STICKER:
                if(position == 0){
                    ShopStickerFragment shopStickerFragment = new ShopStickerFragment();
                    fragment = shopStickerFragment.newInstance(SORT_NEW);
                }
                else if(position == 1){
                    ShopStickerFragment shopStickerFragment = new ShopStickerFragment();
                    fragment = shopStickerFragment.newInstance(SORT_TOP_PAID);
                } else if(position == 2){
                    ShopStickerFragment shopStickerFragment = new ShopStickerFragment();
                    fragment = shopStickerFragment.newInstance(SORT_TOP_FREE);
                }
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must line up with getItem: position 0 is the SORT_NEW tab, 1 is SORT_TOP_PAID,
        // and any other position is the SORT_TOP_FREE tab.
        if(position == 0){
            return context.getText(2131755130);
        }
        else if (position == 1){
            return context.getText(2131756136);
        }
        else {
            return context.getText(2131756135);
        }
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the three positions each getItem branch handles.
        return 3;
    }
}
