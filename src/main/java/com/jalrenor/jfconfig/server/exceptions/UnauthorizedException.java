/*
 * Unchecked exception that GrpcResponseUtils.onError reports to gRPC clients as UNAUTHENTICATED.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class UnauthorizedException extends RuntimeException{
    public UnauthorizedException(String message) {
        super(message);
    }
}
