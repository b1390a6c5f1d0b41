// Stand-in for the MoPub ad SDK (see MoPub): the reward of a rewarded video.
package com.mopub.common;

public class MoPubReward {
	private final boolean successful;

	MoPubReward(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	@Override
	public String toString() {
		return successful ? "successful reward" : "no reward";
	}
}
