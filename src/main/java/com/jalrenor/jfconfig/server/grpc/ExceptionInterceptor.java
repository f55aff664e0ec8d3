/*
 * Wraps each gRPC call so that an exception thrown while the handler chain starts the call is
 * logged and turned into a closed call with a matching status instead of propagating.
 * Authorization and tenant failures map to UNAUTHENTICATED, readiness failures to UNAVAILABLE, and
 * access-client and all other errors to INTERNAL. Log lines carry the caller's tenant id in the
 * MDC when that header is present, and the exception message travels back to the client in the
 * closing metadata.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.jfconfig.server.exceptions.RequiredTenantException;
import com.jalrenor.jfconfig.server.exceptions.ServiceNotReadyException;
import com.jalrenor.jfconfig.server.exceptions.UnauthorizedException;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClientException;
import org.slf4j.MDC;

@RequiredArgsConstructor
@Slf4j
public class ExceptionInterceptor implements ServerInterceptor {


    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {
        try {
            // Only exceptions thrown synchronously while the call starts are caught here; ones
            // raised later from listener callbacks happen after this method has returned.
            return Contexts.interceptCall(Context.current(), call, headers, next);
        } catch (UnauthorizedException | RequiredTenantException e) {
            withTenantMdc(headers, () -> log.trace("Unauthorized token", e));
            reportStatus(call, Status.UNAUTHENTICATED, e);
        } catch (ServiceNotReadyException e) {
            withTenantMdc(headers, () -> {
                log.warn("Service is not ready: {}", e.getMessage());
                log.debug("Service is not ready", e);
            });
            reportStatus(call, Status.UNAVAILABLE, e);
        } catch (AccessClientException e) {
            withTenantMdc(headers, () -> {
                log.warn("Access is not ready: {}", e.getMessage());
                log.debug("Access is not ready", e);
            });
            reportStatus(call, Status.INTERNAL, e);
        } catch (Exception e) {
            withTenantMdc(headers, () -> log.error("Unexpected error", e));
            reportStatus(call, Status.INTERNAL, e);
        }
        // Once the call has been closed, an empty listener is returned so any further client
        // messages are ignored.
        return new ServerCall.Listener<>() {
        };
    }

    private void withTenantMdc(Metadata headers, Runnable action) {
        String tenantId = headers.get(GrpcKeys.JF_TENANT_HEADER_KEY);
        if (tenantId != null) {
            // The closeable removes the tenantid entry when the block ends, so it does not linger
            // on the thread for later, unrelated work.
            try (MDC.MDCCloseable ignore = MDC.putCloseable("tenantid", tenantId)) {
                action.run();
            }
        } else {
            action.run();
        }
    }

    private <ReqT, RespT> void reportStatus(ServerCall<ReqT, RespT> serverCall, Status status, Exception e) {
        Metadata meta = new Metadata();
        // A null exception message is sent as an empty string, so the error header is always
        // present on the closed call.
        meta.put(GrpcKeys.ERROR_MESSAGE_KEY, e.getMessage() != null ? e.getMessage() : "");
        serverCall.close(status, meta);
    }
}
