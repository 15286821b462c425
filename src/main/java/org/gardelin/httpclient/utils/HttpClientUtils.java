/*
 * Lazily builds one shared blocking Apache HttpClient and one shared, started async client, each
 * using system properties, its own cookie store, a common request config and a route planner
 * chosen by the proxy argument. Public methods turn a blank hostname into no proxy and delegate to
 * synchronized builders that keep the first client in a static field, so the first call fixes the
 * proxy for all later ones.
 */
package org.gardelin.httpclient.utils;

import java.net.ProxySelector;
import java.util.Arrays;

import org.apache.http.HttpHost;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

public class HttpClientUtils {

    private static CloseableHttpClient HTTP_CLIENT;
    private static CloseableHttpAsyncClient HTTP_ASYNC_CLIENT;

    public final static CloseableHttpClient instance() {
        return buildHttpClient(null);
    }

    public final static CloseableHttpAsyncClient asyncInstance() {
        return buildHttpAsyncClient(null);
    }

    public final static CloseableHttpClient instance(String proxyHostname, int proxyPort) {
        // A null or whitespace-only hostname, e.g. "  ", gives a null proxy, so the system route
        // planner is used and the port is ignored.
        return buildHttpClient(proxyHostname == null || proxyHostname.trim().length() <= 0 ? null : new HttpHost(proxyHostname, proxyPort));
    }

    public final static CloseableHttpAsyncClient asyncInstance(String proxyHostname, int proxyPort) {
        return buildHttpAsyncClient(proxyHostname == null || proxyHostname.trim().length() <= 0 ? null : new HttpHost(proxyHostname, proxyPort));
    }

    // The client is created once; later calls return it whatever proxy they pass.
    private synchronized static CloseableHttpClient buildHttpClient(HttpHost proxy) {
        if (HTTP_CLIENT != null) {
            return HTTP_CLIENT;
        }
        HTTP_CLIENT = HttpClients.custom()
                .useSystemProperties()
                .setDefaultCookieStore(new BasicCookieStore())
                .setDefaultRequestConfig(newDefaultRequestConfig())
                .setRoutePlanner(newDefaultRoutePlanner(proxy))
                .build();
        return HTTP_CLIENT;
    }

    /**
     * The same once-only rule as the blocking builder applies; later proxies are ignored.
     */
    private synchronized static CloseableHttpAsyncClient buildHttpAsyncClient(HttpHost proxy) {
        if (HTTP_ASYNC_CLIENT != null) {
            return HTTP_ASYNC_CLIENT;
        }
        CloseableHttpAsyncClient httpclient = HttpAsyncClients.custom()
                .useSystemProperties()
                .setDefaultCookieStore(new BasicCookieStore())
                .setDefaultRequestConfig(newDefaultRequestConfig())
                .setRoutePlanner(newDefaultRoutePlanner(proxy))
                .build();
        // Started before it is stored, so callers never get an unstarted client; if start throws,
        // the field stays null and the next call builds again.
        httpclient.start();
        HTTP_ASYNC_CLIENT = httpclient;
        return HTTP_ASYNC_CLIENT;
    }

    /**
     * With no proxy, routes come from the JVM default ProxySelector; otherwise every request goes
     * through the given host.
     */
    public static DefaultRoutePlanner newDefaultRoutePlanner(HttpHost proxy) {
        return proxy == null ? new SystemDefaultRoutePlanner(ProxySelector.getDefault())
                : new DefaultProxyRoutePlanner(proxy);
    }

    /**
     * Targets are answered with NTLM first, then Digest, and proxies only with Basic;
     * expect-continue adds an Expect: 100-continue header to requests with a body.
     */
    public final static RequestConfig newDefaultRequestConfig() {
        return RequestConfig.custom().setCookieSpec(CookieSpecs.DEFAULT)
                .setExpectContinueEnabled(true)
                .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
                .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
                .build();
    }
}
