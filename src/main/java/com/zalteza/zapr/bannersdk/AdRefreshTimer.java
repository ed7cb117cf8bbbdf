/*
 * Counts down to a banner's next automatic refresh, pushing the remaining time into the banner on
 * each tick and, when finished, posting a reload onto the main thread. The banner is held only
 * weakly, so each callback first checks that it is still reachable and does nothing once it has
 * been collected. The reload runs only when the screen is on and either forceLoad is set or the
 * banner is shown.
 */
package com.zalteza.zapr.bannersdk;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.zalteza.zapr.basesdk.Log;

import java.lang.ref.WeakReference;

class AdRefreshTimer extends CountDownTimer {
	private static final String TAG = AdRefreshTimer.class.getSimpleName();
	private WeakReference<ZaprBannerAd> zaprBannerAd;
	/**
	 * Cleared on the first tick, so the countdown is logged once per timer.
	 */
	private boolean isFirstTick = true;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Context applicationContext;
	private boolean forceLoad = false;
	
	public AdRefreshTimer(final ZaprBannerAd zaprBannerAd, long millisInFuture, long countDownInterval, boolean forceLoad) {
		super(millisInFuture, countDownInterval);
		if (zaprBannerAd != null) {
			this.zaprBannerAd = new WeakReference<>(zaprBannerAd);
		}
		if (this.zaprBannerAd != null && this.zaprBannerAd.get() != null) {
			applicationContext = this.zaprBannerAd.get().getContext().getApplicationContext();
		}
		this.forceLoad = forceLoad;
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		if (zaprBannerAd != null && zaprBannerAd.get() != null) {
			zaprBannerAd.get().setAdRefreshRemainingTime(millisUntilFinished);
			if (isFirstTick) {
				isFirstTick = false;
				Log.v(TAG, "Ad auto refreshing in " + ((int) (millisUntilFinished/1000)) + " seconds");
			}
		}
	}

	@Override
	public void onFinish() {
		if (zaprBannerAd != null && zaprBannerAd.get() != null) {
			this.zaprBannerAd.get().setAdRefreshRemainingTime(-1);
			// The visibility check and reload run on the main looper. The weak reference is read
			// again inside because the banner can be collected before the task runs.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (zaprBannerAd != null && zaprBannerAd.get() != null) {
							if ((forceLoad || zaprBannerAd.get().isShown())
									&& ZaprBannerAd.isScreenOn(applicationContext)) {
								Log.d(TAG, "Ad refresh timer complete. Auto refreshing ad");
								zaprBannerAd.get().loadAdInternal();
							} else {
								Log.v(TAG, "Ad auto refresh cancelled as ad view is not visible.");
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Error while auto refreshing ad");
						Log.printStackTrace(e);
					}
				}
			});
		}
	}
}
