// Stand-in for JNLua (com.naef.jnlua): a Lua value kept for Java; LuaState.pushJavaObject pushes it back.
package com.naef.jnlua;

public interface LuaValueProxy {
	LuaState getLuaState();

	void pushValue();
}
