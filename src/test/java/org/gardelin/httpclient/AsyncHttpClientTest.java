/*
 * Exercises AsyncHttpClient end to end against a loopback TestServer, which echoes the method,
 * URI, body and Cookie header so each assertion can read back what the client sent. JUnit builds a
 * new instance for each test, so the constructor starts a fresh server on a free port and stop()
 * shuts it down afterwards. Every wait is capped at ten seconds, so a hung request fails the test
 * instead of blocking it.
 */
package org.gardelin.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AsyncHttpClientTest {

	private final HttpServer server;
	private final String url;

	public AsyncHttpClientTest() throws Exception {
		server = TestServer.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of zero closes the server at once rather than waiting for open exchanges.
		server.stop(0);
	}

	private static String body(final AsyncHttpClient client, final String uri) throws Exception {
		// Passes no callback and reads the whole entity as a string, so callers can compare the
		// echoed line directly.
		return EntityUtils.toString(client.execute(new HttpGet(uri), null).get(10, TimeUnit.SECONDS).getEntity());
	}

	@Test
	public void answersComeThroughFutureAndCallbackAndFailuresThroughFailed() throws Exception {
		try (AsyncHttpClient client = AsyncHttpClient.newInstance()) {
			final TestServer.Callback callback = new TestServer.Callback();
			final Future<HttpResponse> get = client.execute(new HttpGet(url + "/a"), callback);
			// The double space is the empty body, and null is the Cookie header, which is absent
			// on this first request.
			assertEquals("GET /a  null", EntityUtils.toString(get.get(10, TimeUnit.SECONDS).getEntity()));
			// The future and the callback must hand over the very same response object.
			assertSame(get.get(), callback.get(10, TimeUnit.SECONDS));

			final HttpPost post = new HttpPost(url + "/b");
			post.setEntity(new StringEntity("hello"));
			final HttpResponse posted = client.execute(post, null).get(10, TimeUnit.SECONDS);
			// Only the prefix is checked because the cookie field may carry id=42 from the earlier
			// answer.
			assertTrue(EntityUtils.toString(posted.getEntity()).startsWith("POST /b hello "));

			final int closedPort;
			// Binding port 0 and then closing the socket yields a port with nothing listening, so
			// the connection is refused and failed() runs.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			final TestServer.Callback failed = new TestServer.Callback();
			client.execute(new HttpGet("http://127.0.0.1:" + closedPort + "/"), failed);
			assertTrue(failed.get(10, TimeUnit.SECONDS) instanceof Exception);
		}
	}

	@Test
	public void proxyCarriesRequestsAndBlankHostGoesDirect() throws Exception {
		try (AsyncHttpClient client = AsyncHttpClient.newInstance("127.0.0.1", server.getAddress().getPort())) {
			// A .invalid host never resolves, so this succeeds only if the request goes to the
			// proxy, which echoes the absolute URI.
			assertEquals("GET http://target.invalid/x  null", body(client, "http://target.invalid/x"));
		}
		// A blank proxy host must be ignored; port 1 would fail if it were used.
		try (AsyncHttpClient client = AsyncHttpClient.newInstance(" ", 1)) {
			assertEquals("GET /x  null", body(client, url + "/x"));
		}
	}

	@Test
	public void localContextSharesCookiesAndCredentialsWithTheClient() throws Exception {
		try (AsyncHttpClient client = AsyncHttpClient.newInstance()) {
			body(client, url + "/a");
			// The Set-Cookie from the first answer lands in the context's store and is sent back
			// on the second request.
			assertEquals("42", client.getLocalContext().getCookieStore().getCookies().get(0).getValue());
			assertEquals("GET /a  id=42", body(client, url + "/a"));

			// /auth answers 401 with a Digest challenge until the client retries with these
			// credentials, and the cookie still travels with that retry.
			client.getLocalContext().getCredentialsProvider().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials("user", "secret"));
			assertEquals("GET /auth  id=42", body(client, url + "/auth"));
		}
	}

	@Test
	public void httpsTrustsTheCertificateAndChecksTheHostName() throws Exception {
		final char[] password = "changeit".toCharArray();
		// The server's key comes from the same store the JVM trusts, with changeit as both the
		// store and the key password.
		final SSLContext sslContext = SSLContexts.custom()
				.loadKeyMaterial(new File(System.getProperty("javax.net.ssl.trustStore")), password, password).build();
		final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		TestServer.start(https);
		try (AsyncHttpClient client = AsyncHttpClient.newInstance()) {
			final int port = https.getAddress().getPort();
			assertEquals("GET /s  null", body(client, "https://localhost:" + port + "/s"));
			final TestServer.Callback callback = new TestServer.Callback();
			client.execute(new HttpGet("https://127.0.0.1:" + port + "/s"), callback);
			assertTrue(callback.get(10, TimeUnit.SECONDS) instanceof SSLException);
		} finally {
			// The extra HTTPS server is stopped here because @After only stops the plain one.
			https.stop(0);
		}
	}
}
