/*
 * Wraps each incoming gRPC call so that one access-log entry is written when the call closes, but
 * only while the LoggerFacade reports itself enabled. At interception the entry is created and
 * filled with request data, and the tenant header is read. The wrapping LoggerServerCall then
 * starts the entry's timer. On close it records status, stop time and username, and sets the trace
 * id and tenant in the MDC. It then logs through the facade if RequestLogHelper accepts the entry,
 * and only after that closes the delegate. When the facade is disabled the call passes through
 * unwrapped.
 */
package com.jalrenor.jfconfig.server.logback;

import com.jalrenor.jfconfig.environment.RequestLogConfiguration;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.opentracing.SpanContext;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.slf4j.MDC;

@Slf4j
public class RequestLogInterceptor implements ServerInterceptor {

    private final LoggerFacade loggerFacade;
    private final Tracer tracer;
    private final RequestLogHelper requestLogHelper;

    public RequestLogInterceptor(Tracer tracer, RequestLogConfiguration requestLogConfiguration) {
        this(new LoggerFacade(), tracer, requestLogConfiguration);
    }

    /**
     * Package-private so that a different LoggerFacade can be supplied; the public constructor
     * passes a new one.
     */
    RequestLogInterceptor(LoggerFacade loggerFacade, Tracer tracer, RequestLogConfiguration requestLogConfiguration) {
        this.loggerFacade = loggerFacade;
        this.tracer = tracer;
        requestLogHelper = new RequestLogHelper(requestLogConfiguration);
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        log.trace("Intercepting gRPC call {}", call.getMethodDescriptor().getFullMethodName());
        // With logging disabled, no entry is built and the original call is started unchanged.
        if (loggerFacade.isEnabled()) {
            HttpRequestLogEntry logEntry = new HttpRequestLogEntry();
            populateLogEntry(call, headers, logEntry);
            // Context::current is passed as a provider so that the username and span context are
            // read from the gRPC context current at close time, not at interception.
            return next.startCall(new LoggerServerCall<>(call, logEntry, loggerFacade, Context::current, tracer, requestLogHelper,
                    headers.get(GrpcKeys.JF_TENANT_HEADER_KEY)), headers);
        }
        return next.startCall(call, headers);
    }

    /**
     * A separate instance method that only delegates to GrpcLogEntryHelper, so the population step
     * can be overridden apart from the interception logic.
     */
    void populateLogEntry(ServerCall<?, ?> call, Metadata headers, HttpRequestLogEntry logEntry) {
        GrpcLogEntryHelper.populateLogEntry(call, headers, logEntry);
    }

    /**
     * Makes the source of the gRPC Context replaceable, so close() does not have to call
     * Context.current directly.
     */
    @FunctionalInterface
    interface ContextProvider {
        Context getCurrentContext();
    }

    @Slf4j
    static class LoggerServerCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {
        private final HttpRequestLogEntry logEntry;
        private final LoggerFacade loggerFacade;
        private final ContextProvider contextProvider;
        private final Tracer tracer;
        private final RequestLogHelper requestLogHelper;
        private final String tenantId;

        LoggerServerCall(ServerCall<ReqT, RespT> delegate, HttpRequestLogEntry logEntry, LoggerFacade loggerFacade, ContextProvider contextProvider, Tracer tracer, RequestLogHelper requestLogHelper, String tenantId) {
            super(delegate);
            this.logEntry = logEntry;
            this.loggerFacade = loggerFacade;
            this.contextProvider = contextProvider;
            this.tracer = tracer;
            this.requestLogHelper = requestLogHelper;
            this.tenantId = tenantId;
            // Timing starts when the wrapper is built, before the handler's startCall runs.
            logEntry.start();
        }

        @Override
        public void close(Status status, Metadata trailers) {
            // The entry must be complete before shouldLogGrpcEntry sees it, so status, stop time
            // and username are all set first.
            logEntry.status(status.getCode().value());
            logEntry.stop();
            logEntry.username(GrpcKeys.JF_PRINCIPAL_USERNAME.get(contextProvider.getCurrentContext()));
            logEntry.responseContentLength(-1L); // N/A
            SpanContext rootSpanContext = GrpcKeys.JF_OPENTRACING_SPAN_CONTEXT.get(contextProvider.getCurrentContext());
            if (requestLogHelper.shouldLogGrpcEntry(logEntry)) {
                // When there is no root span context, null is put under the trace-id key.
                // Try-with-resources removes the key again after logging.
                try (MDC.MDCCloseable ignoreTraceId = MDC.putCloseable("uber-trace-id",
                        rootSpanContext != null ? tracer.uberTraceIdFromContext(rootSpanContext) : null)) {
                    // The tenantid MDC key is added only when the tenant header was present on the
                    // request.
                    if (tenantId != null) {
                        try (MDC.MDCCloseable ignoreTenantId = MDC.putCloseable("tenantid", tenantId)) {
                            loggerFacade.log(logEntry);
                        }
                    } else {
                        loggerFacade.log(logEntry);
                    }
                }
            } else {
                // Entries that the helper rejects are still written, at trace level, through this
                // class's own logger.
                log.trace(logEntry.toString());
            }
            // The delegate is closed in every branch, and only after logging.
            super.close(status, trailers);
        }
    }
}
