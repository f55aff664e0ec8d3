/*
 * Unchecked exception that GrpcResponseUtils.onError reports to gRPC clients as INVALID_ARGUMENT.
 */
package com.jalrenor.jfconfig.server.exceptions;

public class OutdatedConfigurationException extends RuntimeException {
    public OutdatedConfigurationException(String error) {
        super(error);
    }
}
