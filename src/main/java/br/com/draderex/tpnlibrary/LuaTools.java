/*
 * Helpers that convert between Lua tables on a jnlua stack and Java collections or Android
 * Bundles, and that build a task firing a Lua Runtime event. Readers take a stack index, where
 * negative indexes count from the top, and on success they leave the stack as they found it.
 * Pushers leave one new table on top.
 */
package br.com.draderex.tpnlibrary;

import android.os.Bundle;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LuaTools {
	/**
	 * Converts a top-relative index to an absolute one; with 3 values on the stack, -1 becomes 3 +
	 * (-1) + 1 = 3. Positive indexes pass through unchanged.
	 */
	public static int normalizeIndex(LuaState L, int index) {
		return (index < 0) ? L.getTop() + index + 1 : index;
	}

	public static Bundle checkBundle(LuaState L, int index) {
		// Made absolute first because next pushes a key and a value, which would shift a relative
		// index.
		final int normalizedIndex = normalizeIndex(L, index);
		L.checkType(normalizedIndex, LuaType.TABLE);

		Bundle bundle = new Bundle();
		L.pushNil();

		while (L.next(normalizedIndex)) {
			// Numbers are stored as doubles, and keys go through checkString; any value that is
			// not a number, string or boolean throws.
			switch (L.type(-1)) {
				case NUMBER:
					bundle.putDouble(L.checkString(-2), L.checkNumber(-1));
					break;

				case STRING:
					bundle.putString(L.checkString(-2), L.checkString(-1));
					break;

				case BOOLEAN:
					bundle.putBoolean(L.checkString(-2), L.checkBoolean(-1));
					break;

				default:
					throw new UnsupportedOperationException("Bundle: values must be string, number or boolean");
			}

			// Pops only the value and keeps the key, so next can continue from it.
			L.pop(1);
		}

		return bundle;
	}

	public static <T> ArrayList<T> checkArray(LuaState L, int index, Class<T> formalType) {
		L.checkType(index, LuaType.TABLE);

		// Reads entries 1 to length in order; keys outside that range are not read. The finally
		// pops each element even when conversion throws.
		int length = L.length(index);
		ArrayList<T> array = new ArrayList<T>(length);

		for (int i = 0; i < length; i++) {
			L.rawGet(index, i + 1);

			try {
				array.add(L.toJavaObject(-1, formalType));
			} finally {
				L.pop(1);
			}
		}

		return array;
	}

	public static <T> HashMap<String, T> checkStringKeysMap(LuaState L, int index, Class<T> formalType) {
		final int normalizedIndex = normalizeIndex(L, index);
		HashMap<String, T> hash = new HashMap<String, T>();

		// The saved top lets the finally drop any leftover key or value if checkString or the
		// conversion throws.
		final int top = L.getTop();

		try {
			L.pushNil();

			while (L.next(normalizedIndex)) {
				String key = L.checkString(-2);
				T value = L.toJavaObject(-1, formalType);

				hash.put(key, value);

				L.pop(1);
			}
		} finally {
			L.setTop(top);
		}

		return hash;
	}

	public static void pushMapAsTable(LuaState L, Map<Object, Object> map) {
		L.newTable();

		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			L.pushJavaObject(entry.getKey());
			L.pushJavaObject(entry.getValue());
			// Stores the value under the key in the table below them and pops both, so the table
			// stays on top.
			L.rawSet(-3);
		}
	}

	public static TPNRuntimeTask createRuntimeEventDispatchTask(final Map<Object, Object> map) {
		return new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				LuaState L = runtime.getLuaState();

				L.getGlobal("Runtime");
				L.getField(-1, "dispatchEvent");
				// Pushes Runtime again as self, so the call is Runtime.dispatchEvent(Runtime,
				// event); afterwards pop removes the original Runtime table.
				L.pushValue(-2);

				LuaTools.pushMapAsTable(L, map);

				L.call(2, 0);
				L.pop(1);
			}
		};
	}

	public static <T> void pushSetAsTable(LuaState L, Set<T> set) {
		L.newTable();

		for (T entry : set) {
			L.pushJavaObject(entry);
			// Each element maps to true, so the table works as a Lua set.
			L.pushBoolean(true);
			L.rawSet(-3);
		}
	}

	public static void newEvent(LuaState L, String eventName) {
		L.newTable();			// event
		L.pushString(eventName);
		L.setField(-2, "name");
	}
}
