/*
 * Hosts a ViewPager whose pages come from OfficialAccountFragmentPagerAdapter, built with the
 * country read from the arguments. If the host activity implements ViewPagerable, the pager is
 * linked to the activity's tabs. Each page change then tracks the page, selects the matching tab
 * and resets the toolbar's scroll behaviour. onResume reports a screen event, and updateCountry
 * pushes a new country into the pages at positions 0 and 1.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.OfficialAccountFragmentPagerAdapter;
import com.velderex.mobile.callback.ViewPagerable;
import com.velderex.mobile.utils.AnalyticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountFragment extends DefaultFragment {

    private ViewPager mViewPager;
    private String country;

    public static OfficialAccountFragment newInstance(String country) {
        OfficialAccountFragment fragment = new OfficialAccountFragment();
        Bundle args = new Bundle();
        args.putString("country", country);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Official Account Page");
        try{
            JSONObject jsonScreen = new JSONObject();
            jsonScreen.put("Screen Name","Official Accounts Page");
            jsonScreen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if(getActivity() instanceof MainActivity){
                ((MainActivity)getActivity()).trackEvent("Screen",jsonScreen, null);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The country is present only when the fragment was created through newInstance.
        country = getArguments().getString("country");
        return inflater.inflate(R.layout.fragment_official_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(new OfficialAccountFragmentPagerAdapter(getChildFragmentManager(), getActivity(), country));
        // Keeps up to two pages on each side of the current one alive, so neighbouring page
        // fragments are not destroyed while swiping.
        mViewPager.setOffscreenPageLimit(2);
        if (getActivity() instanceof ViewPagerable) {
            ((ViewPagerable) getActivity()).setupViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Position 0 is reported as artists, and any other position as brands.
                    AnalyticsUtils.trackPage(position == 0 ? "official accounts artists" : "official accounts brands");
                    // Guards against page events that arrive after the host activity is gone.
                    if (isActivityActive() && getActivity() instanceof ViewPagerable) {
                        ((ViewPagerable)getActivity()).geTabLayout().getTabAt(position).select();
                        Toolbar toolbar = ((ViewPagerable) getActivity()).getToolbar();
                        AppBarLayout mAppBar = ((ViewPagerable) getActivity()).getAppBar();
                        if (toolbar != null && mAppBar != null) {
                            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                            // Scroll plus enter-always lets the toolbar hide on scroll and come
                            // back on any upward scroll. setExpanded(true, false) shows the app
                            // bar fully without animation whenever the page changes.
                            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                            mAppBar.setExpanded(true, false);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already in the menu, so only this fragment's menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.all_about_official_account, menu);
    }

    /**
     * Must be called after onViewCreated, since it uses mViewPager. instantiateItem returns the
     * page fragment at each position, and the casts assume artists at position 0 and brands at
     * position 1.
     */
    public void updateCountry(String country) {
        this.country = country;
        ((OfficialAccArtistFragment) mViewPager.getAdapter().instantiateItem(mViewPager, 0)).updateCountry(country);
        ((OfficialAccBrandFragment) mViewPager.getAdapter().instantiateItem(mViewPager, 1)).updateCountry(country);
    }

}
