package com.jalrenor.jfconfig.server.exceptions;

/**
 * Marker exception to be thrown if authenticated user is not authorized to perform some operation.
 *
 */
public class ForbiddenException extends RuntimeException {
    /**
     * GrpcResponseUtils.onError reports this to clients as PERMISSION_DENIED.
     */
    public ForbiddenException(String errorMessage) {
        super(errorMessage);
    }
}
