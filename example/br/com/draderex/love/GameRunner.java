/*
 * Drives a game headlessly under Robolectric: it launches the splash screen, follows the intent
 * the splash starts into LoveActivity, installs a stub love.event.quit in that activity's Lua
 * state, and loads main.lua from the chosen game directory. A frame loop then moves the wall clock
 * and the main looper's clock on by 16 ms each frame. In each frame it fires due alarms, answers
 * any new permission request with a grant, calls love.update and prints the view tree whenever it
 * changes. The loop stops when Lua calls the quit stub or at the frame cap. The activity is then
 * torn down, and the notifications, gallery inserts and started activities it left are printed.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for a game: Android (Robolectric) starts SplashActivity, and the LÖVE
 * engine's loop runs the game's Lua until it calls love.event.quit().
 * Like a player, it answers permission dialogs with Allow, and it prints the screen's views as they change.
 * Start it with: mvn -q test -Dtest=GameRunner -Dgame=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner {
	/**
	 * Caps a run at 600 frames, which at 16 ms a frame is 9.6 seconds of looper time; after that
	 * the loop ends even if the game never quits.
	 */
	private static final int MAX_FRAMES = 600;
	private static final long FRAME_MILLIS = 16;

	/**
	 * Set by the quit function registered in run and read by the frame loop's condition; once true
	 * it stays true.
	 */
	private boolean quit;

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		// Makes bindService for this billing intent connect to a local PlayBillingService, so code
		// that binds to the store's billing service gets an answer under Robolectric.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "PlayBillingService"), new PlayBillingService());

		// setup() takes the splash through create, start and resume; the intent it then started is
		// handed to LoveActivity unchanged, so the game gets the same component and extras.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertNotNull("SplashActivity started nothing", started);
		ActivityController<LoveActivity> controller = Robolectric.buildActivity(LoveActivity.class, started).setup();
		LoveActivity activity = controller.get();
		System.setProperty("robolectric.useLegacyContentProviderOpenOutputStream", "true"); // the gallery takes what is written

		LuaState L = activity.createLuaState();
		// Builds love = {event = {quit = f}}: with both tables pushed, the first setField stores f
		// in the inner table as quit, the second stores the inner table in the outer one as event,
		// and setGlobal pops the outer table into the love global, replacing any earlier value.
		L.newTable();
		L.newTable();
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				quit = true;
				return 0;
			}
		});
		L.setField(-2, "quit");
		L.setField(-2, "event");
		L.setGlobal("love");

		String game = new File(System.getProperty("game", "example/game")).getAbsolutePath();
		// Replaces package.path with the single pattern DIR/?.lua, so require 'main' finds
		// DIR/main.lua and searches no other Lua path; the pop then removes the package table.
		L.getGlobal("package");
		L.pushString(game + File.separator + "?.lua");
		L.setField(-2, "path");
		L.pop(1);
		L.getGlobal("require");
		L.pushString("main");
		// Runs main.lua's top-level code once; a Lua error there surfaces as an exception and ends
		// the run before the first frame.
		L.call(1, 0);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		// The request already answered, compared by identity, because getLastRequestedPermission
		// goes on returning the same request on every later frame.
		ShadowActivity.PermissionsRequest answered = null;
		String screen = "";
		for (int frame = 0; frame < MAX_FRAMES && !quit; frame++) {
			Thread.sleep(FRAME_MILLIS); // background threads run in real time
			// Advances the paused main looper's clock by one frame and runs tasks posted for that
			// time; SystemClock.elapsedRealtime moves with it, and the alarm check below reads
			// that clock.
			shadowOf(Looper.getMainLooper()).idleFor(FRAME_MILLIS, TimeUnit.MILLISECONDS);
			// Walks a copy, so an alarm whose receiver sets or cancels alarms does not change the
			// list being iterated.
			for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
				// An alarm set 1000 ms ahead fires on the 63rd frame after that, because 62 frames
				// reach only 992 ms.
				if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
					alarms.fireAlarm(alarm);
				}
			}
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null && request != answered) {
				answered = request;
				// Grants the permissions in the shadow application first, so checks made from the
				// result callback see them as granted, and then delivers an all-granted result the
				// way the system would.
				shadowOf(application).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				System.out.println("permission granted: " + Arrays.toString(request.requestedPermissions));
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			L.getGlobal("love");
			// Calls love.update(dt) only if the game defined it, with dt = 16 / 1000.0 = 0.016
			// seconds (a double because of the 1000.0). The call pops the function and its
			// argument, and both branches restore the stack by popping the love table.
			L.getField(-1, "update");
			if (L.isNil(-1)) {
				L.pop(2);
			} else {
				L.pushNumber(FRAME_MILLIS / 1000.0);
				L.call(1, 0);
				L.pop(1);
			}
			// Prints the view tree only when its text differs from the last one printed, so a
			// screen that does not change prints once.
			String now = describe(activity.getContentView(), "");
			if (!now.equals(screen)) {
				System.out.print("screen:\n" + now);
				screen = now;
			}
		}

		// Pauses, stops and destroys the activity before reporting, so the effects of those
		// callbacks appear in the output.
		controller.pause().stop().destroy();

		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		for (ShadowContentResolver.InsertStatement insert : shadowOf(application.getContentResolver()).getInsertStatements()) {
			System.out.println("saved to the gallery: " + insert.getUri() + " " + insert.getContentValues());
		}
		// Each getNextStartedActivity call removes the intent it returns, so the loop drains the
		// queue and ends at null.
		for (Intent intent = shadowOf(application).getNextStartedActivity(); intent != null; intent = shadowOf(application).getNextStartedActivity()) {
			System.out.println("activity started: " + intent);
			// A chooser carries the intent it offers in EXTRA_INTENT; that inner intent and its
			// extras show what the game shared.
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
				Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("  offers: " + offered + " " + offered.getExtras());
			}
		}
	}

	/** The views the group holds, a line each: class, x, y, layout width and height, and a web view's URL. */
	private static String describe(ViewGroup group, String indent) {
		// Recurses into nested groups with two more spaces of indent per level, so a view two
		// groups deep starts with six spaces; layout sizes print as stored, such as -1 for
		// MATCH_PARENT and -2 for WRAP_CONTENT.
		StringBuilder views = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			views.append(indent).append("  ").append(view.getClass().getName()).append(" x=").append(view.getX()).append(" y=").append(view.getY())
					.append(" width=").append(view.getLayoutParams().width).append(" height=").append(view.getLayoutParams().height);
			if (view instanceof WebView) {
				views.append(" url=").append(((WebView) view).getUrl());
			}
			views.append('\n');
			if (view instanceof ViewGroup) {
				views.append(describe((ViewGroup) view, indent + "  "));
			}
		}
		return views.toString();
	}
}
