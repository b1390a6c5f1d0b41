// Stand-in for JNLua (com.naef.jnlua): a Lua error seen from Java.
package com.naef.jnlua;

public class LuaRuntimeException extends RuntimeException {
	public LuaRuntimeException(String message) {
		super(message);
	}

	public LuaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
