/*
 * Adapts the Vungle SDK singleton to the plain and rewarded interstitial interfaces: it forwards
 * pause and resume to the SDK and turns SDK events into load, close, click and availability
 * notices on two wrappers. addWrappers must have run before any cache, show or listener callback,
 * since until then the wrapper fields are null. init registers the event listener on the UI
 * thread. Two flags, set by the show methods and read by the listener, decide which wrapper gets
 * end-of-ad events and whether a video view counts as a reward.
 */
package plugin.tpnvungle;

import android.os.Bundle;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

@SuppressWarnings("unused")
public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {
	private VunglePub vg = VunglePub.getInstance();
	private InterstitialWrapper interstitialWrapper;
	private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;
	/**
	 * Routes onAdEnd. It is set true by a rewarded show and false by a plain show, so it always
	 * reflects the last ad actually played.
	 */
	private boolean shownIncentivized = false;
	/**
	 * One-shot reward flag: it is set on a rewarded show and cleared by the first onVideoView. A
	 * later plain ad's view therefore never reports a rewarded close.
	 */
	private boolean giveReward = false;

	@Override
	public void onCreate() {}
	@Override
	public void onStart() {}
	@Override
	public void onResume() { vg.onResume(); }
	@Override
	public void onPause() { vg.onPause(); }
	@Override
	public void onStop() {}

	/**
	 * No load request is made; the SDK's current playability is reported as the load result.
	 */
	@Override
	public void cacheIncentivizedInterstitial() { incentivizedInterstitialWrapper.notifyLoaded(vg.isAdPlayable()); }
	@Override
	public void showIncentivizedInterstitial() {
		// If nothing is playable, nothing is played and no wrapper is told, unlike the plain
		// interstitial path.
		if (vg.isAdPlayable()) {
			AdConfig config = new AdConfig();
			config.setIncentivized(true);
			shownIncentivized = true;
			giveReward = true;
			vg.playAd(config);
		}
	}
	@Override
	public boolean hasIncentivizedInterstitialReady() { return vg.isAdPlayable(); }

	@Override
	public void showInterstitial(String screen) {
		if (vg.isAdPlayable()) {
			shownIncentivized = false;
			vg.playAd();
		} else {
			// With nothing playable the interstitial is reported closed at once rather than shown.
			interstitialWrapper.notifyInterstitialClosed();
		}
	}
	@Override
	public void cacheInterstitial(String screen) { interstitialWrapper.notifyInterstitialLoaded(vg.isAdPlayable()); }
	@Override
	public boolean hasInterstitialReady(String screen) { return vg.isAdPlayable(); }

	@Override
	protected void init(Bundle parameters) {
		// The app id is read here on the calling thread; only SDK setup is posted to the UI
		// thread.
		final String appId = parameters.getString("appId");
		TPNEnvironment.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				vg.init(TPNEnvironment.getActivity(), appId);
				vg.setEventListeners(new VungleEventListener());
			}
		});
	}
	@Override
	protected void addWrappers() {
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
		wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
	}

	private class VungleEventListener implements EventListener {
		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
			// A plain ad reports close and then click here. A rewarded ad reports only the click
			// here, because its close comes from onVideoView with the completion status.
			if (!shownIncentivized) {
				interstitialWrapper.notifyInterstitialClosed();
				if (wasCallToActionClicked) {
					interstitialWrapper.notifyClicked();
				}
			} else if (wasCallToActionClicked) {
				incentivizedInterstitialWrapper.notifyClicked();
			}
			notifyVideoEnded();
		}

		@Override
		public void onAdStart() {
			notifyVideoStarted();
		}

		@Override
		public void onAdUnavailable(String s) {

		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			// Availability is always forwarded, and losing it also invalidates both cached ad
			// types.
			incentivizedInterstitialWrapper.notifyAvailabilityChanged(isAdPlayable);
			if (!isAdPlayable) {
				interstitialWrapper.notifyInterstitialInvalidated();
				incentivizedInterstitialWrapper.notifyInvalidated();
			}
		}

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
			if (giveReward) {
				incentivizedInterstitialWrapper.notifyClosed(isCompletedView);
			}
			giveReward = false;
		}
	}
}
