package com.jalrenor.jfconfig.server.grpc;

/**
 * GrpcServerStreamManager implements this to complete and drop all of its observers.
 */
public interface GrpcClosable {
    /**
     * clean up the object.
     */
    void cleanUp();
}
