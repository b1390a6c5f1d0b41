// Stand-in for the Vungle ad SDK (see VunglePub): how an ad is played.
package com.vungle.publisher;

public class AdConfig {
	public void setIncentivized(boolean incentivized) {
	}
}
