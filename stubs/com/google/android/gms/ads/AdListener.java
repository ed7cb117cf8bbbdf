// Stand-in for play-services-ads' AdListener (not served here): told when an interstitial loads, opens and closes (a failed load is never told here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
