// Stand-in for play-services-ads' NativeContentAd (not served here): no native ad ever loads.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {
}
