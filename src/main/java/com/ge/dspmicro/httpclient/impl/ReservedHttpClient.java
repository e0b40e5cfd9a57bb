/*
 * Sends HTTP requests through an Apache HttpClient whose pool sizes, timeouts, proxy, cookie store
 * and optional OAuth2 interceptor all come from an HttpClientConfig. The constructor and each
 * settings change run build, which makes a fresh pool, client, async wrapper and idle connection
 * monitor. Before rebuilding, modified and setAllowSSL close the old ones, so callers keep this
 * one object while its insides are replaced. Blocking calls run each request on a new thread and
 * wait for it, and the async call hands the request to the wrapper around the same client.
 */
package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.impl.predixcloud.OAuth2TokenInterceptor;

import java.net.URI;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The client behind every IHttpClient of this bundle: an Apache HttpClient on a pooling connection
 * manager, built from its HttpClientConfig and rebuilt when the settings or the SSL mode change.
 */
public class ReservedHttpClient implements IHttpClient {

    /**
     * Fixed for the object's life: every rebuild makes its https socket factory from this context,
     * so the SSL mode changes only host name checking, not which certificates are trusted.
     */
    private final SSLContext sslContext;
    private final IClientIdentity clientIdentity;
    /**
     * Replaced only by modified, always before the next build.
     */
    private HttpClientConfig config;
    /**
     * The host name check of https connections; null while https is refused (NO_SSL).
     */
    private HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

    private PoolingHttpClientConnectionManager connectionManager;
    private IdleConnectionMonitor idleConnectionMonitor;
    /**
     * Volatile because getDefaultRequestConfig reads it without the lock that the rebuilding
     * methods hold.
     */
    private volatile RequestConfig requestConfig;
    private CloseableHttpClient httpClient;
    private AsyncHttpClient asyncHttpClient;

    public ReservedHttpClient(HttpClientConfig config, SSLContext sslContext) {
        this(config, sslContext, null);
    }

    public ReservedHttpClient(HttpClientConfig config, SSLContext sslContext, IClientIdentity clientIdentity) {
        this.config = config;
        this.sslContext = sslContext;
        this.clientIdentity = clientIdentity;
        build();
    }

