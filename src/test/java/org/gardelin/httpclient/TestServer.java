package org.gardelin.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;

import com.sun.net.httpserver.HttpServer;

/**
 * A loopback server for the tests. It answers "METHOD URI BODY COOKIE" and sets the cookie id=42;
 * /auth asks for Digest credentials of the user "user". As a proxy it sees the absolute URI.
 */
public final class TestServer {

	/**
	 * Generic so an HttpsServer can be passed in and returned as itself.
	 */
	public static <T extends HttpServer> T start(final T server) {
		server.createContext("/", exchange -> {
			final String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the start of the header is checked; any Digest answer for "user" passes.
			if ("/auth".equals(exchange.getRequestURI().getPath())
					&& (auth == null || !auth.startsWith("Digest username=\"user\""))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", nonce=\"abc\"");
				// -1 sends the 401 with no body.
				exchange.sendResponseHeaders(401, -1);
			} else {
				// An empty body leaves two spaces in a row; a missing Cookie prints "null".
				final byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ new String(exchange.getRequestBody().readAllBytes()) + " "
						+ exchange.getRequestHeaders().getFirst("Cookie")).getBytes();
				exchange.getResponseHeaders().add("Set-Cookie", "id=42");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static HttpServer start() throws IOException {
		return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** Completes with the response, or with the exception of a failed request. */
	public static final class Callback extends CompletableFuture<Object> implements FutureCallback<HttpResponse> {
		@Override
		public void completed(final HttpResponse response) {
			complete(response);
		}

		@Override
		public void failed(final Exception ex) {
			complete(ex);
		}

		@Override
		public void cancelled() {
			complete(null);
		}
	}
}
