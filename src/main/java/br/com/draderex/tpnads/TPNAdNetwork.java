/*
 * Base of each ad plugin's module. When require calls it, the subclass adds its wrappers, the
 * network registers for activity lifecycle callbacks, and a module named after the required name
 * is registered holding init and every wrapper's functions. init stores the Lua listener and hands
 * the params table to the subclass as a Bundle. Wrappers call sendEvent, which builds an
 * adsRequest event and queues a task that later calls the listener with that event as a table.
 */
package br.com.draderex.tpnads;

import android.content.Intent;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the ad network plugins: registers init(listener, params) and its wrappers' functions,
 * and sends the "adsRequest" events to the listener.
 */
public abstract class TPNAdNetwork implements JavaFunction, TPNActivityListener {
	/**
	 * Filled by addWrappers at the start of invoke and read right after to gather Lua functions,
	 * so subclasses must add to it there.
	 */
	protected final ArrayList<TPNAdWrapper> wrappers = new ArrayList<TPNAdWrapper>();
	/**
	 * Stored by the Lua init call and read by each queued event task when it runs.
	 */
	private LuaValueProxy listener;

	protected abstract void init(Bundle params);

	protected abstract void addWrappers();

	@Override
	public int invoke(LuaState L) {
		addWrappers();
		// Registers this network for lifecycle callbacks; the empty bodies below do nothing unless
		// a subclass overrides them.
		TPNEnvironment.registerActivityListeners(this);

		ArrayList<NamedJavaFunction> functions = new ArrayList<NamedJavaFunction>();
		functions.add(new JF("init", new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				// getProxy keeps a reference to the Lua listener that outlives this call, so
				// events queued later can still call it.
				listener = L.getProxy(1);
				init(LuaTools.checkBundle(L, 2));
				return 0;
			}
		}));
		for (TPNAdWrapper wrapper : wrappers) {
			wrapper.addFunctions(functions);
		}

		// Registers the functions in a module named by require's first argument, such as
		// "plugin.tpnmopub"; the 1 returned is that module table.
		L.register(L.checkString(1), functions.toArray(new NamedJavaFunction[0]));
		return 1;
	}

	void sendEvent(String type, String phase, Object... extras) {
		final HashMap<Object, Object> event = new HashMap<Object, Object>();
		event.put("name", "adsRequest");
		event.put("type", type);
		event.put("phase", phase);
		// extras come as key, value pairs: ("isError", false, "zone", "menu") adds isError=false
		// and zone=menu; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			event.put(extras[i], extras[i + 1]);
		}

		// The listener is read when the task runs, not when the event is sent, so the event
		// reaches whatever init last stored.
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.pushJavaObject(listener);
				LuaTools.pushMapAsTable(L, event);
				L.call(1, 0);
			}
		});
	}

	protected void notifyBlockInterface() {
		sendEvent("interface", "blocked");
	}

	protected void notifyVideoStarted() {
		sendEvent("video", "started");
	}

	protected void notifyVideoEnded() {
		sendEvent("video", "ended");
	}

	/**
	 * These lifecycle callbacks do nothing here; a network that needs one overrides it.
	 */
	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
