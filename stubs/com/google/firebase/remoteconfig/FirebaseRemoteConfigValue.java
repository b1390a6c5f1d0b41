// Stand-in for Firebase Remote Config (see FirebaseRemoteConfig): a value and where it came from.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
	private final String value;
	private final int source;

	FirebaseRemoteConfigValue(String value, int source) {
		this.value = value;
		this.source = source;
	}

	public int getSource() {
		return source;
	}

	public String asString() {
		return value;
	}

	public double asDouble() {
		return Double.parseDouble(value);
	}

	/**
	 * A value matching neither the true nor the false words gives false here, unlike Firebase,
	 * which throws.
	 */
	public boolean asBoolean() {
		return value.matches("(?i)1|true|t|yes|y|on");
	}
}
