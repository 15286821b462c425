/*
 * Wraps an Apache asynchronous HTTP client that the private constructor builds and starts, so each
 * instance from the factory methods can send requests at once. Requests pass straight to that
 * client, and the response comes back through the returned Future or the callback. One cookie
 * store and one credentials provider serve as the client defaults and are also held by the exposed
 * local context, since they are the same objects. Callers close the wrapper to stop the client.
 */
package org.gardelin.httpclient;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.ManagedNHttpClientConnectionFactory;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;

public class AsyncHttpClient implements Closeable {

	private final CloseableHttpAsyncClient httpclient;
	private final HttpClientContext localContext;

	private AsyncHttpClient(final String proxyHostname, final int proxyPort) throws IOException {
		final SSLContext sslcontext = SSLContexts.createSystemDefault();
		final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
		// Plain "http" connections get no session wrapping, while "https" ones get TLS from the
		// system default SSL context with a browser-compatible hostname check.
		final Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder
				.<SchemeIOSessionStrategy> create().register("http", NoopIOSessionStrategy.INSTANCE)
				.register("https", new SSLIOSessionStrategy(sslcontext, hostnameVerifier)).build();

		final ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor();
		final PoolingNHttpClientConnectionManager connMgr = new PoolingNHttpClientConnectionManager(ioReactor,
				ManagedNHttpClientConnectionFactory.INSTANCE, sessionStrategyRegistry, (DnsResolver) null);
		// Allows at most 5 concurrent connections per route; further requests wait for a free
		// connection, up to the 60 s connection request timeout below.
		connMgr.setDefaultMaxPerRoute(5);

		final CookieStore cookieStore = new BasicCookieStore();
		final CredentialsProvider credProvider = new BasicCredentialsProvider();
		// Timeouts are in milliseconds: socket 2*60*1000 = 120000 ms (two minutes), connect and
		// pool lease 60000 ms each. NTLM is preferred over Digest when a server offers both.
		final RequestConfig.Builder builder = RequestConfig.custom().setCookieSpec(CookieSpecs.BEST_MATCH)
				.setExpectContinueEnabled(true).setStaleConnectionCheckEnabled(true)
				.setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
				.setSocketTimeout(2 * 60 * 1000).setConnectTimeout(60 * 1000).setConnectionRequestTimeout(60 * 1000);

		// A null, empty or whitespace-only hostname such as "  " means no proxy, and the port is
		// then ignored; that is why the no-proxy factory passes -1.
		if ((proxyHostname != null) && (!"".equals(proxyHostname.trim()))) {
			builder.setProxy(new HttpHost(proxyHostname, proxyPort));
		}

		final RequestConfig defaultRequestConfig = builder.build();

		// The client is started right after it is built, so execute can be called as soon as
		// construction returns.
		httpclient = HttpAsyncClients.custom().setConnectionManager(connMgr).setDefaultCookieStore(cookieStore)
				.setDefaultCredentialsProvider(credProvider).setDefaultRequestConfig(defaultRequestConfig).build();
		// Start the client
		httpclient.start();

		// Create local execution context
		localContext = HttpClientContext.create();
		localContext.setCookieStore(cookieStore);
		localContext.setCredentialsProvider(credProvider);
	}

	public static final AsyncHttpClient newInstance() throws IOException {
		return new AsyncHttpClient(null, -1);
	}

	public static final AsyncHttpClient newInstance(final String proxyHostname, final int proxyPort) throws IOException {
		return new AsyncHttpClient(proxyHostname, proxyPort);
	}

	/**
	 * The local context is not passed here, so each request uses the client's defaults, which
	 * share the same cookie store and credentials provider.
	 */
	public final Future<HttpResponse> execute(final HttpUriRequest request, final FutureCallback<HttpResponse> callback) {
		return httpclient.execute(request, callback);
	}

	/**
	 * @return the localContext
	 */
	public final HttpClientContext getLocalContext() {
		return localContext;
	}

	@Override
	public final void close() throws IOException {
		// Shuts down the underlying client with its connection pool, so this wrapper cannot
		// execute requests afterwards.
		httpclient.close();
	}

}
