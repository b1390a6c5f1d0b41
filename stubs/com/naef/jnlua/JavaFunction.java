// Stand-in for JNLua (com.naef.jnlua), which has no served build with Arm and x86 natives: a Java
// function callable from Lua. See LuaState.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
