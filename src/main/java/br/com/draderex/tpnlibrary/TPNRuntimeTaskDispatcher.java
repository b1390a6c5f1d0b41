/*
 * Accepts runtime tasks for later execution against the Lua state.
 */
package br.com.draderex.tpnlibrary;

public interface TPNRuntimeTaskDispatcher {
	void send(TPNRuntimeTask task);
}
