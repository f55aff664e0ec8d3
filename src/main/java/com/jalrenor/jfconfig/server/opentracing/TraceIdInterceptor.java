/*
 * Starts a server span for each gRPC call from the call's text metadata, named by the full method
 * name. It also places the span context in the gRPC Context so code serving the call can read it
 * from there. The handler wrapper keeps the span active while the next handler starts the call.
 * The returned listener runs each wrapped callback with the span active and finishes the span when
 * the call completes or is cancelled.
 */
package com.jalrenor.jfconfig.server.opentracing;

import com.jalrenor.jfconfig.server.grpc.WrappingSimpleForwardingCallListener;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.opentracing.Span;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The job of this interceptors is to
 * 1. create a server span
 * 2. establish a context to carry the tracer context to child spans
 * This allows trackings spans created by calls across this gRPC server.
 *
 */
@Slf4j
@RequiredArgsConstructor
public class TraceIdInterceptor implements ServerInterceptor {
    private final Tracer tracer;

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        if (log.isTraceEnabled()) {
            log.trace("Intercepting gRPC call {} with trace ID: {}", call.getMethodDescriptor().getFullMethodName(),
                    headers.get(Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER)));
        }
        // Only metadata keys without the "-bin" suffix reach this map, so only text headers take
        // part in trace extraction.
        Map<String, String> headersMap = convertMetadataToMap(headers);
        Span span = tracer.startServerSpan(headersMap, call.getMethodDescriptor().getFullMethodName());

        // Establishes a gRPC context to carry the tracer context
        Context ctxWithSpan = Context.current().withValue(GrpcKeys.JF_OPENTRACING_SPAN_CONTEXT, span.context());
        // Contexts.interceptCall attaches ctxWithSpan around the start of the call and around each
        // listener callback, so the span context is visible to code run on the call's behalf.
        return Contexts.interceptCall(ctxWithSpan, call, headers, new ContextServerCallHandler<>(next, tracer, span));
    }

    /**
     * Binary keys are filtered out because reading a "-bin" key with the ASCII marshaller is
     * rejected by gRPC. For a key sent several times, Metadata.get yields the last value. A listed
     * key with no value stops the call with IllegalStateException.
     */
    private Map<String, String> convertMetadataToMap(Metadata headers) {
        return headers.keys().stream()
                .filter(key -> !key.endsWith("-bin")) // binary keys are not supported
                .collect(Collectors.toMap(k -> k, k -> Optional.ofNullable(
                                headers.get(Metadata.Key.of(k, Metadata.ASCII_STRING_MARSHALLER)))
                        .orElseThrow(() -> new IllegalStateException(
                                MessageFormat.format("No value found for key. {0}", k)))));
    }

    /**
     * Makes the span active only while the next handler sets up the call, then hands back a
     * listener that carries the same span.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    private static class ContextServerCallHandler<ReqT, RespT> implements ServerCallHandler<ReqT, RespT> {
        private final ServerCallHandler<ReqT, RespT> next;
        private final Tracer tracer;
        private final Span span;

        @Override
        public ServerCall.Listener<ReqT> startCall(ServerCall<ReqT, RespT> call, Metadata headers) {
            // The scope closes as soon as startCall returns, so later callbacks depend on the
            // listener to activate the span again.
            try (ScopeContext ignored = tracer.activate(span)) {
                return new ContextServerCallListener<>(next.startCall(call, headers), tracer, span);
            }
        }
    }

    /**
     * Carries the span for the life of the call and ends it when the call reaches a terminal
     * callback.
     */
    private static class ContextServerCallListener<ReqT> extends WrappingSimpleForwardingCallListener<ReqT> {
        private final Tracer tracer;
        private final Span span;

        private ContextServerCallListener(ServerCall.Listener<ReqT> delegate, Tracer tracer, Span span) {
            super(delegate);
            this.tracer = tracer;
            this.span = span;
        }

        @Override
        public void onComplete() {
            try {
                // Calling finish inside finally means the span still ends if the delegate's
                // onComplete throws.
                super.onComplete();
            } finally {
                log.trace("Closing span: " + span.context());
                span.finish();
            }
        }

        @Override
        public void onCancel() {
            try {
                // As in onComplete, the span is finished even if the delegate throws during
                // cancellation.
                super.onCancel();
            } finally {
                log.trace("Closing span: " + span.context());
                span.finish();
            }
        }

        @Override
        protected void wrap(Runnable r) {
            // Each wrapped callback runs with the span active and its trace ID in the MDC, and the
            // scope is closed again when the callback returns.
            try (ScopeContext ignoredScope = tracer.activate(span)) {
                r.run();
            }
        }
    }
}
