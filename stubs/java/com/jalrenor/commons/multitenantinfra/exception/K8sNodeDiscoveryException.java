/* Stand-in for the maker's multi-tenant library: the headless-service node lookup failed. */
package com.jalrenor.commons.multitenantinfra.exception;

public class K8sNodeDiscoveryException extends Exception {
    public K8sNodeDiscoveryException(String message) {
        super(message);
    }

    public K8sNodeDiscoveryException(Throwable cause) {
        super(cause);
    }
}
