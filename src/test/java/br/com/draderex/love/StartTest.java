/*
 * Checks start-up: the splash must start LoveActivity and finish, the game activity must request
 * the orientation configured in resources, and the first callback flush must deliver a "system"
 * event of type "applicationStart" to Runtime:dispatchEvent.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashStartsTheGameWhichHearsItsStart() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent started = shadowOf(splash).getNextStartedActivity();
		// The splash must target LoveActivity and be finishing, so it leaves the back stack once
		// the game starts.
		assertEquals(LoveActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		LoveActivity activity = Robolectric.buildActivity(LoveActivity.class, started).setup().get();
		// The requested orientation must equal the screen_orientation integer resource.
		assertEquals(activity.getResources().getInteger(R.integer.screen_orientation), activity.getRequestedOrientation());

		LuaState L = activity.createLuaState();
		L.getGlobal("loadstring");
		// The chunk installs a Runtime that keeps the event's name and type, flushes the queued
		// callbacks and returns the result.
		L.pushString("Runtime = {} function Runtime:dispatchEvent(e) heard = e.name .. ' ' .. e.type end "
				+ "_flushNativeCallbacks() return heard");
		L.call(1, 1);
		L.call(0, 1);
		// Expects name "system" and type "applicationStart" from the start event the engine
		// queued.
		assertEquals("system applicationStart", L.toString(-1));
	}
}
