/*
 * Caching, showing and readiness of rewarded interstitials, called through
 * IncentivizedInterstitialWrapper.
 */
package br.com.draderex.tpnads;

public interface TPNIncentivizedInterstitialNetwork {
	void cacheIncentivizedInterstitial();

	void showIncentivizedInterstitial();

	boolean hasIncentivizedInterstitialReady();
}
