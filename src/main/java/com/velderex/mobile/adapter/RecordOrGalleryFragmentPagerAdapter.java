/*
 * Provides a two-page pager: position 0 shows the video gallery chooser, and every other position
 * shows the video recorder. Each fragment is created on first request and kept in fragmentMap, so
 * later getItem calls for the same position return that same instance. No page titles are
 * supplied.
 */
package com.velderex.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.velderex.mobile.fragment.VelderexVideoGalleryChooserFragment;
import com.velderex.mobile.fragment.VelderexVideoRecordFragment;

import java.util.HashMap;
import java.util.Map;

public class RecordOrGalleryFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Position-to-fragment cache; an entry is filled only by getItem and never removed.
     */
    private Map<Integer, Fragment> fragmentMap;

    private final int NUM_STATES = 2;
    private final String galleryChooserTitle = "GALLERY";
    private final String recordTitle = "RECORD";
    private FragmentManager fm;

    public RecordOrGalleryFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
        fragmentMap = new HashMap<Integer, Fragment>();
    }


    @Override
    public Fragment getItem(int position) {

        Fragment  f = fragmentMap.get(position);

        // Only position 0 gets the gallery chooser; with a count of 2, position 1 is the recorder.
        if(position == 0){
            if(f == null) {
                f = VelderexVideoGalleryChooserFragment.newInstance();
                fragmentMap.put(position, f);
            }
        }
        else {
            if(f == null) {
                f = VelderexVideoRecordFragment.newInstance();
                fragmentMap.put(position, f);
            }
        }

        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return NUM_STATES;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returning null means the pager shows no titles for either page.
        return null;
    }

}
