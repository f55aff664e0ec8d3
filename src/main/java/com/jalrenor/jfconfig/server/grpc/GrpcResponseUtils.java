/*
 * Runs gRPC handler logic and turns its result or failure into calls on a StreamObserver. respond
 * sends one value and respondStream sends each element of a collection, and both then complete the
 * call. On an exception, both unwrap an ExecutionFailed to its cause and hand it to onError.
 * onError picks a gRPC Status by exception type, and CompletionException messages are parsed in
 * handleCompletionException. reportError then sends that status to the client, with the exception
 * message in both the description and the ERROR_MESSAGE_KEY metadata entry.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.jfconfig.server.exceptions.ForbiddenException;
import com.jalrenor.jfconfig.server.exceptions.OutdatedConfigurationException;
import com.jalrenor.jfconfig.server.exceptions.UnauthorizedException;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExecutionFailed;
import org.slf4j.Logger;

public final class GrpcResponseUtils {

    private GrpcResponseUtils() {
    }

    static <T> void respond(Logger log, String context, StreamObserver<T> responseObserver, Callable<T> toExecute) {
        try {
            T res = toExecute.call();
            responseObserver.onNext(res);
            responseObserver.onCompleted();
        } catch (Exception e) {
            // An ExecutionFailed with no cause is reported as itself, since there is nothing to
            // unwrap.
            if (e instanceof ExecutionFailed executionFailed && executionFailed.getCause() != null) {
                onError(executionFailed.getCause(), context, log, responseObserver);
            } else {
                onError(e, context, log, responseObserver);
            }
        }
    }

    static <T> void respondStream(Logger log, String context, StreamObserver<T> responseObserver, Supplier<Collection<T>> toExecute) {
        try {
            Collection<T> res = toExecute.get();
            // Elements are sent in the collection's iteration order; an empty collection just
            // completes the call with no values.
            res.forEach(responseObserver::onNext);
            responseObserver.onCompleted();
        } catch (Exception e) {
            if (e instanceof ExecutionFailed executionFailed && executionFailed.getCause() != null) {
                onError(executionFailed.getCause(), context, log, responseObserver);
            } else {
                onError(e, context, log, responseObserver);
            }
        }
    }

    static <T> void onError(Throwable e, String context, Logger log, StreamObserver<T> responseObserver) {
        // A StatusRuntimeException passes through with the status it already carries, so its code
        // reaches the client unchanged.
        if (e instanceof StatusRuntimeException statusRuntimeException) {
            reportError(log, responseObserver, statusRuntimeException.getStatus(), e);
        } else if (e instanceof ForbiddenException) {
            reportError(log, responseObserver, Status.PERMISSION_DENIED, e);
        } else if (e instanceof UnauthorizedException) {
            reportError(log, responseObserver, Status.UNAUTHENTICATED, e);
        } else if (e instanceof OutdatedConfigurationException) {
            reportError(log, responseObserver, Status.INVALID_ARGUMENT, e);
        } else if (e instanceof CompletionException completionException) {
            reportError(log, responseObserver, handleCompletionException(context, log, completionException), e);
        } else {
            log.error("Internal error while processing {}", context, e);
            reportError(log, responseObserver, Status.INTERNAL, e);
        }
    }

    private static Status handleCompletionException(String context, Logger log, CompletionException e) {
        // Status codes are matched as text inside the message: String.valueOf on the Code enum
        // gives its name, so a message containing INVALID_ARGUMENT maps to that status.
        if (e.getMessage().contains(String.valueOf(Status.INVALID_ARGUMENT.getCode()))) {
            return Status.INVALID_ARGUMENT;
        } else if (e.getMessage().contains(String.valueOf(Status.RESOURCE_EXHAUSTED.getCode()))) {
            log.warn("Internal error while processing {}", context, e);
            return Status.RESOURCE_EXHAUSTED;
        } else if (e.getMessage().contains("Status code: UNAVAILABLE")) {
            log.warn("Internal error while processing {}, {}", context, e.getMessage());
            return Status.INTERNAL;
        }
        log.error("Internal error while processing {}", context, e);
        return Status.INTERNAL;
    }

    private static <T> void reportError(Logger log, StreamObserver<T> responseObserver, Status status, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(e.getClass().toString(), e);
        }
        Metadata metadata = new Metadata();
        // String.valueOf stores the text "null" when the exception has no message.
        metadata.put(GrpcKeys.ERROR_MESSAGE_KEY, String.valueOf(e.getMessage()));
        // A status's own description takes precedence and only an empty or missing one is
        // replaced, e.g. Status.PERMISSION_DENIED for a ForbiddenException gets the exception
        // message.
        if (StringUtils.isEmpty(status.getDescription())) {
            status = status.withDescription(e.getMessage());
        }
        responseObserver.onError(new StatusRuntimeException(status, metadata));
    }

}
