/*
 * BaseException subtype for tenant context failures, created with a message and, optionally, the
 * exception that caused it.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class TenantContextFailedException extends BaseException {
    public TenantContextFailedException(String message, Throwable exception){
        super(message, exception);
    }

    public TenantContextFailedException(String message){
        super(message);
    }
}
