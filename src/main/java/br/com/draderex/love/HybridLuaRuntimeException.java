package br.com.draderex.love;

import com.naef.jnlua.LuaRuntimeException;

/**
 * A Lua error raised by a queued native callback, as reported to Crashlytics.
 */
public class HybridLuaRuntimeException extends RuntimeException {
	public HybridLuaRuntimeException(LuaRuntimeException e) {
		super(e.getMessage(), e.getCause());
		// Keeps the Lua error's stack trace, so the report points at where it was raised rather
		// than here.
		setStackTrace(e.getStackTrace());
	}
}
