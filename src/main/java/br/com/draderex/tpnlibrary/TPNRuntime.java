/*
 * Gives a queued task the Lua state it should run against.
 */
package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;

public interface TPNRuntime {
	LuaState getLuaState();
}
