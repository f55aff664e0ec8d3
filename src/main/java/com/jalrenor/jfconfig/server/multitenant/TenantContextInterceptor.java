/*
 * gRPC server interceptor that resolves the caller's tenant from request metadata and makes it
 * visible to the service code that handles the call. The tenant is taken from configuration in
 * single-tenant mode and from the tenant registry otherwise. A missing ID or a registry failure
 * throws RequiredTenantException before the handler starts. The resolved context is stored in both
 * the gRPC Context and TenantContextService, which is thread-bound. A wrapping handler and
 * listener then set the service's context again around startCall and each listener callback and
 * clear it afterwards, because those can run on different threads.
 */
package com.jalrenor.jfconfig.server.multitenant;

import com.google.common.base.Strings;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.RequiredTenantException;
import com.jalrenor.jfconfig.server.grpc.WrappingSimpleForwardingCallListener;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class TenantContextInterceptor implements ServerInterceptor {

    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;
    private final ConfigurationProvider configurationProvider;

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
                                                                 Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        // Null when the metadata key is absent, which multi-tenant mode treats the same as an
        // empty value.
        final String tenantID = headers.get(GrpcKeys.JF_TENANT_HEADER_KEY);
        log.trace("Intercepting gRPC call {} with tenant ID: '{}'", call.getMethodDescriptor().getFullMethodName(),  tenantID);

        TenantContext tenantContext = null;
        // In single-tenant mode the header is ignored entirely, so a call carrying any tenant ID
        // still gets the configured context.
        if (configurationProvider.isSingleTenant()) {
            log.trace("Multi tenant is disabled, setting default single tenant context");
            tenantContext = configurationProvider.getSingleTenantContext();
        } else {
            // Thrown from interceptCall itself, so no handler or listener is created for the call.
            if (Strings.isNullOrEmpty(tenantID))
                throw new RequiredTenantException(tenantID, null);
            try {
                tenantContext = tenantRegistryService.getTenantContext(tenantID);
            } catch (TenantRegistryException e) {
                // The warning leaves out the stack trace to keep logs short; the debug line
                // repeats the message with the cause attached.
                log.warn("Error getting tenant context for tenant ID: '{}'", tenantID);
                log.debug("Error getting tenant context for tenant ID: '{}'", tenantID, e);
                throw new RequiredTenantException(tenantID, e);
            }
        }

        //Setting tenant context in common service
        tenantContextService.setTenantContext(tenantContext);

        // ThreadLocals may be read both by the listener or by the handler (e.g. by the code calling onMessage vs. the service method logic) and
        // so we need to make the context available in both cases
        Context ctxWithTenant = Context.current().withValue(GrpcKeys.JF_TENANT_CONTEXT, Optional.ofNullable(tenantContext));
        // Contexts.interceptCall attaches ctxWithTenant while the handler starts and while each
        // listener callback runs, which lets the listener below read the tenant back from
        // Context.current().
        return Contexts.interceptCall(ctxWithTenant, call, headers,
                new ContextServerCallHandler<>(tenantContextService, tenantContext, next));
    }

    /**
     * Carries the context resolved in interceptCall so that startCall, which may run on another
     * thread, can bind it again.
     */
    private record ContextServerCallHandler<ReqT, RespT>(TenantContextService tenantContextService,
                                                         @Nullable TenantContext tenantContext,
                                                         ServerCallHandler<ReqT, RespT> next) implements ServerCallHandler<ReqT, RespT> {

        @Override
        public ServerCall.Listener<ReqT> startCall(ServerCall<ReqT, RespT> call,
                                                   Metadata headers) {
            try {
                // Binds the tenant while the next handler builds its listener, since service code
                // can read it at that point.
                tenantContextService.setTenantContext(tenantContext);
                return new ContextServerCallListener<>(next.startCall(call, headers), tenantContextService);
            } finally {
                // Cleared even when startCall throws, so the tenant does not stay on this thread.
                tenantContextService.clearTenantContext();
            }
        }
    }

    /**
     * Binds the tenant around each callback forwarded to the wrapped listener.
     */
    private static class ContextServerCallListener<ReqT> extends WrappingSimpleForwardingCallListener<ReqT> {

        private final TenantContextService tenantContextService;

        private ContextServerCallListener(ServerCall.Listener<ReqT> delegate,
                                          TenantContextService tenantContextService) {
            super(delegate);
            this.tenantContextService = tenantContextService;
        }

        @Override
        protected void wrap(Runnable r) {
            try {
                // Read from the gRPC Context rather than from a field, so this works for whichever
                // thread runs the callback; an empty Optional sets nothing.
                GrpcKeys.JF_TENANT_CONTEXT.get(Context.current()).ifPresent(tenantContextService::setTenantContext);
                r.run();
            } finally {
                // Cleared after every callback, so a pooled thread does not keep this tenant when
                // it later runs another call.
                tenantContextService.clearTenantContext();
            }
        }
    }
}
