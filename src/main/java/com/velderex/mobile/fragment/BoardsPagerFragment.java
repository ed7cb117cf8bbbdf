/*
 * Hosts a ViewPager with a single BoardsFragment page titled from a string resource. When the
 * activity implements ViewPagerable, it receives the pager so it can set it up.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.callback.ViewPagerable;

public class BoardsPagerFragment extends DefaultFragment {

    private ViewPager mViewPager;

    public static BoardsPagerFragment newInstance() {
        Bundle args = new Bundle();
        BoardsPagerFragment fragment = new BoardsPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493216, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(2131297419);
        // The child fragment manager ties the board page to this fragment's lifecycle rather than
        // the activity's.
        mViewPager.setAdapter(new BoadsFragmentPagerAdapter(getChildFragmentManager(), getActivity()));
        if (getActivity() instanceof ViewPagerable) {
            ((ViewPagerable) getActivity()).setupViewPager(mViewPager);
        }
    }


    class BoadsFragmentPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        public BoadsFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for the
            // position, so the BoardsFragment created for page 0 is then reused.
            return BoardsFragment.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(2131755239);
        }

        @Override
        public int getCount() {
            // Exactly one page, so position is always 0, and getItem and getPageTitle ignore it.
            return 1;
        }
    }
}
