/*
 * Shows the settings screen. It sets the title and inflates the layout when the view is created,
 * and tags the screen for analytics on every resume.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.utils.AnalyticsUtils;

public class SettingFragment extends DefaultFragment {
    private final String LOG_TAG = "SettingFragment";
    private Context mContext;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setTitle(mContext.getString(2131756059));
        View view = inflater.inflate(2131493175, container, false);
        // The page is tracked in onCreateView, so it is counted again each time the view is
        // recreated, separately from the tag sent in onResume.
        AnalyticsUtils.trackPage("settings");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(),
                "Setting Page");
    }
}
