/*
 * Tests the place manager's server HTTP transactor against an HttpServer that each test starts on
 * a free loopback port. The handler appends one line per request to hits and mints a new numbered
 * token on every /oauth2/token call. It serves a one-entry category table at /categories, always
 * answers 401 for /never, and answers 401 for /once only when the bearer is tok1. Each test builds
 * a manager aimed at that server, sends GETs through request(), and compares hits with the exact
 * sequence of token fetches and calls expected.
 */
package com.lge.ia.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.ia.place.factory.PlaceManagerFactory;
import com.lge.ia.place.factory.PlaceManagerType;
import com.lge.ia.place.factory.PlaceRecognizerType;
import com.lge.ia.place.type.Place;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Server requests, the ARO token and its categories, against a server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
	/**
	 * The hit line for one token fetch: for the token path the handler records the form body
	 * instead of the Authorization header.
	 */
	private static final String TOKEN = "POST /oauth2/token grant_type=client_credentials&client_id=com.lge.ia.place";
	private HttpServer server;
	private String url;
	private int port;
	/** What the server received: method, path with query, then the form body or the Authorization header. */
	private final List<String> hits = new CopyOnWriteArrayList<String>();
	/**
	 * Counts token fetches so that each one returns a distinct token (tok1, tok2, ...), which
	 * shows in hits which token a later request carried.
	 */
	private final AtomicInteger tokens = new AtomicInteger();
	/**
	 * Keyed by request id and concurrent, so the listener can store answers from whichever thread
	 * it runs on while request() polls.
	 */
	private final Map<Integer, String> answers = new ConcurrentHashMap<Integer, String>();

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().toString();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// When there is no Authorization header the concatenation writes "null", which the CIC
			// test expects.
			hits.add(ex.getRequestMethod() + " " + path + " " + (path.equals("/oauth2/token") ? body : auth));
			int status = 200;
			String answer = "ok";
			if (path.equals("/oauth2/token")) {
				answer = "{\"access_token\":\"tok" + tokens.incrementAndGet() + "\"}";
			} else if (path.equals("/categories")) {
				answer = "[{\"id\":\"c1\",\"name\":\"Cafe\"}]";
			} else if (path.equals("/never") || path.equals("/once") && "Bearer tok1".equals(auth)) {
				status = 401;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not the character count.
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// The real port is read back after start, since port 0 was requested.
		port = server.getAddress().getPort();
		url = "http://127.0.0.1:" + port;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void aroRequestCarriesBearerTokenFetchedOnceWithServerHostAndScheme() {
		PlaceManager manager = create(PlaceRecognizerType.MADEBY_ARO, url);
		// The request names another host and https but the same port, yet the server gets it, so
		// the transactor sends it to the configured server's host and scheme, keeping path and
		// query.
		assertEquals("200 error=false", request(manager, "https://elsewhere.invalid:" + port + "/a/b?c=d"));
		assertEquals("200 error=false", request(manager, "https://elsewhere.invalid:" + port + "/e"));
		// One token fetch serves both requests: the token is cached and reused.
		assertEquals(Arrays.asList(TOKEN, "GET /a/b?c=d Bearer tok1", "GET /e Bearer tok1"), hits);
	}

	@Test
	public void unauthorizedRefreshesTokenAndRetriesOnlyOnce() {
		PlaceManager manager = create(PlaceRecognizerType.MADEBY_ARO, url);
		// tok1 gets 401, a new token tok2 is fetched, and the retry gets 200.
		assertEquals("200 error=false", request(manager, url + "/once"));
		// tok2 gets 401, tok3 is fetched, and the retry also gets 401; there is no third try, and
		// the 401 is delivered as a response with error=false.
		assertEquals("401 error=false", request(manager, url + "/never"));
		assertEquals(Arrays.asList(TOKEN, "GET /once Bearer tok1", TOKEN, "GET /once Bearer tok2",
				"GET /never Bearer tok2", TOKEN, "GET /never Bearer tok3"), hits);
	}

	@Test
	public void cicRequestSendsNoTokenAndFailedRequestReportsError() throws Exception {
		PlaceManager manager = create(PlaceRecognizerType.MADEBY_CIC, url);
		assertEquals("200 error=false", request(manager, url + "/a"));
		assertEquals(Arrays.asList("GET /a null"), hits);
		// A port with no listener makes the connection fail: the listener gets a null response and
		// error=true.
		assertEquals("null error=true", request(manager, closedURL() + "/a"));
	}

	@Test
	public void favouriteCategoriesConvertedThroughServerTableLoadedOnce() throws Exception {
		PlaceManager manager = create(PlaceRecognizerType.MADEBY_ARO, url);
		// c1 is in the server's table and becomes "Cafe"; zz is not in it and is kept as it is.
		Place cafe = place("cafe", "c1", "zz");
		Place shop = place("shop", "c1");
		assertTrue(manager.registerFavoritePlace(cafe).isSuccess());
		assertTrue(manager.registerFavoritePlace(shop).isSuccess());
		assertEquals("[Cafe, zz] [Cafe]", cafe.getCategories() + " " + shop.getCategories());
		// Two registrations but a single categories fetch, so the table is loaded once per
		// manager.
		assertEquals(Arrays.asList(TOKEN, "GET /categories Bearer tok1"), hits);

		Place away = place("away", "c1");
		// With the server unreachable the table cannot load, so the category stays "c1", and
		// registration still succeeds.
		assertTrue(create(PlaceRecognizerType.MADEBY_ARO, closedURL()).registerFavoritePlace(away).isSuccess());
		assertEquals(Arrays.asList("c1"), away.getCategories());
	}

	/**
	 * The last argument gives the manager its own data folder name.
	 */
	private PlaceManager create(PlaceRecognizerType type, String serverURL) {
		return PlaceManagerFactory.create(TestDevice.context(), PlaceManagerType.ANDROID_ORIENTED, type,
				new TestDevice.Events(), serverURL, "servertest");
	}

	/** Sends a GET through the manager's transactor; answers "status error=flag" as its listener got it. */
	private String request(PlaceManager manager, String uri) {
		int id = manager.getFacilities().getServerHttpTransactor().request(new HttpGet(uri), 1000,
				(requestId, response, isError) -> answers.put(requestId,
						(response == null ? "null" : "" + response.getStatusLine().getStatusCode()) + " error=" + isError));
		// Blocks until the listener has stored an answer under this request's id.
		TestDevice.await("answer to request " + id, () -> answers.containsKey(id));
		return answers.get(id);
	}

	private static Place place(String id, String... categories) {
		Place place = new Place(id, id, 37.5, 127.0);
		// The categories go into a mutable, thread-safe list.
		place.setCategories(new CopyOnWriteArrayList<String>(categories));
		return place;
	}

	private static String closedURL() throws Exception {
		// Binding port 0 reserves a free port; the try block closes the socket, leaving a URL
		// whose port has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}
}
