// Stand-in for play-services-ads' RewardItem (not served here): no reward is ever given.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
