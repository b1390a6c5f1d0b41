package br.com.draderex.tpnads;

import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

/**
 * Gives Lua the functions of one kind of ad, and sends that kind's events.
 */
public abstract class TPNAdWrapper {
	protected final TPNAdNetwork network;

	protected TPNAdWrapper(TPNAdNetwork network) {
		this.network = network;
	}

	/**
	 * Appends this kind's named functions to the module being registered.
	 */
	protected abstract void addFunctions(List<NamedJavaFunction> functions);
}
