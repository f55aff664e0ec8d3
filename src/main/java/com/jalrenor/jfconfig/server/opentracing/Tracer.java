/*
 * Holds one Jaeger tracer that the server's tracing code goes through. It starts server spans,
 * continuing a caller's trace when incoming headers carry one and otherwise starting a new root
 * span. Activating a span returns a ScopeContext, so closing it ends the scope and the MDC trace
 * ID together. The active span's trace ID can be read back as a string, and close shuts down the
 * underlying tracer.
 */
package com.jalrenor.jfconfig.server.opentracing;

import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.propagation.TextMapCodec;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.opentracing.tag.Tags;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Closeable;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.opentracing.OpenTracerBuilder;

/**
 * Wraps the Jaeger tracer; activating a span also puts its trace ID into the MDC.
 *
 */
@Slf4j
public class Tracer implements Closeable {
    private final JaegerTracer jaegerTracer = OpenTracerBuilder.getQuietJaegerTracer("JFConfig-Server");

    @Nonnull
    public String uberTraceIdFromContext(@Nonnull SpanContext spanContext) {
        // Jaeger contexts are written with the same text codec used for trace propagation, so the
        // ID matches the header form. Any other context falls back to its bare trace ID.
        if (spanContext instanceof JaegerSpanContext jaegerContext) {
            return TextMapCodec.contextAsString(jaegerContext);
        } else {
            return spanContext.toTraceId();
        }
    }

    @Nonnull
    public Span startServerSpan(Map<String, String> headers, String operation) {
        io.opentracing.Tracer.SpanBuilder spanBuilder;
        try {
            // headers should mirror the headers from the incoming http/grpc request
            JaegerSpanContext context =
                    jaegerTracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers));
            // extract returns null when the headers carry no trace, and the span then becomes a
            // new root.
            if (context == null) {
                spanBuilder = jaegerTracer.buildSpan(operation);
            } else {
                spanBuilder = jaegerTracer.buildSpan(operation).asChildOf(context);
            }
        } catch (Exception e) {
            // Any failure while reading the headers, such as a malformed trace header, is logged
            // and a root span is built instead, so a bad header never fails the request. The stack
            // trace is logged only at debug level.
            log.warn("Problem creating child span, making a new one: {}", e.getMessage());
            log.debug("Problem creating child span, making a new one.", e);
            spanBuilder = jaegerTracer.buildSpan(operation);
        }
        return spanBuilder
                .withTag(Tags.SPAN_KIND.getKey(), "server")
                .start();
    }

    /**
     * Always starts a new root span, for work that has no incoming headers to continue from.
     */
    @Nonnull
    public Span startServerSpan(String operation) {
        io.opentracing.Tracer.SpanBuilder spanBuilder = jaegerTracer.buildSpan(operation);
        return spanBuilder
                .withTag(Tags.SPAN_KIND.getKey(), "server")
                .start();
    }

    @Nonnull
    public ScopeContext activate(@Nonnull Span span) {
        Scope scope = jaegerTracer.scopeManager().activate(span);
        return new ScopeContext(scope, uberTraceIdFromContext(span.context()));
    }

    @Nonnull
    public Optional<Span> activeSpan() {
        return Optional.ofNullable(jaegerTracer.activeSpan());
    }

    /**
     * Extract the active trace ID as a string.
     */
    @Nullable
    public String extractTraceId() {
        // extractTraceId and getActiveTraceID do the same lookup; this one returns null when
        // nothing is active, and the other returns an empty Optional.
        Span span = jaegerTracer.activeSpan();
        if (span == null) {
            log.debug("No active span found");
            return null;
        }
        return uberTraceIdFromContext(span.context());
    }

    public Optional<String> getActiveTraceID() {
        Span span = jaegerTracer.activeSpan();
        if (span == null) {
            log.debug("No active span found");
            return Optional.empty();
        }
        return Optional.of(uberTraceIdFromContext(span.context()));
    }

    @Override
    public void close() {
        jaegerTracer.close();
    }
}
