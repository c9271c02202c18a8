package org.rallavan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Domain;
import org.rallavan.servlet.CompleteDomain;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

import stubs.CouchbaseServer;
import stubs.DomainSite;
import stubs.OpenIdProvider;
import stubs.PendingDomainFiler;

/** The jobs, through the server as SecurityServer starts it, against the stand-ins of stubs/. */
public class SecurityServerTest {
	static final String OP = "http://127.0.0.1:18090/";
	static HttpClient client;
	static Map<String, Object> parts;
	/**
	 * The response from creating domain localhost once at start-up, which the first test checks.
	 */
	static HttpResponse<String> created;

	@BeforeClass
	public static void start() throws Exception {
		// The JDK HTTP client refuses a Host header unless it is allowed here, and the tests need
		// one to name each domain.
		System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
		// Trusts the key store that the domain site serves with, so TLS connections to it on port
		// 18443 succeed.
		System.setProperty("javax.net.ssl.trustStore", "target/site.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// SecurityServer prefers this property over the settings file, so the server connects to
		// the Couchbase server started here.
		System.setProperty("couchbase", CouchbaseServer.start("rallavan", "password"));
		OpenIdProvider.start(18090);
		DomainSite.start(18443, "target/site.p12", "key-1");
		// p1 carries the site's key-1 and should create domain localhost for alice; p2 carries a
		// different key, and the first test expects it to be refused.
		PendingDomainFiler.file("rallavan", "localhost", "p1", OP + "alice", "key-1");
		PendingDomainFiler.file("rallavan", "localhost", "p2", OP + "mallory", "wrong key");
		Properties s = new Properties();
		s.load(new FileReader("../security.properties"));
		// These overrides fix the ports the tests connect to; prefixPort equals the domain site's
		// port.
		s.putAll(Map.of("httpPort", "18080", "wsPort", "18081", "prefixPort", "18443", "rallavanUri", "http://rallavan.localhost:18080"));
		parts = SecurityServer.start(s);
		// Waits at most 50 × 100 ms = 5 s for the websocket port to accept a connection, as the
		// websocket server starts on its own thread.
		for (int tries = 0; !listening(18081) && tries < 50; tries++)
			Thread.sleep(100);
		client = HttpClient.newHttpClient();
		created = send("rallavan.localhost", "GET", "/completeDomain?pending=p1", null, null);
	}

	static boolean listening(int port) {
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException ex) {
			return false;
		}
	}

	static HttpResponse<String> send(String host, String method, String path, String cookie, String form) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080" + path)).header("Host", host + ":18080");
		if (cookie != null)
			b.header("Cookie", "userid=" + cookie);
		if (form != null)
			b.header("Content-Type", "application/x-www-form-urlencoded");
		b.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> http(String method, String path, String cookie, String form) throws Exception {
		return send("rallavan.localhost", method, path, cookie, form);
	}

	static String cookie(HttpResponse<String> r) {
		Matcher m = Pattern.compile("userid=([^;]*)").matcher(r.headers().firstValue("Set-Cookie").orElse(""));
		return m.find() ? m.group(1) : null;
	}

	static String location(HttpResponse<String> r) {
		return r.headers().firstValue("Location").orElse(null);
	}

	/** Starts the session's login as the provider's user name, returning the callback the provider redirects to. */
	static String callback(String cookie, String name) throws Exception {
		HttpResponse<String> form = http("POST", "/login", cookie, "openid=" + OP + name);
		StringBuilder fields = new StringBuilder();
		// Scrapes each name/value pair of the form returned by /login, unescaping &amp; and
		// URL-encoding the value, so the pairs can be replayed to the provider's /op endpoint.
		Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.body());
		while (m.find())
			fields.append(m.group(1)).append('=').append(java.net.URLEncoder.encode(m.group(2).replace("&amp;", "&"), "UTF-8")).append('&');
		HttpResponse<String> op = client.send(HttpRequest.newBuilder(URI.create(OP + "op")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(), HttpResponse.BodyHandlers.ofString());
		// Removes the server's base URL from the provider's redirect, so the path can be sent
		// through http().
		return location(op).replace("http://rallavan.localhost:18080", "");
	}

