/*
 * Passes each broadcast it receives, unchanged, first to a new Google Analytics campaign tracking
 * receiver and then to a new Mixpanel install referrer receiver, so one registered receiver feeds
 * both libraries.
 */
package com.velderex.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

public class MyReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //Google Analytics
        new CampaignTrackingReceiver().onReceive(context, intent);

        //Mixpanel
        new InstallReferrerReceiver().onReceive(context, intent);
    }
}
