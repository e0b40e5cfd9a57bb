package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Like IHttpClientFactory, but its clients are set up for the Predix Cloud.
 */
public interface IPredixCloudHttpClientFactory {

    /*
     * Create an HTTP Client that is authorized to access the Predix Cloud.
     */
    public IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    /*
     * Delete the client.
     */
    public void deleteHttpClient(IHttpClient httpsClient);

}
