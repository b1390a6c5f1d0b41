// Stand-in for the InMobi ad SDK (see com.inmobi.commons.InMobi): the interstitial always loads, and
// showing it shows the blank ad and closes it; callbacks come on the main thread.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {
	public enum State {
		INIT, READY
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private IMInterstitialListener listener;
	private State state = State.INIT;

	public IMInterstitial(Activity activity, String propertyId) {
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	public State getState() {
		return state;
	}

	public void loadInterstitial() {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				state = State.READY;
				listener.onInterstitialLoaded(IMInterstitial.this);
			}
		});
	}

	public void show() {
		state = State.INIT;
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				listener.onShowInterstitialScreen(IMInterstitial.this);
				listener.onDismissInterstitialScreen(IMInterstitial.this);
			}
		});
	}
}
