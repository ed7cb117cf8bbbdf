/*
 * Bridges AdMob rewarded video mediation to the video SDK's rewarded ad. initialize parses a JSON
 * string from the server parameter bundle, configures a new ad object and reports success or
 * failure. loadAd attaches the inner event listener, adds user data and starts loading, and
 * showVideo plays only once that listener has seen onAdReady. The listener turns SDK events into
 * AdMob callbacks. The adapter and the listener share the flags mIsAdReady, mIsVideoFinished and
 * isAdmobOnVideoCompletedMethodPresent, which decide whether a show is allowed, keep completion
 * from being reported twice and choose which path grants the reward.
 */
package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAd;
import com.zalteza.zapr.videosdk.ZaprRewardedVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google AdMob mediation adapter for Zapr rewarded video ads.
 * <p>
 * The server parameter received from AdMob is a JSON string. The mandatory key is
 * "adUnitId". Optional keys are:
 * "detectLocation" (true or false)
 * "permissionRequest" ("true" or "false")
 * "testAds" (true or false)
 * "useInAppBrowser" ("true" or "false")
 * "adServerUrl"
 * "rewardName"
 * "rewardAmount"
 * "logLevel"
 */
public class VideoAdapter implements MediationRewardedVideoAdAdapter {

    private static final String TAG = "VideoAdapter";

    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";
    private static final String JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation";
    private static final String JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest";
    private static final String JSON_KEY_ENABLE_TEST_ADS = "testAds";
    private static final String JSON_KEY_LOG_LEVEL = "logLevel";
    private static final String JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser";
    private static final String JSON_KEY_REWARD_NAME = "rewardName";
    private static final String JSON_KEY_REWARD_AMOUNT = "rewardAmount";

    /**
     * Reset by showVideo and onVideoAdError and set by the first onVideoAdFinished, so completion
     * or the fallback reward is sent at most once per playback.
     */
    private boolean mIsVideoFinished;
    /**
     * Reward type and amount read by ZaprReward, first taken from the server JSON and later
     * overwritten by the SDK's gratification callback.
     */
    private String mRewardName = "";
    private int mRewardAmount = 0;
    /**
     * True only between onAdReady and the next loadAd, error or player close; showVideo refuses to
     * play while it is false.
     */
    private boolean mIsAdReady;
    /**
     * Set true after onVideoCompleted was called without error; onVideoAdRewardGratified forwards
     * a reward only while it is true.
     */
    private boolean isAdmobOnVideoCompletedMethodPresent = false;

