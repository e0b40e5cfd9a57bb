/*
 * Turns an OSGi configuration dictionary into the HttpClientConfig that client code reads. The
 * constructor fills one config with the DEFAULT_ values and a new BasicCookieStore.
 * updateHttpClientConfig then swaps in a copy and runs the proxy, proxy-user, connection-limit,
 * timeout and auth setters over it, in that order. Each numeric or proxy setter writes its default
 * when a key is missing or empty, and throws a ConfigurationException naming the key when a number
 * will not parse. getHttpClientConfig returns whichever instance is current, so objects handed out
 * before an update keep their old values.
 */
package com.ge.dspmicro.httpclient.impl;

import java.util.Dictionary;

import org.apache.http.impl.client.BasicCookieStore;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {

    private static final String EMPTY = "";
    protected static final Logger _logger = LoggerFactory.getLogger(ConfigManager.class);
    /**
     * Looks up error messages by key, with the offending property name as the argument.
     */
    private static HttpClientResources _resource = HttpClientResources.getInstance();

    /**
     * The current configuration; every non-null update replaces it with a copy rather than
     * changing it in place.
     */
    private HttpClientConfig defaultHttpClientConfig = new HttpClientConfig();

    public static final String PROPKEY_PROXY_HOST = "com.ge.dspmicro.httpclient.proxy.host";
    public static final String PROPKEY_PROXY_PORT = "com.ge.dspmicro.httpclient.proxy.port";
    public static final String PROPKEY_PROXY_USER = "com.ge.dspmicro.httpclient.proxy.user";
    public static final String PROPKEY_PROXY_PWD = "com.ge.dspmicro.httpclient.proxy.password";
    public static final String PROPKEY_CONN_MAXTOTAL = "com.ge.dspmicro.httpclient.connection.maxTotal";
    public static final String PROPKEY_CONN_MAXPERROUTE = "com.ge.dspmicro.httpclient.connection.maxPerRoute";
    public static final String PROPKEY_CONN_TIMEOUT = "com.ge.dspmicro.httpclient.connection.timeout";
    public static final String PROPKEY_CONN_IDLETIMEOUT = "com.ge.dspmicro.httpclient.connection.idleTimeout";
    public static final String PROPKEY_SO_TIMEOUT = "com.ge.dspmicro.httpclient.socket.timeout";
    public static final String PROPKEY_PC_AUTH_ENABLED = "com.ge.dspmicro.httpclient.predix.cloud.auth.enabled";
    public static final String PROPKEY_PC_AUTH_URL = "com.ge.dspmicro.httpclient.predix.cloud.auth.url";
    public static final String PROPKEY_PC_AUTH_ID = "com.ge.dspmicro.httpclient.predix.cloud.auth.clientid";
    public static final String PROPKEY_PC_AUTH_SECRET = "com.ge.dspmicro.httpclient.predix.cloud.auth.clientsecret";

    /**
     * Written to proxyPort whenever no proxy port is configured.
     */
    public static final int DEFAULT_PORT = -1;
    public static final int DEFAULT_CONN_MAXTOTAL = 20;
    public static final int DEFAULT_CONN_MAXPERROUTE = 10;
    public static final int DEFAULT_CONN_TIMEOUT = 5000; // milliseconds
    public static final int DEFAULT_CONN_IDLETIMEOUT = 60; // seconds
    public static final int DEFAULT_SO_TIMEOUT = 30000; // milliseconds

    public ConfigManager() {
        initHttpClientConfig();
    }

    /**
     * Proxy host, user and password start as null. The cookie store created here is shared by
     * every later copy, because copying keeps the same reference.
     */
    private void initHttpClientConfig() {
        defaultHttpClientConfig.setProxyHost(null);
        defaultHttpClientConfig.setProxyPort(DEFAULT_PORT);
        defaultHttpClientConfig.setProxyUser(null);
        defaultHttpClientConfig.setProxyPassword(null);
        defaultHttpClientConfig.setConnMaxTotal(DEFAULT_CONN_MAXTOTAL);
        defaultHttpClientConfig.setConnMaxPerRoute(DEFAULT_CONN_MAXPERROUTE);
        defaultHttpClientConfig.setConnTimeout(DEFAULT_CONN_TIMEOUT);
        defaultHttpClientConfig.setConnIdleTimeout(DEFAULT_CONN_IDLETIMEOUT);
        defaultHttpClientConfig.setSocketTimeout(DEFAULT_SO_TIMEOUT);
        defaultHttpClientConfig.setCookieStore(new BasicCookieStore());
    }

    public HttpClientConfig getHttpClientConfig() {
        return defaultHttpClientConfig;
    }

    /**
     * A null dictionary leaves the current config untouched. Otherwise setClientConfig must run
     * first, so that the setters below write into a fresh copy. Keys absent from a non-null
     * dictionary fall back to defaults, so an empty dictionary resets proxy, limits and timeouts
     * but not the auth flag. If a setter throws, the fields it and earlier setters already wrote
     * stay in the new copy, and the remaining setters are skipped.
     */
    public void updateHttpClientConfig(Dictionary<String, Object> bundleProperties) throws ConfigurationException {
        if (bundleProperties != null) {
            setClientConfig();
            setProxy(bundleProperties);
            setProxyUser(bundleProperties);
            setMaxConnections(bundleProperties);
            setTimeouts(bundleProperties);
            setAuth(bundleProperties);
        }
    }

    /**
     * Unlike the other settings, a missing key leaves the previous flag unchanged.
     * Boolean.parseBoolean gives true only for the text true in any letter case, so a value such
     * as yes or 1 turns auth off.
     */
    private void setAuth(Dictionary<String, Object> bundleProperties) throws ConfigurationException {
        if (bundleProperties.get(PROPKEY_PC_AUTH_ENABLED) != null) {
            boolean authEnabled = Boolean.parseBoolean(bundleProperties.get(PROPKEY_PC_AUTH_ENABLED).toString());
            defaultHttpClientConfig.setPredixCloudAuthEnabled(authEnabled);
        }
    }

    /**
     * Example: "5000" sets 5000, while "" or a missing key sets DEFAULT_CONN_TIMEOUT. A value like
     * "5s" or " 5000" fails Integer.parseInt and becomes a ConfigurationException for this key,
     * after which the idle and socket timeouts are not read.
     */
    private void setTimeouts(Dictionary<String, Object> bundleProperties) throws ConfigurationException {

        // If conn.timeout is empty or null, then set to default value
        if ( ! isNullOrEmpty(bundleProperties, PROPKEY_CONN_TIMEOUT)) {
            try {
                defaultHttpClientConfig.setConnTimeout(Integer.parseInt(bundleProperties.get(PROPKEY_CONN_TIMEOUT).toString()));
            } catch (NumberFormatException ee) {
                String emsg = _resource.getString("ConnectionManager.parse.error", PROPKEY_CONN_TIMEOUT);
                throw new ConfigurationException(PROPKEY_CONN_TIMEOUT, emsg, ee);
            }
        } else {
            defaultHttpClientConfig.setConnTimeout(DEFAULT_CONN_TIMEOUT);
        }

        // If conn.idleTimeout is empty or null, then set to default value
        if ( ! isNullOrEmpty(bundleProperties, PROPKEY_CONN_IDLETIMEOUT)) {
            try {
                defaultHttpClientConfig.setConnIdleTimeout(Integer.parseInt(bundleProperties.get(PROPKEY_CONN_IDLETIMEOUT).toString()));
            } catch (NumberFormatException ee) {
                String emsg = _resource.getString("ConnectionManager.parse.error", PROPKEY_CONN_IDLETIMEOUT);
                throw new ConfigurationException(PROPKEY_CONN_IDLETIMEOUT, emsg, ee);
            }
        } else {
            defaultHttpClientConfig.setConnIdleTimeout(DEFAULT_CONN_IDLETIMEOUT);
        }

        // If so.timeout is empty or null, then set to default value
        if (bundleProperties.get(PROPKEY_SO_TIMEOUT) != null &&
                (EMPTY + bundleProperties.get(PROPKEY_SO_TIMEOUT)).length() > 0) {
            // Concatenating with EMPTY yields the value's toString text, which is the same test
            // isNullOrEmpty makes for the two timeouts above.
            try {
                defaultHttpClientConfig.setSocketTimeout(Integer.parseInt(EMPTY + bundleProperties.get(PROPKEY_SO_TIMEOUT)));
            } catch (NumberFormatException ee) {
                String emsg = _resource.getString("ConnectionManager.parse.error", PROPKEY_SO_TIMEOUT);
                throw new ConfigurationException(PROPKEY_SO_TIMEOUT, emsg, ee);
            }
        } else {
            defaultHttpClientConfig.setSocketTimeout(DEFAULT_SO_TIMEOUT);
        }
    }

    /**
     * The two limits are read independently and stored as parsed, zero or negative included. For
     * example, a missing maxTotal with a maxPerRoute of "50" gives 20 and 50.
     */
    private void setMaxConnections(Dictionary<String, Object> bundleProperties) throws ConfigurationException {
        // If conn.maxTotal is empty or null, then set to default value
        if (bundleProperties.get(PROPKEY_CONN_MAXTOTAL) != null && (EMPTY + bundleProperties.get(PROPKEY_CONN_MAXTOTAL)).length() > 0) {
            try {
                defaultHttpClientConfig.setConnMaxTotal(Integer.parseInt(EMPTY + bundleProperties.get(PROPKEY_CONN_MAXTOTAL)));
            } catch (NumberFormatException ee) {
                String emsg = _resource.getString("ConnectionManager.parse.error", PROPKEY_CONN_MAXTOTAL);
                throw new ConfigurationException(PROPKEY_CONN_MAXTOTAL, emsg, ee);
            }
        } else {
            defaultHttpClientConfig.setConnMaxTotal(DEFAULT_CONN_MAXTOTAL);
        }

        // If conn.maxPerRoute is empty or null, then set to default value
        if (bundleProperties.get(PROPKEY_CONN_MAXPERROUTE) != null && (EMPTY + bundleProperties.get(PROPKEY_CONN_MAXPERROUTE)).length() > 0) {
            try {
                defaultHttpClientConfig.setConnMaxPerRoute(Integer.parseInt(EMPTY + bundleProperties.get(PROPKEY_CONN_MAXPERROUTE)));
            } catch (NumberFormatException ee) {
                String emsg = _resource.getString("ConnectionManager.parse.error", PROPKEY_CONN_MAXPERROUTE);
                throw new ConfigurationException(PROPKEY_CONN_MAXPERROUTE, emsg, ee);
            }
        } else {
            defaultHttpClientConfig.setConnMaxPerRoute(DEFAULT_CONN_MAXPERROUTE);
        }
    }

    /**
     * The password is only looked at when a non-empty user is set; otherwise both are cleared. A
     * password key that is present but empty is kept as an empty string, not null, because only
     * null is tested for it.
     */
    private void setProxyUser(Dictionary<String, Object> bundleProperties) {
        if (bundleProperties.get(PROPKEY_PROXY_USER) != null && (EMPTY + bundleProperties.get(PROPKEY_PROXY_USER)).length() > 0) {
            defaultHttpClientConfig.setProxyUser(EMPTY + bundleProperties.get(PROPKEY_PROXY_USER));
            if (bundleProperties.get(PROPKEY_PROXY_PWD) != null) {
                defaultHttpClientConfig.setProxyPassword(EMPTY + bundleProperties.get(PROPKEY_PROXY_PWD));
            } else {
                defaultHttpClientConfig.setProxyPassword(null);
            }
        } else {
            defaultHttpClientConfig.setProxyUser(null);
            defaultHttpClientConfig.setProxyPassword(null);
        }
    }

    /**
     * Host and port are handled separately, so a host with no port gets DEFAULT_PORT, and a port
     * with no host is still stored.
     */
    private void setProxy(Dictionary<String, Object> bundleProperties) throws ConfigurationException {
        if (bundleProperties.get(PROPKEY_PROXY_HOST) != null && (EMPTY + bundleProperties.get(PROPKEY_PROXY_HOST)).length() > 0) {
            defaultHttpClientConfig.setProxyHost(EMPTY + bundleProperties.get(PROPKEY_PROXY_HOST));
        } else {
            defaultHttpClientConfig.setProxyHost(null);
        }
        if (bundleProperties.get(PROPKEY_PROXY_PORT) != null && (EMPTY + bundleProperties.get(PROPKEY_PROXY_PORT)).length() > 0) {
            try {
                defaultHttpClientConfig.setProxyPort(Integer.parseInt(EMPTY + bundleProperties.get(PROPKEY_PROXY_PORT)));
            } catch (NumberFormatException ee) {
                String emsg = _resource.getString("ConnectionManager.parse.error", PROPKEY_PROXY_PORT);
                throw new ConfigurationException(PROPKEY_PROXY_PORT, emsg, ee);
            }
        } else {
            defaultHttpClientConfig.setProxyPort(DEFAULT_PORT);
        }
    }

    /**
     * HttpClientConfig.clone builds a new instance through its copy constructor, so the copy
     * shares its cookie store with the previous config.
     */
    private void setClientConfig() throws ConfigurationException {
        try {
            defaultHttpClientConfig = (HttpClientConfig) defaultHttpClientConfig.clone();
        } catch (CloneNotSupportedException ee) {
            String emsg = _resource.getString("ConnectionManager.clone.error", PROPKEY_PROXY_PORT);
            throw new ConfigurationException(PROPKEY_PROXY_PORT, emsg, ee);
        }
    }

    /**
     * A present value whose toString is empty counts as missing; whitespace-only text counts as
     * present and reaches the parser.
     */
    private boolean isNullOrEmpty(Dictionary<String, Object> dict, String propKey) {
        if (dict.get(propKey) != null && !dict.get(propKey).toString().isEmpty()) {
            return false;
        }
        return true;
    }
}
