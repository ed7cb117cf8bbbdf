// Stand-in for play-services-ads' AdSize (not served here): no banner is ever sized, so it holds nothing.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
    }
}
