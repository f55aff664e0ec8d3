/*
 * Spring configuration used only when MultiTenantCondition matches, supplying the multi-tenant
 * gRPC plumbing for server-to-server sync and access-proxy calls. Channels to peer servers are
 * cached by server IP and shut down whenever the cache drops them. Auth tokens come from two
 * bounded loading caches, and the interceptor suppliers read them lazily on each call. When a call
 * fails with UNAUTHENTICATED, the exception handlers invalidate the current tenant's cached token,
 * so the next lookup loads a fresh one. shutdown() empties all three caches at context close.
 */
package com.jalrenor.jfconfig.server.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.jfconfig.server.changelogs.MultiTenantMigrationExecutor;
import com.jalrenor.jfconfig.server.exceptions.JFConfigApplicationException;
import com.jalrenor.jfconfig.server.metrics.CacheMetricsService;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.AuthTokenInterceptor;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.ServerGrpcTraceInterceptor;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.TenantIdInterceptor;
import com.jalrenor.jfconfig.server.service.communication.token.Response;
import com.jalrenor.jfconfig.server.service.communication.token.TokenService;
import com.jalrenor.jfconfig.server.service.db.DbTypeProvider;
import com.jalrenor.jfconfig.server.topology.K8sServerTopologyServiceImpl;
import com.jalrenor.jfconfig.server.topology.ServerTopologyService;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.rpc.GrpcUtils;
import org.jalrenor.storage.JFrogDataSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;

@Slf4j
@Configuration
@Conditional(MultiTenantCondition.class)
public class MultiTenantConfig extends CommonConfig {

    private static final String SYNC_TOKEN_CACHE_NAME = "SYNC_TOKEN";
    private static final String ACCESS_PROXY_TOKEN_CACHE_NAME = "ACCESS_PROXY_TOKEN";

    /**
     * Keyed by server IP. Entries expire after a configured idle time or are evicted past the size
     * limit. Every removal, including replacement by put and invalidateAll, runs the removal
     * listener, which shuts the channel down.
     */
    final Cache<String, ManagedChannel> channelCache;
    /**
     * Sync-token cache. The HA sync exception handler invalidates entries by the current tenant's
     * id. A miss runs the loader, which asks tokenService for a new sync token.
     */
    final LoadingCache<String, Response> syncTokenCache;
    /**
     * Same layout as syncTokenCache, but it holds access-proxy tokens built from the access token
     * request.
     */
    final LoadingCache<String, Response> accessTokenCache;
    final CacheMetricsService cacheMetricsService;

    public MultiTenantConfig(ConfigurationProvider configurationProvider,
                             Supplier<AccessClient> accessClientSupplier,
                             ServiceId serviceId,
                             TenantContextService tenantContextService,
                             TenantRegistryService tenantRegistryService,
                             TokenService tokenService,
                             JFrogDataSource dataSource,
                             DbTypeProvider dbTypeProvider,
                             MultiTenantConfiguration multiTenantConfiguration,
                             CacheMetricsService cacheMetricsService,
                             Tracer tracer) {
        super(configurationProvider, accessClientSupplier, serviceId, tokenService, dataSource, dbTypeProvider,
                multiTenantConfiguration, tenantContextService, tenantRegistryService, tracer);

        this.channelCache = CacheBuilder.newBuilder()
                .expireAfterAccess(Duration.ofSeconds(configurationProvider.getSyncConfig().getChannelCacheSeconds()))
                .maximumSize(configurationProvider.getSyncConfig().getChannelCacheMaxSize())
                .removalListener(removalNotification -> GrpcUtils.shutdown((ManagedChannel) removalNotification.getValue()))
                .build();
        this.cacheMetricsService = cacheMetricsService;

        // recordStats() is required for the stats suppliers registered with cacheMetricsService
        // below. Without it those stats would stay at zero.
        this.syncTokenCache = CacheBuilder.newBuilder()
                .maximumSize(configurationProvider.getSyncConfig().getTokenCacheMaxSize())
                .recordStats()
                .build(new CacheLoader<>() {
                    @NotNull
                    @Override
                    public Response load(@NonNull String tenantId) {
                        log.debug("Creating token for HASync");
                        return tokenService.createNewToken(tokenService::getSyncTokenReq);
                    }
                });

        this.accessTokenCache = CacheBuilder.newBuilder()
                .maximumSize(configurationProvider.getSyncConfig().getTokenCacheMaxSize())
                .recordStats()
                .build(new CacheLoader<>() {
                    @NotNull
                    @Override
                    public Response load(@NonNull String tenantId) {
                        log.debug("Creating token for Access Proxy");
                        return tokenService.createNewToken(tokenService::getAccessTokenReq);
                    }
                });

        // A method reference is registered, not a snapshot, so the metrics service reads current
        // hit and miss counts each time it polls.
        this.cacheMetricsService.register(SYNC_TOKEN_CACHE_NAME, this.syncTokenCache::stats);
        this.cacheMetricsService.register(ACCESS_PROXY_TOKEN_CACHE_NAME, this.accessTokenCache::stats);
    }

