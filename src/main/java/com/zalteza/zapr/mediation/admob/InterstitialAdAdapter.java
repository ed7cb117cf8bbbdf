/*
 * Adapts AdMob's custom-event interstitial interface to the interstitial SDK.
 * requestInterstitialAd parses the JSON server parameter and configures a new ZaprInterstitialAd
 * with those values, plus the birth year, gender and testing flag from the AdMob request, then
 * starts loading; showInterstitial later displays the ad. mZaprInterstitialAdEventListener
 * forwards load, show, click, close and failure events to the AdMob listener in
 * mInterstitialListener. showInterstitial does nothing until a request has created the ad.
 */
package com.zalteza.zapr.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAd;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.model.UserInfo;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdAdapter implements CustomEventInterstitial {
	private static final String TAG = InterstitialAdAdapter.class.getSimpleName();
	
	private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
	private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";
	private static final String JSON_KEY_LOG_LEVEL = "logLevel";
	private static final String JSON_KEY_ENABLE_TEST_ADS = "testAds";
	private static final String JSON_KEY_ENABLE_LOCATION_DETECTION = "detectLocation";
	private static final String JSON_KEY_RUNTIME_PERMISSION_REQUEST = "permissionRequest";
	private static final String JSON_KEY_USE_IN_APP_BROWSER = "useInAppBrowser";

	private ZaprInterstitialAd mZaprInterstitialAd;
    private CustomEventInterstitialListener mInterstitialListener;
    
    @Override
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener interstitialListener, final String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
		String adUnitId = null;
		boolean isTestModeEnabled = false;
		String adServerUrl = null;
		String adUseInAppBrowser = null;
		String adRequestForPermissionNeeded = null;
		Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;
		boolean detectLocation = true;
		mInterstitialListener = interstitialListener;
		// An empty parameter always ends the request here, reporting an internal error when a
		// listener is present.
		if (!TextUtils.isEmpty(serverParameter)) {
			try {
				// A parse error is logged and the request goes on with whatever keys were read
				// before it. An unknown logLevel such as "abc" throws in valueOf last, leaving
				// adUnitId and the rest set and the level at none.
				JSONObject serverParamsJson = new JSONObject(serverParameter);
				// optString without a default gives an empty string for a missing key, which the
				// adUnitId check below rejects.
				adUnitId = serverParamsJson.optString(JSON_KEY_AD_UNIT_ID);
				adRequestForPermissionNeeded = serverParamsJson.optString(JSON_KEY_RUNTIME_PERMISSION_REQUEST);
				adUseInAppBrowser = serverParamsJson.optString(JSON_KEY_USE_IN_APP_BROWSER);
				// The null default lets a missing adServerUrl skip its setter below.
				adServerUrl = serverParamsJson.optString(JSON_KEY_AD_SERVER_URL, null);
				String logLevelStr = serverParamsJson.optString(JSON_KEY_LOG_LEVEL, Log.LOG_LEVEL.none.name());
				isTestModeEnabled = serverParamsJson.optBoolean(JSON_KEY_ENABLE_TEST_ADS, false);
				detectLocation = serverParamsJson.optBoolean(JSON_KEY_ENABLE_LOCATION_DETECTION, true);
				if (!TextUtils.isEmpty(logLevelStr)) {
					logLevel = Log.LOG_LEVEL.valueOf(logLevelStr);
				}
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				Log.e(TAG, "Error while parsing serverParameter string received from adMob. ServerParameter string received: " + serverParameter);
				Log.printStackTrace(e);
			}
		} else {
			if (mInterstitialListener != null) {
				mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}
			return;
		}
		
		if (TextUtils.isEmpty(adUnitId)) {
			if (mInterstitialListener != null) {
				mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			}
			return;
		}

		mZaprInterstitialAd = new ZaprInterstitialAd(context);
		// Sets the level on the shared Log class, not on this ad alone.
		Log.setLogLevel(logLevel);
		mZaprInterstitialAd.setAdUnitId(adUnitId);
		mZaprInterstitialAd.setTestModeEnabled(isTestModeEnabled);
		mZaprInterstitialAd.setLocationDetectionEnabled(detectLocation);
		if (adServerUrl != null) {
			mZaprInterstitialAd.setAdServerUrl(adServerUrl);
		}
		mZaprInterstitialAd.setInterstitialAdEventListener(mZaprInterstitialAdEventListener);
		// Runs after the testAds value is applied, so the AdMob request's testing flag is the one
		// that stays.
		mZaprInterstitialAd.setTestModeEnabled(mediationAdRequest.isTesting());

		UserInfo userInfo = new UserInfo();
		if (mediationAdRequest.getBirthday() != null) {
			Calendar birthCal = Calendar.getInstance();
			birthCal.setTime(mediationAdRequest.getBirthday());
			// Only the birth year is forwarded.
			userInfo.setYob(birthCal.get(Calendar.YEAR));
		}
		// Other gender values leave the gender unset.
		switch (mediationAdRequest.getGender()) {
			case AdRequest.GENDER_MALE:
				userInfo.setGender("M");
				break;
			case AdRequest.GENDER_FEMALE:
				userInfo.setGender("F");
				break;
		}
		mZaprInterstitialAd.setUserInfo(userInfo);
		// Trimmed and lower-cased before comparing, so " False " disables permission requests. A
		// missing key or any other text keeps them enabled.
		if (!TextUtils.isEmpty(adRequestForPermissionNeeded) && TextUtils.equals(adRequestForPermissionNeeded.trim().toLowerCase(), "false")) {
			mZaprInterstitialAd.setRequestForPermissionsEnabled(false);
		} else {
			// By default allowing control for request for permission
			mZaprInterstitialAd.setRequestForPermissionsEnabled(true);
		}
		// Same rule as above: only the text "false" turns the in-app browser off.
		if (!TextUtils.isEmpty(adUseInAppBrowser) && TextUtils.equals(adUseInAppBrowser.trim().toLowerCase(), "false")) {
			mZaprInterstitialAd.setUseInAppBrowser(false);
		} else {
			// By default allowing zapr to use in-app browser for every landing type.
			mZaprInterstitialAd.setUseInAppBrowser(true);
		}
		mZaprInterstitialAd.loadInterstitialAd();
    }
    
    @Override
	public void showInterstitial() {
		// Null until requestInterstitialAd gets past its checks, so a show before a successful
		// request is ignored.
		if (mZaprInterstitialAd != null) {
			mZaprInterstitialAd.showInterstitialAd();
		}
	}
	
	@Override
	public void onDestroy() {
		if (mZaprInterstitialAd != null) {
			mZaprInterstitialAd.destroy();
		}
	}
	
	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onResume() {
		
	}
	
	/**
	 * Each callback maps one SDK event to its AdMob counterpart, with shown reported as opened.
	 * Each does nothing when no AdMob listener was saved.
	 */
	private ZaprInterstitialAdEventListener mZaprInterstitialAdEventListener = new ZaprInterstitialAdEventListener() {
		@Override
		public void onInterstitialAdLoaded() {
			if (mInterstitialListener != null) {
				mInterstitialListener.onAdLoaded();
			}
		}
		
		@Override
		public void onInterstitialAdShown() {
			if (mInterstitialListener != null) {
				mInterstitialListener.onAdOpened();
			}
		}
		
		@Override
		public void onInterstitialAdClicked() {
			if (mInterstitialListener != null) {
				mInterstitialListener.onAdClicked();
			}
		}
		
		@Override
		public void onInterstitialAdClosed() {
			if (mInterstitialListener != null) {
				mInterstitialListener.onAdClosed();
			}
		}
		
		@Override
		public void onFailedToLoadInterstitialAd(int errorCode, String errorMsg) {
			if (mInterstitialListener != null) {
				// Maps Zapr error codes to AdMob error codes
				switch (errorCode) {
					case 1001:
						mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
						break;
					
					case 1002:
					case 1003:
						mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
						break;
					
					case 1004:
					case 1009:
						mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
						break;
					
					case 1005:
					case 1006:
					case 1007:
					case 1011:
						mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
						break;
					
					default:
						mInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
						break;
				}
			}
		}
	};
}
