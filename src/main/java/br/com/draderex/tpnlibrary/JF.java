/*
 * Pairs a name with a JavaFunction, so anonymous functions can go to LuaState.register, which
 * takes NamedJavaFunction; invoke forwards unchanged.
 */
package br.com.draderex.tpnlibrary;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class JF implements NamedJavaFunction {
	private final String name;
	private final JavaFunction function;

	public JF(String name, JavaFunction function) {
		this.name = name;
		this.function = function;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int invoke(LuaState L) {
		return function.invoke(L);
	}
}
