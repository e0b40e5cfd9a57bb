/*
 * Performs one HTTP request inside run(), so it can be handed to a Thread or executor, and keeps
 * the outcome for getResponse() afterwards. The status line, headers, entity metadata and the
 * whole body as a string are copied into an HttpResponseWrapper. Any exception becomes a wrapper
 * with status 404 and the exception message instead of propagating. The response and connection
 * are released on every path. The context passed in, or a fresh one, is kept so callers can read
 * what the request stored in it.
 */
package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* Used to send an HTTP request and download data from HTTP web pages
* 
*/
public class HttpRequestThread implements Runnable {
    private static final Logger _logger = LoggerFactory.getLogger(HttpRequestThread.class);

    private final CloseableHttpClient httpClient;
    private final HttpUriRequest httpRequest;
    /**
     * Null until run() has executed, so callers must wait for run to finish before calling
     * getResponse.
     */
    private HttpResponseWrapper responseWrapper;
	private final HttpClientContext httpClientContext;

    
    public HttpRequestThread(CloseableHttpClient httpClient, HttpUriRequest httpRequest, HttpClientContext httpClientContext) {
        super();
        
        this.httpClient = httpClient;
        this.httpRequest = httpRequest;
		// A null context is replaced with a new one, so run() and getHttpClientContext never see
		// null.
		if (httpClientContext != null) {
			this.httpClientContext = httpClientContext;
		} else {
			this.httpClientContext = HttpClientContext.create();
		}
    }
 
    /**
     * Executed by Java thread to initiate an HTTP request
     */
    public void run() {
        // A fresh wrapper on each run, so running the object twice replaces the first result.
        responseWrapper = new HttpResponseWrapper();
        
        CloseableHttpResponse response = null;
	    try {
            // Executing with the kept context lets state from this exchange end up in the object
            // that getHttpClientContext returns.
            response = httpClient.execute(httpRequest, httpClientContext);

            // move the details from the response into our result (HttpResponseWrapper)
            responseWrapper.setStatusCode(response.getStatusLine().getStatusCode());
            responseWrapper.setReasonPhrase(response.getStatusLine().getReasonPhrase());
            responseWrapper.setProtocolVersion(response.getProtocolVersion());
            responseWrapper.setHeaders(response.getAllHeaders());
            
            HttpEntity entity = response.getEntity();
            // Responses without a body have no entity; then only the status, protocol and headers
            // are set.
            if (entity != null) {
                responseWrapper.setContentType(entity.getContentType());
                responseWrapper.setContentEncoding(entity.getContentEncoding());
                responseWrapper.setContentLength(entity.getContentLength());

                // Uses the charset the response declares, else the platform default, and keeps
                // the body as sent, line breaks included.
                ContentType contentType = ContentType.getLenient(entity);
                // For example, "text/plain; charset=UTF-8" yields UTF-8, while "application/json"
                // without a charset yields null, so the reader below falls back to the JVM
                // default.
                Charset charset = contentType != null ? contentType.getCharset() : null;
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(),
                        charset != null ? charset : Charset.defaultCharset()));
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = br.read(buffer)) != -1) {
                    // Only count characters are appended, so a short final read does not add
                    // leftover characters from the previous chunk.
                    sb.append(buffer, 0, count);
                }
                responseWrapper.setContent(sb.toString());
                br.close();
                // Makes sure the entity stream is fully consumed after reading, so the connection
                // can be reused.
                EntityUtils.consume(entity);
            }
	    }
            catch (Exception ex) {
            	_logger.error(HttpClientResources.getInstance().getString("HttpRequestThread.error"),ex);
            
            // Aborting stops the request and its connection after a failure part-way through.
            httpRequest.abort();

            // an exception indicates a failure, set response level to failure
            responseWrapper.setStatusCode(HttpStatus.SC_NOT_FOUND);
            responseWrapper.setReasonPhrase(ex.getLocalizedMessage());
        } finally {
          if (response !=null) {
              try {
				// A close failure is only logged, so the wrapper built above is still kept for the
				// caller.
				response.close();
			} catch (IOException ee) {
	            _logger.error("Close failed",ee);
			}
          }
          // Only HttpRequestBase subtypes have releaseConnection; other HttpUriRequest
          // implementations skip this step.
          if (httpRequest instanceof HttpRequestBase) {
        	  ((HttpRequestBase)httpRequest).releaseConnection();
          }
        }
    }
    
    /**
     ** Gets the Response Wrapper Object
     **
     ** @return
     */
    public HttpResponseWrapper getResponse() {
        return responseWrapper;
    }

    /**
     * Gets the HttpClientContext for this thread
     *
     * @return
     */
    public HttpClientContext getHttpClientContext() {
        return httpClientContext;
    }
}
