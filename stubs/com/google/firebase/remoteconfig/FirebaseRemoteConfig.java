// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig) and its server: the server's
// values are the properties file named by the system property "remote.config"; fetch reads it and
// fails when it can't be read.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class FirebaseRemoteConfig {
	public static final int VALUE_SOURCE_STATIC = 0;
	public static final int VALUE_SOURCE_REMOTE = 2;
	public static final int LAST_FETCH_STATUS_SUCCESS = -1;
	public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
	public static final int LAST_FETCH_STATUS_FAILURE = 1;
	public static final int LAST_FETCH_STATUS_THROTTLED = 2;

	private static FirebaseRemoteConfig instance;

	private Properties fetched;
	private Properties active = new Properties();
	private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		// The stand-in's server never throttles, so developer mode changes nothing.
	}

	/**
	 * cacheExpirationSeconds is ignored and the file is read at once, so the returned Task is
	 * already complete. The real fetch contacts the server in the background and honours the cache
	 * expiration.
	 */
	public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty("remote.config", "")), "UTF-8")) {
			properties.load(reader);
		} catch (IOException e) {
			lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
			return Tasks.forException(e);
		}
		fetched = properties;
		lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
		return Tasks.forResult(null);
	}

	public synchronized boolean activateFetched() {
		if (fetched == null) {
			return false;
		}
		active = fetched;
		fetched = null;
		return true;
	}

	public synchronized FirebaseRemoteConfigValue getValue(String key) {
		String value = active.getProperty(key);
		return value == null
				? new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
				: new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
	}

	public FirebaseRemoteConfigInfo getInfo() {
		final int status = lastFetchStatus;
		return new FirebaseRemoteConfigInfo() {
			@Override
			public int getLastFetchStatus() {
				return status;
			}
		};
	}
}
