/*
 * Plain holder for the proxy, connection-pool, timeout, cookie-store and auth settings that
 * ConfigManager fills from configuration. Copies are made through the copy constructor, which
 * clone also uses. A copy gets its own primitive and string fields but shares the same CookieStore
 * object, so cookies added through one copy are seen by all.
 */
package com.ge.dspmicro.httpclient.impl;

import org.apache.http.client.CookieStore;

public class HttpClientConfig implements Cloneable {

    private String proxyHost = null;
    private int proxyPort;
    private String proxyUser = null;
    private String proxyPassword = null;

    private int connMaxTotal;
    private int connMaxPerRoute;
    private int connTimeout;
    private int connIdleTimeout;
    private int socketTimeout;
    private CookieStore cookieStore;
    private boolean predixCloudAuthEnabled;

    /**
     * Leaves every int at 0, the auth flag false, and the strings and cookie store null;
     * ConfigManager sets the real defaults afterwards.
     */
    public HttpClientConfig() {
    }

    /**
     * Sets only the proxy address; pool sizes and timeouts stay 0 and the cookie store stays null
     * until set.
     */
    public HttpClientConfig(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public HttpClientConfig(HttpClientConfig httpClientConfig) {
        this.proxyHost = httpClientConfig.getProxyHost();
        this.proxyPort = httpClientConfig.getProxyPort();
        this.proxyUser = httpClientConfig.getProxyUser();
        this.proxyPassword = httpClientConfig.getProxyPassword();
        this.connMaxTotal = httpClientConfig.getConnMaxTotal();
        this.connMaxPerRoute = httpClientConfig.getConnMaxPerRoute();
        this.connTimeout = httpClientConfig.getConnTimeout();
        this.connIdleTimeout = httpClientConfig.getConnIdleTimeout();
        this.socketTimeout = httpClientConfig.getSocketTimeout();
        // Copies the reference, not the store's contents.
        this.cookieStore = httpClientConfig.getCookieStore();
        this.predixCloudAuthEnabled = httpClientConfig.isPredixCloudAuthEnabled();
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public int getConnMaxTotal() {
        return connMaxTotal;
    }

    public void setConnMaxTotal(int connMaxTotal) {
        this.connMaxTotal = connMaxTotal;
    }

    public int getConnMaxPerRoute() {
        return connMaxPerRoute;
    }

    public void setConnMaxPerRoute(int connMaxPerRoute) {
        this.connMaxPerRoute = connMaxPerRoute;
    }

    public int getConnTimeout() {
        return connTimeout;
    }

    public void setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
    }

    public int getConnIdleTimeout() {
        return connIdleTimeout;
    }

    public void setConnIdleTimeout(int connIdleTimeout) {
        this.connIdleTimeout = connIdleTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }


    /**
     * Does not call Object.clone, so this version never throws the declared
     * CloneNotSupportedException and does not depend on Cloneable to work. Although protected, it
     * is reachable from ConfigManager because both classes are in the same package.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return new HttpClientConfig(this);
    }

    public boolean isPredixCloudAuthEnabled() {
        return predixCloudAuthEnabled;
    }

    public void setPredixCloudAuthEnabled(boolean predixCloudAuthEnabled) {
        this.predixCloudAuthEnabled = predixCloudAuthEnabled;
    }
}
