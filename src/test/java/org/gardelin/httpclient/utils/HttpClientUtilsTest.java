/*
 * Checks the shared clients and the route planner of HttpClientUtils against a loopback
 * TestServer, which is started for each test and stopped after it. The shared-client tests show
 * that the first call fixes the instance, so later calls with or without proxy arguments return
 * the same object. The route-planner test reads the chosen proxy from a route to a host that
 * cannot resolve.
 */
package org.gardelin.httpclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.gardelin.httpclient.TestServer;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientUtilsTest {

	private final HttpServer server;
	private final int port;

	public HttpClientUtilsTest() throws Exception {
		server = TestServer.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void sharedClientGoesThroughTheProxyAndKeepsCookies() throws Exception {
		final CloseableHttpClient client = HttpClientUtils.instance("127.0.0.1", port);
		// The no-argument call must return the object already built with the proxy settings above.
		assertSame(client, HttpClientUtils.instance());
		final HttpGet get = new HttpGet("http://target.invalid/x");
		// target.invalid can't resolve, so this answer proves the proxy was used; the second call
		// carries the cookie that the first response set.
		assertEquals("GET http://target.invalid/x  null", client.execute(get, r -> EntityUtils.toString(r.getEntity())));
		assertEquals("GET http://target.invalid/x  id=42", client.execute(get, r -> EntityUtils.toString(r.getEntity())));
	}

	@Test
	public void sharedAsyncClientComesBackStarted() throws Exception {
		final CloseableHttpAsyncClient client = HttpClientUtils.asyncInstance();
		// Different proxy arguments still return the same running client, and the request below
		// goes straight to the server, not to port 1.
		assertSame(client, HttpClientUtils.asyncInstance("127.0.0.1", 1));
		assertTrue(client.isRunning());
		final HttpGet get = new HttpGet("http://127.0.0.1:" + port + "/a");
		assertEquals("GET /a  null", EntityUtils.toString(client.execute(get, null).get(10, TimeUnit.SECONDS).getEntity()));
	}

	/**
	 * Returns the proxy of the planned route, or null when the route is direct.
	 */
	private static HttpHost proxyOf(final HttpRoutePlanner planner) throws Exception {
		return planner.determineRoute(new HttpHost("target.invalid"), new BasicHttpRequest("GET", "/"),
				HttpClientContext.create()).getProxyHost();
	}

	@Test
	public void routePlannerUsesTheGivenProxyOrTheJvmSettings() throws Exception {
		final HttpHost proxy = new HttpHost("127.0.0.1", 8080);
		assertEquals(proxy, proxyOf(HttpClientUtils.newDefaultRoutePlanner(proxy)));
		// This is checked before the properties are set, so with no proxy given and no JVM
		// settings the route is direct.
		assertNull(proxyOf(HttpClientUtils.newDefaultRoutePlanner(null)));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8080");
		try {
			assertEquals(proxy, proxyOf(HttpClientUtils.newDefaultRoutePlanner(null)));
		} finally {
			// Cleared so that the JVM-wide proxy doesn't leak into other tests.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
