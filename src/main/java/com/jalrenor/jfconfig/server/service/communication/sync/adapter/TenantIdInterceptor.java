/*
 * Adds the current tenant's id to every outgoing gRPC call as a metadata header. Each intercepted
 * call is wrapped in a forwarding call whose start method puts the header on, then delegates. The
 * tenant is read as each call starts, not when the interceptor is built.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.adapter;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import lombok.SneakyThrows;

public class TenantIdInterceptor implements ClientInterceptor {
    private final TenantContextService tenantContextService;
    /**
     * This is a string key sent through the ASCII marshaller. gRPC stores metadata key names in
     * lowercase.
     */
    public static final Metadata.Key<String> X_JFROG_TENANT_ID = Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);

    public TenantIdInterceptor(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        // Intercept the gRPC call to add the metadata header
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            @SneakyThrows
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                // The header must be set before super.start, because the headers are sent when the
                // call starts. @SneakyThrows lets any checked exception from the tenant lookup
                // escape without a throws clause.
                headers.put(X_JFROG_TENANT_ID, tenantContextService.getTenantContext().getId());
                super.start(responseListener, headers);
            }
        };
    }
}
