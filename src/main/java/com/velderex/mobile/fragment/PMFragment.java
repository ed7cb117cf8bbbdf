/*
 * Private-message screen that reuses the official-account layout's ViewPager, filled by
 * PrivateMessagePagerAdapter. Creating the view clears the app's unread-inbox count and reports
 * the first page. When the host is ViewPagerable, later page changes are tracked and the matching
 * tab is selected. onResume reports a screen event through MainActivity.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.PrivateMessagePagerAdapter;
import com.velderex.mobile.callback.ViewPagerable;
import com.velderex.mobile.utils.AnalyticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PMFragment extends DefaultFragment {

    private ViewPager mViewPager;

    public static Fragment newInstance() {
        return new PMFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the official-account layout because onViewCreated only needs its viewPager id.
        return inflater.inflate(R.layout.fragment_official_account, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            JSONObject jsonScreen = new JSONObject();
            jsonScreen.put("Screen Name","Private Message Page");
            jsonScreen.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if(getActivity() instanceof MainActivity){
                ((MainActivity)getActivity()).trackEvent("Screen",jsonScreen, null);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(new PrivateMessagePagerAdapter(getChildFragmentManager(), getContext()));
        mViewPager.setOffscreenPageLimit(2);
        // Opening this screen resets the unread-inbox count to zero.
        VeldeRexApp.getInstance().setUnreadInbox(0);
        // The first page is reported here because the listener added below only reports later page
        // changes.
        AnalyticsUtils.trackPage("pm following");

        if(getActivity() instanceof ViewPagerable){
            ((ViewPagerable) getActivity()).setupViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Position 0 is reported as following, and any other position as public.
                    AnalyticsUtils.trackPage(position == 0 ? "pm following" : "pm public");
                    // Any failure while selecting the tab is ignored, so a missing tab or activity
                    // does not crash the page change.
                    try {
                        ((ViewPagerable) getActivity()).geTabLayout().getTabAt(position).select();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }


}
