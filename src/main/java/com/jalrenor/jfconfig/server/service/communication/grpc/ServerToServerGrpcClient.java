/*
 * Builds retryable gRPC calls to another server node. It resolves the server's channel and creates
 * a stub factory that attaches that server's client interceptors. It then passes these, with the
 * node id and the channel authority, to GrpcRetryableCallSupplier. Failures reach the injected
 * exception handler before being rethrown or wrapped there.
 */
package com.jalrenor.jfconfig.server.service.communication.grpc;

import com.jalrenor.jfconfig.server.model.Server;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.Retryable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Exceptions will raise up with peer-specific information
 */

@Component
@Slf4j
public class ServerToServerGrpcClient {

    private final Function<Server, ManagedChannel> serverChannelFunc;
    public final Function<Server, ClientInterceptor[]> serverClientInterceptorsFunc;

    public final Consumer<StatusRuntimeException> exceptionHandler;

    /**
     * The exception handler is the bean qualified as HASyncExceptionHandler.
     */
    ServerToServerGrpcClient(
            Function<Server, ManagedChannel> serverChannelFunc,
            Function<Server, ClientInterceptor[]> serverClientInterceptorsFunc,
            @Qualifier("HASyncExceptionHandler") Consumer<StatusRuntimeException> exceptionHandler) {

        this.serverChannelFunc = serverChannelFunc;
        this.serverClientInterceptorsFunc = serverClientInterceptorsFunc;
        this.exceptionHandler = exceptionHandler;
    }

    public <T extends AbstractStub<T>, S> Retryable<S> createRetryableCall(
            Server server,
            Function<ManagedChannel, T> stubSupplier,
            Function<T, S> apiCall
    ) {
        // The channel is resolved once for each created call and is shared by every retry; only
        // the stub is rebuilt.
        ManagedChannel channel = serverChannelFunc.apply(server);
        Supplier<T> stub = createStub(server, channel, stubSupplier);
        return GrpcRetryableCallSupplier.createRetryableCall(apiCall, server.getNodeId(), stub, channel.authority(), exceptionHandler);
    }

    // Refreshing the stub with each retry
    private <T extends AbstractStub<T>> Supplier<T> createStub(Server server, ManagedChannel channel , Function<ManagedChannel, T> stubSupplier) {
        return () -> {
            T stub = stubSupplier.apply(channel);
            // The interceptor function is applied on each supply, so each attempt gets a freshly
            // computed interceptor array for this server.
            return stub.withInterceptors(serverClientInterceptorsFunc.apply(server));
        };
    }
}
