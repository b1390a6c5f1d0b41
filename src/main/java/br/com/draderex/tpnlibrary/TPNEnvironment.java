/*
 * Holds static state shared by the host activity and plugins: the current activity, the dispatcher
 * that queues tasks for the Lua side, and the listener sets. The activity forwards each lifecycle
 * callback, activity result and permission result to the notify methods, which call every
 * registered listener. Both register methods draw from one counter, so every registration returns
 * a distinct request code, starting at 0. The listeners live in hash sets, so adding the same
 * listener twice stores it once, though the counter still advances, and the call order is not
 * fixed.
 */
package br.com.draderex.tpnlibrary;

import android.content.Intent;
import android.util.Log;

import java.util.HashSet;

import org.love2d.android.GameActivity;

public class TPNEnvironment {
	private static GameActivity currentActivity;
	private static TPNRuntimeTaskDispatcher taskDispatcher;
	private static HashSet<TPNActivityListener> activityListeners = new HashSet<TPNActivityListener>();
	private static HashSet<TPNPermissionListener> permissionListeners = new HashSet<TPNPermissionListener>();
	private static int requestCodeOffset = 0;

	public static void setCurrentActivity(GameActivity activity) {
		currentActivity = activity;
	}

	public static void setRuntimeTaskDispatcher(TPNRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
		taskDispatcher = coronaRuntimeTaskDispatcher;
	}

	public static GameActivity getActivity() {
		return currentActivity;
	}

	/**
	 * Without a dispatcher the task is only logged and dropped, so tasks sent before one is
	 * installed never run.
	 */
	public static void dispatchTask(TPNRuntimeTask task) {
		if (taskDispatcher != null) {
			taskDispatcher.send(task);
		} else {
			Log.e("TPLibrary", "Calling dispatch task before initializing");
		}
	}

	/**
	 * Needs a current activity; once it has been set to null, this call throws a
	 * NullPointerException.
	 */
	public static void runOnUiThread(Runnable runnable) {
		getActivity().runOnUiThread(runnable);
	}

	public static int registerActivityListeners(TPNActivityListener listener) {
		activityListeners.add(listener);
		// Post-increment returns the value before counting up: the first registration gets 0 and
		// the next 1, whichever register method is called.
		return requestCodeOffset++;
	}

	public static void unregisterActivityListeners(TPNActivityListener listener) {
		activityListeners.remove(listener);
	}

	public static void notifyOnCreate() {
		for (TPNActivityListener listener : activityListeners) {
			listener.onCreate();
		}
	}

	public static void notifyOnStart() {
		for (TPNActivityListener listener : activityListeners) {
			listener.onStart();
		}
	}

	public static void notifyOnResume() {
		for (TPNActivityListener listener : activityListeners) {
			listener.onResume();
		}
	}

	public static void notifyOnPause() {
		for (TPNActivityListener listener : activityListeners) {
			listener.onPause();
		}
	}

	public static void notifyOnStop() {
		for (TPNActivityListener listener : activityListeners) {
			listener.onStop();
		}
	}

	public static void notifyOnDestroy() {
		for (TPNActivityListener listener : activityListeners) {
			listener.onDestroy();
		}
	}

	/**
	 * Every activity listener receives every result, so each must check for the request code it
	 * was given.
	 */
	public static void notifyActivityResult(int requestCode, int resultCode, Intent data) {
		for (TPNActivityListener listener : activityListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static int registerPermissionListeners(TPNPermissionListener listener) {
		permissionListeners.add(listener);
		return requestCodeOffset++;
	}
	
	public static void unregisterPermissionListeners(TPNPermissionListener listener) {
		permissionListeners.remove(listener);
	}
	
	/**
	 * Every permission listener receives every result, just as activity results are delivered.
	 */
	public static void notifyPermissionResult(int requestCode, String permissions[], int[] grantResults) {
		for (TPNPermissionListener listener : permissionListeners) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
