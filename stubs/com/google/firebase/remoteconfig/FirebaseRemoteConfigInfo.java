// Stand-in for Firebase Remote Config (see FirebaseRemoteConfig): the state of the last fetch.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
	int getLastFetchStatus();
}
