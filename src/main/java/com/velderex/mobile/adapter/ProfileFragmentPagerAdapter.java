/*
 * Profile pager with three tabs, timeline, gallery and popular pictures, each fragment built from
 * the current profile Uri and username. The tab count comes from the icon array, and getDrawableId
 * supplies each tab's icon, since getPageTitle gives no text. refresh swaps the Uri. Because
 * getItemPosition always returns POSITION_NONE, a later notifyDataSetChanged destroys and
 * recreates every page with the new Uri.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velderex.mobile.fragment.ProfileGalleryTabFragment;
import com.velderex.mobile.fragment.ProfilePopularPictFragment;
import com.velderex.mobile.fragment.ProfileTimelineTabFragment;

public class ProfileFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private Uri profileUri;
    private String username;

    public ProfileFragmentPagerAdapter(FragmentManager fm, Context context, Uri profileUri, String username) {
        super(fm);
        this.profileUri = profileUri;
        this.username = username;
    }

    /**
     * The array length sets getCount, so adding an icon adds a tab, and getItem then needs a
     * matching case or it returns null for that position.
     */
    private int[] tabIconsSwitch = {
            2131230894,
            2131230893,
            2131230895
    };

    public void refresh(Uri uri) {
        // This only stores the Uri. Existing pages keep the old one until notifyDataSetChanged
        // makes the pager rebuild them.
        this.profileUri = uri;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {

            case 0:
                return ProfileTimelineTabFragment.newInstanse(profileUri, username);
            case 1:
                return ProfileGalleryTabFragment.newInstance(profileUri, username);
            case 2:
                return ProfilePopularPictFragment.newInstante(profileUri, username);
        }

        // Reached only for positions outside 0 to 2.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes FragmentStatePagerAdapter treat every page as gone on
        // notifyDataSetChanged, so all pages are recreated through getItem.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return tabIconsSwitch.length;
    }

    public int getDrawableId(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return tabIconsSwitch[position];
    }
}
