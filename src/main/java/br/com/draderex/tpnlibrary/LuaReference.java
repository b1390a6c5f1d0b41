/*
 * Wraps one Lua registry reference, where -1 means none is held. save pops the value on top of the
 * stack into the registry after releasing any earlier reference, and get pushes that value back.
 */
package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;

public class LuaReference {
	private int reference = -1;

	public void discard() {
		reference = -1;
	}

	public void release(LuaState L) {
		if (valid()) {
			L.unref(LuaState.REGISTRYINDEX, reference);
		}

		discard();
	}

	public void save(LuaState L) {
		release(L);

		reference = L.ref(LuaState.REGISTRYINDEX);
	}

	public void get(LuaState L) {
		L.rawGet(LuaState.REGISTRYINDEX, reference);
	}

	public boolean valid() {
		return reference >= 0;
	}
}