    private ZaprRewardedVideoAd mZaprRewardedVideoAd;
    private MediationRewardedVideoAdListener mMediationRewardedVideoAdListener;
    /**
     * Set by a successful initialize and cleared by onDestroy only when an ad object exists;
     * isInitialized returns it.
     */
    private boolean mIsInitialized;

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest,
                           String serverParameterString,
                           MediationRewardedVideoAdListener mediationRewardedVideoAdListener,
                           Bundle serverParameter, Bundle customEventExtras) {

        // Logging stays off unless the JSON supplies a valid level name.
        Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;
        mMediationRewardedVideoAdListener = mediationRewardedVideoAdListener;

        String adUnitId = null;
        String adServerUrl = null;
        String requestForPermission = null;
        String useInAppBrowser = null;
        boolean testAds = false;
        // Defaults apply when the JSON is empty or unparsable; location detection stays on unless
        // it is turned off.
        boolean detectLocation = true;

        mMediationRewardedVideoAdListener = mediationRewardedVideoAdListener;
        //a String received from AdMob server has to be parsed in order to get the required
        // parameters
        String mediationServerParameterString = serverParameter.getString("parameter");

        if (!TextUtils.isEmpty(mediationServerParameterString)) {
            try {
                JSONObject jsonObject = new JSONObject(mediationServerParameterString);
                adUnitId = jsonObject.optString(JSON_KEY_AD_UNIT_ID);
                // Defaults to null rather than empty, so the later null check leaves the SDK's own
                // server URL in place when the key is absent.
                adServerUrl = jsonObject.optString(JSON_KEY_AD_SERVER_URL, null);
                // Without a default, optString yields an empty string for a missing key, which the
                // checks below treat as enabled.
                requestForPermission = jsonObject.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
                useInAppBrowser = jsonObject.optString(JSON_KEY_USE_IN_APP_BROWSER);
                testAds = jsonObject.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
                detectLocation = jsonObject.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);
                String logLevelString = jsonObject.optString(JSON_KEY_LOG_LEVEL, "none");
                if (!TextUtils.isEmpty(logLevelString)) {
                    // valueOf needs an exact constant name, for example "none" gives
                    // LOG_LEVEL.none. An unknown name throws IllegalArgumentException and skips
                    // the reward fields, but adUnitId and the flags have already been read, so
                    // initialization can still succeed.
                    logLevel = Log.LOG_LEVEL.valueOf(logLevelString);
                }
                mRewardName = jsonObject.optString(JSON_KEY_REWARD_NAME,"");
                // optInt gives 0 when the key is missing or not numeric.
                mRewardAmount = jsonObject.optInt(JSON_KEY_REWARD_AMOUNT);
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                // Parse failures are only logged; initialization fails afterwards only if adUnitId
                // was not read before the exception.
                Log.e(TAG, "Error while parsing serverParameter string received from adMob. "
                        + "ServerParameter string received: " + mediationServerParameterString);
                Log.printStackTrace(e);
            }
        }else {
            Log.e(TAG, "Empty serverParameter string received from adMob.");
        }

        //Verify that mandatory parameter is present. If not, notify a failure to the mediation
        // listener
        if (TextUtils.isEmpty(adUnitId)) {
            // Returns before any ad object is created, so mIsInitialized stays false and loadAd
            // does nothing.
            if (mMediationRewardedVideoAdListener != null) {
                mMediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest
                        .ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }
        mZaprRewardedVideoAd = new ZaprRewardedVideoAd(context);
        Log.setLogLevel(logLevel);
        mZaprRewardedVideoAd.setAdUnitId(adUnitId);
        mZaprRewardedVideoAd.setTestModeEnabled(testAds);
        mZaprRewardedVideoAd.setLocationDetectionEnabled(detectLocation);
        if (adServerUrl != null) {
            mZaprRewardedVideoAd.setAdServerUrl(adServerUrl);
        }
        // Only text equal to "false" after trimming and lower-casing, such as " FALSE ", turns
        // permission requests off; a missing value, an empty value or any other text such as "no"
        // keeps them on.
        if (!TextUtils.isEmpty(requestForPermission) &&
                TextUtils.equals(requestForPermission.trim().toLowerCase(), "false")) {
            mZaprRewardedVideoAd.setRequestForPermissionsEnabled(false);
        } else {
            mZaprRewardedVideoAd.setRequestForPermissionsEnabled(true);
        }

        // Same rule as for permission requests: only a trimmed, case-insensitive "false" turns the
        // in-app browser off.
        if (!TextUtils.isEmpty(useInAppBrowser) && TextUtils.equals(useInAppBrowser.trim()
                .toLowerCase(), "false")) {
            mZaprRewardedVideoAd.setUseInAppBrowser(false);
        } else {
            mZaprRewardedVideoAd.setUseInAppBrowser(true);
        }
        mIsInitialized = true;
        mMediationRewardedVideoAdListener.onInitializationSucceeded(this);
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest,
                       Bundle mediationServerParameterString, Bundle customEventExtras) {
        // If initialize failed or was never called, this returns without sending any callback.
        if (mZaprRewardedVideoAd != null) {
            // The listener is attached on every load, before loadAd, so events from this request
            // reach the AdMob listener.
            mZaprRewardedVideoAd.setZaprRewardedVideoAdEventListener
                    (mZaprVideoAdEventListener);
            // Replaces the testAds value from the JSON with the request's own test flag.
            mZaprRewardedVideoAd.setTestModeEnabled(mediationAdRequest.isTesting());
            UserInfo userInfo = new UserInfo();
            if (mediationAdRequest.getBirthday() != null) {
                Calendar dob = Calendar.getInstance();
                dob.setTime(mediationAdRequest.getBirthday());
                // Only the birth year is passed on; for example, a birthday in March 1990 gives a
                // year of birth of 1990.
                userInfo.setYob(dob.get(Calendar.YEAR));
            }
            // Any other gender value leaves the gender unset.
            switch (mediationAdRequest.getGender()) {
                case AdRequest.GENDER_MALE:
                    userInfo.setGender("M");
                    break;
                case AdRequest.GENDER_FEMALE:
                    userInfo.setGender("F");
                    break;
                default:
            }
            mZaprRewardedVideoAd.setUserInfo(userInfo);
            mZaprRewardedVideoAd.setPreCachingEnabled(true);
            // Cleared before loading, so an earlier ad cannot be shown until onAdReady fires for
            // this request.
            mIsAdReady = false;
            mZaprRewardedVideoAd.loadAd();
        }
    }

    @Override
    public void showVideo() {
        // Reset on every show attempt, even a refused one, so the next onVideoAdFinished reports
        // completion again.
        mIsVideoFinished = false;
        if (mZaprRewardedVideoAd != null && mIsAdReady) {
            mZaprRewardedVideoAd.showVideoAd();
        } else {
            // Written to the platform log directly, so it ignores the SDK log level; AdMob gets no
            // callback in this case.
            android.util.Log.e(TAG, "#ZAPR# Video ad not ready to play. Try calling showVideo after some time.");
        }
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void onDestroy() {
        if(mZaprRewardedVideoAd!=null){
            mIsInitialized = false;
            mZaprRewardedVideoAd.destroy();
        }
    }

    @Override
    public void onPause() {
        // Do nothing.
    }

    @Override
    public void onResume() {
        // Do nothing.
    }

    /**
     * Zapr video ad event listener
     */
    private ZaprRewardedVideoAdEventListener mZaprVideoAdEventListener = new
            ZaprRewardedVideoAdEventListener() {
                // Every error clears readiness and is reported to AdMob as a load failure with a
                // mapped error code.
                @Override
                public void onVideoAdError(int errorCode, String errorMessage) {
                    mIsAdReady = false;
                    mIsVideoFinished = false;
                    if (mMediationRewardedVideoAdListener != null) {
                        // Zapr error codes mapped to AdMob error codes
                        switch (errorCode) {

                            case 1001:
                                mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter
                                        .this, AdRequest.ERROR_CODE_NO_FILL);
                                break;
                            case 1002:
                            case 1003:
                                mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter
                                        .this, AdRequest.ERROR_CODE_NETWORK_ERROR);
                                break;
                            case 1004:
                            case 1009:
                                mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter
                                        .this, AdRequest.ERROR_CODE_INVALID_REQUEST);
                                break;
                            case 1005:
                            case 1006:
                            case 1007:
                            case 1011:
                                mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter
                                        .this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
                                break;
                            // Codes not listed above also map to an internal error.
                            default:
                                mMediationRewardedVideoAdListener.onAdFailedToLoad(VideoAdapter
                                        .this, AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        }
                    }
                }

                @Override
                public void onResponseReceived(VideoAdResponse videoAdResponse) {
                    Log.i(TAG, "Video ad response received.");
                }

                @Override
                public void onAdReady(VideoAdResponse videoAdResponse, String message) {
                    // Readiness is set before onAdLoaded, so a showVideo call made from inside
                    // that callback can play.
                    mIsAdReady = true;
                    if (mMediationRewardedVideoAdListener != null) {
                        mMediationRewardedVideoAdListener.onAdLoaded(VideoAdapter.this);
                    }
                }

                @Override
                public void onVideoAdStarted() {
                    if (mMediationRewardedVideoAdListener != null) {
                        mMediationRewardedVideoAdListener.onVideoStarted(VideoAdapter.this);
                    }
                }

                @Override
                public void onVideoAdClicked() {
                    if (mMediationRewardedVideoAdListener != null) {
                        mMediationRewardedVideoAdListener.onAdClicked(VideoAdapter.this);
                    }
                }

                @Override
                public void onVideoAdFinished() {
                    // onVideoCompleted may be missing from the AdMob library at run time. A
                    // NoSuchMethodError then leads to the catch below, which grants the reward at
                    // once through onRewarded.
                    try {
                        if (!mIsVideoFinished) {
                            if (mMediationRewardedVideoAdListener != null) {
                                mMediationRewardedVideoAdListener.onVideoCompleted(VideoAdapter.this);
                                // Records that the completion callback exists, which lets
                                // onVideoAdRewardGratified deliver the reward.
                                isAdmobOnVideoCompletedMethodPresent = true;
                            }
                        }
                        mIsVideoFinished = true;
                    }catch (NoSuchMethodError e){
                        if (!mIsVideoFinished) {
                            if (mMediationRewardedVideoAdListener != null) {
                                mMediationRewardedVideoAdListener.onRewarded(VideoAdapter.this,
                                        new ZaprReward());
                                isAdmobOnVideoCompletedMethodPresent = false;
                            }
                        }
                        mIsVideoFinished = true;
                    }catch (Exception | Error e){
                        Log.printStackTrace(e);
                    }
                }

                @Override
                public void onVideoAdRewardGratified(String rewardName, double rewardAmount) {
                    try {
                        // When the fallback path has already rewarded in onVideoAdFinished, this
                        // returns so the user is not rewarded twice; it also returns when no
                        // completion has been reported yet.
                        if(!isAdmobOnVideoCompletedMethodPresent){
                            return;
                        }
                        if (mMediationRewardedVideoAdListener != null) {
                            // The SDK's values replace those from the server JSON before
                            // ZaprReward reads them.
                            mRewardName = rewardName;
                            try{
                                // The cast drops the fraction, so 2.9 becomes 2; values outside
                                // the int range become Integer.MAX_VALUE or Integer.MIN_VALUE.
                                mRewardAmount = (int) rewardAmount;
                            }catch (Exception|Error e){
                            }
                            mMediationRewardedVideoAdListener.onRewarded(VideoAdapter.this,
                                    new ZaprReward());
                        }
                    }catch (Exception| Error e){
                        Log.printStackTrace(e);
                    }
                }

                @Override
                public void onVideoPlayerClosed() {
                    // Once the player is closed, showVideo refuses to play until another loadAd
                    // reaches onAdReady.
                    mIsAdReady = false;
                    if (mMediationRewardedVideoAdListener != null) {
                        mMediationRewardedVideoAdListener.onAdClosed(VideoAdapter.this);
                    }
                }
            };

    /**
     * Class representing the reward.
     */
    class ZaprReward implements RewardItem {

        /**
         * Private, so instances come only from the adapter's own listener.
         */
        private ZaprReward() {
        }

        /**
         * Reads the adapter's field at call time rather than at creation, so a later change to the
         * field also changes what an existing reward object returns.
         */
        @Override
        public String getType() {
            if (TextUtils.isEmpty(mRewardName)) {
                return "";
            } else {
                return mRewardName;
            }
        }

        @Override
        public int getAmount() {
            // 0 unless the JSON or the gratification callback supplied an amount.
            return mRewardAmount;
        }
    }
}
