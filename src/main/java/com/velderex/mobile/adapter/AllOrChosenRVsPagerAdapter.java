/*
 * Supplies the two pages of a pager: page 0 shows every gallery image and page 1 shows the chosen
 * ones. Before building a page, getItem looks for a fragment the manager already holds under the
 * tag the pager gives its pages, so an existing instance is reused rather than duplicated. The
 * lookup only matches when the pager's view id is R.id.chooserRV, because that id is part of the
 * tag.
 */
package com.velderex.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.fragment.GalleryChooserAllImagesRVFragment;
import com.velderex.mobile.fragment.GalleryChooserSelectedImagesRVFragment;

public class AllOrChosenRVsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Fixed page count. Position 0 maps to the all-images fragment and any other position maps to
     * the selected-images fragment.
     */
    private final int NUM_STATES = 2;
    private FragmentManager fm;

    public AllOrChosenRVsPagerAdapter(FragmentManager fm){
        super(fm);
        this.fm = fm;
    }

    // Same tag format FragmentPagerAdapter uses for the fragments it adds
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override
    public Fragment getItem(int position) {
        // For example, position 1 gives the tag "android:switcher:<chooserRV id>:1". A hit returns
        // the fragment the manager already holds instead of a new one.
        String tag = makeFragmentName(R.id.chooserRV, position);
        Fragment fragment = fm.findFragmentByTag(tag);
        // The fragment is only created when the tag lookup found nothing; the position then
        // decides which of the two fragment types is made.
        if(position==0){
            if(fragment==null){
                fragment = GalleryChooserAllImagesRVFragment.newInstance();
            }
        }else{
            if(fragment==null){
                fragment = GalleryChooserSelectedImagesRVFragment.newInstance();
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append(" ");
        sb.append(fm.findFragmentByTag(tag));

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base FragmentPagerAdapter detaches the page rather than removing it, so the tag
        // lookup in getItem can still find it later.
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return NUM_STATES;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no titles.
        return null;
    }
}
