/*
 * Adapts the Unity Ads rewarded video SDK to the mediation custom-ad interface. loadAd reads the
 * game id, placement and optional extras, initializes the SDK with this object as its listener,
 * and starts a once-a-second poller that gives up after timeout polls. The SDK callbacks
 * onUnityAdsReady, onUnityAdsStart, onUnityAdsFinish and onUnityAdsError turn SDK events into
 * listener calls, each posted to the Activity's UI thread. The poller and onUnityAdsReady share
 * isCallBackGiven, so the load result is reported once per loadAd, and showAd relies on the
 * placementid and vmaxAdView that loadAd stores.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.dorvero.android.ads.api.VmaxAdPartner;
import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UnityAdsRewardedVideo extends VmaxCustomAd implements IUnityAdsListener {

    private final String TAG = "vmax";
    private final boolean LOGS_ENABLED = true;
    private String gameId;

    private Context context;
    private String placementid;
    /**
     * Set once a load result has been reported or the poller has timed out, so onUnityAdsReady
     * ignores any later ready events; only loadAd clears it.
     */
    private boolean isCallBackGiven;
    private Map<String, Object> localExtras;
    private Map<String, Object> serverExtras;
    private UnityAds.UnityAdsError unityAdsRewardeedError;
    private VmaxAdPartner vmaxAdPartner;
    private VmaxAdView vmaxAdView;
    /**
     * Virtual currency credited on a finished view, taken from the rewardAmount local extra; stays
     * 0 if that extra is absent.
     */
    private long reward = 0;
    private boolean mIsLoading;
    private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    /**
     * Counts the polls that found the placement not ready; it is never reset, so it carries over
     * between loads on the same instance.
     */
    private int attempt = 0;
    /**
     * Number of not-ready polls allowed before the load fails; at one poll per second this is
     * roughly a timeout in seconds.
     */
    private int timeout = 20;
    private VmaxCustomAdListener customListener;
    /**
     * Used when the server extras have no placementid or hold null for it.
     */
    private String defaultPlacementId = "rewardedVideo";
	private Handler mHandler;

    public UnityAdsRewardedVideo()
    {
        // Ten core threads are created, though only one periodic poller is ever scheduled on this
        // executor.
        mScheduledThreadPoolExecutor=new ScheduledThreadPoolExecutor(10);
        // new Handler() binds to the looper of the constructing thread, so the timeout error
        // posted through it runs there and not on an executor thread.
        mHandler= new Handler();
    }
    @Override
    public void loadAd(Context context, VmaxCustomAdListener customListener,
            Map<String, Object> localExtras, Map<String, Object> serverExtras)
    {
        try{
            if (LOGS_ENABLED) Log.v(TAG, "loadAd Unity Ads verion: " + UnityAds.getVersion());
            // On an unsupported device the load fails with code 1002 and no state is stored.
            if (!UnityAds.isSupported()) {
                if(context!=null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (customListener != null) {
                                customListener.onAdFailed("1002", "UnityAdsRewardedVideo Unity Ads not supported");
                            }
                        }
                    });
                }
                return;
            }
            isCallBackGiven=false;
            this.context = context;
            this.customListener = customListener;
            this.localExtras = localExtras;
            this.serverExtras = serverExtras;
            // Only the presence of the gameid key is checked; a null value for it makes toString
            // throw, and the catch reports 1012.
            if (!extrasAreValid(serverExtras)) {
                if(context!=null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (customListener != null) {
                                customListener.onAdFailed("1009", "UnityAdsRewardedVideo Mandatory parameters missing");
                            }
                        }
                    });
                }
            }
            else {
                gameId = serverExtras.get("gameid").toString();
                if (serverExtras.containsKey("placementid")&&serverExtras.get("placementid")!=null) {
                	placementid = serverExtras.get("placementid").toString();
                } else {
	                placementid=defaultPlacementId;
                }
	            // Local extras are all optional; with a null map the defaults stay: timeout 20,
	            // reward 0, no partner and no ad view.
	            if (localExtras != null) {
		            if (localExtras.containsKey("vmaxAdPartner")){
			            vmaxAdPartner = (VmaxAdPartner)localExtras.get("vmaxAdPartner");
			            vmaxAdPartner.setPartnerName("UnityAds");
			            if (LOGS_ENABLED) Log.i(TAG, "VmaxAdPartnerSDKVersion "+UnityAds.getVersion());
			            vmaxAdPartner.setPartnerSDKVersion(UnityAds.getVersion());
		            }
		            if(localExtras.containsKey("timeOut")) {
			            // The cast unboxes an Integer; any other number type throws
			            // ClassCastException, and the outer catch reports code 1012.
			            timeout = (int) localExtras.get("timeOut");
			            if (LOGS_ENABLED)
				            Log.v(TAG, "UnityAds timeOut::  " + timeout);
		            }
		            if(localExtras.containsKey("adview")) {
			            vmaxAdView = (VmaxAdView) localExtras.get("adview");
                    }
                    if(localExtras.containsKey("rewardAmount")) {
                        reward = (long) localExtras.get("rewardAmount");
                    }
                }
	            // Mediation name and version metadata is committed before initialize so the SDK
	            // can read it at start-up.
	            MediationMetaData mediaMetaData = new MediationMetaData(context);
	            mediaMetaData.setName("VMAX");
	            mediaMetaData.setVersion("A-AN-3.7.1");
	            mediaMetaData.commit();
                // The context must be an Activity for this cast; otherwise the exception goes to
                // the catch, which reports only when context is an Activity.
                UnityAds.initialize((Activity) context, gameId, this, false);
                UnityAds.setListener(this);

                // If the placement is already cached, the ready handler runs at once instead of
                // waiting for an SDK callback; isCallBackGiven stops the same result from being
                // reported again.
                if (UnityAds.isReady(placementid)==true) {
                    onUnityAdsReady(placementid);
                }
                // The poller starts even when the ad is already ready; its first run then just
                // sees ready and shuts the executor down.
                scheduleOnInterstitialLoaded();   	
            }
        }catch (Exception e){
            if(context!=null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (customListener != null) {
                            customListener.onAdFailed("1012", "UnityAdsRewardedVideo LoadAD Exception");
                        }
                    }
                });
            }
        }
    }


    @Override
    public void showAd()
    {
        try {
            if(vmaxAdView.getContext() instanceof MutableContextWrapper){
                UnityAds.show((Activity) ((MutableContextWrapper) vmaxAdView.getContext()).getBaseContext(),placementid);
            }else{
                UnityAds.show((Activity) vmaxAdView.getContext(),placementid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(context!=null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (customListener != null) {
                            customListener.onAdFailed("1010", "UnityAdsRewardedVideo ShowAd Exception");
                        }
                    }
                });
            }

        }
    }
	
    private void scheduleOnInterstitialLoaded() {
        try{
            Runnable poller = new Runnable() {
    			public void run() {
                    // Being ready only stops polling here; the loaded event itself comes from
                    // onUnityAdsReady.
                    if (UnityAds.isReady(placementid) == true) {
                        mScheduledThreadPoolExecutor.shutdownNow();
                    } else {
                        attempt++;
                        // Example: with timeout 20, the first poll runs 1 s after scheduling, and
                        // the 21st not-ready poll makes attempt 21 > 20, so the load fails after
                        // about 21 s.
                        if (attempt > timeout) {
                            // Marked before the error is posted so a ready event arriving
                            // afterwards is ignored by onUnityAdsReady.
                            isCallBackGiven=true;
                            mScheduledThreadPoolExecutor.shutdownNow();
                            mHandler.post(new Runnable() {
	                            public void run() {
                                    // INITIALIZE_FAILED maps to code 1013 in onUnityAdsError.
                                    onUnityAdsError(UnityAds.UnityAdsError.INITIALIZE_FAILED, "Unity ads fetching timeout failed.");
                                }
                            });
                        }
                    }
                }
            };
            // mIsLoading blocks a second poller from being scheduled; only onInvalidate clears it.
            if (!mIsLoading) {
				// shutdownNow leaves the executor unusable, so once any poll has stopped it, later
				// calls schedule nothing, though mIsLoading is still set.
				if(!mScheduledThreadPoolExecutor.isShutdown()) {
					mScheduledThreadPoolExecutor.scheduleAtFixedRate(poller, 1, 1, TimeUnit.SECONDS);
				}
                mIsLoading = true;
            }
        }catch (Exception e){
            e.printStackTrace();
            if (LOGS_ENABLED)
                Log.d(TAG, " scheduleOnInterstitialLoaded Exception:: "+e);
        }
    }

    @Override
    public void onInvalidate() {
        try {
            if (mScheduledThreadPoolExecutor != null) {
                // Stops any pending poll so no timeout error fires after the ad is discarded.
                mScheduledThreadPoolExecutor.shutdownNow();
            }
            mIsLoading = false;
        }catch (Exception e){

        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {

    }

    /**
     * Checks only that the key exists, not that its value is non-null.
     */
    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        return serverExtras.containsKey("gameid");
    }


    /**
     * Reports load or failure at most once per loadAd, since isCallBackGiven is cleared only
     * there. Calls for any other placement than the stored placementid are ignored.
     */
    @Override
    public void onUnityAdsReady(String placementId) {
        // A null placementId is not filtered out and goes on to the readiness check below.
        if(placementId!=null && !placementId.equals(placementid)) return;
        if(isCallBackGiven) return;
        isCallBackGiven=true;
        try {
            if(mScheduledThreadPoolExecutor!=null){
                // Polling ends once a result is reported here, so the timeout path cannot also
                // fire.
                mScheduledThreadPoolExecutor.shutdownNow();
            }
            // Readiness is checked again; when called for a placement that isn't cached yet, this
            // reports failure code 1004 instead of a load.
            if (UnityAds.isReady(placementid) == true) {
                if(context!=null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if(customListener!=null) {
                                customListener.onAdLoaded();
                            }
                        }
                    });

                }
            }else {
                if(context!=null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if(customListener!=null) {
                                customListener.onAdFailed("1004", "UnityAdsRewardedVideo timeout error");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        try{
            // Shown and media-start are reported together at playback start, for whatever
            // placement the SDK passes.
            if(context!=null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(customListener!=null) {
                            customListener.onAdShown();
                            customListener.onAdMediaStart();
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * SKIPPED and ERROR count as unwatched; every other finish state credits the reward and sends the
     * conversion request.
     */
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
        try{
            if(LOGS_ENABLED)
                Log.d(TAG, "Video Completed skipped : "+state.toString());
            if(state== UnityAds.FinishState.SKIPPED || state== UnityAds.FinishState.ERROR){
                // An unwatched video sets isVideoComplete to false and gives no reward or
                // conversion request before the end and dismiss events.
                vmaxAdView.isVideoComplete = false ;
                if(context!=null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if(customListener!=null) {
                                customListener.onVideoAdEnd(false);
                                customListener.onAdDismissed();
                            }
                        }
                    });
                }
            }else {
                vmaxAdView.isVideoComplete = true ;
                if (vmaxAdView != null) {
                    if (LOGS_ENABLED) Log.v(TAG, "Unity onUnityAdsFinish reward: " + reward);
                    // Credits the amount read from rewardAmount in loadAd, 0 if that extra was
                    // absent.
                    vmaxAdView.onUpdateVirtualCurrency(reward);
                }
                if (vmaxAdView != null) {
                    // The conversion request is sent only on the completed path, after the
                    // currency update.
                    vmaxAdView.hitConverionURLRequest();
                }
                if(context!=null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if(customListener!=null) {
                                customListener.onVideoAdEnd(true);
                                customListener.onAdDismissed();
                            }
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {

        try{
            // Kept in a field so the UI-thread runnable can read it; a later error that arrives
            // before the runnable runs replaces it.
            unityAdsRewardeedError = error;
            if(LOGS_ENABLED)
                Log.d(TAG, "onUnityAdsError: "+error.toString());
            // Errors are reported whether or not isCallBackGiven is set, so an error after a
            // loaded event still reaches the listener.
            if(context!=null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (customListener != null) {
                            // Matches the enum constant's name: NOT_INITIALIZED, INITIALIZE_FAILED
                            // and INIT_SANITY_CHECK_FAIL give 1013; INVALID_ARGUMENT gives 1009;
                            // VIDEO_PLAYER_ERROR and SHOW_ERROR give 1010; AD_BLOCKER_DETECTED
                            // gives 1002; FILE_IO_ERROR, DEVICE_ID_ERROR, INTERNAL_ERROR and any
                            // other name give 1012.
                            if(unityAdsRewardeedError.toString().equals("NOT_INITIALIZED")){
                                customListener.onAdFailed("1013", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("INITIALIZE_FAILED")){
                                customListener.onAdFailed("1013", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("INVALID_ARGUMENT")){
                                customListener.onAdFailed("1009", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("VIDEO_PLAYER_ERROR")){
                                customListener.onAdFailed("1010", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("INIT_SANITY_CHECK_FAIL")){
                                customListener.onAdFailed("1013", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("AD_BLOCKER_DETECTED")){
                                customListener.onAdFailed("1002", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("FILE_IO_ERROR")){
                                customListener.onAdFailed("1012", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("DEVICE_ID_ERROR")){
                                customListener.onAdFailed("1012", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("SHOW_ERROR")){
                                customListener.onAdFailed("1010", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else if(unityAdsRewardeedError.toString().equals("INTERNAL_ERROR")){
                                customListener.onAdFailed("1012", "UnityAdsRewardedVideo "+ unityAdsRewardeedError.toString());
                            }else{
                                customListener.onAdFailed("1012", "UnityAdsRewardedVideo Unknown error");
                            }
                        }
                    }
                });
            }

            // Stops polling after any error so the poller cannot report a timeout error as well.
            if(mScheduledThreadPoolExecutor!=null){
                mScheduledThreadPoolExecutor.shutdownNow();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
