package com.ge.dspmicro.httpclient.api;

/**
 * Service that hands out IHttpClient instances and takes them back.
 */
public interface IHttpClientFactory {

    /*
     * Create an HTTP Client that can be used to call HTTP or HTTPS URIs.
     */
    public IHttpClient createHttpClient();

    /*
     * Delete the client.
     */
    public void deleteHttpClient(IHttpClient httpsClient);

}
