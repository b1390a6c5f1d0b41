// Stand-in for Crashlytics (com.crashlytics.android), whose reports go to a server: it writes what
// it would report to android.util.Log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static Crashlytics getInstance() {
		return Fabric.getKit(Crashlytics.class);
	}

	public void crash() {
		throw new RuntimeException("Forced crash");
	}

	public static void log(int priority, String tag, String message) {
		Log.println(priority, TAG, tag + ": " + message);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "exception", throwable);
	}

	/**
	 * Real Crashlytics keeps the key and value with later reports; this stub only writes them to
	 * Log at info level.
	 */
	public static void setString(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setBool(String key, boolean value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setFloat(String key, float value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user identifier = " + identifier);
	}

	public static void setUserName(String name) {
		Log.i(TAG, "user name = " + name);
	}

	public static void setUserEmail(String email) {
		Log.i(TAG, "user email = " + email);
	}
}
