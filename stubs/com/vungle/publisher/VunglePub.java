// Stand-in for the Vungle ad SDK and its ad server: one blank house video is playable once the SDK is
// initialized; playing it starts, is viewed to the end and ends. Callbacks come on the main thread.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private EventListener[] listeners = new EventListener[0];
	private boolean playable;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		Log.i("Vungle", "initialized for " + appId);
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				playable = true;
				for (EventListener listener : listeners) {
					listener.onAdPlayableChanged(true);
				}
			}
		});
	}

	public void setEventListeners(EventListener... listeners) {
		this.listeners = listeners;
	}

	public boolean isAdPlayable() {
		return playable;
	}

	public void playAd() {
		playAd(new AdConfig());
	}

	public void playAd(AdConfig config) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : listeners) {
					listener.onAdStart();
					listener.onVideoView(true, 15000, 15000);
					listener.onAdEnd(false);
				}
			}
		});
	}

	public void onResume() {
		Log.i("Vungle", "onResume");
	}

	public void onPause() {
		Log.i("Vungle", "onPause");
	}
}