    @Override
    public Function<Server, ManagedChannel> serverChannelFunc() {
        return this::getChannel;
    }

    private ManagedChannel getChannel(Server server) {
        // On a cache hit the stored channel is returned. On a miss, createChannel builds one and
        // puts it in the cache, so later calls for the same IP reuse it until it expires.
        return channelCache.getIfPresent(server.getIp()) != null ? channelCache.getIfPresent(server.getIp()) : createChannel(server);
    }

    private ManagedChannel createChannel(Server server) {
        try {
            // The host is the server's IP, but the port is the router external port from system
            // config, so every peer is reached on that same port over TLS.
            ManagedChannel channel = NettyChannelBuilder.
                    forAddress(server.getIp(), configurationProvider.getSysConfig().helper().getRouterExternalPort())
                    .sslContext(GrpcSslContexts.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).build())
                    .build();
            channelCache.put(server.getIp(), channel);
            return channel;
        } catch (SSLException e) {
            log.error("Unable to create SSL context for HASync Channel", e);
            throw new JFConfigApplicationException("Unable to create SSL context for HASync Channel", e);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Invalidating the channel cache fires the removal listener for each entry, which is what
        // actually shuts the open channels down. Clearing the token caches only drops the stored
        // tokens.
        channelCache.invalidateAll();
        syncTokenCache.invalidateAll();
        accessTokenCache.invalidateAll();
    }

    @Override
    public ServerTopologyService getServerTopologyService() {
        return new K8sServerTopologyServiceImpl(configurationProvider);
    }

    @Override
    public Function<Server, ClientInterceptor[]> getServerClientInterceptorsFunc() {
        return this::getServerClientInterceptors;
    }

    @Override
    public DatabaseMigrationExecutor getDatabaseMigrationExecutor() {
        // Migrations are handed to the multi-tenant executor, which gets the tenant services and
        // the configured count of parallel migrations.
        return new MultiTenantMigrationExecutor(dataSource, dbTypeProvider.getDbType(), configurationProvider.getMultiTenantParallelMigrationsCount(), multiTenantConfiguration,
                tenantContextService, tenantRegistryService, tenantContextService, configurationProvider);
    }

    @Override
    public Supplier<ClientInterceptor[]> getTenantAccessClientInterceptorsFunc() {
        // A new interceptor array is built on each supplier call. The token lambda runs when the
        // interceptor uses it, so it always reads the access-token cache as it is at that moment,
        // including after an invalidation.
        return () -> new ClientInterceptor[]{new TenantIdInterceptor(tenantContextService),
                new AuthTokenInterceptor(() -> tokenService.getToken(accessTokenCache)),
                new ServerGrpcTraceInterceptor(tracer)
        };
    }

    /**
     * The server argument is unused. The interceptors carry the tenant id from the tenant context,
     * a sync token read lazily from syncTokenCache, and trace data.
     */
    private ClientInterceptor[] getServerClientInterceptors(Server server) {
        return new ClientInterceptor[]{new TenantIdInterceptor(tenantContextService),
                new AuthTokenInterceptor(() -> tokenService.getToken(syncTokenCache)),
                new ServerGrpcTraceInterceptor(tracer)
        };
    }

    @Override
    public Consumer<StatusRuntimeException> getHASyncExceptionHandler() {
        return exception -> {
            // Each link in the chain is null-checked so a missing exception, status or code falls
            // through to the debug log instead of throwing. Only UNAUTHENTICATED invalidates
            // anything, and only when a tenant context is present. For example, a rejected call
            // for tenant t1 removes t1's sync token, and the next getToken loads a new one.
            if (exception != null && exception.getStatus() != null && exception.getStatus().getCode() != null && exception.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                tenantContextService.getOptionalTenantContext().ifPresent(t -> syncTokenCache.invalidate(t.getId()));
            } else {
                log.debug("HA Sync Exception: ", exception);
            }
        };
    }

    @Override
    public Consumer<StatusRuntimeException> getAccessProxyExceptionHandler() {
        return exception -> {
            if (exception != null && exception.getStatus() != null && exception.getStatus().getCode() != null && exception.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                // Same handling as the HA sync handler, but on UNAUTHENTICATED it drops the
                // current tenant's entry from accessTokenCache instead.
                tenantContextService.getOptionalTenantContext().ifPresent(t->accessTokenCache.invalidate(t.getId()));
            } else {
                log.debug("HA Sync Exception: ", exception);
            }
        };
    }

}
