/*
 * Zoned interstitial operations that InterstitialWrapper exposes to Lua.
 */
package br.com.draderex.tpnads;

public interface TPNInterstitialNetwork {
	void showInterstitial(String zone);

	void cacheInterstitial(String zone);

	boolean hasInterstitialReady(String zone);
}
