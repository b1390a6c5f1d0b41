/*
 * Runs the crash-report and remote-config Lua plugins inside a LuaGame under Robolectric, and
 * checks what reaches Android's log or comes back to Lua. The crash test reads the Crashlytics
 * stub's lines back through ShadowLog. The remote-config tests first point the system property
 * remote.config at a properties file, or at one that does not exist. They then fetch from Lua,
 * wait with until for the callback to set fetched, and read the values.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import br.com.draderex.love.LuaGame;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsAndRemoteConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void crashlyticsReportsWhatLuaSends() {
		LuaGame game = new LuaGame();
		game.lua("c = require 'plugin.crashlytics' c.log('hello') c.setString('level', 'two') c.setInt('coins', 7)"
				+ " c.setUserEmail('a@b.c') c.logLuaException('boom', '{\"line\":3}')");
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			log.append(item.msg).append(item.throwable == null ? "" : " " + item.throwable).append('\n');
		}
		// endsWith rather than equals, so earlier lines under the same tag don't matter. Lua's log
		// arrives as "Corona: hello" and keys as "key = value". The Lua exception is logged as
		// "exception" with a throwable whose message is boom, and the second argument follows on
		// its own line.
		assertTrue(log.toString().endsWith("Corona: hello\nlevel = two\ncoins = 7\nuser email = a@b.c\n"
				+ "exception plugin.crashlytics.LuaError: boom\n{\"line\":3}\n"));
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("Crashlytics").get(1).type);

		// pcall returns false and the error, and select(2, ...) keeps only the error text. Each
		// line therefore checks the message Lua sees: the forced crashes, and the argument check
		// when setBool gets no boolean.
		assertTrue(game.eval("select(2, pcall(c.crash))").contains("Forced crash"));
		assertTrue(game.eval("select(2, pcall(c.crashWithException))").contains("forced test crash"));
		assertTrue(game.eval("select(2, pcall(c.setBool, 'flag'))").contains("bad argument #2 to 'setBool' (boolean expected, got no value)"));
	}

	@Test
	public void remoteConfigGivesTheFetchedValuesOnceActivated() throws Exception {
		File values = folder.newFile("remote.properties");
		try (FileWriter writer = new FileWriter(values)) {
			writer.write("greeting=hello\nspeed=2.5\nsound=true\n");
		}
		// The Firebase stub reads this property on every fetch, so it must be set before Lua
		// fetches. A system property stays set for the rest of the JVM, which is why the next test
		// sets its own.
		System.setProperty("remote.config", values.getPath());
		LuaGame game = new LuaGame();
		game.lua("rc = require 'plugin.firebase_remote_config' before = rc.init() rc.setDeveloperMode()"
				+ " rc.fetch(function(ok) fetched = ok end)");
		// init gives false until fetched values have been activated; the last value checked below
		// shows it turning true afterwards.
		assertEquals("false", game.eval("before"));
		game.until("fetched ~= nil");
		// The first activateFetched takes the fetched values and returns true. The stub then
		// clears its fetched set, so the second call has nothing to take and returns false.
		assertEquals("true true false", game.eval("tostring(fetched) .. ' ' .. tostring(rc.activateFetched()) .. ' ' .. tostring(rc.activateFetched())"));
		// The stub answers a key missing from the file with an empty value of static source, and
		// Lua is expected to see nil for it.
		assertEquals("hello 2.5 true nil true", game.eval("rc.getString('greeting') .. ' ' .. rc.getNumber('speed') .. ' '"
				+ " .. tostring(rc.getBoolean('sound')) .. ' ' .. tostring(rc.getString('missing')) .. ' ' .. tostring(rc.init())"));
	}

	@Test
	public void remoteConfigFetchFailsWithoutTheServer() throws Exception {
		// The file is never created, so the stub's fetch fails with an IOException.
		System.setProperty("remote.config", new File(folder.getRoot(), "absent.properties").getPath());
		LuaGame game = new LuaGame();
		game.lua("rc = require 'plugin.firebase_remote_config' rc.init() rc.fetch(function(ok) fetched = ok end)");
		game.until("fetched ~= nil");
		assertEquals("false false false", game.eval("tostring(fetched) .. ' ' .. tostring(rc.activateFetched()) .. ' ' .. tostring(rc.init())"));
	}
}
