/*
 * Exposes one shared, configured HTTP client as an OSGi component, and also acts as a factory for
 * more clients. activate prepares the configuration, builds the ConfigManager from the component
 * properties and creates the default ReservedHttpClient. Every IHttpClient request method then
 * forwards to that client, modified feeds new properties to both, and deactivate closes the
 * client. The mandatory SSL context and security utils references are bound before activate. The
 * optional client identity reference decides whether the Predix Cloud factory is registered as a
 * separate service through the saved BundleContext. The factory methods build further
 * ReservedHttpClient instances from the current configuration.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.net.URI;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the HttpClient wrapper
 *
 */
@Component(name = HttpClientImpl.SERVICE_PID, provide = { IHttpClient.class, IHttpClientFactory.class },
           designate = HttpClientImpl.Configuration.class,
           configurationPolicy = ConfigurationPolicy.require)
public class HttpClientImpl implements IHttpClient, IHttpClientFactory, IPredixCloudHttpClientFactory {

    // Used as the component name and configuration PID, and as the key handed to both
    // securityUtils calls in activate.
    protected static final String SERVICE_PID = "com.ge.dspmicro.httpclient";

    private static final Logger _logger = LoggerFactory.getLogger(HttpClientImpl.class);
    // Supplies localized log messages; a missing key comes back as the key text itself.
    private static final HttpClientResources _resources = HttpClientResources.getInstance();

    // The default client behind every delegating method; null before activate and after
    // deactivate, so calls outside that window dereference null.
    private ReservedHttpClient httpClient;
    private ConfigManager configurationManager;
    private SSLContext secAdminSslContext;
    private ISecurityUtils securityUtils;
    private IClientIdentity clientIdentityService;
    // Non-null only while the Predix Cloud factory is registered as a service;
    // unsetClientIdentityService uses it to remove that registration.
    private ServiceRegistration<IPredixCloudHttpClientFactory> predixCloudHttpClientRef;
    // Stays null until activate; setClientIdentityService checks it to know whether a service can
    // be registered yet.
    private BundleContext bc = null;

    /**
     ** Service Activation Behavior
     **
     ** @param ctx
     **/
    @Activate
    public void activate(ComponentContext ctx) {

        // Both securityUtils calls run before ctx.getProperties() is read, so they act on the
        // stored configuration first; securityUtils is already set because its mandatory reference
        // is bound before activate.
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

        securityUtils.encryptConfigProperty(SERVICE_PID,
                                            "com.ge.dspmicro.httpclient.predix.cloud.auth.clientsecret");

        bc = ctx.getBundleContext();

        configurationManager = new ConfigManager();
        try {
            // A ConfigurationException is only logged, and activation carries on, building the
            // client from whatever the manager holds.
            configurationManager.updateHttpClientConfig(ctx.getProperties());
        } catch (ConfigurationException ee) {
            _logger.error(_resources.getString("HttpClientImpl.config.error"), ee);
        }

        // Goes through the overridable hook; secAdminSslContext was filled by setSSLContext during
        // binding.
        httpClient = getReservedHttpClient(configurationManager, secAdminSslContext);
        // SCR binds an identity service that is already there before activate, while bc was null.
        if (clientIdentityService != null) {
            // Calling the setter again now that bc is set performs the service registration that
            // was skipped at bind time.
            setClientIdentityService(clientIdentityService);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("HttpClient Service Started");
        }

    }

    /**
     ** A method to allow an extending classes from this class to
     ** override the creation of the reserved HttpClient instance.
     **
     ** @param configManager - the config manager of the class
     ** @param sslContext - The SSL Context to use for this client
     **
     ** @return the reserved HTTP Client
     **/
    protected ReservedHttpClient getReservedHttpClient(ConfigManager configManager, SSLContext sslContext) {
        return new ReservedHttpClient(configManager.getHttpClientConfig(), sslContext);
    }

    /**
     ** Service deactivation behavior
     **
     ** @param ctx
     **/
    @Deactivate
    public void deactivate(ComponentContext ctx) {

        if (httpClient != null) {
            httpClient.close();
            // Cleared so getHttpClient returns null after deactivation rather than a closed
            // client.
            httpClient = null;
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("HttpClient Service Stopped");
        }
    }

