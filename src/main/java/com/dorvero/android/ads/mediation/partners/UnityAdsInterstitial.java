/*
 * Adapts the Unity Ads SDK to the mediation layer's custom-ad contract for interstitial video.
 * loadAd reads game and placement ids from serverExtras, and optional partner, timeout and ad-view
 * objects from localExtras. It then initializes the SDK with this object as its listener and
 * starts a once-a-second readiness poll. Whichever comes first, onUnityAdsReady or the poll's
 * timeout, sets isCallBackGiven and shuts the poll executor down, so later readiness is not
 * reported again for that load. showAd plays the placement in the ad view's Activity, and the
 * SDK's start, finish and error callbacks are forwarded to the listener on the UI thread of the
 * Activity passed to loadAd.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.dorvero.android.ads.api.VmaxAdPartner;
import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the mediation adapter and the SDK listener, so every SDK callback lands on this
 * instance and shares its fields.
 */
public class UnityAdsInterstitial extends VmaxCustomAd implements IUnityAdsListener {
    private final String TAG = "vmax";
    /**
     * Built in the constructor, so it posts to the Looper of the thread that created the adapter;
     * the timeout path uses it to leave the executor thread.
     */
    private Handler mHandler;
    /**
     * Counts polls that found the placement not ready; it is compared against timeout.
     */
    private  int attempt =0;
    /**
     * Maximum number of one-second polls before a timeout failure; it is 20 unless localExtras
     * supplies timeOut.
     */
    private int timeout = 20;
    private final boolean LOGS_ENABLED = true;
    private UnityAds.UnityAdsError unityAdsInterstitialError;
    private String gameId;
    private String placementid;
    /**
     * Used when serverExtras has no placementid key or maps that key to null.
     */
    private String defaultPlacementId = "video";
    private VmaxCustomAdListener customListener = null;
    private Context context = null;
    private Map<String, Object> localExtras;
    private Map<String, Object> serverExtras;
    private VmaxAdView vmaxAdView;
    /**
     * True once a load result has been decided, either by onUnityAdsReady or by the poll timeout;
     * loadAd sets it back to false.
     */
    private boolean isCallBackGiven =false;
    private VmaxAdPartner  vmaxAdPartner;
    /**
     * Stops scheduleOnInterstitialLoaded from starting a second poll until onInvalidate clears it.
     */
    private boolean mIsLoading ;
    /**
     * There is one executor per adapter instance, and every path that settles a load calls
     * shutdownNow on it; once shut down, it is not scheduled again.
     */
    private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(10);

    public UnityAdsInterstitial() {
        super();
        // Handler() binds to the calling thread's Looper, so the adapter must be constructed on a
        // thread that has one.
        mHandler = new Handler();
    }

