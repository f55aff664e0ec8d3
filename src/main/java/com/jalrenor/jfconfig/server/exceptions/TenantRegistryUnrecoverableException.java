/*
 * Unchecked exception that wraps a cause under the fixed message "Tenant registry unrecoverable
 * failure".
 */
package com.jalrenor.jfconfig.server.exceptions;

public class TenantRegistryUnrecoverableException extends RuntimeException {
    public TenantRegistryUnrecoverableException(Throwable cause) {
        super("Tenant registry unrecoverable failure", cause);
    }
}
