/*
 * Gives Lua showBanner, hideBanner and setAutorefresh, forwarded to the network's banner calls,
 * and turns banner load results into "banner"/"loaded" events.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.JF;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

public class BannerWrapper extends TPNAdWrapper {
	private final TPNBannerNetwork banners;

	/**
	 * The bound makes one object serve as both the base network, which sends events, and the
	 * banner implementation, so both fields hold the same object.
	 */
	public <N extends TPNAdNetwork & TPNBannerNetwork> BannerWrapper(N network) {
		super(network);
		banners = network;
	}

	@Override
	protected void addFunctions(List<NamedJavaFunction> functions) {
		functions.add(new JF("showBanner", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				// Receives the whole LuaState, so the network reads its own arguments, such as
				// showBanner(5, 6, 'banner', false) in AdsTest.
				banners.showBanner(L);
				return 0;
			}
		}));
		functions.add(new JF("hideBanner", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				banners.hideBanner();
				return 0;
			}
		}));
		functions.add(new JF("setAutorefresh", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				banners.setAutorefresh(L.checkBoolean(1));
				return 0;
			}
		}));
	}

	public void notifyBannerLoaded(boolean loaded) {
		// isError is the negation: loaded = true sends isError = false, which AdsTest sees as
		// "banner loaded error=false".
		network.sendEvent("banner", "loaded", "isError", !loaded);
	}
}
