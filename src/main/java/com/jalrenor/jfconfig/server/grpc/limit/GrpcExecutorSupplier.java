/*
 * Chooses the executor for each incoming gRPC call, wrapping the shared ExecutorService in a
 * TenantLimitExecutor keyed by the tenant header. When the limiter rejects work, the rejection
 * callback closes the call with RESOURCE_EXHAUSTED and an error-message header if the call is
 * still open, writes an access-log entry, and then rethrows as RejectedExecutionException. A
 * CloseAwareServerCall wrapper is shared between that callback and the executor's closed-check, so
 * both see the same closed state.
 */
package com.jalrenor.jfconfig.server.grpc.limit;

import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitExecutor;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.jfconfig.server.common.Constants;
import com.jalrenor.jfconfig.server.logback.GrpcLogEntryHelper;
import com.jalrenor.jfconfig.server.logback.LoggerFacade;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallExecutorSupplier;
import io.grpc.Status;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.slf4j.MDC;

@Slf4j
public class GrpcExecutorSupplier implements ServerCallExecutorSupplier {
    /**
     * Trace header copied into the log context for rejected calls; when the header is absent, the
     * empty string is used.
     */
    private static final Metadata.Key<String> UBER_TRACE_ID_KEY = Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER);
    private final ExecutorService executor;
    private final TenantLimitProvider limitProvider;
    private final boolean multiTenantEnabled;
    private final LoggerFacade loggerFacade;

    public GrpcExecutorSupplier(ExecutorService executor,
        TenantLimitProvider limitProvider,
        boolean multiTenantEnabled,
        LoggerFacade loggerFacade) {
        this.executor = executor;
        this.limitProvider = limitProvider;
        this.multiTenantEnabled = multiTenantEnabled;
        this.loggerFacade = loggerFacade;
    }


    @Nullable
    @Override
    @SuppressWarnings("java:S2095")
    public <R, S> Executor getExecutor(ServerCall<R, S> serverCall, Metadata metadata) {
        String raw = metadata.get(GrpcKeys.JF_TENANT_HEADER_KEY);
        // A missing or blank header, such as "  ", falls back to the default tenant, so every call
        // is counted against some tenant.
        String tenantId = StringUtils.isBlank(raw) ? Constants.DEFAULT_TENANT_ID : raw;
        // One wrapper per call, shared by the rejection callback and the isClosed supplier given
        // to the executor.
        CloseAwareServerCall<R, S> closeAwareCall = new CloseAwareServerCall<>(serverCall);
        String traceId = Optional.ofNullable(metadata.get(UBER_TRACE_ID_KEY)).orElse("");
        return new TenantLimitExecutor(
            limitProvider,
            executor,
            tenantId,
            buildOnRejection(closeAwareCall, metadata, traceId, tenantId, multiTenantEnabled),
            closeAwareCall::isClosed
        );
    }

    private <R, S> Consumer<Exception> buildOnRejection(CloseAwareServerCall<R, S> closeAwareCall, Metadata metadata, String traceId, String tenantId, boolean isMultiTenant) {
        return e -> {
            // Skips the close when the call is already closed, so the call is never closed twice;
            // the exception is still rethrown below.
            if (!closeAwareCall.isClosed()) {
                // The tenant id appears in the message only in multi-tenant mode.
                String msg = isMultiTenant ?
                    String.format("GRPC Server thread for tenant %s has reached its limits", tenantId) :
                    "GRPC Server thread has reached its limits";
                Metadata meta = new Metadata();
                meta.put(GrpcKeys.ERROR_MESSAGE_KEY, msg);
                closeAwareCall.close(Status.RESOURCE_EXHAUSTED.withDescription(msg), meta);
                //noinspection java:S2259
                logRequest(closeAwareCall, metadata, traceId, tenantId, isMultiTenant);
            }
            // An existing RejectedExecutionException is rethrown as is; any other exception is
            // wrapped in one.
            if (e instanceof RejectedExecutionException re) {
                throw re;
            }
            throw new RejectedExecutionException(e);
        };
    }

    private <R, S> void logRequest(CloseAwareServerCall<R, S> serverCall, Metadata metadata, String traceId, String tenantId, boolean isMultiTenant) {
        // Returns before building the entry when access logging is disabled.
        if (!loggerFacade.isEnabled()) {
            return;
        }

        HttpRequestLogEntry logEntry = new HttpRequestLogEntry();
        GrpcLogEntryHelper.populateLogEntry(serverCall, metadata, logEntry);
        // Records the numeric gRPC code of RESOURCE_EXHAUSTED, which is 8.
        logEntry.status(Status.RESOURCE_EXHAUSTED.getCode().value());
        // Content length is set to -1 because this path sends no response message.
        logEntry.responseContentLength(-1);

        // The try-with-resources blocks remove the MDC keys after logging; tenantid is added only
        // in multi-tenant mode.
        try (MDC.MDCCloseable traceCloseable = MDC.putCloseable("uber-trace-id", traceId)) {
            if (isMultiTenant) {
                try (MDC.MDCCloseable tenantCloseable = MDC.putCloseable("tenantid", tenantId)) {
                    loggerFacade.log(logEntry);
                }
            } else {
                loggerFacade.log(logEntry);
            }
        } catch (Exception e) {
            log.error("Failed to add log data: {}", e.toString());
            log.debug("Failed to add log data.", e);
        }
    }
}
