/*
 * Tests the networking and web view Lua plugins against a JDK HttpServer on a loopback port the
 * system picks. The handler replies with the method, the X-Game header, the request body and any
 * Authorization header, and it answers some paths differently. /missing gives 404, and /moved and
 * /away give 307 redirects, relative and to the host name localhost. /big gives a 100000-byte
 * body, and /slow waits three seconds. ended starts a request in Lua and waits for its final
 * event, so each test reads that event's name, status, error flag and body.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import br.com.draderex.love.LuaGame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkingAndWebViewTest {
	private final HttpServer server;
	private final String url;
	private final LuaGame game = new LuaGame();

	public NetworkingAndWebViewTest() throws IOException {
		// Port 0 asks the system for a free port; the real one is read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				for (int b = in.read(); b >= 0; b = in.read()) {
					body.write(b);
				}
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				// For a GET with X-Game dentist and no body this is "GET dentist " with a trailing
				// space, 12 bytes, which is the Content-length checked in getSendsItsHeaders. A
				// missing X-Game prints as null.
				byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + body + (auth == null ? "" : " " + auth)).getBytes();
				int status = path.equals("/missing") ? 404 : 200;
				if (path.equals("/moved")) {
					exchange.getResponseHeaders().add("Location", "/echo");
					// 307 asks the client to repeat the same method and body at the new location,
					// which the POST redirect test depends on.
					status = 307;
				} else if (path.equals("/away")) {
					exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/echo");
					status = 307;
				} else if (path.equals("/big")) {
					reply = new byte[100000];
				} else if (path.equals("/slow")) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						// When interrupted during the delay, the handler returns without sending
						// any response.
						return;
					}
				}
				exchange.sendResponseHeaders(status, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The listener appends every event it receives to got, in arrival order.
		game.lua("net = require 'plugin.tpnnetworking' got = {} function listener(e) got[#got + 1] = e end");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String ended(String request) throws InterruptedException {
		// got is reset so that the result reflects only this request.
		game.lua("got = {} " + request);
		game.until("#got > 0 and got[#got].phase == 'ended'");
		return game.eval("got[#got].name .. ' ' .. got[#got].status .. ' ' .. tostring(got[#got].isError) .. ' ' .. got[#got].response");
	}

	@Test
	public void getSendsItsHeaders() throws Exception {
		assertEquals("networkRequest 200 false GET dentist ",
				ended("net.request('" + url + "/echo', 'GET', listener, {headers = {['X-Game'] = 'dentist'}})"));
		// The reply carries its length under the header name Content-length. X-Game was only sent
		// with the request, so it is nil among the response headers.
		assertEquals("12 nil", game.eval("got[1].responseHeaders['Content-length'] .. ' ' .. tostring(got[1].responseHeaders['X-Game'])"));
	}

	@Test
	public void postSendsItsBodyAcrossARedirect() throws Exception {
		assertEquals("networkRequest 200 false POST null score=10", ended("net.request('" + url + "/moved', 'POST', listener, {body = 'score=10'})"));
		assertEquals("networkRequest 200 false POST null ", ended("net.request('" + url + "/echo', 'POST', listener)"));
		assertEquals("networkRequest 200 false PUT null score=11", ended("net.request('" + url + "/echo', 'PUT', listener, {body = 'score=11'})"));
	}

	@Test
	public void credentialsStayBehindWhenARedirectLeavesTheHost() throws Exception {
		// After the redirect to another host, the echo still shows X-Game and the body but no
		// Authorization header.
		assertEquals("networkRequest 200 false POST dentist x",
				ended("net.request('" + url + "/away', 'POST', listener, {body = 'x', headers = {['X-Game'] = 'dentist', Authorization = 'secret'}})"));
	}

	@Test
	public void downloadProgressComesBeforeTheEnd() throws Exception {
		ended("net.request('" + url + "/big', 'GET', listener, {progress = 'download'})");
		// The first event is a progress one, and the last progress before ended reports all 100000
		// bytes, both as transferred and as estimated.
		assertEquals("progress 100000 100000 ended", game.eval("got[1].phase .. ' ' .. got[#got - 1].bytesTransferred .. ' '"
				+ " .. got[#got - 1].bytesEstimated .. ' ' .. got[#got].phase"));
	}

	@Test
	public void errorStatusesAndRefusedConnectionsAreErrors() throws Exception {
		assertTrue(ended("net.request('" + url + "/missing', 'GET', listener)").startsWith("networkRequest 404 true"));
		// Binding and then closing a socket yields a port with nothing listening, so the
		// connection is refused. Status -1 and an empty response mark that failure.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		assertEquals("networkRequest -1 true ", ended("net.request('http://127.0.0.1:" + closed.getLocalPort() + "/', 'GET', listener)"));
	}

	@Test
	public void cancelStopsARunningRequest() throws Exception {
		long start = System.currentTimeMillis();
		// cancel takes the handle that request returns. The request must end as an error well
		// before the handler's three-second sleep is over.
		assertEquals("networkRequest -1 true ", ended("net.cancel(net.request('" + url + "/slow', 'GET', listener))"));
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void webViewIsPlacedLoadedMovedAndRemoved() {
		RelativeLayout content = game.activity.getContentView();
		int views = content.getChildCount();
		game.lua("web = require 'plugin.tpnwebview' web.newWebView(10, 20, 300, 200, function() end)"
				+ " web.webViewLoadRequest('" + url + "/echo')");
		// The web view is expected as the first child added after the views already present.
		WebView view = (WebView) content.getChildAt(views);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		// Position is read with getX and getY, which return floats, while the size comes from the
		// layout params.
		assertEquals("10.0 20.0 300 200", view.getX() + " " + view.getY() + " " + view.getLayoutParams().width + " " + view.getLayoutParams().height);
		assertEquals(url + "/echo", shadowOf(view).getLastLoadedUrl());

		game.lua("web.webViewSetBoundingBox(1, 2, 30, 40)");
		assertEquals("1.0 2.0 30 40", view.getX() + " " + view.getY() + " " + view.getLayoutParams().width + " " + view.getLayoutParams().height);
		game.lua("web.webViewRemoveSelf()");
		assertEquals(views, content.getChildCount());
	}
}
