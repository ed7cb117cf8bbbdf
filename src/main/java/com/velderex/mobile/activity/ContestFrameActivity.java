/*
 * Shows contest frames in one content container. It starts with the list fragment or, when the
 * "page" extra is 1, with a detail fragment built from the launch extras. A banner click from the
 * list replaces the container's fragment with a detail fragment for that banner. The Up button
 * goes through onBackPressed. A Mixpanel client records a screen event on each resume and is
 * flushed on destroy.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.ContestFramesCallback;
import com.velderex.mobile.fragment.ContestFrameDetailFragment;
import com.velderex.mobile.fragment.ContestFrameFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestFrameActivity extends DefaultActivity implements ContestFramesCallback {

    private String TAG = ContestFrameActivity.class.getSimpleName();

    private Fragment currentFragment;
    private MixpanelAPI mixpanelAPI;
    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_frame);

        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        mToolbar = findViewById(R.id.toolbar_velderex);

        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        setTitle(getString(R.string.choose_frame_contest));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        String frameImage = getIntent().getStringExtra("image");
        if (getIntent().getIntExtra("page", -1) == 1) {
            currentFragment = new ContestFrameDetailFragment().newInstance(getIntent().getExtras());
        } else {
            currentFragment = new ContestFrameFragment().newInstance();
        }
        // On recreation the system restores the attached fragment, so the fragment is added only
        // on a fresh start. The new instance made above is then not attached.
        if (savedInstanceState == null) {
            CurrentFragmentHelper.transactAddFragment(this, R.id.content_frame, currentFragment, null, false, true);
        }
        int categoryIdSelected = getIntent().getIntExtra("categoryId", 0);
        Log.d(TAG, categoryIdSelected + "");

    }

    @Override
    public void onDestroy() {
        // Sends queued Mixpanel events before the activity is torn down.
        mixpanelAPI.flush();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up behaves like the back button, so it undoes a detail fragment shown over the list
            // instead of always closing the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBannerClicked(Bundle bannerData) {
        Log.d(TAG, bannerData + " frame clicked");
        // A null bundle is ignored and the current fragment stays.
        if (bannerData != null) {
            currentFragment = new ContestFrameDetailFragment().newInstance(bannerData);
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.content_frame, currentFragment, currentFragment.getClass().getName(), true, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(this, "Frame Contest Page");
        try {
            // The event carries the screen name and the app's screen counter. A JSONException only
            // skips this event.
            JSONObject props = new JSONObject();
            props.put("Screen Name", "Frame Contest Page");
            props.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            AnalyticsUtils.trackEvent(mixpanelAPI, "Screen", props, null, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
