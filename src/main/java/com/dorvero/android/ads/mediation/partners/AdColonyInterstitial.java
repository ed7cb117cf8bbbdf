/*
 * Connects the AdColony SDK to the VmaxCustomAd interface for interstitial and rewarded video ads.
 * loadAd reads server parameters and local extras, builds user metadata and app options, and
 * configures AdColony. It then builds the interstitial listener, registers this object as
 * AdColony's reward listener when adtype is v4vc, and requests an ad for the zone. Most AdColony
 * callbacks are relayed to the VmaxCustomAdListener by posting to a Handler. onRequestFilled
 * stores the ad that showAd later plays, and onInvalidate detaches the listeners, drops the ad and
 * shuts down the executor.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.dorvero.android.ads.api.VmaxAdPartner;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.util.Utility;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AdColonyInterstitial extends VmaxCustomAd implements AdColonyRewardListener {
    public boolean LOGS_ENABLED = true;
    private String zoneid = null;
    private String adtype;
    private int timeout = 20;
    /**
     * Amount credited in onReward, taken from the rewardAmount extra and 0 when that extra is
     * absent.
     */
    private long reward = 0;
    private VmaxAdPartner vmaxAdPartner;
    private VmaxAdView vmaxAdView;
    private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    private VmaxCustomAdListener mInterstitialListener;
    private AdColonyInterstitialListener listener;
    private Handler mHandler;
    /**
     * Filled ad from onRequestFilled; null before a fill and after onInvalidate, and showAd does
     * nothing while it is null.
     */
    private com.adcolony.sdk.AdColonyInterstitial adColonyInterstitialAd;
    /**
     * Set when loadAd registers this object as AdColony's SDK-wide reward listener, so
     * onInvalidate knows it must clear that registration.
     */
    private boolean isV4vc;
    Context context;
    public String packagename;
    private String keyword, language;
    private int age;
    private String gender;
    private String city;

    public AdColonyInterstitial() {
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
                10);
        // A Handler built with no Looper binds to the constructing thread's Looper, so
        // construction needs a Looper thread, and every posted callback runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public void loadAd(Context context,
                       VmaxCustomAdListener mInterstitialListener,
                       Map<String, Object> localExtras, Map<String, Object> serverParameters) {
        try {
            this.context = context;
            this.mInterstitialListener = mInterstitialListener;
            // Only the presence of appid and zoneid is checked; a key mapped to null would throw
            // at toString below and be reported as 1012.
            if (extrasAreValid(serverParameters)) {
                String appid = serverParameters.get("appid").toString();
                zoneid = serverParameters.get("zoneid").toString();
                String[] allzoneids;
                // Example: "z1,z2" gives {"z1","z2"}, while an empty value or a missing key gives
                // just {zoneid}; split does not trim, so "z1, z2" yields " z2".
                if (serverParameters.containsKey("allzoneids")) {
                    String allzoneidsValue = serverParameters.get("allzoneids").toString();
                    String[] t_allzones = null;
                    if (allzoneidsValue.length() == 0) {
                        t_allzones = new String[]{zoneid};
                    } else {
                        t_allzones = allzoneidsValue.split(",");
                    }
                    allzoneids = t_allzones;
                } else {
                    allzoneids = new String[]{zoneid};
                }
                // Without an adtype the default v4vc turns on reward handling further down.
                if (serverParameters.containsKey("adtype")) {
                    adtype = serverParameters.get("adtype").toString();
                } else {
                    adtype = "v4vc";
                }
                String appversion = null;
                // The store only ends up inside the appversion string built below.
                String adcolonymarket = "google";
                if (serverParameters.containsKey("store")) {
                    adcolonymarket = serverParameters.get("store").toString();
                }
                if (localExtras != null) {
                    if (localExtras.containsKey("vmaxAdPartner")) {
                        vmaxAdPartner = (VmaxAdPartner) localExtras.get("vmaxAdPartner");
                        vmaxAdPartner.setPartnerName("AdColony");
                        vmaxAdPartner.setPartnerSDKVersion(AdColony.getSDKVersion());
                    }
                    if (localExtras.containsKey("appversion")) {
                        // Example: appversion 3.1 with no store parameter gives
                        // "version=3.1,store:google"; without the extra, appversion stays null and
                        // is passed as is to setAppVersion.
                        appversion = "version="
                                + localExtras.get("appversion").toString()
                                + ",store:" + adcolonymarket;
                    }
                    if (localExtras.containsKey("adview")) {
                        vmaxAdView = (VmaxAdView) localExtras.get("adview");
                    }
                    if (localExtras.containsKey("timeOut")) {
                        // The cast needs an Integer, and the reward cast below needs a Long; a
                        // value of another boxed type throws ClassCastException, caught below as
                        // 1012.
                        timeout = (int) localExtras.get("timeOut");
                    }
                    if (localExtras.containsKey("rewardAmount")) {
                        reward = (long) localExtras.get("rewardAmount");
                    }
                    if (localExtras.containsKey("age")) {
                        String s = localExtras.get("age").toString();
                        // The text is converted by Utility.fetchAgeConstants, and only a positive
                        // result is put into the metadata.
                        age = Utility.fetchAgeConstants(s);
                    }
                    if (localExtras.containsKey("gender")) {
                        gender = (String) localExtras.get("gender");
                    }
                    if (localExtras.containsKey("city")) {
                        city = (String) localExtras.get("city");
                    }
                    if (localExtras.containsKey("keyword")) {
                        keyword = (String) localExtras.get("keyword");
                    }
                    if (localExtras.containsKey("language")) {
                        language = (String) localExtras.get("language");
                    }
                    if (localExtras.containsKey("packagename")) {
                        packagename = (String) localExtras.get("packagename");
                    }

                }
                AdColonyUserMetadata mAdcolonyUserMetadata = new AdColonyUserMetadata();
                if (age > 0) {
                    mAdcolonyUserMetadata.setUserAge(age);
                }
                if(gender != null){
                    // Only "M" in either case maps to male; any other non-null value, including an
                    // empty string, maps to female.
                    if(gender.equalsIgnoreCase("M")){
                        mAdcolonyUserMetadata.setUserGender("male");
                    }else{
                        mAdcolonyUserMetadata.setUserGender("female");
                    }
                }
                if(city != null){
                    // The city text becomes the Location provider name; no coordinates are set.
                    mAdcolonyUserMetadata.setUserLocation(new Location(city));
                }
                final AdColonyAdOptions adOptions = new AdColonyAdOptions()
                        .enableConfirmationDialog(false)
                        .enableResultsDialog(false)
                        .setUserMetadata(mAdcolonyUserMetadata);
                AdColonyAppOptions appOptions = new AdColonyAppOptions();
                appOptions.setAppVersion(appversion);
                if(keyword != null){
                    appOptions.setOption ("keyword", keyword);
                }
                if(language != null){
                    appOptions.setOption ("language", language);
                }
                if(packagename != null) {
                    appOptions.setOption ("packagename", packagename);
                }
                // The context must be an Activity; any other Context throws ClassCastException,
                // reported as 1012.
                AdColony.configure((Activity) context,
                        appOptions, appid, allzoneids);
                // Builds the listener that the request below hands to AdColony, so it has to run
                // first.
                setListener();
                if (adtype.equalsIgnoreCase("v4vc")) {
                    isV4vc = true;
                    AdColony.setRewardListener(this);
                }
                // The outcome arrives later through the listener's onRequestFilled or
                // onRequestNotFilled.
                AdColony.requestInterstitial(zoneid, listener,adOptions);

            } else {
                // The failure is posted so that it reaches the listener asynchronously, like the
                // other load results.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (AdColonyInterstitial.this.mInterstitialListener != null) {
                            AdColonyInterstitial.this.mInterstitialListener
                                    .onAdFailed("1009",
                                            "AdColonyInterstitial Mandatory parameters missing");
                        }
                    }

                });
            }
        } catch (final Exception e) {
            // Unlike the posted failures, this one is delivered at once on the calling thread.
            if (this.mInterstitialListener != null) {
                this.mInterstitialListener.onAdFailed("1012", "AdColonyInterstitial " + e.getMessage());
            }
        }

    }

    /**
     * Plays the ad stored by onRequestFilled and does nothing before a fill; exceptions are
     * reported as 1010.
     */
    @Override
    public void showAd() {
        try {
            if (adColonyInterstitialAd != null) {
                adColonyInterstitialAd.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (mInterstitialListener != null) {
                mInterstitialListener.onAdFailed("1010", "AdColonyInterstitial " + e.getMessage());
            }
        }

    }

    /**
     * Lifecycle hooks that take no action for this adapter.
     */
    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {

    }

    /**
     * Clears the ad's listener and the SDK-wide reward listener before dropping references, so no
     * later AdColony callback reaches this object; errors are reported as 1012.
     */
    @Override
    public void onInvalidate() {
        try {
            if (adColonyInterstitialAd != null) {
                adColonyInterstitialAd.setListener(null);
            }
            if(isV4vc) {
                isV4vc = false;
                AdColony.setRewardListener(null);
            }
            adColonyInterstitialAd = null;
            listener = null;
            // shutdownNow stops the executor permanently.
            mScheduledThreadPoolExecutor.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
            if (mInterstitialListener != null) {
                mInterstitialListener.onAdFailed("1012", "AdColonyInterstitial " + e.getMessage());
            }
        }
    }

    /**
     * Receives the server parameters despite the parameter's name and checks key presence only,
     * not the values.
     */
    private boolean extrasAreValid(Map<String, Object> localExtras) {
        if (localExtras.containsKey("appid")
                && localExtras.containsKey("zoneid")) {
            return true;
        } else {
            return false;
        }
    }

    private void setListener() {
        // Each callback except onRequestFilled's assignment and onExpiring's check does its work
        // inside a Runnable posted to mHandler, so the Vmax listener is called on the Handler's
        // thread.
        listener = new AdColonyInterstitialListener() {

            @Override
            public void onClicked(final com.adcolony.sdk.AdColonyInterstitial ad) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mInterstitialListener != null) {
                            mInterstitialListener
                                    .onAdClicked();
                        }
                    }

                });

            }

            // Reports video end with the ad's expiry state, then dismissal, in that order.
            @Override
            public void onClosed(final com.adcolony.sdk.AdColonyInterstitial ad) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mInterstitialListener != null) {
                            if(ad != null) {
                                mInterstitialListener
                                        .onVideoAdEnd(ad.isExpired());
                            }
                            mInterstitialListener
                                    .onAdDismissed();
                        }
                    }

                });
            }

            @Override
            public void onExpiring(com.adcolony.sdk.AdColonyInterstitial ad) {
                // A failure 1014 is raised only if the ad already reports expired; an expiry
                // warning alone produces no callback.
                if (ad != null && ad.isExpired()) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mInterstitialListener != null) {
                                mInterstitialListener
                                        .onAdFailed("1014",
                                                "AdColonyInterstitial ad expired");
                            }
                        }

                    });

                }

            }

            // Leaving the application is not forwarded.
            @Override
            public void onLeftApplication(com.adcolony.sdk.AdColonyInterstitial ad) {
            }

            // Signals shown and then media start, in that order.
            @Override
            public void onOpened(com.adcolony.sdk.AdColonyInterstitial ad) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onAdShown();
                            mInterstitialListener.onAdMediaStart();
                        }
                    }

                });
            }

            @Override
            public void onRequestFilled(com.adcolony.sdk.AdColonyInterstitial ad) {
                // Stored right away on the SDK's callback thread, before onAdLoaded is posted, so
                // a showAd call made in response to onAdLoaded finds the ad.
                adColonyInterstitialAd = ad;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mInterstitialListener != null) {
                            mInterstitialListener.onAdLoaded();
                        }
                    }
                });

            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialListener != null) {
                            mInterstitialListener
                                    .onAdFailed(
                                            "1001",
                                            "AdColonyInterstitial no ad available");
                        }
                    }
                });
            }


        };
    }

    /**
     * Runs directly on the thread AdColony calls from, not through mHandler.
     */
    @Override
    public void onReward(final AdColonyReward rewardEvent) {
        // Credits the configured reward amount, not the amount reported by AdColony
        if (vmaxAdView != null && rewardEvent.success()) {
            // The video is marked complete and the currency is credited only when rewardEvent
            // reports success.
            vmaxAdView.isVideoComplete = true;
            // Example: a rewardAmount extra of 50L credits 50 whatever AdColony reports; with no
            // such extra, 0 is credited.
            vmaxAdView.onUpdateVirtualCurrency(reward);
        }
        if (vmaxAdView != null) {
            // The conversion request and the video end callback run even when the reward failed,
            // as long as their targets are non-null.
            vmaxAdView.hitConverionURLRequest();
        }
        if (mInterstitialListener != null) {
            mInterstitialListener.onVideoAdEnd(true);
        }
    }


}
