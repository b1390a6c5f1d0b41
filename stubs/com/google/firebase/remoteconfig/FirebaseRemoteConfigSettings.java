// Stand-in for Firebase Remote Config (see FirebaseRemoteConfig): its settings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	private FirebaseRemoteConfigSettings() {
	}

	public static class Builder {
		/**
		 * The flag is ignored in this stub, unlike Firebase, which turns developer mode on or off.
		 */
		public Builder setDeveloperModeEnabled(boolean enabled) {
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}
