/*
 * Wraps a gRPC stub call into a Retryable that gets a stub, applies the call, and maps any
 * StatusRuntimeException to an outcome. If the call fails, the caller's exception handler sees the
 * exception first. The status code then decides what is thrown: OK, RESOURCE_EXHAUSTED and
 * INVALID_ARGUMENT rethrow the original exception unchanged. Every other code throws a
 * RetryException whose message carries the node id and the channel target, under one of three
 * wordings.
 */
package com.jalrenor.jfconfig.server.service.communication.grpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;

import java.text.MessageFormat;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;

@UtilityClass
public class GrpcRetryableCallSupplier {

    public <T extends AbstractStub<T>, S> Retryable<S> createRetryableCall(
            Function<T, S> apiCall,
            String nodeId,
            Supplier<T> stub,
            String authority,
            Consumer<StatusRuntimeException> exceptionHandler) {
        // The stub supplier is called inside the lambda, so every invocation of the returned
        // Retryable works on its own stub.
        return () -> handleGrpcInvocationException(apiCall, nodeId, stub.get(), authority, exceptionHandler);
    }

    private <T extends AbstractStub<T>, S> S handleGrpcInvocationException(
            Function<T, S> apiCall,
            String nodeId,
            T stub,
            String authority,
            Consumer<StatusRuntimeException> exceptionHandler) throws RetryException {
        try {
            return apiCall.apply(stub);
        } catch (StatusRuntimeException e) {
            return handleStatusRuntimeException(e, authority, nodeId, exceptionHandler);
        }
    }

    private <S> S handleStatusRuntimeException(
            StatusRuntimeException e,
            String authority,
            String nodeId,
            Consumer<StatusRuntimeException> exceptionHandler) throws RetryException {
        // The handler runs before the status is examined, for every code, including those rethrown
        // unwrapped below.
        exceptionHandler.accept(e);
        Status status = e.getStatus();
        switch (status.getCode()) {
            case OK:
            case RESOURCE_EXHAUSTED:
            case INVALID_ARGUMENT:
                throw e;
            case OUT_OF_RANGE:
                // Doubled apostrophes are MessageFormat escapes that print as single quotes.
                throw new RetryException(MessageFormat.format(
                        "Can''t reach node ''{0}''. {1}",
                        nodeId,
                        getGrpcInfo(status, authority)), e);
            case UNIMPLEMENTED:
            case UNAUTHENTICATED:
            case NOT_FOUND:
                throw new RetryException(MessageFormat.format(
                        "Hard error while trying to reach peer node ''{0}''. Servers versions match? {1}",
                        nodeId,  getGrpcInfo(status, authority)), e);
            default:
                throw new RetryException(MessageFormat.format(
                        "Couldn''t access another access peer node ''{0}''. {1}",
                        nodeId,
                        getGrpcInfo(status, authority)), e);
        }
    }

    /**
     * For target "peer:8443", code UNAVAILABLE and description "down", this yields "[peer:8443].
     * Status code: UNAVAILABLE. down"; a null description is printed as null.
     */
    private String getGrpcInfo(Status status, String target) {
        return MessageFormat.format("[{0}]. Status code: {1}. {2}", target, status.getCode(), status.getDescription());
    }
}
