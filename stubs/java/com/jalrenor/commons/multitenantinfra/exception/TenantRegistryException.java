/* Stand-in for the maker's multi-tenant library: an unknown tenant, or no tenant in context. */
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends RuntimeException {
    public TenantRegistryException(String message) {
        super(message);
    }
}
