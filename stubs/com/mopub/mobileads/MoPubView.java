// Stand-in for the MoPub ad SDK (see com.mopub.common.MoPub): a banner is a plain View whose ad
// always loads, reported on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class MoPubView extends View {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
	}

	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		Log.i("MoPub", "banner ad unit " + adUnitId);
	}

	/**
	 * This stub only logs the setting and never refreshes the banner, unlike MoPub, which
	 * autorefreshes while it is enabled.
	 */
	public void setAutorefreshEnabled(boolean enabled) {
		Log.i("MoPub", "banner autorefresh " + enabled);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBannerLoaded(MoPubView.this);
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
