/*
 * Activity lifecycle and activity result callbacks, whose forwarding order LifecycleForwardingTest
 * records.
 */
package br.com.draderex.tpnlibrary;

import android.content.Intent;

public interface TPNActivityListener {
	void onCreate();

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
