package com.jalrenor.jfconfig.server.service.communication.sync.adapter;

import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.function.Supplier;

/**
 * Adds "authorization: Bearer &lt;token&gt;" to every outgoing gRPC call; the token is fetched when
 * the call starts (e.g. the internal-sync token, or the Access token).
 */
public class AuthTokenInterceptor implements ClientInterceptor {
    private final Supplier<String> tokenSupplier;

    public AuthTokenInterceptor(Supplier<String> tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                headers.put(GrpcKeys.JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + tokenSupplier.get());
                super.start(responseListener, headers);
            }
        };
    }
}
