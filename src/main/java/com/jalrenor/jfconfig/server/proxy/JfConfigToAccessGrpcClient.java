/*
 * Builds retryable gRPC calls against the router channel. createRetryableCall pairs an API call
 * with a lazily built stub. It passes both, with the channel authority and the injected
 * StatusRuntimeException handler, to GrpcRetryableCallSupplier.
 */
package com.jalrenor.jfconfig.server.proxy;

import com.jalrenor.jfconfig.server.service.communication.grpc.GrpcRetryableCallSupplier;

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

@Slf4j
@Component
public class JfConfigToAccessGrpcClient {
    private final ManagedChannel routerChannel;
    public final Supplier<ClientInterceptor[]> serverClientInterceptorsFunc;
    public final Consumer<StatusRuntimeException> exceptionHandler;

    /**
     * The handler is the bean qualified AccessProxyExceptionHandler, so failures of these calls go
     * to it and not to another Consumer bean.
     */
    JfConfigToAccessGrpcClient(ManagedChannel routerChannel, Supplier<ClientInterceptor[]> serverClientInterceptorsFunc, @Qualifier("AccessProxyExceptionHandler") Consumer<StatusRuntimeException> exceptionHandler) {
        this.routerChannel = routerChannel;
        this.serverClientInterceptorsFunc = serverClientInterceptorsFunc;
        this.exceptionHandler = exceptionHandler;
    }

    public <T extends AbstractStub<T>, S> Retryable<S> createRetryableCall(Function<ManagedChannel, T> stubSupplier, Function<T, S> apiCall) {
        // Only a supplier is made here; no stub exists until GrpcRetryableCallSupplier asks for
        // one.
        Supplier<T> stub = createStub(routerChannel, stubSupplier);
        return GrpcRetryableCallSupplier.createRetryableCall(apiCall, "", stub, routerChannel.authority(), exceptionHandler);
    }

    private <T extends AbstractStub<T>> Supplier<T> createStub(ManagedChannel channel, Function<ManagedChannel, T> stubSupplier) {
        // The interceptor array is fetched each time a stub is built, so every stub gets the
        // interceptors current at that moment.
        return () -> stubSupplier.apply(channel).withInterceptors(serverClientInterceptorsFunc.get());
    }
}
