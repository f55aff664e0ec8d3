package com.jalrenor.jfconfig.server.opentracing;

import io.opentracing.Scope;

import jakarta.annotation.Nonnull;

import java.io.Closeable;

import org.slf4j.MDC;

/**
 * Closing the context will close the scope and also reset the MDC variable.
 *
 */
public final class ScopeContext implements Closeable {

    private final Scope wrapped;
    private final MDC.MDCCloseable mdc;

    public ScopeContext(@Nonnull Scope wrapped, @Nonnull String traceID) {
        this.wrapped = wrapped;
        this.mdc = MDC.putCloseable("uber-trace-id", traceID);
    }

    @Override
    public void close() {
        // Closes the scope before removing the "uber-trace-id" MDC key.
        wrapped.close();
        mdc.close();
    }
}
