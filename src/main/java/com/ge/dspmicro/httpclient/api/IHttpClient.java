package com.ge.dspmicro.httpclient.api;

import java.net.URI;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * HttpClient wrapper. Instances of this type must
 * be created and managed using the {@link IHttpClientFactory} service.
 */
public interface IHttpClient {
    
    /**
     * Returns the wrapped client so callers can reach features the overloads below do not expose.
     */
    public HttpClient getHttpClient();

    /**
     * The get and post overloads differ only in which optional headers and context they take.
     */
    public HttpResponseWrapper get(URI uri) throws InterruptedException;

    public HttpResponseWrapper get(URI uri, Header[] headers) throws InterruptedException;

    public HttpResponseWrapper get(URI uri, HttpClientContext context) throws InterruptedException;

    public HttpResponseWrapper get(URI uri, Header[] headers, HttpClientContext context) throws InterruptedException;

    public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;

    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException;

    public HttpResponseWrapper post(URI uri, HttpEntity entity, HttpClientContext context) throws InterruptedException;

    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers, HttpClientContext context) throws InterruptedException;

    /**
     * Send a generic request with no context.
     * @param method
     * @return
     * @throws InterruptedException
     */
    public HttpResponseWrapper sendRequest(HttpUriRequest method) throws InterruptedException;

    /**
     * The context lets a caller share state such as cookies or auth across several requests.
     */
    public HttpResponseWrapper sendRequest(HttpUriRequest method, HttpClientContext context) throws InterruptedException;

    /**
     * Send a generic request asynchronously.
     * @param request
     * @return
     */
    public Future<HttpResponse> sendRequestAsync(HttpUriRequest request);

    /**
     * Get the default request configuration for this HTTP Client
     * @return
     */
    public RequestConfig getDefaultRequestConfig();

    /**
     * Selects how HTTPS certificates are handled; used by setAllowSSL.
     */
    public enum sslType {
        NO_SSL,
        ALLOW_DEFAULT_CERTS,
        ALLOW_ALL_HOSTNAME_VERIFIER
    }; 
 
    /**
     * The verifier is passed alongside the mode, so the mode alone does not fix hostname checking.
     */
    public void setAllowSSL(sslType allowedSSLCerts, X509HostnameVerifier hostnameVerifier);

    
}
