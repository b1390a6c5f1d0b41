/*
 * Gives Lua the show, cache and readiness calls for rewarded interstitials, forwarded to the
 * network, and sends "incentivizedInterstitial" events for loading, closing with or without a
 * reward, clicks, availability changes and invalidation.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.JF;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

public class IncentivizedInterstitialWrapper extends TPNAdWrapper {
	private final TPNIncentivizedInterstitialNetwork incentivized;

	/**
	 * The intersection bound requires a single object that is both the base network and the
	 * rewarded-interstitial implementation, so super and the field share it.
	 */
	public <N extends TPNAdNetwork & TPNIncentivizedInterstitialNetwork> IncentivizedInterstitialWrapper(N network) {
		super(network);
		incentivized = network;
	}

	@Override
	protected void addFunctions(List<NamedJavaFunction> functions) {
		functions.add(new JF("showIncentivizedInterstitial", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				incentivized.showIncentivizedInterstitial();
				return 0;
			}
		}));
		functions.add(new JF("cacheIncentivizedInterstitial", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				incentivized.cacheIncentivizedInterstitial();
				return 0;
			}
		}));
		functions.add(new JF("hasIncentivizedInterstitialReady", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				// Pushes the readiness flag and returns 1, so Lua receives exactly one boolean.
				L.pushBoolean(incentivized.hasIncentivizedInterstitialReady());
				return 1;
			}
		}));
	}

	public void notifyLoaded(boolean loaded) {
		// Sends isError as the inverse of loaded: a failed load gives isError = true.
		network.sendEvent("incentivizedInterstitial", "loaded", "isError", !loaded);
	}

	public void notifyClosed(boolean reward) {
		// reward tells the listener whether the viewer earned the reward; AdsTest expects "closed
		// reward=true" after a completed video.
		network.sendEvent("incentivizedInterstitial", "closed", "reward", reward);
	}

	public void notifyClicked() {
		network.sendEvent("incentivizedInterstitial", "clicked");
	}

	public void notifyAvailabilityChanged(boolean available) {
		network.sendEvent("incentivizedInterstitial", "availabilityChanged", "available", available);
	}

	public void notifyInvalidated() {
		network.sendEvent("incentivizedInterstitial", "invalidated");
	}
}
