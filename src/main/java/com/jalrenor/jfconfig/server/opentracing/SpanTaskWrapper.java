package com.jalrenor.jfconfig.server.opentracing;

import io.opentracing.Span;

import java.util.Optional;

/**
 * This class allows creating a {@link Runnable} with telemetry information.
 * If a span is active, the task runs within it; otherwise a new span is started for the task and finished after it.
 */
public class SpanTaskWrapper {

    private final Tracer tracer;

    public SpanTaskWrapper(Tracer tracer) {
        this.tracer = tracer;
    }

    public Runnable addSpan(Runnable r) {
        // The active span is read on the thread that wraps the task, not on the thread that later
        // runs it.
        Optional<Span> span = tracer.activeSpan();

        // A span taken from the caller is not finished here. A span started for the task is
        // finished after it runs.
        return span.map(value -> new SpanRunnableDecorator(tracer, value, r, false))
                .orElseGet(() -> new SpanRunnableDecorator(tracer, tracer.startServerSpan("asyncTask:" + r), r, true));

    }

    static class SpanRunnableDecorator implements Runnable {
        private final Span span;
        private final Runnable runnable;
        private final boolean closeSpan;
        private final Tracer tracer;

        SpanRunnableDecorator(Tracer tracer, Span span, Runnable r, boolean closeSpan) {
            this.span = span;
            this.runnable = r;
            this.closeSpan = closeSpan;
            this.tracer = tracer;
        }

        @Override
        public void run() {
            // Activates the span on the running thread so the task's logs carry its trace ID.
            try (ScopeContext ignoredScope = tracer.activate(span)) {
                runnable.run();
            } finally {
                if (closeSpan) {
                    span.finish();
                }
            }
        }
    }
}
