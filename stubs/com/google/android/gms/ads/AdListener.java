// Stand-in for play-services-ads' AdListener (not served here): told when an ad fails to load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
