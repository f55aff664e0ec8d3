/*
 * Client interceptor that copies the caller's active trace id into the uber-trace-id metadata of
 * each outgoing call as it starts. The id is read from the Tracer at start, not at construction,
 * so one instance serves calls made under different spans.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.adapter;

import com.jalrenor.jfconfig.server.opentracing.Tracer;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Sends the active trace id as the uber-trace-id header, so the receiving server continues the
 * trace; without an active span no header is sent.
 */
public class ServerGrpcTraceInterceptor implements ClientInterceptor {
    public static final Metadata.Key<String> UBER_TRACE_ID = Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER);
    private final Tracer tracer;

    public ServerGrpcTraceInterceptor(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                // With no active span the Optional is empty: the header is left out and the call
                // still starts.
                tracer.getActiveTraceID().ifPresent(traceId -> headers.put(UBER_TRACE_ID, traceId));
                super.start(responseListener, headers);
            }
        };
    }
}
