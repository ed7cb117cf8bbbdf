/*
 * Provides two tabs that both search photos for the same keyword with SearchPhotoFragment.
 * Position 0 passes TRUE and is titled as the hashtag page; any other position passes FALSE and is
 * titled as the album page. Titles are read through the application context from VeldeRexApp.
 */
package com.velderex.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.fragment.SearchPhotoFragment;

public class SearchPhotoPagerAdapter  extends FragmentPagerAdapter {

    /**
     * Fixed at construction; there is no setter, so a new keyword needs a new adapter.
     */
    private String keyword;

    public SearchPhotoPagerAdapter(FragmentManager fm, String keyword) {
        super(fm);
        this.keyword = keyword;
    }


    @Override
    public Fragment getItem(int position) {
        // The boolean flag is the only difference between the two pages' fragments.
        if(position == 0)
            return SearchPhotoFragment.newInstance(keyword, Boolean.TRUE);
        else return SearchPhotoFragment.newInstance(keyword, Boolean.FALSE);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(position == 0)
            return VeldeRexApp.getInstance().getApplicationContext().getString(R.string.search_photo_page_title_hashtag);
        else return VeldeRexApp.getInstance().getApplicationContext().getString(R.string.search_photo_page_title_album);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
