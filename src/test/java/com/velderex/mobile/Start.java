package com.velderex.mobile;

import android.app.Activity;
import android.view.View;

import com.velderex.mobile.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start: SplashActivity inside VeldeRexApp against the backend stand-in, pressing next
 * through the landing pages and following the activities started; each screen is printed and saved.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppFlow {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            await(() -> true);
            show(activity, "screen-" + screen);
            View next = activity.findViewById(R.id.btn_next);
            boolean paging = next != null && next.isShown();
            if (paging) next.performClick();
            await(() -> true);
            Activity started = next(activity);
            if (started != null || !paging) activity = started;
        }
    }
}
