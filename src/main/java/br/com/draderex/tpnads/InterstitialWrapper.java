/*
 * Gives Lua showInterstitial, cacheInterstitial and hasInterstitialReady, each taking an optional
 * zone string as its first argument, and sends "interstitial" events for loading, closing, clicks
 * and invalidation.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.JF;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

public class InterstitialWrapper extends TPNAdWrapper {
	private final TPNInterstitialNetwork interstitials;

	public <N extends TPNAdNetwork & TPNInterstitialNetwork> InterstitialWrapper(N network) {
		super(network);
		interstitials = network;
	}

	@Override
	protected void addFunctions(List<NamedJavaFunction> functions) {
		functions.add(new JF("showInterstitial", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				// The zone is read without a check, so Lua may call it with no argument, as
				// ads.showInterstitial() does in AdsTest.
				interstitials.showInterstitial(L.toString(1));
				return 0;
			}
		}));
		functions.add(new JF("cacheInterstitial", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				interstitials.cacheInterstitial(L.toString(1));
				return 0;
			}
		}));
		functions.add(new JF("hasInterstitialReady", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				L.pushBoolean(interstitials.hasInterstitialReady(L.toString(1)));
				return 1;
			}
		}));
	}

	public void notifyInterstitialLoaded(boolean loaded) {
		// Same as the zoned form, with the zone passed as null.
		notifyInterstitialLoaded(loaded, null);
	}

	public void notifyInterstitialLoaded(boolean loaded, String zone) {
		// A load result carries both isError, the inverse of loaded, and the zone it applies to.
		network.sendEvent("interstitial", "loaded", "isError", !loaded, "zone", zone);
	}

	public void notifyInterstitialClosed() {
		network.sendEvent("interstitial", "closed");
	}

	public void notifyClicked() {
		network.sendEvent("interstitial", "clicked");
	}

	public void notifyInterstitialInvalidated() {
		network.sendEvent("interstitial", "invalidated");
	}
}
