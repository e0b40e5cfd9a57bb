// Stand-in: the API of the container's security service, which no registry serves. Only the
// members this bundle calls; the launcher registers a plain instance that changes nothing.
package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers for configurations.
 */
public interface ISecurityUtils {

    public void bindConfigurationToBundle(String pid, String bundleLocation);

    public void encryptConfigProperty(String pid, String propertyKey);
}
