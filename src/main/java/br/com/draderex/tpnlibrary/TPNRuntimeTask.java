/*
 * A unit of work run against a runtime's Lua state.
 */
package br.com.draderex.tpnlibrary;

public interface TPNRuntimeTask {
	void executeUsing(TPNRuntime runtime);
}
