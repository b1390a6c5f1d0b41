// Stand-in for the InMobi ad SDK (see com.inmobi.commons.InMobi): a banner is a plain View whose
// request always succeeds, reported on the main thread.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class IMBanner extends View {
	public static final int REFRESH_INTERVAL_OFF = -1;

	private IMBannerListener listener;

	public IMBanner(Activity activity, String propertyId) {
		super(activity);
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	/**
	 * This stub only logs the interval and never reloads the banner, unlike InMobi, which
	 * refreshes it on that interval.
	 */
	public void setRefreshInterval(int seconds) {
		Log.i("InMobi", "banner refresh interval " + seconds);
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onBannerRequestSucceeded(IMBanner.this);
			}
		});
	}
}
