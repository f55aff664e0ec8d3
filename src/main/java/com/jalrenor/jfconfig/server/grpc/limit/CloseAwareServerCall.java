/*
 * Wraps a server call so that only the first close reaches the delegate, and reports whether that
 * has happened.
 */
package com.jalrenor.jfconfig.server.grpc.limit;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Remembers whether the call was closed through it, so it is never closed twice.
 */
public class CloseAwareServerCall<R, S> extends ForwardingServerCall.SimpleForwardingServerCall<R, S> {
    private final AtomicBoolean closed = new AtomicBoolean();

    public CloseAwareServerCall(ServerCall<R, S> delegate) {
        super(delegate);
    }

    @Override
    public void close(Status status, Metadata trailers) {
        // compareAndSet lets exactly one of several repeated or concurrent closes through; later
        // ones are dropped with their status.
        if (closed.compareAndSet(false, true)) {
            super.close(status, trailers);
        }
    }

    /**
     * Reflects only closes made through this wrapper.
     */
    public boolean isClosed() {
        return closed.get();
    }
}
