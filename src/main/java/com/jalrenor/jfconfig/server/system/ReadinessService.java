/*
 * Answers readiness probes for this node. Nothing is ready until a JFConfigReadyEvent sets the
 * initialized flag. After that, a call with a tenant context runs the migration, database and
 * local gRPC checks and caches the combined result per tenant id for 30 seconds. A multi-tenant
 * call with no tenant context only checks whether this node's IP appears in the headless service
 * DNS. Tenant deletion, or a tenant change under the jfconfig database keys, drops that tenant's
 * cached answer so the next probe checks again.
 */
package com.jalrenor.jfconfig.server.system;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.JFConfigReadyEvent;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;
import com.jalrenor.jfconfig.server.exceptions.RequiredTenantException;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.storage.JFrogDataSource;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ReadinessService implements ApplicationListener<JFConfigReadyEvent> {
    /**
     * Listener name shared by both tenant registry subscriptions.
     */
    private static final String HEALTH_CHECK_LISTENER = "HEALTH_CHECK_LISTENER";

    private final TenantContextService tenantContextService;
    /**
     * Maps tenant id to the last combined result; false results are cached too, so a node can stay
     * unready for up to 30 seconds after recovering unless its entry is invalidated.
     */
    private final Cache<String, Boolean> cache;
    private final JFrogDataSource dataSource;
    private final ConfigurationProvider configurationProvider;
    private final DatabaseMigrationExecutor databaseMigrationExecutor;
    private final GrpcReadinessClient grpcReadinessClient;
    private final AtomicBoolean jfconfigInitialized;

    public ReadinessService(TenantContextService tenantContextService,
                            JFrogDataSource dataSource,
                            ConfigurationProvider configurationProvider,
                            DatabaseMigrationExecutor databaseMigrationExecutor,
                            TenantRegistryService tenantRegistryService,
                            GrpcReadinessClient grpcReadinessClient) {
        this.tenantContextService = tenantContextService;
        this.dataSource = dataSource;
        this.configurationProvider = configurationProvider;
        this.databaseMigrationExecutor = databaseMigrationExecutor;
        this.grpcReadinessClient = grpcReadinessClient;
        this.cache = CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(30)).maximumSize(1000).build();
        this.jfconfigInitialized = new AtomicBoolean(false);
        // Subscribed in the constructor, so the cache is tied to tenant events before the first
        // probe; cache::invalidate drops the entry for whatever key the registry passes.
        tenantRegistryService.registerForTenantDeleted(HEALTH_CHECK_LISTENER, cache::invalidate);
        // Only changes whose keys start with jfconfig.database. trigger invalidation; other tenant
        // changes keep the cached result.
        tenantRegistryService.registerForTenantChanged(
                HEALTH_CHECK_LISTENER,
                cache::invalidate,
                Set.of(String.format("%s.database.", "jfconfig"))
        );
    }

    public boolean isJfconfigInitialized() {
        return jfconfigInitialized.get();
    }

    @Override
    public void onApplicationEvent(@NotNull JFConfigReadyEvent event) {
        log.debug("JFConfig is ready");
        // Set once and never cleared here, so readiness is gated only until the first ready event.
        jfconfigInitialized.set(true);
    }

    /**
     * Runs the schema migration check, DB ping and gRPC ping.
     * @return true if all pass, false otherwise
     */
    public boolean check() {
        // Before the ready event every probe fails without touching the cache or the tenant
        // context.
        if (!jfconfigInitialized.get()) {
            return false;
        }
        // Without a tenant context in multi-tenant mode, only check that this node is listed in the service DNS.
        if (tenantContextService.getOptionalTenantContext().isEmpty() && configurationProvider.isMultiTenant()) {
            // This path is not cached, so every such probe does a fresh DNS lookup.
            return isNodeIpListedInServiceDNS();
        }
        try {
            // The checks run in order and stop at the first failure, so the DB and gRPC pings run
            // only once migration is done; concurrent probes for the same tenant wait on a single
            // load.
            return cache.get(tenantContextService.getTenantContext().getId(), () -> checkSchemaMigrationStatus() && checkDBConnection() && checkGrpcConnection());
        } catch (ExecutionException | TenantRegistryException e) {
            log.error("readiness api error", e);
            // Loader and tenant lookup failures surface as RequiredTenantException rather than as
            // a false result.
            throw new RequiredTenantException(null, e);
        }
    }

    private boolean checkSchemaMigrationStatus() {
        return databaseMigrationExecutor.isMigrationDone();
    }

    private boolean checkDBConnection() {
        // Try-with-resources closes the connection at once; only the ability to obtain one is
        // tested.
        try (Connection unused = dataSource.getConnection()) {
            // Connection acquired, so the database is reachable.
            return true;
        } catch (SQLException e) {
            log.debug("Failed to connect to the database for readiness check", e);
            return false;
        }
    }
    private boolean checkGrpcConnection() {
        return grpcReadinessClient.check();
    }

    private boolean isNodeIpListedInServiceDNS() {
        try {
            // Resolves every address of the headless service name; a lookup failure or a null node
            // IP lands in the catch and gives false.
            InetAddress[] addresses = InetAddress.getAllByName(configurationProvider.getSyncConfig().getHeadlessSVCName());
            String currentNodeIp = configurationProvider.getNodeIp();

            if (log.isDebugEnabled()) {
                log.debug("Current Node IP: {}", currentNodeIp);
                Arrays.stream(addresses).forEach(a -> log.debug("Headless svc IP: {}", a.getHostAddress()));
            }
            // Compares textual addresses, so the node IP must be written in the same form that
            // getHostAddress returns.
            return Arrays.stream(addresses).anyMatch(address -> currentNodeIp.equals(address.getHostAddress()));
        } catch (Exception e) {
            return false;
        }
    }
}