    /**
     * Replaces every connection-related field, so the previous set must be closed first, as
     * modified and setAllowSSL do.
     */
    private void build() {
        RegistryBuilder<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        // Without a verifier no https scheme is registered, so an https request fails with a
        // protocol-not-supported error while plain http still works.
        if (hostnameVerifier != null) {
            sockets.register("https", new SSLConnectionSocketFactory(sslContext, hostnameVerifier));
        }
        connectionManager = new PoolingHttpClientConnectionManager(sockets.build());
        connectionManager.setMaxTotal(config.getConnMaxTotal());
        connectionManager.setDefaultMaxPerRoute(config.getConnMaxPerRoute());

        HttpHost proxy = null;
        // A proxy needs both a host and a port other than ConfigManager.DEFAULT_PORT; otherwise
        // the request config carries a null proxy and requests go direct.
        if (config.getProxyHost() != null && config.getProxyPort() != ConfigManager.DEFAULT_PORT) {
            proxy = new HttpHost(config.getProxyHost(), config.getProxyPort());
        }
        RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(config.getConnTimeout())
                .setSocketTimeout(config.getSocketTimeout()).setProxy(proxy).build();

        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(connectionManager)
                .setDefaultRequestConfig(defaultRequestConfig)
                .setDefaultCookieStore(config.getCookieStore());
        if (proxy != null && config.getProxyUser() != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // The credentials are scoped to the proxy's host and port, so they are offered only to
            // that proxy, and only when a proxy user is set.
            credentials.setCredentials(new AuthScope(proxy),
                                       new UsernamePasswordCredentials(config.getProxyUser(), config.getProxyPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }
        // The token interceptor needs both the setting and an identity; a client built without an
        // identity never adds a token.
        if (config.isPredixCloudAuthEnabled() && clientIdentity != null) {
            builder.addInterceptorLast(new OAuth2TokenInterceptor(config, clientIdentity));
        }
        httpClient = builder.build();
        // The async wrapper shares this client, and so its pool, proxy and cookie store.
        asyncHttpClient = new AsyncHttpClient(httpClient);
        // Set after the client, so a caller that sees the new settings also gets the new client.
        requestConfig = defaultRequestConfig;

        idleConnectionMonitor = new IdleConnectionMonitor(connectionManager, config.getConnIdleTimeout());
        idleConnectionMonitor.start();
    }

    /**
     * Takes the manager's current settings; this same object then works with them.
     */
    public synchronized void modified(ConfigManager configManager) {
        // Closing first stops the old monitor and pool before new ones replace the fields; because
        // all three modifiers are synchronized, two rebuilds can't interleave.
        close();
        config = configManager.getHttpClientConfig();
        build();
    }

    /**
     * Ends the async executor, the idle connection monitor and the pool.
     */
    public synchronized void close() {
        // The fields keep pointing at the shut-down objects until the next build, so a request
        // made in between fails on the closed pool.
        asyncHttpClient.close();
        idleConnectionMonitor.shutdown();
        connectionManager.shutdown();
    }

    @Override
    public synchronized void setAllowSSL(sslType allowedSSLCerts, X509HostnameVerifier verifier) {
        // The order of checks sets the precedence: NO_SSL wins over any verifier, a given verifier
        // wins over the mode, ALLOW_ALL_HOSTNAME_VERIFIER means no host check, and every other
        // mode gets the default check. For example, ALLOW_DEFAULT_CERTS with an allow-all verifier
        // accepts a certificate issued for another host name.
        if (allowedSSLCerts == sslType.NO_SSL) {
            hostnameVerifier = null;
        } else if (verifier != null) {
            hostnameVerifier = verifier;
        } else if (allowedSSLCerts == sslType.ALLOW_ALL_HOSTNAME_VERIFIER) {
            hostnameVerifier = NoopHostnameVerifier.INSTANCE;
        } else {
            hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        }
        // The socket factory holds the verifier it had at build time, so the change only takes
        // effect through a rebuild.
        close();
        build();
    }

    @Override
    public HttpClient getHttpClient() {
        // Returns the current client; a reference kept across a rebuild still points to the closed
        // one.
        return httpClient;
    }

    @Override
    public RequestConfig getDefaultRequestConfig() {
        return requestConfig;
    }

    @Override
    public HttpResponseWrapper get(URI uri) throws InterruptedException {
        return get(uri, null, null);
    }

    @Override
    public HttpResponseWrapper get(URI uri, Header[] headers) throws InterruptedException {
        return get(uri, headers, null);
    }

    @Override
    public HttpResponseWrapper get(URI uri, HttpClientContext context) throws InterruptedException {
        return get(uri, null, context);
    }

    @Override
    public HttpResponseWrapper get(URI uri, Header[] headers, HttpClientContext context) throws InterruptedException {
        HttpGet request = new HttpGet(uri);
        // setHeaders replaces every header of the new request; with null headers none are added.
        if (headers != null) {
            request.setHeaders(headers);
        }
        return sendRequest(request, context);
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
        return post(uri, entity, null, null);
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException {
        return post(uri, entity, headers, null);
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, HttpClientContext context) throws InterruptedException {
        return post(uri, entity, null, context);
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers, HttpClientContext context)
        throws InterruptedException {
        HttpPost request = new HttpPost(uri);
        request.setEntity(entity);
        if (headers != null) {
            request.setHeaders(headers);
        }
        return sendRequest(request, context);
    }

    @Override
    public HttpResponseWrapper sendRequest(HttpUriRequest method) throws InterruptedException {
        return sendRequest(method, null);
    }

    /**
     * Runs the request on a thread of its own and waits for it.
     */
    @Override
    public HttpResponseWrapper sendRequest(HttpUriRequest method, HttpClientContext context) throws InterruptedException {
        // httpClient is read once here, so a rebuild during the call does not move this request to
        // the new client. If the caller is interrupted during join, InterruptedException is thrown
        // while the worker thread goes on.
        HttpRequestThread requestThread = new HttpRequestThread(httpClient, method, context);
        Thread thread = new Thread(requestThread);
        thread.start();
        thread.join();
        return requestThread.getResponse();
    }

    @Override
    public Future<HttpResponse> sendRequestAsync(HttpUriRequest request) {
        // Returns the wrapper's future without waiting; the request runs on the same pooled client
        // as the blocking calls.
        return asyncHttpClient.execute(request);
    }
}
