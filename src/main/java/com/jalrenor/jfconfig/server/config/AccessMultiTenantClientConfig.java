/*
 * Supplies one Access client per tenant when the multi-tenant condition holds.
 * CacheAccessClientLoader builds the clients on demand, and a Guava loading cache keyed by tenant
 * id holds them. Each supplier call resolves the current tenant, then fetches or creates that
 * tenant's client. An entry leaves the cache after an hour without access, or when the tenant
 * registry reports that the tenant changed or was deleted; the removal listener then closes the
 * evicted client. A separate lazy bean provides a client for verifying metrics tokens.
 */
package com.jalrenor.jfconfig.server.config;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.metrics.CacheMetricsService;
import com.jalrenor.jfconfig.server.multitenant.CacheAccessClientLoader;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.utils.AccessRevisionUtils;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.inmemory.InMemoryAccessClientConfigStore;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Slf4j
@Configuration
@Conditional(MultiTenantCondition.class)
public class AccessMultiTenantClientConfig extends AccessClientConfig {
    /**
     * Keyed by tenant id. Each value holds a client that the removal listener closes when the
     * entry is evicted.
     */
    private final LoadingCache<String, AccessClientBootstrap> accessClientCache;
    private static final String ACCESS_CLIENT_CACHE_NAME = "ACCESS_CLIENT";
    private static final String ACCESS_CLIENT_CACHE_LISTENER = "ACCESS_CLIENT_CACHE_LISTENER";

    public AccessMultiTenantClientConfig(ConfigurationProvider configurationProvider,
                                         Tracer tracer,
                                         TenantContextService tenantContextService,
                                         ServiceId serviceId,
                                         CacheMetricsService cacheMetricsService,
                                         TenantRegistryService registryService) {
        super(configurationProvider, tracer, tenantContextService, serviceId);
        this.accessClientCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .recordStats()
                .removalListener((RemovalNotification<String, AccessClientBootstrap> entry) -> {
                    // Skips notifications that carry no value, so close is called only on an
                    // actual client.
                    if (entry.getValue() != null) {
                        try {
                            log.info("Closing Access Client for TenantId {}, {} ", entry.getKey(), entry.getCause());
                            entry.getValue().getAccessClient().close();
                        } catch (IOException e) {
                            // A failure to close is only logged; the entry is removed either way.
                            log.warn("Failed to close Access Client for TenantId {}", entry.getKey(), e);
                        }
                    }
                })
                .build(new CacheAccessClientLoader(serviceId, tracer, configurationProvider, tenantContextService));
        cacheMetricsService.register(ACCESS_CLIENT_CACHE_NAME, accessClientCache::stats);
        // Invalidates a tenant's entry when that tenant changes, registering with the key prefix
        // "jfconfig.accessClient.". The next request for that tenant then loads a new client.
        registryService.registerForTenantChanged(ACCESS_CLIENT_CACHE_LISTENER, accessClientCache::invalidate, Set.of(String.format("%s.accessClient.", "jfconfig")));
        // Deleting a tenant invalidates its entry, and the removal listener then closes its
        // client.
        registryService.registerForTenantDeleted(ACCESS_CLIENT_CACHE_LISTENER, accessClientCache::invalidate);
    }

    @Override
    public Supplier<AccessClient> accessClientSupplier() {
        // A method reference, so the tenant is resolved on each get() rather than once when the
        // supplier is created.
        return this::getMultiTenantAccessClient;
    }

    /**
     * SneakyThrows lets the checked ExecutionException from the cache loader escape without a
     * throws clause.
     */
    @SneakyThrows
    private AccessClient getMultiTenantAccessClient() {
        // The first call for a tenant id loads its client through CacheAccessClientLoader; later
        // calls reuse it until the entry is evicted or invalidated.
        return accessClientCache.get(tenantContextService.getTenantContext().getId()).getAccessClient();
    }

    @Lazy
    @Bean(name = "metricsAccessClient")
    public AccessClient accessClientForMetrics() {
        // Lazy, so this runs only when the bean is first requested. The client built here is not
        // stored in the tenant cache.
        String metricsTokenVerificationUrl = configurationProvider.getMetricsTokenVerificationUrl();
        // A null or empty URL takes the early return and skips the bootstrap below.
        if (StringUtils.isEmpty(metricsTokenVerificationUrl)) {
            // Default Access client to be used for verification of services tokens
            return AccessClientBuilder.newBuilder().create();
        }
        // Builds a REST-only client pointed at the metrics verification URL, with
        // bypassAccessServer set. It is wrapped in a bootstrap with an in-memory config store, and
        // the bootstrap's client is returned.
        return new AccessClientBootstrap(
                AccessClientBuilder.newBuilder()
                        .connectionTimeout(configurationProvider.getAccessClientConfiguration().getConnectionTimeoutInMillis())
                        .socketTimeout(configurationProvider.getAccessClientConfiguration().getSocketTimeoutInMillis())
                        .serviceId(serviceId)
                        .forceRest(true)
                        .startupPingRetries(configurationProvider.getAccessClientConfiguration().getMaxJoinRetries())
                        .serverUrl(metricsTokenVerificationUrl)
                        .bypassAccessServer(true)
                        .serverInfo(
                                ServerInfo.builder().server("jfconfig")
                                        .serverVersion(configurationProvider.getConfigVersion().version())
                                        .serverRevision(AccessRevisionUtils.truncateRevision(configurationProvider.getConfigVersion().revision()))
                                        .build())

                        .create(), () -> new InMemoryAccessClientConfigStore(serviceId, configurationProvider.getNodeId())).getAccessClient();
    }
}
