/*
 * Builds one access client bootstrap for each cache miss, as the loader of a Guava cache keyed by
 * tenant id. The tenant is taken from the context service's current tenant context. That context
 * supplies both the client's tenant provider and the join key. Timeouts, retries, URLs, the
 * service id and the server version info are read from the configuration provider at load time, so
 * each cached entry keeps the values it was built with.
 */
package com.jalrenor.jfconfig.server.multitenant;

import com.google.common.cache.CacheLoader;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.config.AccessClientTenantContextProvider;
import com.jalrenor.jfconfig.server.exceptions.TenantContextFailedException;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.utils.AccessRevisionUtils;

import io.vavr.control.Try;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.inmemory.InMemoryAccessClientConfigStore;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;

/**
 * Returns a new, unstarted bootstrap on each call. Caching and reuse are left to the Guava cache
 * that owns this loader.
 */
public class CacheAccessClientLoader extends CacheLoader<String, AccessClientBootstrap> {

    private final ServiceId serviceId;
    private final Tracer tracer;
    private final ConfigurationProvider configurationProvider;
    private final TenantContextService contextService;

    public CacheAccessClientLoader(ServiceId serviceId, Tracer tracer, ConfigurationProvider configurationProvider, TenantContextService contextService) {
        this.serviceId = serviceId;
        this.tracer = tracer;
        this.configurationProvider = configurationProvider;
        this.contextService = contextService;
    }

    @Override
    public @NotNull AccessClientBootstrap load(@NotNull String tenantId) {

        // Any failure to get the context is rethrown as TenantContextFailedException carrying only
        // the message. The load then fails and the cache stores nothing for that key.
        TenantContext tenantContext = Try
                .of(contextService::getTenantContext)
                .getOrElseThrow(th->new TenantContextFailedException(th.getMessage()));

        // The tenant provider is fixed to this context's id, so the built client always acts for
        // that one tenant. Node registration is skipped, and the gRPC channel is shared only if
        // the configuration says so.
        AccessClient accessClient = AccessClientBuilder.newBuilder()
                .connectionTimeout(configurationProvider.getAccessClientConfiguration().getConnectionTimeoutInMillis())
                .socketTimeout(configurationProvider.getAccessClientConfiguration().getSocketTimeoutInMillis())
                .serviceId(serviceId)
                .startupPingRetries(configurationProvider.getAccessClientConfiguration().getMaxJoinRetries())
                .traceIdExtractor(tracer::extractTraceId)
                .tenantProvider(new AccessClientTenantContextProvider(Boolean.TRUE, tenantContext.getId()))
                .serverUrl(configurationProvider.getAccessUrl())
                .grpcUrl(configurationProvider.getRouterGrpcTarget())
                .skipNodeRegistration(true)
                .useSharedGrpcChannel(configurationProvider.getAccessClientConfiguration().useSharedGrpcChannel())
                .serverInfo(ServerInfo.builder()
                        .server("jfconfig")
                        .serverVersion(configurationProvider.getConfigVersion().version())
                        .serverRevision(AccessRevisionUtils.truncateRevision(configurationProvider.getConfigVersion().revision()))
                        .build())
                .create();
        // The config store is passed as a factory, so each call makes a fresh in-memory store. The
        // join key is read from the tenant context each time it is asked for.
        return new AccessClientBootstrap(accessClient, () -> new InMemoryAccessClientConfigStore(serviceId, configurationProvider.getNodeId()), tenantContext::getJoinKey);
    }
}
