/*
 * Drives NetUtil's callback and blocking requests and MyUtility.normalRequest through a JDK
 * HttpServer bound to a free loopback port. Its single handler replies with a JSON object holding
 * the request's method, raw query and body. Path /gzip sends that reply gzip-compressed with a
 * Content-Encoding header, and /fail sends it with status 500, so one handler covers parsing,
 * decompression and error paths. Asynchronous answers land in the shared results list, and await
 * takes them oldest first, so each request must be awaited before the next is checked. The server
 * is created fresh before each test and stopped after it.
 */
package com.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.game.GameHost;
import com.miratra.MyUtility;
import com.miratra.RequestListener;
import com.sdk.utils.http.BaseParser;
import com.sdk.utils.http.NetUtil;
import com.sdk.utils.http.RequestModel;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NetUtil and MyUtility.normalRequest against a loopback server that echoes what it got. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

	private HttpServer server;
	private String base;
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back later for base; a backlog of
		// 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			HashMap<String, String> echo = new HashMap<String, String>();
			echo.put("method", exchange.getRequestMethod());
			// getRawQuery gives null when the URL has no query, and String.valueOf turns that into
			// the text null so the map always holds a string. A raw query keeps its encoding, so
			// "a b" shows up as a+b.
			echo.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
			echo.put("body", body);
			byte[] out = new JSONObject(echo).toString().getBytes(StandardCharsets.UTF_8);
			if (path.equals("/gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write(out);
				}
				out = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// The length is taken from the bytes actually sent, after compression. A 500 reply
			// still carries the echo body, so the error tests show that the status alone turns a
			// reply into an error.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds a request whose params mix a value that needs URL encoding ("a b" becomes a+b) and a
	 * non-string value (3 becomes level=3). Its parser turns the reply text into the JSONObject
	 * that success callbacks receive.
	 */
	private RequestModel model(String path) {
		RequestModel model = new RequestModel();
		model.requestUrl = base + path;
		model.params = new HashMap<String, Object>();
		model.params.put("name", "a b");
		model.params.put("level", 3);
		model.baseParser = new BaseParser<JSONObject>() {
			@Override
			public JSONObject parseJSON(String text) throws org.json.JSONException {
				return new JSONObject(text);
			}
		};
		return model;
	}

	private NetUtil.DataCallback<Object> callback() {
		return new NetUtil.DataCallback<Object>() {
			@Override
			public void callbackSuccess(Object object) {
				// Stores the parsed object only when the callback runs on the main Looper, and a
				// marker string otherwise, so a delivery on a worker thread shows up as a
				// ClassCastException at the (JSONObject) casts.
				results.add(Looper.myLooper() == Looper.getMainLooper() ? object : "not on main");
			}

			@Override
			public void callbackError(String msg) {
				results.add(msg);
			}
		};
	}

	private Object await() throws Exception {
		// Waits up to 5000 ms for any result; if none arrives, remove(0) on the empty list throws
		// and the test fails.
		GameHost.await(5000, () -> !results.isEmpty());
		return results.remove(0);
	}

	@Test
	public void formPostIsParsedAndReturnedOnTheMainLooper() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NetUtil.getDataFromServer(context, model("/api"), callback());
		JSONObject answer = (JSONObject) await();
		assertEquals("POST", answer.getString("method"));
		assertTrue(answer.getString("body"), answer.getString("body").contains("name=a+b") && answer.getString("body").contains("level=3"));

		// A 500 reply reaches callbackError with the generic failure text instead of a parsed
		// body.
		NetUtil.getDataFromServer(model("/fail"), callback());
		assertEquals("请求出错或网络不佳", await());
		RequestModel empty = model("/api");
		empty.params.clear();
		// With no params at all, the request is also reported through callbackError with the same
		// text.
		NetUtil.getDataFromServer(empty, callback());
		assertEquals("请求出错或网络不佳", await());
		// Clearing the shadow's active network makes the Context overload report the no-network
		// message instead of the generic failure.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NetUtil.getDataFromServer(context, model("/api"), callback());
		assertEquals("当前网络不可用，请先连接Internet！", await());
	}

	@Test
	public void getSendsTheParamsAsAQuery() throws Exception {
		// NetUtil.get blocks and returns the parser's result directly, sending params as the query
		// string rather than as a body.
		JSONObject answer = (JSONObject) NetUtil.get(model("/api"));
		assertEquals("GET", answer.getString("method"));
		assertTrue(answer.getString("query").contains("name=a+b"));
		// An empty map leaves the URL unchanged, with no trailing question mark, while a null map
		// gives null rather than the URL.
		assertEquals(base + "/p", NetUtil.paramsGet(new HashMap<String, Object>(), base + "/p"));
		assertNull(NetUtil.paramsGet(null, base));
		// One name-value pair is made per param entry, so name and level give 2.
		assertEquals(2, NetUtil.buildNameValuePair(model("/").params).size());
	}

	@Test
	public void normalRequestGetPostDeleteGzipAndErrors() throws Exception {
		RequestListener listener = new RequestListener() {
			@Override
			public void onComplete(String response) {
				results.add(response);
			}

			@Override
			public void onError(Exception e) {
				results.add(e);
			}
		};
		// The arguments are the URL, an already encoded parameter string, the method, a timeout
		// and the listener; for GET the string is appended as the query exactly as given.
		MyUtility.normalRequest(base + "/get", "a=1&b=2", "GET", 5, listener);
		assertEquals("a=1&b=2", new JSONObject((String) await()).getString("query"));
		// For POST the same string travels unchanged as the body.
		MyUtility.normalRequest(base + "/post", "a=1", "POST", 5, listener);
		JSONObject post = new JSONObject((String) await());
		assertEquals("POST", post.getString("method"));
		assertEquals("a=1", post.getString("body"));
		MyUtility.normalRequest(base + "/del", "", "DELETE", 5, listener);
		assertEquals("DELETE", new JSONObject((String) await()).getString("method"));
		// The reply arrives compressed, so getting the plain JSON back shows that normalRequest
		// decompresses gzip.
		MyUtility.normalRequest(base + "/gzip", "z=9", "GET", 5, listener);
		assertEquals("z=9", new JSONObject((String) await()).getString("query"));
		MyUtility.normalRequest(base + "/fail", "", "GET", 5, listener);
		// A 500 status goes to onError with an exception whose message is "Error code:" followed
		// by the status.
		assertEquals("Error code:500", ((Exception) await()).getMessage());
	}
}
