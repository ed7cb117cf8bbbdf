// Stand-in for play-services-ads' RewardItem (not served here): the reward a watched video gives; the app reads nothing of it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
