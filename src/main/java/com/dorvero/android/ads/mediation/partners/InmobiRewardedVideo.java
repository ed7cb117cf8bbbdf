/*
 * Adapts InMobi's interstitial ad SDK to the VmaxCustomAd mediation contract for rewarded video.
 * loadAd reads the account and placement ids from mapExtras and initialises the SDK once, behind a
 * shared flag in Constants. It then applies optional targeting from mapLocalExtras and starts an
 * InMobiInterstitial load alongside a 30-second timeout timer. The InMobi callbacks on this object
 * cancel that timer and turn load, display, click, dismiss and reward events into
 * VmaxCustomAdListener calls. showAd presents only an interstitial that reports itself ready, and
 * onInvalidate stops the timer and drops the interstitial.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.dorvero.android.ads.api.VmaxAdPartner;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class InmobiRewardedVideo extends VmaxCustomAd implements InMobiInterstitial.InterstitialAdListener2{
	
	public boolean LOGS_ENABLED = true;

	private Context context;
	private InMobiInterstitial interstitial;
	private VmaxCustomAdListener vmaxCustomAdListener;
	
	private VmaxAdPartner vmaxAdPartner;
	private VmaxAdView      vmaxAdView ;
	/**
	 * Amount credited through vmaxAdView when the reward action completes; it stays 0 unless
	 * mapLocalExtras supplies rewardAmount.
	 */
	private long reward = 0l;
	private CountDownTimer adTimeoutTimer;
    /**
     * Milliseconds the load may take before the timer's onFinish reports failure: 30000 ms is 30
     * seconds.
     */
    private int adTimeoutDuration = 30000;												   
	
	@Override
	public void loadAd(Context context,VmaxCustomAdListener vmaxCustomAdListener, Map<String, Object> mapLocalExtras, Map<String, Object> mapExtras) {
		this.context = context;
		// The SDK log level is set to DEBUG on every load, before the extras are checked.
		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);

		
		try {
			this.vmaxCustomAdListener = vmaxCustomAdListener;
			if (extrasAreValid(mapExtras)) {
				String placementId = mapExtras.get("placementid").toString();
				String accountId = mapExtras.get("accountid").toString();
				// Constants.isInmobiSDKInitialised is shared static state, so only a load that
				// finds it false calls init, and later loads skip it. The Activity cast throws
				// ClassCastException for a non-Activity context, which the outer catch reports as
				// 1012.
				if (!Constants.isInmobiSDKInitialised){
					InMobiSdk.init((Activity)context, accountId);
					Constants.isInmobiSDKInitialised = true;
				}

				if(mapLocalExtras!=null){
					if(mapLocalExtras.containsKey("vmaxAdPartner")) {
						vmaxAdPartner =(VmaxAdPartner)mapLocalExtras.get("vmaxAdPartner");
						vmaxAdPartner.setPartnerName("Inmobi");
						vmaxAdPartner.setPartnerSDKVersion(InMobiSdk.getVersion());
					}
					if(mapLocalExtras.containsKey("adview")) {
						vmaxAdView =(VmaxAdView)mapLocalExtras.get("adview");
					}
					if(mapLocalExtras.containsKey("rewardAmount")) {
						// The cast unboxes only a Long; an Integer value throws
						// ClassCastException, and the load ends with code 1012 from the outer
						// catch.
						reward =(long)mapLocalExtras.get("rewardAmount");
					}

					if(mapLocalExtras.containsKey("location")){
						InMobiSdk.setLocation((Location)mapLocalExtras.get("location"));//Location
					}

					if(mapLocalExtras.containsKey("gender")){
						if(mapLocalExtras.get("gender").toString().equalsIgnoreCase("M"))
							InMobiSdk.setGender(InMobiSdk.Gender.MALE);
						else if(mapLocalExtras.get("gender").toString().equalsIgnoreCase("F"))
							InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
						else if(mapLocalExtras.get("gender").toString().equalsIgnoreCase("unknown"))
							try {
								InMobiSdk.setGender(InMobiSdk.Gender.valueOf(mapLocalExtras.get("gender").toString()));//Gender
							} catch (IllegalArgumentException e) {
								// No matching gender constant, so the gender stays unset.
							}
					}

					if(mapLocalExtras.containsKey("age")){      //age
						InMobiSdk.setAge(Utility.fetchAgeConstants(mapLocalExtras.get("age").toString()));
					}

					if(mapLocalExtras.containsKey("language")){
						InMobiSdk.setLanguage(mapLocalExtras.get("language").toString());//Language
					}

					if(mapLocalExtras.containsKey("keyword")){
						InMobiSdk.setInterests((String)mapLocalExtras.get("keyword"));
					}

				}

				try {

					Map<String, String> map = new HashMap<>();
					map.put("tp", "c_vmax");
					map.put("tp-ver", "A-AN-3.7.1");
					// Long.parseLong throws NumberFormatException for a non-numeric placement id
					// such as "abc", which the catch below reports as 1013 rather than the generic
					// 1012.
					interstitial = new InMobiInterstitial((Activity) context, Long.parseLong(placementId), this);
					interstitial.setExtras(map);
					interstitial.load();
					// The timer starts only after load() returns without throwing, so a failed
					// setup never also produces a timeout failure.
					startAdTimeoutTimer();


				}
				catch (Exception e){
					if (vmaxCustomAdListener != null)
						vmaxCustomAdListener.onAdFailed("1013", "InmobiRewardedVideo Placement id is not properly configured");
				}
			} else {
				// extrasAreValid checks only that both keys exist; a null mapExtras throws
				// NullPointerException there and reaches the outer catch as 1012.
				if (vmaxCustomAdListener != null)
					vmaxCustomAdListener.onAdFailed("1009", "InmobiRewardedVideo Mandatory parameters missing");
			}
		} catch (Exception e) {
			if (vmaxCustomAdListener != null)
				vmaxCustomAdListener.onAdFailed("1012", "InmobiRewardedVideo "+e.getMessage());
			e.printStackTrace();
		}
	
	}
	// Reports a failure if no ad arrives before the timeout
	private void startAdTimeoutTimer() {
        // Ticks every 10 seconds, but onTick does nothing. onFinish fires once after
        // adTimeoutDuration unless a load or display callback, or onInvalidate, cancels the timer
        // first.
        adTimeoutTimer = new CountDownTimer(adTimeoutDuration, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (vmaxCustomAdListener != null ) {
                    // The timeout is reported with code 1004, the same code onAdLoadFailed uses
                    // for ordinal 5.
                    vmaxCustomAdListener.onAdFailed("1004", "InMobi Interstitial ad not loaded");
                }
            }

        };
        adTimeoutTimer.start();
    }
	@Override
	public void showAd() {
		try{
			// When the ad is not ready, or onInvalidate has cleared it, showAd does nothing and no
			// listener callback fires.
			if (interstitial != null && interstitial.isReady()) {
				interstitial.show();
			}
		}
		catch (Exception e){
		    e.printStackTrace();
            if (vmaxCustomAdListener != null)
                vmaxCustomAdListener.onAdFailed("1010", "InmobiRewardedVideo "+e.getMessage());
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
            // Cancelling keeps a pending timeout from reporting a failure after teardown; clearing
            // interstitial turns any later showAd into a no-op.
            if (adTimeoutTimer != null)
                adTimeoutTimer.cancel();
            interstitial = null;
        }catch (Exception e){
            e.printStackTrace();
        }
		
	}
	private boolean extrasAreValid(Map<String, Object> extras) {
		return  (extras.containsKey("accountid"))
				&& (extras.containsKey("placementid"));
	}
	@Override
	public void onAdDisplayFailed(InMobiInterstitial interstitial) {
        if (adTimeoutTimer != null) {
            adTimeoutTimer.cancel();
        }
	    if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onAdFailed("1010", "InmobiRewardedVideo onAdDisplayFailed");

		
	}
	@Override
	public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
        if(adTimeoutTimer!=null)
        adTimeoutTimer.cancel();
		// A null status reports nothing. Otherwise the status code's position in its enum picks
		// the listener error code: ordinal 3 gives 1013, ordinals 8 and 9 give 1002, and anything
		// above 10 falls to 1012. The status name is appended to the message.
		if (status != null){
			if (vmaxCustomAdListener != null) {
				if ((status.getStatusCode()).ordinal() == 0) {
					vmaxCustomAdListener.onAdFailed("1012", "InmobiRewardedVideo "+status.getStatusCode().toString());

				} else if ((status.getStatusCode()).ordinal() == 1) {
					vmaxCustomAdListener.onAdFailed("1008", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 2) {
					vmaxCustomAdListener.onAdFailed("1001", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 3) {
					vmaxCustomAdListener.onAdFailed("1013", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 4) {
					vmaxCustomAdListener.onAdFailed("1002", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 5) {
					vmaxCustomAdListener.onAdFailed("1004", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 6) {
					vmaxCustomAdListener.onAdFailed("1012", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 7) {
					vmaxCustomAdListener.onAdFailed("1005", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 8) {
					vmaxCustomAdListener.onAdFailed("1002", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 9) {
					vmaxCustomAdListener.onAdFailed("1002", "InmobiRewardedVideo "+status.getStatusCode().toString());
				} else if ((status.getStatusCode()).ordinal() == 10) {
					vmaxCustomAdListener.onAdFailed("1014", "InmobiRewardedVideo "+status.getStatusCode().toString());
				}else {
					vmaxCustomAdListener.onAdFailed("1012", "InmobiRewardedVideo "+status.getStatusCode().toString());
				}
			}
			else if (vmaxCustomAdListener != null)
				vmaxCustomAdListener.onAdFailed("1001", "InmobiRewardedVideo Unknown error");
		}

		
	}
	@Override
	public void onAdReceived(InMobiInterstitial interstitial) {
        // Receiving the ad only stops the timeout; onAdLoaded is sent later, from
        // onAdLoadSucceeded.
        if (adTimeoutTimer != null) {
            adTimeoutTimer.cancel();
        }
		
	}
	@Override
	public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
        if(adTimeoutTimer!=null)
            adTimeoutTimer.cancel();
		// onAdLoaded is sent only if the interstitial also reports ready; otherwise nothing is
		// reported, and the timer is already cancelled.
		if (interstitial.isReady() && vmaxCustomAdListener!=null)
			vmaxCustomAdListener.onAdLoaded();
		
	}
	@Override
	public void onAdWillDisplay(InMobiInterstitial interstitial) {
		
	}
	@Override
	public void onAdDisplayed(InMobiInterstitial interstitial) {
		// A display is reported as both shown and media start, in that order.
		if (vmaxCustomAdListener != null) {
			vmaxCustomAdListener.onAdShown();
			vmaxCustomAdListener.onAdMediaStart();
		}
	}
	@Override
	public void onAdDismissed(InMobiInterstitial interstitial) {
		if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onAdDismissed();
	}
	@Override
	public void onAdInteraction(InMobiInterstitial interstitial, Map<Object, Object> params) {
		// Every interaction is forwarded as a click, and params are not read.
		if (vmaxCustomAdListener != null)
			vmaxCustomAdListener.onAdClicked();
	}
	@Override
	public void onUserLeftApplication(InMobiInterstitial interstitial) {
		
	}
	@Override
	public void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map<Object, Object> rewards) {
        	try {
				// Marks the video complete, credits the stored reward rather than anything in
				// rewards, and fires the conversion request, each step only when an adview was
				// supplied.
				if (vmaxAdView != null)
					vmaxAdView.isVideoComplete = true;
				if (vmaxAdView != null) {
					vmaxAdView.onUpdateVirtualCurrency(reward);
				}
        		if (vmaxAdView != null)
        			vmaxAdView.hitConverionURLRequest();
				// onVideoAdEnd(true) is posted to the activity's UI thread, so it is never sent
				// when context is not an Activity. An exception in any earlier step skips the rest
				// and is only printed.
				if (context != null && context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() { 
							@Override
							public void run() {
								if(vmaxCustomAdListener != null){
									vmaxCustomAdListener.onVideoAdEnd(true);
								}

							}
					});
				}
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
		
	}

}
