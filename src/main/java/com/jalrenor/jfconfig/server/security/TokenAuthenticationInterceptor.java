/*
 * Authenticates each incoming gRPC call that is not flagged as a readiness call. It extracts the
 * bearer token from the authorization header, passes it to the authentication service, and binds
 * the returned principal and its name into a derived Context that gRPC applies around the call's
 * listener callbacks. The readiness flag must already be in the current Context when this
 * interceptor runs, or the call is authenticated like any other.
 */
package com.jalrenor.jfconfig.server.security;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * gRPC interceptor that authenticates the bearer token in gRPC request headers.
 */
@Slf4j
@RequiredArgsConstructor
public class TokenAuthenticationInterceptor implements ServerInterceptor {

    private final TokenAuthenticationService tokenAuthenticationService;

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call,
            Metadata headers,
            ServerCallHandler<ReqT, RespT> next) {

        if (log.isTraceEnabled()) {
            log.trace("Intercepting gRPC call {} with headers: {}", call.getMethodDescriptor().getFullMethodName(), headers.keys());
        }

        // Boolean.TRUE.equals treats a missing key, which reads as null, as false, so there is no
        // null check to get wrong.
        if (Boolean.TRUE.equals(GrpcKeys.JF_INTERNAL_READINESS_CALL.get(Context.current()))) {
            log.trace("readiness api call skipping the authentication check");
            // Bypassed calls proceed with no principal set, so downstream reads of
            // JF_TOKEN_CTX_KEY return null for them.
            return next.startCall(call, headers);
        }

        final String rawToken = TokenHelper.extractBearerToken(headers.get(GrpcKeys.JF_TOKEN_AUTHORIZATION_KEY));
        final TokenPrincipal token = tokenAuthenticationService.authenticate(rawToken);

        // Context is immutable; each withValue returns a new Context, so the current one is left
        // unchanged for other calls.
        Context ctx =
                Context.current()
                        .withValue(GrpcKeys.JF_TOKEN_CTX_KEY, token)
                        .withValue(GrpcKeys.JF_PRINCIPAL_USERNAME, token.getName());

        // Contexts.interceptCall attaches ctx around every later listener callback, which may run
        // on other threads, so handlers see the principal throughout the call.
        return Contexts.interceptCall(ctx, call, headers, next);
    }
}
