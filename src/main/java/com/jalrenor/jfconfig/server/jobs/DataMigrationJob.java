/*
 * Periodically migrates platform configuration from Access for each tenant that still needs it,
 * but only when auto data migration is enabled. On each tick, init picks the tenants to migrate.
 * With a multi-tenant checker these are the tenants whose status is FAILED or NOT_STARTED; with a
 * single-tenant checker it is the single tenant, if its migration is not done. Tenants are handled
 * one after another by migrateForTenant, which sets the tenant context and asks canMigrate whether
 * every healthy jfac node has jfconfig enabled. It then runs the migration under a named Access
 * lock and clears the context in a finally block. The scheduledFuture set in init is what shutdown
 * cancels.
 */
package com.jalrenor.jfconfig.server.jobs;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.config.AccessClientsProvider;
import com.jalrenor.jfconfig.server.opentracing.ScopeContext;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.platformconfig.MigrationStatus;
import com.jalrenor.jfconfig.server.platformconfig.MultiTenantPlCfgMigrationChecker;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMigrationChecker;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigServiceImpl;
import com.jalrenor.jfconfig.server.platformconfig.SingleTenantPlCfgMigrationChecker;
import com.jalrenor.jfconfig.server.service.communication.token.TokenService;

import io.opentracing.Span;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.lock.Lock;
import org.jalrenor.access.client.lock.LockClient;
import org.jalrenor.access.client.topology.TopologyClient;
import org.jalrenor.access.rest.system.featureflags.FeatureFlagsResponse;
import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class DataMigrationJob {

    /**
     * Every node asks for the lock under this same name, each passing its own node id.
     */
    private static final String LOCK_NAME = "jfconfig.migration.lock";
    private static final String JFCONFIG_ENABLED = "jfconfig.enabled";
    /**
     * Topology entries with this node id are left out of the jfac readiness check in canMigrate.
     */
    private static final String MT_NODE_ID = "multi-tenant-service";

    private static final String FEATURE_FLAGS_ENDPOINT = "/access/api/v1/system/feature_flags";
    /**
     * Equals 300. It is passed as the expiry of the token created for each feature-flag request.
     */
    private static final Long TOKEN_EXPIRY = 5 * 60L;

    private final TaskScheduler taskScheduler;
    private final Duration taskScheduledInterval;
    /**
     * Stays null when auto migration is disabled, because init then schedules nothing; shutdown
     * checks for that.
     */
    private ScheduledFuture<?> scheduledFuture;
    private final Tracer tracer;
    /**
     * init dispatches on the runtime type of this bean. An implementation that is neither
     * multi-tenant nor single-tenant makes each tick only trace and log.
     */
    private final PlatformConfigMigrationChecker migrationChecker;

    private final AccessClientsProvider accessClientsProvider;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;
    private final ConfigurationProvider configurationProvider;
    private final PlatformConfigServiceImpl platformConfigService;
    private final TokenService tokenService;
    private final RestTemplate restTemplate;

    public DataMigrationJob(TaskScheduler taskScheduler,
                            Tracer tracer,
                            @Qualifier("migrationChecker") PlatformConfigMigrationChecker migrationChecker,
                            AccessClientsProvider accessClientsProvider,
                            TenantContextService tenantContextService,
                            TenantRegistryService tenantRegistryService,
                            ConfigurationProvider configurationProvider,
                            PlatformConfigServiceImpl platformConfigService,
                            RestTemplate restTemplate,
                            TokenService tokenService) {
        this.taskScheduler = taskScheduler;
        this.migrationChecker = migrationChecker;
        this.accessClientsProvider = accessClientsProvider;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
        this.configurationProvider = configurationProvider;
        this.platformConfigService = platformConfigService;
        // The interval is read once here, so a configured value of 10 gives a 10-minute period for
        // the life of the bean.
        this.taskScheduledInterval = Duration.ofMinutes(configurationProvider.getAutoDataMigrationIntervalMins());
        this.tracer = tracer;
        this.tokenService = tokenService;
        this.restTemplate = restTemplate;
    }

    @PostConstruct
    public void init() {
        if (configurationProvider.isAutoDataMigrationEnabled()) {
            log.info("Starting Data Migration job background task");
            // Spring's PeriodicTrigger defaults to fixed delay, so the next run starts one
            // interval after the previous run ends and runs never overlap.
            scheduledFuture = taskScheduler.schedule(() -> {
                log.debug("Starting Data Migration Job");
                Span span = tracer.startServerSpan("Data Migration Job");
                try (ScopeContext ignoredScope = tracer.activate(span)) {
                    if (migrationChecker instanceof MultiTenantPlCfgMigrationChecker mtMigrationChecker) {
                        List<String> tenantsToMigrate = mtMigrationChecker
                                .getAllMigrationStatus()
                                .entrySet().stream()
                                .filter(entry -> entry.getValue().equals(MigrationStatus.FAILED)
                                        || entry.getValue().equals(MigrationStatus.NOT_STARTED))
                                .map(Map.Entry::getKey)
                                .toList();
                        log.debug("Tenants to migrate is empty: {}", tenantsToMigrate.isEmpty());
                        if (!tenantsToMigrate.isEmpty()) {
                            tenantsToMigrate.forEach(this::migrateForTenant);
                        }
                    } else if (migrationChecker instanceof SingleTenantPlCfgMigrationChecker stMigrationChecker) {
                        if (!stMigrationChecker.isMigrationDone()) {
                            // In single-tenant mode the context comes from the configuration and
                            // no tenant header is sent, so this id only shows up in logs.
                            migrateForTenant("single_tenant");
                        }
                    }
                } finally {
                    // The span is finished even when the tick throws.
                    span.finish();
                }
                log.debug("Finished Data Migration Job");
            }, new PeriodicTrigger(taskScheduledInterval));
        }
    }

    /**
     * Never throws. Any failure is logged and swallowed so the remaining tenants in the list are
     * still processed, and the tenant context is always cleared afterwards so the scheduler thread
     * does not carry it into the next tenant.
     */
    private void migrateForTenant(String tenantId) {
        log.debug("Starting migration for tenant: {}", tenantId);
        try {
            TenantContext context = null;
            // Single-tenant mode ignores tenantId and uses the configured context; otherwise the
            // registry resolves it.
            if (configurationProvider.isSingleTenant()) {
                context = configurationProvider.getSingleTenantContext();
            } else {
                context = tenantRegistryService.getTenantContext(tenantId);
            }
            // Set before canMigrate and the lock, so the Access and platform-config calls that
            // follow run under this tenant.
            tenantContextService.setTenantContext(context);
            if (canMigrate(tenantId)) {
                // The lock is owned by this node's id and held for at most 2 minutes.
                LockClient accessLockClient = accessClientsProvider.getAccessClient().lock(LOCK_NAME, configurationProvider.getNodeId(),
                        Duration.ofMinutes(2));
                // try-with-resources releases the lock when the block exits. isMigrated is checked
                // again inside the lock, since the status list was read before the lock was taken.
                try (Lock ignored = accessLockClient.tryAcquire()) {
                    if (!platformConfigService.isMigrated()) {
                        MigrationStatus migrationStatus = platformConfigService.migrateConfigsFromAccess();
                        log.info("Data Migration status for tenant: {} is: {}", tenantId, migrationStatus);
                    }
                }
            } else {
                log.info("Skipping Data Migration since not all access servers are at same version");
            }

        } catch (Exception e) {
            // Covers failures from context lookup, topology, locking and migration alike.
            log.warn("Failed to migrate data for tenant: {}", tenantId, e);
        } finally {
            tenantContextService.clearTenantContext();
        }
    }

    /**
     * Returns false when there are no healthy jfac nodes. For example, with jfac nodes A (HEALTHY)
     * and B (UNHEALTHY), only A's flags are fetched, and allMatch stops at the first node whose
     * flag is missing.
     */
    private boolean canMigrate(String tenantId) {
        // Get all jfac nodes in the topology
        TopologyClient topologyClient = accessClientsProvider.getAccessClient().topology();
        TopologyResponse topologyResponse = topologyClient.getTopology();
        // Service id prefix matching is case-sensitive, while the state and the excluded node id
        // are compared ignoring case.
        List<ServiceInfoResponse> accessServers = topologyResponse.getServices()
                .stream()
                .filter(service -> service.getServiceId().startsWith("jfac")
                        && service.getState().equalsIgnoreCase("HEALTHY")
                        && !service.getNodeId().equalsIgnoreCase(MT_NODE_ID))
                .toList();

        // Get the feature flags for each jfac node
        return !accessServers.isEmpty() && accessServers.stream().allMatch(service -> isJFConfigEnabled(service, tenantId));
    }

    /**
     * A null response counts as not enabled. Both key and value must match exactly, so "TRUE"
     * fails.
     */
    private boolean isJFConfigEnabled(ServiceInfoResponse service, String tenantId) {
        FeatureFlagsResponse featureFlags = getFeatureFlagsFromAccess(service, tenantId);

        return featureFlags != null && featureFlags.featureFlags()
                .stream()
                .anyMatch(flag -> flag.key().equals(JFCONFIG_ENABLED) && flag.value().equals("true"));
    }

    private FeatureFlagsResponse getFeatureFlagsFromAccess(ServiceInfoResponse service, String tenantId) {
        // A fresh token is created for every node on every check, that is, once per node, per
        // tenant, per tick.
        String token = tokenService.createNewToken(() -> tokenService.getAccessTokenReq(TOKEN_EXPIRY)).getTokenValue();
        HttpHeaders headers = new HttpHeaders();
        // The URL is the shared router address; this header names which Access node the request is
        // meant for.
        headers.set("X-JFrog-Node-Id", service.getNodeId());
        if (configurationProvider.isMultiTenant()) {
            headers.set("X-JFrog-Tenant-Id", tenantId);
        }
        headers.set("Authorization", "Bearer " + token);
        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

        try {
            ResponseEntity<FeatureFlagsResponse> responseEntity = restTemplate.exchange(configurationProvider.getRouterUrl() + FEATURE_FLAGS_ENDPOINT,
                    HttpMethod.GET, requestEntity, FeatureFlagsResponse.class);
            // A non-200 status is only logged, and the body is still returned.
            if (responseEntity.getStatusCode().value() != HttpStatus.OK.value()) {
                log.warn("Failed to fetch access feature flags for node id {}, response status {}", service.getNodeId(), responseEntity.getStatusCode().value());
            }
            return responseEntity.getBody();
        } catch (Exception e) {
            // RestTemplate's default error handler throws on 4xx and 5xx, so those cases land here
            // together with connection errors. The stack trace is logged only at debug level.
            log.warn("Failed to fetch access feature flags for node id {} : {}", service.getNodeId(), e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Exception while fetching access feature flags for node id {} ", service.getNodeId(), e);
            }
        }
        // A null result makes isJFConfigEnabled false, which blocks the migration for this tick.
        return null;
    }

    @PreDestroy
    public void shutdown() {
        // cancel(true) interrupts a run that is in progress.
        if (scheduledFuture != null) {
            log.debug("Stopping Data Migration job background task");
            //noinspection ResultOfMethodCallIgnored
            scheduledFuture.cancel(true);
        }
    }
}