	static HttpResponse<String> login(String cookie, String name) throws Exception {
		return http("GET", callback(cookie, name), cookie, null);
	}

	static String newSession() throws Exception {
		return cookie(http("GET", "/login", null, null));
	}

	@Test
	public void completeDomainChecksTheSiteKeyHostAndRequest() throws Exception {
		assertTrue(created.body(), created.body().contains("Domain localhost created for " + OP + "alice"));
		// p2's wrong key gives no domain; a request with no pending id and one from a host other
		// than rallavan.localhost give 400, and POST gives 405.
		assertTrue(send("rallavan.localhost", "GET", "/completeDomain?pending=p2", null, null).body().contains("was not created"));
		assertEquals(400, http("GET", "/completeDomain", null, null).statusCode());
		assertEquals(400, send("localhost", "GET", "/completeDomain?pending=p1", null, null).statusCode());
		assertEquals(405, http("POST", "/completeDomain?pending=p1", null, "").statusCode());
	}

	@Test
	public void newUserLogsInThroughTheProviderAndRegisters() throws Exception {
		HttpResponse<String> page = http("GET", "/login", null, null);
		assertTrue(page.body().contains("name=\"openid\""));
		String c = cookie(page);
		// An unknown credential (bob) goes from loginComplete to register, through New User to the
		// profile form, and back to loginComplete once a profile name is posted.
		assertEquals("http://rallavan.localhost:18080/loginComplete", location(login(c, "bob")));
		assertEquals("http://rallavan.localhost:18080/register", location(http("GET", "/loginComplete", c, null)));
		assertTrue(http("GET", "/register", c, null).body().contains("New User"));
		assertEquals("http://rallavan.localhost:18080/newUserProfile", location(http("POST", "/register", c, "operation=New+User")));
		assertTrue(http("GET", "/newUserProfile", c, null).body().contains("profilename"));
		assertEquals("http://rallavan.localhost:18080/loginComplete", location(http("POST", "/newUserProfile", c, "profilename=Bob")));
		HttpResponse<String> done = http("GET", "/loginComplete", c, null);
		// Once registered, loginComplete hands back the cookie value as X-Rallavan-Token and shows
		// the X-Rallavan-Secret in its body.
		assertEquals(c, done.headers().firstValue("X-Rallavan-Token").get());
		assertTrue(done.body().contains(done.headers().firstValue("X-Rallavan-Secret").get()));
		// Posting a profile again for the now-known session gives 409, and /login sends that
		// session straight to loginComplete.
		assertEquals(409, http("POST", "/newUserProfile", c, "profilename=Again").statusCode());
		assertEquals("http://rallavan.localhost:18080/loginComplete", location(http("GET", "/login", c, null)));
	}

	@Test
	public void loginErrorPaths() throws Exception {
		String c = newSession();
		HttpResponse<String> none = http("POST", "/login", c, "");
		assertEquals(401, none.statusCode());
		// POST /login without an openid gives 401 with exactly this body, and an unsupported
		// method gives 405.
		assertEquals("no openid provided", none.body());
		assertEquals(405, http("DELETE", "/login", c, null).statusCode());
		// A changed provider signature in the callback makes the login fail with 403.
		assertEquals(403, http("GET", callback(c, "eve").replace("openid.sig=", "openid.sig=forged"), c, null).statusCode());
	}

	@Test
	public void theDomainOwnerIsKnownAndCanAddALogin() throws Exception {
		String old = newSession();
		login(old, "carol");
		// carol's unknown credential chooses Additional Login, which redirects to a path naming
		// the old session.
		assertEquals("http://rallavan.localhost:18080/additionalLogin/" + old, location(http("POST", "/register", old, "operation=Additional+Login")));
		HttpResponse<String> spawn = http("GET", "/additionalLogin/" + old, old, null);
		String c = cookie(spawn);
		assertNotEquals(old, c);
		// Visiting that path issues a new, different session, and posting from it before it has
		// logged in gives 409.
		assertEquals(409, http("POST", "/additionalLogin/" + old, c, "").statusCode());
		login(c, "alice");
		assertEquals(200, http("GET", "/loginComplete", c, null).statusCode());
		// After the new session logs in as alice, posting redirects to loginComplete, and a fresh
		// carol login then completes with 200 instead of going to /register.
		assertEquals("http://rallavan.localhost:18080/loginComplete", location(http("POST", "/additionalLogin/" + old, c, "")));
		String again = newSession();
		login(again, "carol");
		assertEquals(200, http("GET", "/loginComplete", again, null).statusCode());
	}

