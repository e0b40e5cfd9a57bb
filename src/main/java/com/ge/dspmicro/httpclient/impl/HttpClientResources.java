package com.ge.dspmicro.httpclient.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ResourceBundle for the localized messages The locale is set based on the
 * locale system property
 *
 */
public class HttpClientResources {

    /**
     * Base name passed to ResourceBundle.getBundle, which resolves it for the default locale.
     */
    private static final String BUNDLE = "HttpClientResources";
    private static Logger _logger = LoggerFactory.getLogger(HttpClientResources.class);
    /**
     * Created on the first call to getInstance and then reused.
     */
    private static HttpClientResources _resource;

    private ResourceBundle resources;

    /**
     ** Default Constructor
     **
     ** Protected to prevent arbitrary instantiation
     **/
    protected HttpClientResources() {
        try {
            // If the bundle is missing, resources stays null and every getString call returns its
            // key.
            resources = ResourceBundle.getBundle(BUNDLE);
        }
        catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }

    /**
     ** Gets the Singleton Instance
     **
     ** @return
     **/
    public static HttpClientResources getInstance() {
        if (_resource == null) {
            _resource = new HttpClientResources();
        }
        return _resource;
    }

    /**
     ** Gets the Resource Bundle
     **
     ** @return
     **/
    public ResourceBundle getResourceBundle() {
        return resources;
    }

    /**
     * Get a string from the Resource Bundle
     *
     * @param key
     *            is the resource key to be retrieved
     *
     * @return the corresponding string in the Resource Bundle, or the key itself if not found
     */

    public String getString(String key) {

        if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            // Returning the key keeps log calls working and still tells which message was meant.
            return key;
        }
        try {
            return resources.getString(key);
        }
        catch (MissingResourceException ee) {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    /**
     * Get a string from the Resource Bundle with substitutions
     *
     * @param key
     *            is the resource key to be retrieved
     * @param args
     *            are the substitution variables
     *
     * @return the corresponding string in the Resource Bundle
     */

    public String getString(String key, Object... args) {

        // When the key is missing, the key itself becomes the pattern. MessageFormat gives special
        // meaning to braces and single quotes; for example, "Failed {0}" with argument "x" gives
        // "Failed x".
        MessageFormat formatter = new MessageFormat(getString(key));

        return formatter.format(args);
    }

}
