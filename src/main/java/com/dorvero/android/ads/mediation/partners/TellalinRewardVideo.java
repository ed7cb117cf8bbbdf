/*
 * Adapts the Tellalin rewarded video SDK to the VmaxCustomAd mediation contract, with this object
 * registered as the SDK's video delegate. loadAd reads appid and securitykey. setUpTellalin then
 * registers the delegate, configures the SDK and asks it to cache a rewarded video keyed by the
 * activity's local class name. showAd does not play the video directly: it asks whether one is
 * available, and videoAdAvailabilityStatus either shows it or reports failure. The other delegate
 * callbacks map caching, display, skip, completion, reward and close events onto
 * VmaxCustomAdListener and vmaxAdView, and onInvalidate clears the delegate.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;

import com.tellalin.TellalinAds;
import com.dorvero.android.ads.api.VmaxAdPartner;
import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;

public class TellalinRewardVideo extends VmaxCustomAd implements TellalinAds.VideoAd.VideoAdDelegate {

	private Context context;
	private VmaxCustomAdListener vmaxCustomAdListener;
	/**
	 * Last availability flag passed to videoAdAvailabilityStatus, which is the only method that
	 * writes or reads it.
	 */
	private boolean isAdAvailable;

	String appId = null;
	String securityKey = null;
	public boolean LOGS_ENABLED = true;

	private VmaxAdPartner   vmaxAdPartner;
	private VmaxAdView      vmaxAdView ;
	/**
	 * Amount credited in videoAdGratified; it stays 0 unless rewardAmount is supplied, and the
	 * cast accepts only a Long.
	 */
	private long reward = 0l;

	@Override
	public void loadAd(Context context, VmaxCustomAdListener vmaxCustomAdListener, Map<String, Object> mapLocalExtras, Map<String, Object> mapExtras) {
		try {
			this.context = context;
			this.vmaxCustomAdListener = vmaxCustomAdListener;
			if (extrasAreValid(mapExtras)) {
				appId = mapExtras.get("appid").toString();
				securityKey = mapExtras.get("securitykey").toString();

				// Setup runs before the local extras are read. A setup failure is reported as 1012
				// but does not stop loadAd from continuing.
				setUpTellalin();
				if(mapLocalExtras!=null){
					if(mapLocalExtras.containsKey("vmaxAdPartner")) {
						vmaxAdPartner =(VmaxAdPartner)mapLocalExtras.get("vmaxAdPartner");
						vmaxAdPartner.setPartnerName("Tellalin");
						vmaxAdPartner.setPartnerSDKVersion(TellalinAds.getSDKVersion());
					}

					if(mapLocalExtras.containsKey("test")) {
						// Any value under the key test turns debugging on; only the key's presence
						// is checked.
						TellalinAds.Debugging.shouldDebug(context,true);

					}
					if(mapLocalExtras.containsKey("adview")) {
						vmaxAdView =(VmaxAdView)mapLocalExtras.get("adview");
					}
					if(mapLocalExtras.containsKey("rewardAmount")) {
						reward =(long)mapLocalExtras.get("rewardAmount");
					}
				}
			}

			else {
				if (vmaxCustomAdListener != null)
					vmaxCustomAdListener.onAdFailed("1009", "TellalinRewardedVideo Mandatory parameters missing");
			}
		} catch (Exception e) {
			if (vmaxCustomAdListener != null)
				vmaxCustomAdListener.onAdFailed("1012", "TellalinRewardedVideo "+e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void showAd() {
		try {
			// The activity's local class name serves as the zone for caching, availability and
			// showing, so all three calls depend on the same Activity context. Failures here are
			// only printed, and no listener callback fires.
			TellalinAds.VideoAd.checkAdAvailability(((Activity) context).getLocalClassName(), true);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onDestroy() {

	}

	@Override
	public void onInvalidate() {
		try{
			// setDelegate(null) removes the registration that setUpTellalin made.
			TellalinAds.VideoAd.setDelegate (null);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private boolean extrasAreValid(Map<String, Object> extras) {
		return (extras.containsKey("appid"))
				&& (extras.containsKey("securitykey"));
	}

	private void setUpTellalin() {
		try {
			// A failed setup is reported to the listener as a load failure.
			TellalinAds.VideoAd.setDelegate (this);
			TellalinAds.setTellalinConfig (appId, securityKey, (Activity) context);
			TellalinAds.VideoAd.cacheRewarded (((Activity) context).getLocalClassName ());
		}catch (Exception e){
			if (vmaxCustomAdListener != null)
				vmaxCustomAdListener.onAdFailed("1012", "TellalinRewardedVideo "+e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void videoAdAvailabilityStatus(String zoneId, boolean isAdAvailable, boolean isRewarded) {
		try{
			this.isAdAvailable = isAdAvailable;

			// Playback starts only in answer to the availability check from showAd. Any exception
			// thrown in this method is discarded without a callback.
			if (this.isAdAvailable) {
				// onAdShown is reported from videoAdDisplayed, when the video actually appears.
				TellalinAds.VideoAd.showRewarded(((Activity) context).getLocalClassName());

			} else if (vmaxCustomAdListener != null){
				vmaxCustomAdListener.onAdFailed("1001", "TellalinRewardedVideo Tellalin ad not available");
			}
		}catch (Exception e){}

	}

	@Override
	public void videoAdCachingCompleted(String ZoneID, boolean forcedRequest, double rewardValue) {
		try{
			// onAdLoaded is reported here, from the SDK's caching result, not from loadAd.
			if(vmaxCustomAdListener!=null)
				vmaxCustomAdListener.onAdLoaded();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void videoAdCachingFailed(String ZoneID, boolean forcedRequest, String errorcode) {
		try{
			if(vmaxCustomAdListener!=null)
				vmaxCustomAdListener.onAdFailed("1001", "TellalinRewardedVideo CachingFailed");
		}catch (Exception e){}

	}

	@Override
	public void videoAdDisplayed(String zoneId, boolean isRewarded) {
		if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onAdShown();
	}

	@Override
	public void videoAdFailedToShow(String zoneId, boolean isRewarded, String errorMessage) {
		if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onAdFailed("1001", "TellalinRewardedVideo "+errorMessage);
	}

	@Override
	public void videoAdClosed(String zoneId, boolean isRewarded) {
		try
		{
			if(vmaxCustomAdListener!=null)
				vmaxCustomAdListener.onAdDismissed();
		}catch (Exception e){}

	}

	@Override
	public void videoAdSkipped(String zoneId, boolean isRewarded) {
		// A skip marks the video incomplete and ends it with false; no reward is credited.
		if (vmaxAdView != null)
			vmaxAdView.isVideoComplete = false;
		if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onVideoAdEnd(false);
	}

	@Override
	public void videoAdCompleted(String zoneId, boolean isRewarded) {
		if (vmaxAdView != null)
			vmaxAdView.isVideoComplete = true;
		if (vmaxAdView != null) {
			vmaxAdView.hitConverionURLRequest();
		}
		if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onVideoAdEnd(true);


	}

	@Override
	public void videoAdGratified(String zoneId, boolean response, double rewardValue) {
		// Credits the stored rewardAmount rather than the SDK's rewardValue, and only when
		// response is true; completion and the conversion request are handled separately in
		// videoAdCompleted.
		if(response)
		{
			if (vmaxAdView != null )
				vmaxAdView.onUpdateVirtualCurrency(reward);
		}

	}

}
