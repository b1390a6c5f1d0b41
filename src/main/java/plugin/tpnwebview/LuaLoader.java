/*
 * Registers a Lua library, named by the first Lua argument, whose four functions create, load,
 * move and remove a single JavaScript-enabled WebView added to the activity's content view. Each
 * function reads its Lua arguments on the calling thread and then posts the view work to the UI
 * thread, so the webView field is only read or written there. Loading, resizing and removing need
 * an earlier newWebView, because until then webView is null. A Lua reference is saved when a view
 * is created and released when it is removed.
 */
package plugin.tpnwebview;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
	private WebView webView = null;
	private final LuaReference listener = new LuaReference();

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new JF("newWebView", new JavaFunction() {
					public int invoke(LuaState L) {
						return newWebView(L);
					}
				}),
				new JF("webViewLoadRequest", new JavaFunction() {
					public int invoke(LuaState L) {
						return webViewLoadRequest(L);
					}
				}),
				new JF("webViewRemoveSelf", new JavaFunction() {
					public int invoke(LuaState L) {
						return webViewRemoveSelf(L);
					}
				}),
				new JF("webViewSetBoundingBox", new JavaFunction() {
					public int invoke(LuaState L) {
						return webViewSetBoundingBox(L);
					}
				})
		};
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	private int newWebView(LuaState L) {
		listener.save(L);
		// x and y become floats for setX/setY, while width and height must be integers for the
		// layout params; checkNumber/checkInteger raise a Lua error on bad arguments before
		// anything is posted.
		final float x = (float) L.checkNumber(1);
		final float y = (float) L.checkNumber(2);
		final int width = L.checkInteger(3);
		final int height = L.checkInteger(4);
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calling newWebView again replaces the old view: it is detached and destroyed
				// first, so at most one WebView stays attached.
				if (webView != null) {
					TPNEnvironment.getActivity().getContentView().removeView(webView);
					webView.destroy();
				}
				webView = new WebView(TPNEnvironment.getActivity());
				webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
				webView.setX(x);
				webView.setY(y);
				webView.getSettings().setJavaScriptEnabled(true);
				TPNEnvironment.getActivity().getContentView().addView(webView);
			}
		});
		return 1;
	}

	private int webViewLoadRequest(LuaState L) {
		final String url = L.checkString(1);
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs after any earlier posted newWebView, because runnables posted to the UI
				// thread run in order.
				webView.loadUrl(url);
			}
		});
		return 1;
	}

	private int webViewRemoveSelf(LuaState L) {
		listener.release(L);
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TPNEnvironment.getActivity().getContentView().removeView(webView);
				webView.destroy();
				// Clearing the field lets the next newWebView skip removing a view that is already
				// gone.
				webView = null;
			}
		});
		return 1;
	}

	private int webViewSetBoundingBox(LuaState L) {
		final float x = (float) L.checkNumber(1);
		final float y = (float) L.checkNumber(2);
		final int width = L.checkInteger(3);
		final int height = L.checkInteger(4);
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Size is changed by installing fresh layout params, and position is changed
				// through setX/setY, matching how newWebView placed the view.
				webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
				webView.setX(x);
				webView.setY(y);
			}
		});
		return 1;
	}
}
