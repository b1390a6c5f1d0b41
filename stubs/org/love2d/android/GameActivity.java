// Stand-in for the LÖVE engine's GameActivity (org.love2d.android), which renders the game through
// its native library. This Activity only gives the engine's content view and, like the engine, loads
// "love"; without the native library it reports the error and goes on without the engine.
package org.love2d.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class GameActivity extends Activity {
	private RelativeLayout contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = new RelativeLayout(this);
		setContentView(contentView);

		try {
			System.loadLibrary("love");
		} catch (UnsatisfiedLinkError e) {
			logException(e);
		}
	}

	protected void logException(UnsatisfiedLinkError e) {
		Log.e("GameActivity", "LÖVE engine not loaded", e);
	}

	public RelativeLayout getContentView() {
		return contentView;
	}

	public static void nativePause() {
		Log.i("GameActivity", "engine paused");
	}

	public static void nativeResume() {
		Log.i("GameActivity", "engine resumed");
	}
}
