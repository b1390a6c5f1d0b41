/*
 * Runs the game inside the inherited GameActivity and connects it to the TPN plugin layer and to
 * Crashlytics crash reporting. Tasks sent through TPNEnvironment are queued in pendingTasks under
 * that list's lock. They run only when Lua code calls the global _flushNativeCallbacks, which
 * createLuaState installs. Each lifecycle, activity-result and permission callback calls the
 * superclass first and then forwards to TPNEnvironment's listeners. A screen-off receiver pauses
 * the native side directly, and onResume resumes it only in that case.
 */
package br.com.draderex.love;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;
import br.com.draderex.tpnlibrary.TPNRuntimeTaskDispatcher;

import com.crashlytics.android.Crashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.love2d.android.GameActivity;

public class LoveActivity extends GameActivity {

	/**
	 * Shared by the dispatcher, which may add from other threads, and by the Lua flush function;
	 * both lock on the list itself.
	 */
	private final ArrayList<TPNRuntimeTask> pendingTasks = new ArrayList<TPNRuntimeTask>();
	private BroadcastReceiver receiver;
	private boolean hadPause = false;
	/**
	 * Set only when the screen-off receiver called nativePause, so onResume pairs it with one
	 * nativeResume.
	 */
	private boolean calledNativePause = false;

	@Override
	protected void logException(UnsatisfiedLinkError e) {
		Crashlytics.logException(e);
	}

	public LuaState createLuaState() {
		final LuaState L = new LuaState();
		L.openLibs(); // Open all default libraries.

		L.getGlobal("package");
		L.getField(-1, "loaders");
		L.pushJavaFunction(JavaLuaPluginLoader.getInstance());
		// The function sits above the loaders table, hence -2; with n entries already in loaders
		// it is stored at n + 1, so require tries it after the existing loaders.
		L.rawSet(-2, L.length(-2) + 1);
		// Pops the loaders and package tables, leaving the stack as it was.
		L.pop(2);

		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				// Runs the queued tasks against whichever Lua state makes the call, holding the
				// lock so other threads cannot add tasks during the run.
				synchronized (pendingTasks) {
					if (!pendingTasks.isEmpty()) {
						// Expose the calling Lua state as a runtime for the queued tasks.
						TPNRuntime runtime = new TPNRuntime() {
							@Override
							public LuaState getLuaState() {
								return L;
							}
						};

						for (TPNRuntimeTask task : pendingTasks) {
							try {
								task.executeUsing(runtime);
							} catch (LuaRuntimeException e) {
								Crashlytics.logException(new HybridLuaRuntimeException(e));
							} catch (Exception e) {
								Crashlytics.logException(e);
							}
						}

						pendingTasks.clear();
					}
				}

				// Returns no values to Lua.
				return 0;
			}
		});
		L.setGlobal("_flushNativeCallbacks");

		return L;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crash reporting is set up first so that failures later in onCreate can be logged.
		Fabric fabric = new Fabric.Builder(this)
				.kits(new Crashlytics())
				.build();
		Fabric.with(fabric);

		// The orientation comes from an integer resource and is applied only when it differs from
		// the current request.
		int requestedOrientation = getResources().getInteger(R.integer.screen_orientation);
		int realRequestedOrientation = this.getRequestedOrientation();

		if (realRequestedOrientation != requestedOrientation) {
			this.setRequestedOrientation(requestedOrientation);
		}

		// User landscape is not available before API 18, fall back to plain landscape.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The activity and dispatcher are installed before super.onCreate, so getActivity and
		// dispatchTask already work during it and in the notifications that follow.
		TPNEnvironment.setCurrentActivity(this);
		TPNEnvironment.setRuntimeTaskDispatcher(new TPNRuntimeTaskDispatcher() {
			@Override
			public void send(TPNRuntimeTask task) {
				synchronized (pendingTasks) {
					pendingTasks.add(task);
				}
			}
		});

		super.onCreate(savedInstanceState);
		TPNEnvironment.notifyOnCreate();

		// This is queued, not run now: the applicationStart event reaches Runtime.dispatchEvent on
		// the first _flushNativeCallbacks call.
		TPNEnvironment.dispatchTask(LuaTools.createRuntimeEventDispatchTask(createSystemEvent("applicationStart")));

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					// Records that the pause came from here so that onResume can undo it.
					calledNativePause = true;
					nativePause();
				}
			}
		};

		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, screenStateFilter);
	}

	private Map<Object, Object> createSystemEvent(String type) {
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("name", "system");
		map.put("type", type);
		return map;
	}

	@Override
	protected void onStart() {
		super.onStart();
		TPNEnvironment.notifyOnStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		TPNEnvironment.notifyOnPause();

	    hadPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();		
		TPNEnvironment.notifyOnResume();

		// The native resume runs only to match a screen-off pause; both flags are reset on every
		// resume.
		if (calledNativePause) {
			nativeResume();
		}

		calledNativePause = false;
		hadPause = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		TPNEnvironment.notifyOnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TPNEnvironment.notifyOnDestroy();
		TPNEnvironment.setCurrentActivity(null);
		// Balances the registerReceiver call made in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TPNEnvironment.notifyActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The immersive sticky flag needs API 19, and the flags are applied again each time the
		// window regains focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
			int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;

			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		TPNEnvironment.notifyPermissionResult(requestCode, permissions, grantResults);
	}
}
