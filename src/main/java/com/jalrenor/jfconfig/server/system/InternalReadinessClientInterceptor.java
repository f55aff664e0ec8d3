/*
 * Client interceptor that adds the token from InternalReadinessTokenProvider to each outgoing call
 * under the internal readiness key. The provider comes in through the Lombok-generated
 * constructor.
 */
package com.jalrenor.jfconfig.server.system;

import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import lombok.RequiredArgsConstructor;

/**
 * Sends the process's readiness secret in the internal readiness header of each call.
 */
@RequiredArgsConstructor
public class InternalReadinessClientInterceptor implements ClientInterceptor {
    private final InternalReadinessTokenProvider tokenProvider;

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                // The token is fetched on each start rather than stored here, and headers set by
                // the caller stay alongside it.
                headers.put(GrpcKeys.JF_INTERNAL_READINESS_HEADER_KEY, tokenProvider.getToken());
                super.start(responseListener, headers);
            }
        };
    }
}