    /**
     * ctx must be an Activity, because initialize casts it and every failure callback is delivered
     * through Activity.runOnUiThread; with any other Context, no failure reaches adListener.
     */
    @Override
    public void loadAd(Context ctx, VmaxCustomAdListener adListener, Map<String, Object> localExtras, Map<String, Object> serverExtras) {

        try{
            // When the SDK reports it is unsupported, the method fails with code 1002 and leaves
            // every field untouched.
            if (UnityAds.isSupported()) {
                // Reset first so that a new request can report a result even if the previous
                // request already did.
                isCallBackGiven = false;
                this.context = ctx;
                this.customListener = adListener;
                this.localExtras = localExtras;
                this.serverExtras = serverExtras;
                if (extrasAreValid(serverExtras)) {
                    // extrasAreValid only checks that the key exists, so a null gameid value
                    // throws here and the catch reports it as 1012.
                    this.gameId = serverExtras.get("gameid").toString();
                    if (serverExtras.containsKey("placementid")) {
                        if(serverExtras.get("placementid")!=null) {
                            this.placementid = serverExtras.get("placementid").toString();
                        }else{
                            this.placementid = defaultPlacementId;
                        }
                    } else {
                        this.placementid = defaultPlacementId;
                    }

                    if(localExtras!=null){
                        if (localExtras.containsKey("vmaxAdPartner")){
                            this.vmaxAdPartner = (VmaxAdPartner)localExtras.get("vmaxAdPartner");
                            vmaxAdPartner.setPartnerName("UnityAds");
                            vmaxAdPartner.setPartnerSDKVersion(UnityAds.getVersion());
                        }
                        if(localExtras.containsKey("timeOut"))
                        {
                            // The value must be an Integer; any other type throws and ends in the
                            // 1012 failure.
                            this.timeout = (Integer) localExtras.get("timeOut");
                        }
                        if(localExtras.containsKey("adview")){
                            // showAd and onUnityAdsFinish both read this view, so playback needs
                            // it to be supplied.
                            this.vmaxAdView = (VmaxAdView) localExtras.get("adview");
                        }
                    }
                    // The mediation name and version are committed to the SDK metadata before
                    // initialize runs.
                    MediationMetaData mediationMetaData = new MediationMetaData(ctx);
                    mediationMetaData.setName("VMAX");
                    mediationMetaData.setVersion("A-AN-3.7.1");
                    mediationMetaData.commit();
                    UnityAds.initialize((Activity)ctx, gameId, this,false);
                    UnityAds.setListener(this);
                    // Covers a placement that is already ready at load time; the gameId argument
                    // makes no difference, because onUnityAdsReady checks the stored placementid.
                    if(UnityAds.isReady(placementid)) {
                        onUnityAdsReady(gameId);
                    }
                    // Runs even after a ready result; in that case onUnityAdsReady has already
                    // shut the executor down, so no poll is scheduled.
                    scheduleOnInterstitialLoaded();
                } else {
                    // Code 1009 is sent when serverExtras lacks the gameid key.
                    if(ctx !=null && ctx instanceof Activity) {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(adListener!=null){
                                    adListener.onAdFailed("1009", "UnityAdsInterstitial Mandatory parameters missing");
                                }
                            }
                        });
                    }
                }
            } else {
               if(ctx !=null && ctx instanceof Activity) {
                   ((Activity)ctx).runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if(adListener!=null) {
                               adListener.onAdFailed("1002", "UnityAdsInterstitial Unity Ads not supported");
                           }
                       }
                   });
               }
            }
        }catch (Exception e){
            // Any exception from parsing, casting or SDK initialization ends here as code 1012.
            if(ctx !=null && ctx instanceof Activity) {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(adListener!=null) {
                            adListener.onAdFailed("1012", "UnityAdsInterstitial LoadAD Exception");
                        }
                    }
                });
            }
        }

    }

    /**
     * The Activity passed to show comes from vmaxAdView's context, with a MutableContextWrapper
     * unwrapped to its base context. If that view is absent or its context is not an Activity, the
     * exception is reported as 1010 through the Activity given to loadAd.
     */
    @Override
    public void showAd() {
        try{
            if(vmaxAdView.getContext() instanceof  MutableContextWrapper){
                UnityAds.show((Activity)((MutableContextWrapper) vmaxAdView.getContext()).getBaseContext(),placementid);
            }else{
                UnityAds.show((Activity)vmaxAdView.getContext(), placementid);
            }
        }catch (Exception e){
            e.printStackTrace();
            if(context !=null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(customListener!=null) {
                            customListener.onAdFailed("1010", "UnityAdsInterstitial ShowAd Exception");
                        }
                    }
                });
            }
        }

    }
    private void scheduleOnInterstitialLoaded() {
        try {
            // Checks readiness once a second and reports a failure after "timeout" attempts
            Runnable poll = new Runnable() {
                @Override
                public void run() {
                    // Readiness itself is reported by onUnityAdsReady, so here the poll only
                    // stops.
                    if (UnityAds.isReady(placementid)) {
                        mScheduledThreadPoolExecutor.shutdownNow();
                    } else {
                        attempt = attempt + 1;

                        // Example: with timeout 20, the 21st not-ready poll trips this branch,
                        // about 21 seconds after scheduling, since the first poll runs one second
                        // in.
                        if (attempt > timeout) {
                            // Set before posting, so a readiness callback that arrives in between
                            // does not also report onAdLoaded.
                            isCallBackGiven = true;
                            mScheduledThreadPoolExecutor.shutdownNow();
                            // Posted through mHandler to move off the executor thread;
                            // onUnityAdsError then maps INITIALIZE_FAILED to code 1006.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onUnityAdsError(UnityAds.UnityAdsError.INITIALIZE_FAILED,"Unity ads fetching timeout failed.");
                                }
                            });
                        }
                    }
                }
            };
            // The isShutdown guard matters because a shut-down executor rejects new tasks, so
            // nothing is submitted once a load has settled.
            if (!mIsLoading) {
                if(!mScheduledThreadPoolExecutor.isShutdown())
                    mScheduledThreadPoolExecutor.scheduleAtFixedRate(poll, 1, 1, TimeUnit.SECONDS);
            }
            // Set even when scheduling was skipped, so later calls also skip until onInvalidate.
            mIsLoading = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops polling and clears mIsLoading; the executor stays shut down, so later loads on this
     * instance do not poll.
     */
    @Override
    public void onInvalidate() {
        try {
            if (mScheduledThreadPoolExecutor != null) {
                mScheduledThreadPoolExecutor.shutdownNow();
            }
            mIsLoading = false;
        }catch (Exception e){
        }
    }

    /**
     * Only gameid is required, because placementid falls back to defaultPlacementId.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return (extras.containsKey("gameid"));
    }

    /**
     * These lifecycle hooks do no work in this adapter.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Called by the SDK for any placement and directly from loadAd; the placementId parameter is
     * not used.
     */
    @Override
    public void onUnityAdsReady(String placementId) {
        // Only the first readiness notification after loadAd in which the configured placement is
        // ready reports a result; loadAd resets this flag for the next request.
        if(!isCallBackGiven && UnityAds.isReady(placementid)) {
            isCallBackGiven = true;
            try {
                if (mScheduledThreadPoolExecutor != null) {
                    mScheduledThreadPoolExecutor.shutdownNow();
                }
                // The configured placement is checked again before the result is reported.
                if (UnityAds.isReady(placementid)) {
                    if(context !=null && context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(customListener!=null){
                                    customListener.onAdLoaded();
                                }
                            }
                        });
                    }
                } else {
                    // Code 1004 is sent if the placement stops being ready between the two isReady
                    // checks.
                    if(context !=null && context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(customListener!=null){
                                    customListener.onAdFailed("1004", "UnityAdsInterstitial timeout error");
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports shown, then media start, in that order, on the UI thread of the Activity from
     * loadAd.
     */
    @Override
    public void onUnityAdsStart(String placementId) {
        try{
            if(context !=null && context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(customListener!=null){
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

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        try{
            if(result == UnityAds.FinishState.SKIPPED || result == UnityAds.FinishState.ERROR){
                // SKIPPED and ERROR count as an incomplete view; every other finish state marks the
                // video complete and reports onVideoAdEnd(true).
                vmaxAdView.isVideoComplete= false ;
                if(context !=null && context instanceof Activity) {

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(customListener!=null){
                                customListener.onVideoAdEnd(false);
                                customListener.onAdDismissed();
                            }
                        }
                    });
                }
            }else{
                // The completion flag is written on the calling thread before the UI-thread
                // callbacks run, so listeners see it already set.
                vmaxAdView.isVideoComplete= true ;
                if(context !=null && context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(customListener!=null){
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

    /**
     * Also reached from the poll timeout with INITIALIZE_FAILED. The error is kept in a field, and
     * the UI-thread Runnable reads that field when it runs.
     */
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        try {
            this.unityAdsInterstitialError = error;
            if(context !=null && context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(customListener!=null){
                            // Matches on enum names. NOT_INITIALIZED, INITIALIZE_FAILED and
                            // INIT_SANITY_CHECK_FAIL give 1006; INVALID_ARGUMENT gives 1009;
                            // VIDEO_PLAYER_ERROR and SHOW_ERROR give 1010; AD_BLOCKER_DETECTED
                            // gives 1002; the file I/O, device-id, internal and unmatched cases
                            // give 1012.
                            if(unityAdsInterstitialError.toString().equals("NOT_INITIALIZED")){
                                customListener.onAdFailed("1006", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("INITIALIZE_FAILED")){
                                customListener.onAdFailed("1006", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("INVALID_ARGUMENT")){
                                customListener.onAdFailed("1009", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("VIDEO_PLAYER_ERROR")){
                                customListener.onAdFailed("1010", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("INIT_SANITY_CHECK_FAIL")){
                                customListener.onAdFailed("1006", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("AD_BLOCKER_DETECTED")){
                                customListener.onAdFailed("1002", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("FILE_IO_ERROR")){
                                customListener.onAdFailed("1012", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("DEVICE_ID_ERROR")){
                                customListener.onAdFailed("1012", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("SHOW_ERROR")){
                                customListener.onAdFailed("1010", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else if(unityAdsInterstitialError.toString().equals("INTERNAL_ERROR")){
                                customListener.onAdFailed("1012", "UnityAdsInterstitial "+ unityAdsInterstitialError.toString());
                            }else{
                                customListener.onAdFailed("1012", "UnityAdsInterstitial Unknown error");
                            }
                        }
                    }
                });
            }
            // Stops any running readiness poll, so an SDK error also ends the timeout countdown.
            if (mScheduledThreadPoolExecutor != null) {
                mScheduledThreadPoolExecutor.shutdownNow();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