    /**
     ** Service Modification Events Behavior
     **
     ** @param ctx
     **/
    @Modified
    public void modified(ComponentContext ctx) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("HttpClient Config Updated");
        }
        try {
            configurationManager.updateHttpClientConfig(ctx.getProperties());
            // The manager is updated first and then handed to the client, so the client reads the
            // new values; if the update throws, the client is left with its old settings.
            httpClient.modified(configurationManager);
        } catch (ConfigurationException ee) {
            _logger.error(_resources.getString("HttpClientImpl.config.error"), ee);
        }
    }

    /**
     ** Injected reference to our SSL Context Service
     **
     ** @param sslContextFactory
     **/
    @Reference
    public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
        // One SSLContext is built at bind time and shared by the default client and every client
        // the factory methods create.
        secAdminSslContext = sslContextFactory.newSSLContext();
    }

    /**
     ** Injected reference to our client Identity service.  Besides storing the reference, this
     * registers the Predix Cloud http client factory as a service, since Predix Cloud capability
     * depends on the Client Identity service being available.  The registration is removed again
     * when the Client Identity service goes away.
     **
     ** @param identity
     **/
    @Reference(type = '?')
    public void setClientIdentityService(IClientIdentity identity) {
        clientIdentityService = identity;
        // The Predix Cloud factory is offered as a service only while an identity service is
        // bound; the unset method below removes it again. Before activate, activate registers it.
        if (bc != null) {
            // Registers this same object under IPredixCloudHttpClientFactory with no service
            // properties; the returned handle is kept so the unbind can withdraw it.
            predixCloudHttpClientRef = bc.registerService(IPredixCloudHttpClientFactory.class, this, null);
        }
    }

    // Runs when the optional identity service leaves; after this, createPredixCloudHttpClient
    // throws IllegalStateException until a new one is bound.
    public void unsetClientIdentityService(IClientIdentity identity) {
        clientIdentityService = null;
        if (predixCloudHttpClientRef != null) {
            predixCloudHttpClientRef.unregister();
            predixCloudHttpClientRef = null;
        }
    }

    /**
     ** Injected reference to the security utils
     **
     ** @param secUtils
     **/
    @Reference
    public void setSecurityUtils(ISecurityUtils secUtils) {
        securityUtils = secUtils;
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper get(URI uri) throws InterruptedException {
        // Like the other request methods below, this forwards the arguments unchanged to the
        // default client and returns its result.
        return httpClient.get(uri);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper get(URI uri, Header[] headers) throws InterruptedException {
        return httpClient.get(uri, headers);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper get(URI uri, HttpClientContext localContext) throws InterruptedException {
        return httpClient.get(uri, localContext);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper get(URI uri, Header[] headers, HttpClientContext localContext) throws InterruptedException {
        return httpClient.get(uri, headers, localContext);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
        return httpClient.post(uri, entity);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] httpHeaders) throws InterruptedException {
        return httpClient.post(uri, entity, httpHeaders);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, HttpClientContext localContext) throws InterruptedException {
        return httpClient.post(uri, entity, localContext);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] httpHeaders, HttpClientContext localContext) throws InterruptedException {
        return httpClient.post(uri, entity, httpHeaders, localContext);
    }

    /**
     ** {@inheritDoc}
     **
     ** @throws java.lang.InterruptedException
     **/
    @Override
    public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest) throws InterruptedException {
        return httpClient.sendRequest(httpRequest);
    }

    /**
     ** {@inheritDoc}
     **/
    @Override
    public HttpResponseWrapper sendRequest(HttpUriRequest httpRequest, HttpClientContext localContext)
        throws InterruptedException {
        return httpClient.sendRequest(httpRequest, localContext);
    }

    /**
     ** {@inheritDoc}
     **/
    @Override
    public HttpClient getHttpClient() {

        // Guards the inactive state, where there is no default client to ask.
        if (httpClient == null) {
            return null;
        }
        return httpClient.getHttpClient();
    }

    /**
     ** {@inheritDoc}
     **/
    @Override
    public RequestConfig getDefaultRequestConfig() {
        return httpClient.getDefaultRequestConfig();
    }

    /**
     ** {@inheritDoc}
     **/
    @Override
    public void setAllowSSL(sslType type, X509HostnameVerifier verifier) {
        httpClient.setAllowSSL(type, verifier);
    }

    @Override
    public IHttpClient createHttpClient() {
        // Builds a new config object from the manager's current one and sets the flag on that new
        // object, not on the one the manager holds, so the default client's settings are not
        // touched by this call.
        HttpClientConfig config = new HttpClientConfig(configurationManager.getHttpClientConfig());
        config.setPredixCloudAuthEnabled(false);
        return new ReservedHttpClient(config, secAdminSslContext);
    }

    @Override
    public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
        // Fails fast before building anything when no identity service is bound.
        if (clientIdentityService == null)
            throw new IllegalStateException("Predix Cloud Identity Management Service not present");

        HttpClientConfig config = new HttpClientConfig(configurationManager.getHttpClientConfig());
        // override setting from default config to enable Predix Cloud authentication
        config.setPredixCloudAuthEnabled(true);
        // Unlike createHttpClient, this passes the identity service so the new client can do
        // Predix Cloud authentication.
        return new ReservedHttpClient(config, secAdminSslContext, clientIdentityService);
    }

    // Closes only ReservedHttpClient instances other than the default client; the default client,
    // or any other IHttpClient type, gets an IllegalArgumentException and is left open.
    @Override
    public void deleteHttpClient(IHttpClient theHttpClient) {
        // only close non-default client
        if ((theHttpClient instanceof ReservedHttpClient) && (theHttpClient != this.httpClient)) {
            ((ReservedHttpClient) theHttpClient).close();
        } else {
            throw new IllegalArgumentException("Unknown object type!");
        }
    }

    /**
     ** {@inheritDoc}
     **/
    @Override
    public synchronized Future<HttpResponse> sendRequestAsync(HttpUriRequest httpRequest) {
        // Synchronized on this component, so concurrent asynchronous submissions pass through here
        // one at a time, unlike the blocking methods.
        return httpClient.sendRequestAsync(httpRequest);
    }

    // The metatype definition named by designate; with configurationPolicy require, the component
    // activates only once a configuration for SERVICE_PID exists.
    @Meta.OCD(name = "%component.name")
    interface Configuration {

        @Meta.AD(name = "%proxyHost.name", description = "%proxyHost.description", id = "com.ge.dspmicro.httpclient.proxy.host",
                 required = false, deflt = "")
        String proxyHost();

        @Meta.AD(name = "%proxyPort.name", description = "%proxyPort.description", id = "com.ge.dspmicro.httpclient.proxy.port",
                 required = false, deflt = "-1")
        int proxyPort();

        @Meta.AD(name = "%proxyUser.name", description = "%proxyUser.description", id = "com.ge.dspmicro.httpclient.proxy.user",
                 required = false, deflt = "")
        String proxyUser();

        @Meta.AD(name = "%proxyPassword.name", description = "%proxyPassword.description", id = "com.ge.dspmicro.httpclient.proxy.password",
                 required = false, deflt = "")
        String proxyPassword();

        @Meta.AD(name = "%connMaxTotal.name", description = "%connMaxTotal.description", id = "com.ge.dspmicro.httpclient.connection.maxTotal",
                 required = false, deflt = "20")
        int connMaxTotal();

        @Meta.AD(name = "%connMaxPerRoute.name", description = "%connMaxPerRoute.description", id = "com.ge.dspmicro.httpclient.connection.maxPerRoute",
                 required = false, deflt = "10")
        int connMaxPerRoute();

        @Meta.AD(name = "%connTimeout.name", description = "%connTimeout.description", id = "com.ge.dspmicro.httpclient.connection.timeout",
                 required = false, deflt = "5000")
        int connTimeout();

        @Meta.AD(name = "%connIdleTimeout.name", description = "%connIdleTimeout.description", id = "com.ge.dspmicro.httpclient.connection.idleTimeout",
                 required = false, deflt = "60")
        int connIdleTimeout();

        @Meta.AD(name = "%socketTimeout.name", description = "%socketTimeout.description", id = "com.ge.dspmicro.httpclient.socket.timeout",
                 required = false, deflt = "30000")
        int socketTimeout();
    }
}
