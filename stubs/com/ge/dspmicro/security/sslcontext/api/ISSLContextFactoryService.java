// Stand-in: the API of the container's SSL context service, which no registry serves. The launcher
// registers an instance that hands on to the JVM's own SSL context.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Gives the SSL context that the device's https clients use.
 */
public interface ISSLContextFactoryService {

    public SSLContext newSSLContext();
}
