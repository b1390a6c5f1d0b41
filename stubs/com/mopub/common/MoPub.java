// Stand-in for the MoPub ad SDK and its ad server: one blank house ad is always available. Rewarded
// videos load, and when shown start, complete with a successful reward and close; callbacks come on
// the main thread. The activity's lifecycle is logged.
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;

public class MoPub {
	private static final Handler mainThread = new Handler(Looper.getMainLooper());
	private static final HashSet<String> loadedVideos = new HashSet<String>();
	private static MoPubRewardedVideoListener rewardedVideoListener;

	private static void log(String event) {
		Log.i("MoPub", event);
	}

	public static void onCreate(Activity activity) {
		log("onCreate");
	}

	public static void onStart(Activity activity) {
		log("onStart");
	}

	public static void onResume(Activity activity) {
		log("onResume");
	}

	public static void onPause(Activity activity) {
		log("onPause");
	}

	public static void onStop(Activity activity) {
		log("onStop");
	}

	public static void onDestroy(Activity activity) {
		log("onDestroy");
	}

	public static void initializeRewardedVideo(Activity activity) {
		log("rewarded video initialized");
	}

	public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	public static void loadRewardedVideo(final String adUnitId) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				loadedVideos.add(adUnitId);
				rewardedVideoListener.onRewardedVideoLoadSuccess(adUnitId);
			}
		});
	}

	public static boolean hasRewardedVideo(String adUnitId) {
		return loadedVideos.contains(adUnitId);
	}

	public static void showRewardedVideo(final String adUnitId) {
		if (loadedVideos.remove(adUnitId)) {
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					rewardedVideoListener.onRewardedVideoStarted(adUnitId);
					rewardedVideoListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
					rewardedVideoListener.onRewardedVideoClosed(adUnitId);
				}
			});
		}
	}
}
