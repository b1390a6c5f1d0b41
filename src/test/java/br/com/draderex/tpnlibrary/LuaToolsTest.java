/*
 * Tests the LuaTools conversions between Lua tables and Java values on a bare LuaState with the
 * standard libraries open. push evaluates a Lua expression onto the stack, and describe turns the
 * top table into sorted key=value text, so assertions do not depend on pairs order. The tests
 * cover Bundle, array and map reading with their errors and stack effects, pushing maps, sets and
 * events, running an event dispatch task, and LuaReference's save, get and release.
 */
package br.com.draderex.tpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaToolsTest {
	/**
	 * JUnit creates a new instance for each test, so each test starts with an empty stack and its
	 * first pushed value sits at index 1.
	 */
	private final LuaState L = new LuaState();

	public LuaToolsTest() {
		L.openLibs();
	}

	/**
	 * Compiles "return expr" and calls it for one result, so exactly one value is left on the
	 * stack.
	 */
	private void push(String expression) {
		L.getGlobal("loadstring");
		L.pushString("return " + expression);
		L.call(1, 1);
		L.call(0, 1);
	}

	/** Describes the table on top of the stack, as Lua sees it, and pops it. */
	private String describe() {
		// Stores the table as global t, because the sorting chunk reads it by name, and pops it
		// from the stack.
		L.setGlobal("t");
		push("(function() local keys = {} for k, v in pairs(t) do keys[#keys + 1] = tostring(k) .. '=' .. tostring(v) end"
				+ " table.sort(keys) return table.concat(keys, ' ') end)()");
		String description = L.toString(-1);
		L.pop(1);
		return description;
	}

	@Test
	public void checkBundleTakesNumbersStringsAndBooleansOnly() {
		push("{n = 1.5, s = 'text', b = true}");
		// A number converts to a double, so 1.5 reads back exactly.
		Bundle bundle = LuaTools.checkBundle(L, -1);
		assertEquals(1.5, bundle.getDouble("n"), 0);
		assertEquals("text", bundle.getString("s"));
		assertTrue(bundle.getBoolean("b"));

		// A nested table is rejected with UnsupportedOperationException; a non-table argument
		// raises a Lua argument error.
		push("{t = {}}");
		try {
			LuaTools.checkBundle(L, -1);
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("Bundle: values must be string, number or boolean", e.getMessage());
		}
		push("'not a table'");
		try {
			LuaTools.checkBundle(L, -1);
			fail();
		} catch (LuaRuntimeException e) {
			assertTrue(e.getMessage().contains("table expected, got string"));
		}
	}

	@Test
	public void checkArrayAndCheckStringKeysMapReadTables() {
		push("{'a', 'b', 'c'}");
		// Index 1 holds the array, because this test's stack started empty.
		assertEquals(Arrays.asList("a", "b", "c"), LuaTools.checkArray(L, 1, String.class));

		push("{x = 'one', y = 'two'}");
		int top = L.getTop();
		HashMap<String, String> map = LuaTools.checkStringKeysMap(L, -1, String.class);
		assertEquals("one", map.get("x"));
		assertEquals("two", map.get("y"));
		// A successful read leaves the stack height unchanged.
		assertEquals(top, L.getTop());

		push("{[true] = 'boolean key'}");
		try {
			LuaTools.checkStringKeysMap(L, -1, String.class);
			fail();
		} catch (LuaRuntimeException e) {
			// A non-string key raises an error, and the stack is left holding only the tables
			// pushed by the test.
			assertEquals(top + 1, L.getTop());
		}
	}

	@Test
	public void javaValuesBecomeTablesAndEvents() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("name", "test");
		map.put("count", 2);
		map.put("on", true);
		LuaTools.pushMapAsTable(L, map);
		// Integer 2 prints as "2", and the keys are sorted, so the map's iteration order does not
		// matter.
		assertEquals("count=2 name=test on=true", describe());

		// A set becomes a table that maps each member to true.
		LuaTools.pushSetAsTable(L, Collections.singleton("member"));
		assertEquals("member=true", describe());

		// A new event is a table whose only field is its name.
		LuaTools.newEvent(L, "tap");
		assertEquals("name=tap", describe());

		// Defines a Runtime whose dispatchEvent stores the event in heard; the nil the chunk
		// returns stays on the stack.
		push("(function() Runtime = {} function Runtime:dispatchEvent(e) heard = e end end)()");
		// Runs the task directly against this state, with no queue.
		LuaTools.createRuntimeEventDispatchTask(map).executeUsing(new TPNRuntime() {
			@Override
			public LuaState getLuaState() {
				return L;
			}
		});
		L.getGlobal("heard");
		assertEquals("count=2 name=test on=true", describe());
	}

	@Test
	public void luaReferenceKeepsAValueUntilReleased() {
		LuaReference reference = new LuaReference();
		push("'kept'");
		// save pops the value, leaving the stack at 0, and keeps it reachable through the
		// reference.
		reference.save(L);
		assertTrue(reference.valid());
		assertEquals(0, L.getTop());

		reference.get(L);
		assertEquals("kept", L.toString(-1));

		reference.release(L);
		assertFalse(reference.valid());
		// After release the reference is invalid and get pushes nil.
		reference.get(L);
		assertTrue(L.isNil(-1));
	}
}
