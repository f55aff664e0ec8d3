/*
 * Only calls whose full method name equals the health ping's are checked; the token is read from
 * request metadata and judged by InternalReadinessTokenProvider. A valid token makes downstream
 * code for that call see the readiness key as true in its gRPC context.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.jfconfig.proto.generated.HealthResourceGrpc;
import com.jalrenor.jfconfig.server.security.GrpcKeys;
import com.jalrenor.jfconfig.server.system.InternalReadinessTokenProvider;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Promotes the internal readiness gRPC ping to the shared {@link com.jalrenor.jfconfig.server.security.GrpcKeys#JF_INTERNAL_READINESS_CALL}
 * context key iff the caller presents a valid readiness header token. When the header is absent or
 * invalid the call continues unchanged.
 */
@RequiredArgsConstructor
@Slf4j
public class GrpcInternalReadinessInterceptor implements ServerInterceptor {

    /**
     * Taken once from the generated service descriptor and compared by string equality on each
     * call.
     */
    static final String HEALTH_PING_FULL_METHOD_NAME = HealthResourceGrpc.getPingMethod().getFullMethodName();

    private final InternalReadinessTokenProvider tokenProvider;

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
            Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        // Calls to any other method skip the header lookup and the token check entirely.
        if (!HEALTH_PING_FULL_METHOD_NAME.equals(call.getMethodDescriptor().getFullMethodName())) {
            return next.startCall(call, headers);
        }
        String token = headers.get(GrpcKeys.JF_INTERNAL_READINESS_HEADER_KEY);
        if (tokenProvider.isValid(token)) {
            log.debug("GrpcInternalReadinessInterceptor readiness internal call");
            // Contexts.interceptCall attaches this derived context around the call's start and
            // each listener callback, so the flag is visible throughout the call's processing.
            Context ctx = Context.current().withValue(GrpcKeys.JF_INTERNAL_READINESS_CALL, true);
            return Contexts.interceptCall(ctx, call, headers, next);
        }
        return next.startCall(call, headers);
    }
}
