/*
 * Checks that LoveActivity forwards its lifecycle, activity results and permission results, in
 * order, to listeners registered with TPNEnvironment. It also checks that a screen-off broadcast
 * pauses the engine and that the next resume resumes it, reading the "GameActivity" log. A
 * Recorder implements both listener interfaces and appends one word per call to a shared buffer,
 * so the assertion compares the whole sequence at once.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNPermissionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleForwardingTest {
	/**
	 * Shared by Recorder's callbacks, so one string records the order of every forwarded call.
	 */
	private final StringBuilder calls = new StringBuilder();

	private class Recorder implements TPNActivityListener, TPNPermissionListener {
		public void onCreate() { calls.append("create "); }
		public void onStart() { calls.append("start "); }
		public void onResume() { calls.append("resume "); }
		public void onPause() { calls.append("pause "); }
		public void onStop() { calls.append("stop "); }
		public void onDestroy() { calls.append("destroy "); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Records the request code, the result code and the action of the result intent, so an
			// assertion can check that all three arrived.
			calls.append("result " + requestCode + " " + resultCode + " " + data.getAction() + " ");
		}
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			calls.append("permission " + requestCode + " " + permissions[0] + " " + grantResults[0] + " ");
		}
	}

	private String engineLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameActivity")) {
			log.append(item.msg).append(' ');
		}
		// Drops the "LÖVE engine not loaded" messages, so only the pause and resume lines are
		// compared.
		return log.toString().replace("LÖVE engine not loaded ", "");
	}

	@Test
	public void lifecycleResultsAndPermissionsReachTheListeners() {
		Recorder recorder = new Recorder();
		TPNEnvironment.registerActivityListeners(recorder);
		TPNEnvironment.registerPermissionListeners(recorder);
		ActivityController<LoveActivity> controller = Robolectric.buildActivity(LoveActivity.class).setup();
		LoveActivity activity = controller.get();

		Intent request = new Intent("pick");
		// Request code 7 and the "picked" result intent are delivered through the shadow, as the
		// system would return them.
		activity.startActivityForResult(request, 7);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));
		activity.onRequestPermissionsResult(9, new String[] {"camera"}, new int[] {0});
		controller.pause().stop().destroy();
		// Unregisters before the assertion, so the recorder hears no further calls.
		TPNEnvironment.unregisterActivityListeners(recorder);
		TPNEnvironment.unregisterPermissionListeners(recorder);

		// setup yields create start resume; RESULT_OK is -1; the permission call gives 9 camera 0;
		// the teardown adds pause stop destroy.
		assertEquals("create start resume result 7 -1 picked permission 9 camera 0 pause stop destroy ", calls.toString());
	}

	@Test
	public void screenOffPausesTheEngineUntilTheNextResume() {
		ActivityController<LoveActivity> controller = Robolectric.buildActivity(LoveActivity.class).setup();
		controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Runs the broadcast delivery that the paused main looper holds.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("engine paused ", engineLog());

		// The expected log holds one pause and one resume after two pause/resume cycles, so
		// controller.pause() logs nothing and only the first resume after the screen turned off
		// logs.
		controller.pause().resume();
		controller.pause().resume();
		assertEquals("engine paused engine resumed ", engineLog());
	}
}
