// Stand-in for play-services-ads' MobileAds (not served here): hands out a rewarded video ad (RewardedVideoAd), a plain one that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
