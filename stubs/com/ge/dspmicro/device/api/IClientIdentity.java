// Stand-in: the API of the container's client identity service, which no registry serves. Only the
// members this bundle calls; the launcher in stubs/launcher registers an instance from its settings.
package com.ge.dspmicro.device.api;

import java.net.URI;

/**
 * The identity this device uses to get OAuth2 tokens.
 */
public interface IClientIdentity {

    public String getClientId();

    public char[] getClientSecret();

    public URI getOAuthTokenURL();
}
