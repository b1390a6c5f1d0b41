// Stand-in for the MoPub ad SDK (see com.mopub.common.MoPub): the interstitial always loads, and
// showing it shows the blank ad and dismisses it; callbacks come on the main thread.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean ready;

	/**
	 * This stub ignores both arguments; MoPub requests ads for the given ad unit.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				// Always succeeds here; MoPub can report onInterstitialFailed.
				ready = true;
				listener.onInterstitialLoaded(MoPubInterstitial.this);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		ready = false;
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onInterstitialShown(MoPubInterstitial.this);
				listener.onInterstitialDismissed(MoPubInterstitial.this);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
