/*
 * Routes the launch to one of three places based on app-wide state held by the application object.
 * A signed-in or guest user is sent to MainActivity and this activity finishes. A first-time user
 * sees the landing pager in this activity, and anyone else is passed to AuthActivity.
 * openAuthActivity is public so hosted pages can end the landing flow the same way, and trackEvent
 * lets them log analytics.
 */
package com.velderex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.fragment.LandingPagerFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;

import org.json.JSONObject;

/**
 * Launcher. A stored session (or guest login) goes straight to MainActivity, a new user sees the
 * landing pages first, and anyone else goes to AuthActivity.
 */
public class SplashActivity extends DefaultActivity {

    private MixpanelAPI mixpanelAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on every route, even the ones that finish at once, so onDestroy can always flush
        // it.
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        // Session or guest is checked first, so a returning user never sees the landing pages.
        if (VeldeRexApp.getInstance().getSession() != null || VeldeRexApp.getInstance().isLoginTemp()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps the splash out of the task behind MainActivity.
            finish();
        } else if (VeldeRexApp.getInstance().isFirstOpenApp()) {
            // Only this route sets a layout; the other two leave without showing one.
            setContentView(R.layout.activity_fragment_container);
            if (savedInstanceState == null)
                CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container,
                        LandingPagerFragment.newInstance(), "LandingPagerFragment", false, true);
        } else {
            openAuthActivity();
        }
    }

    @Override
    public void onDestroy() {
        mixpanelAPI.flush();
        super.onDestroy();
    }

    public void trackEvent(String event, JSONObject properties, JSONObject superProperties) {
        AnalyticsUtils.trackEvent(mixpanelAPI, event, properties, superProperties, this);
    }

    public void openAuthActivity() {
        startActivity(new Intent(this, AuthActivity.class));
        // Finishing keeps the splash or landing pages from staying behind the sign-in screen.
        finish();
    }
}
