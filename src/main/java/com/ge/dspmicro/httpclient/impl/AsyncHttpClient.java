/*
 * Runs HTTP requests off the caller's thread. execute wraps each request in an HttpClientTask and
 * submits it to one single-thread executor, so requests run one at a time in submission order and
 * each caller gets a Future for its response. Every task shares the CloseableHttpClient given to
 * the constructor.
 */
package com.ge.dspmicro.httpclient.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Asynchronous HTTP client executes the {@link HttpClientTask} on an internal
 * single-threaded executor.
 */
public class AsyncHttpClient {

    private ExecutorService executor;
    private CloseableHttpClient client;

    public AsyncHttpClient(CloseableHttpClient client) {
        executor = Executors.newSingleThreadExecutor();
        this.client = client;
    }

    public Future<HttpResponse> execute(HttpUriRequest request) throws RejectedExecutionException {
        HttpClientTask task = getHttpClientTask(request);
        // Future.get rethrows any failure from the client, wrapped in an ExecutionException.
        return executor.submit(task);
    }

    public void close() {
        // Queued tasks still run, but later execute calls throw RejectedExecutionException; the
        // HTTP client itself is not closed here.
        executor.shutdown();
    }

    /**
     * A subclass can override this hook to supply its own task.
     */
    protected HttpClientTask getHttpClientTask(HttpUriRequest request) {
        return new HttpClientTask(client, request);
    }

    public static class HttpClientTask implements Callable<HttpResponse> {

        private HttpUriRequest request;
        private CloseableHttpClient client;

        public HttpClientTask(CloseableHttpClient httpClient, HttpUriRequest request) {
            this.client = httpClient;
            this.request = request;
        }

        protected CloseableHttpClient getHttpClient() {
            return client;
        }

        @Override
        public HttpResponse call() throws Exception {
            // The client is shared and stays open; the caller reads and closes the response.
            return getHttpClient().execute(request);
        }

    }

}