	@Test
	public void logoutClearsTheCookieAndDeletesTheToken() throws Exception {
		String c = newSession();
		HttpResponse<String> out = http("GET", "/logout", c, null);
		// Logout sends a clearing cookie, and /login then answers the old value with a new,
		// different cookie.
		assertTrue(out.headers().firstValue("Set-Cookie").get().contains("Max-Age=0"));
		String next = cookie(http("GET", "/login", c, null));
		assertNotNull(next);
		assertNotEquals(c, next);
	}

	@Test
	public void domainsAndUsersAreMadeOnDemandInsideAUnit() throws Exception {
		// Builds the processor directly from the shared parts and calls createDomainOnDemand and
		// createUserInDomain inside a unit whose UOWHost trait names other.test, outside any HTTP
		// request.
		CompleteDomain cd = (CompleteDomain) RequestHost.construct(CompleteDomain.class, parts);
		UnitOfWork uow = ((TxManager) parts.get("txmanager")).newUnit();
		uow.trait(UOWHost.class, new UOWHost("other.test"));
		Relation r = uow.relation(cd);
		Domain d = cd.createDomainOnDemand(uow, r, "other.test", "dave");
		cd.createUserInDomain(uow, r, d, "erin");
		uow.enact();
		uow.waitForResult();
		// The new domain then answers /login, and erin's cross-domain credential record carries an
		// identity.
		assertEquals(200, send("rallavan.other.test", "GET", "/login", null, null).statusCode());
		Credential erin = (Credential) ((TxManager) parts.get("txmanager")).newUnit().relation(cd).read("security/cross.domain/credential/erin");
		assertNotNull(erin.identity());
	}

	@Test
	public void unknownDomainsAndMethodsAreRefused() throws Exception {
		assertEquals(400, send("rallavan.nowhere.test", "GET", "/login", null, null).statusCode());
		assertEquals(405, http("PUT", "/register", newSession(), "").statusCode());
	}

	static class Client extends WebSocketClient {
		final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

		Client(String host, String token, String secret) {
			super(URI.create("ws://127.0.0.1:18081/"), Map.of("Host", host + ":18081", "X-Rallavan-Token", token, "X-Rallavan-Secret", secret));
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			events.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			// A close becomes the event "closed <reason>", so tests can assert on the reason the
			// server sent.
			events.add("closed " + reason);
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	static String event(String host, String token, String secret, String message) throws Exception {
		Client ws = new Client(host, token, secret);
		// Blocks until the handshake ends; the message is sent only if the server kept the
		// connection open.
		ws.connectBlocking();
		if (ws.isOpen())
			ws.send(message);
		// Returns the first event within 10 seconds, either the dispatched message or a close, or
		// null if none arrives.
		return ws.events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void aLoggedInSessionOpensAWebsocketAndItsMessagesAreDispatched() throws Exception {
		String c = newSession();
		login(c, "alice");
		HttpResponse<String> done = http("GET", "/loginComplete", c, null);
		String secret = done.headers().firstValue("X-Rallavan-Secret").get();
		// A valid token and secret get the message sent back; a wrong secret or an unknown token
		// closes with that reason, and an unknown domain closes as well.
		assertEquals("hello", event("wsapi.rallavan.localhost", c, secret, "hello"));
		assertEquals("closed invalid secret", event("wsapi.rallavan.localhost", c, "wrong", "hello"));
		assertEquals("closed invalid token", event("wsapi.rallavan.localhost", "unknown.localhost", secret, "hello"));
		assertTrue(event("wsapi.rallavan.nowhere.test", c, secret, "hello").startsWith("closed"));
	}
}
