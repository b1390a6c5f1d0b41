/*
 * Checks the Lua side of the bridge. require finds Java plugins through their LuaLoader class and
 * reports a missing one. Tasks given to TPNEnvironment.dispatchTask run, in order and once each,
 * only when Lua calls _flushNativeCallbacks. A task that fails is logged under the "Crashlytics"
 * tag without stopping the tasks after it.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaBridgeTest {
	/**
	 * Builds a task that compiles the code with loadstring and runs it, so a Lua error inside it
	 * surfaces when the queue is flushed.
	 */
	private static TPNRuntimeTask luaTask(final String code) {
		return new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				runtime.getLuaState().getGlobal("loadstring");
				runtime.getLuaState().pushString(code);
				runtime.getLuaState().call(1, 1);
				runtime.getLuaState().call(0, 0);
			}
		};
	}

	@Test
	public void requireLoadsJavaPlugins() {
		LuaGame game = new LuaGame();
		// The module must also appear as the global plugin.nativemisc and expose its functions.
		game.lua("misc = require 'plugin.nativemisc'");
		assertEquals("true", game.eval("misc == plugin.nativemisc and type(misc.getDeviceModel) == 'function'"));
		// pcall catches the failed require, and its message carries the loader's "no Java class"
		// text.
		game.lua("ok, message = pcall(require, 'plugin.missing')");
		assertEquals("false", game.eval("ok"));
		assertTrue(game.eval("message").contains("no Java class 'plugin.missing.LuaLoader'"));
	}

	@Test
	public void queuedCallbacksRunInOrderOnceAndAFailureIsReported() {
		LuaGame game = new LuaGame();
		game.lua("ran = ''");
		TPNEnvironment.dispatchTask(luaTask("ran = ran .. 'a'"));
		// The failing middle task must not stop the task queued after it.
		TPNEnvironment.dispatchTask(luaTask("error('callback failed')"));
		TPNEnvironment.dispatchTask(luaTask("ran = ran .. 'b'"));
		// A second flush must run nothing again, so ran stays "ab" rather than "abab".
		game.lua("_flushNativeCallbacks() _flushNativeCallbacks()");

		assertEquals("ab", game.eval("ran"));
		// Yields "applicationStart" only if the start event is the only event; any extra event
		// appends "!".
		assertEquals("applicationStart", game.eval("events[1].type .. (#events == 1 and '' or '!')"));
		boolean reported = false;
		// Passes only if some log entry holds the wrapped exception with the Lua error text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			reported |= item.throwable instanceof HybridLuaRuntimeException && item.throwable.getMessage().contains("callback failed");
		}
		assertTrue(reported);
	}
}
