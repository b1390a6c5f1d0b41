/*
 * Starts a LoveActivity, takes its Lua state, and gives tests helpers to run Lua code, read an
 * expression as a string, and run engine-like frames until a condition holds. The constructor
 * installs a Runtime whose dispatchEvent appends each event to the "events" list, so tests can
 * inspect what the engine delivered.
 */
package br.com.draderex.love;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.naef.jnlua.LuaState;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A started LoveActivity with the game's Lua state; Runtime:dispatchEvent keeps events in "events". */
public class LuaGame {
	public final ActivityController<LoveActivity> controller = Robolectric.buildActivity(LoveActivity.class).setup();
	public final LoveActivity activity = controller.get();
	/**
	 * createLuaState is called once per LuaGame, and lua, eval and until all use this state.
	 */
	public final LuaState L = activity.createLuaState();

	public LuaGame() {
		// Runs before any test code, so events delivered by the first flush, such as
		// applicationStart, are kept.
		lua("events = {} Runtime = {} function Runtime:dispatchEvent(e) events[#events + 1] = e end");
	}

	public void lua(String code) {
		L.getGlobal("assert");
		L.getGlobal("loadstring");
		L.pushString(code);
		// Stack trace: assert, loadstring, code; the first call leaves assert, fn, err; assert(fn,
		// err) returns fn or raises the compile error; the last call runs fn.
		L.call(1, 2);
		L.call(2, 1);
		L.call(0, 0);
	}

	public String eval(String expression) {
		// Wrapped in tostring, so every result is a string: eval("ok") on false gives "false".
		lua("result = tostring(" + expression + ")");
		L.getGlobal("result");
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	/** Runs frames as the engine does, until the Lua condition holds. */
	public void until(String condition) throws InterruptedException {
		// At most 300 frames of 16 ms, about 4.8 seconds, each advancing the looper and flushing
		// native callbacks as a real frame would, before fail.
		for (int frame = 0; frame < 300; frame++) {
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			lua("_flushNativeCallbacks()");
			if (eval(condition).equals("true")) {
				return;
			}
		}
		fail("never: " + condition);
	}
}
