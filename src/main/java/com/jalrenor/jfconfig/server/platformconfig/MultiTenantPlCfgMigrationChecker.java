/*
 * Caches each tenant's platform-config migration status in a concurrent map keyed by tenant id, so
 * that status checks do not read storage on every request. isMigrationDone and migrationStatus
 * take the tenant from the current tenant context. On a cache miss they read the
 * JFCONFIG_MIGRATION_DONE entry from PlatformConfigStorage and cache what they find.
 * migrationEvent overwrites the cached value from published events and schedules removal of an
 * IN_PROGRESS entry after CACHE_TIMEOUT_SECONDS, so a later check reads storage again. A
 * tenant-deleted listener registered at startup drops the deleted tenant's entry.
 */
package com.jalrenor.jfconfig.server.platformconfig;

import static com.jalrenor.jfconfig.server.platformconfig.MigrationStatus.IN_PROGRESS;
import static com.jalrenor.jfconfig.server.platformconfig.MigrationStatus.SUCCESSFUL;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.server.config.MultiTenantCondition;
import com.jalrenor.jfconfig.server.exceptions.MigrationException;
import com.jalrenor.jfconfig.server.exceptions.TenantContextFailedException;
import com.jalrenor.jfconfig.server.platformconfig.storage.PlatformConfigStorage;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@Conditional(MultiTenantCondition.class)
@Qualifier("migrationChecker")
@AllArgsConstructor
@Slf4j
public class MultiTenantPlCfgMigrationChecker implements PlatformConfigMigrationChecker {

    /**
     * A missing key means storage must be consulted. The map is written from request threads,
     * event handlers, scheduled tasks and the tenant-deletion callback, so it must stay a
     * ConcurrentHashMap.
     */
    private final Map<String, MigrationStatus> tenantConfigMigrationStatus = new ConcurrentHashMap<>();

    private final TenantContextService tenantContextService;

    private final PlatformConfigStorage platformConfigStorage;

    private final TaskScheduler taskScheduler;

    private final TenantRegistryService registryService;

    /**
     * Delay before the scheduled check drops an IN_PROGRESS entry: an IN_PROGRESS event at time T
     * is re-checked at T+10s.
     */
    public static final int CACHE_TIMEOUT_SECONDS = 10;

    private static final String MIGRATION_STATUS_CACHE_LISTENER = "MIGRATION_STATUS_CACHE_LISTENER";

    /**
     * Runs once after injection. It registers under a fixed listener name so that a deleted
     * tenant's cached status is removed, and a tenant recreated with the same id starts uncached.
     */
    @PostConstruct
    public void init() {
        registryService.registerForTenantDeleted(MIGRATION_STATUS_CACHE_LISTENER, tenantId -> {
            log.info("Clearing tenantConfigMigrationStatus from cache for tenant {}", tenantId);
            tenantConfigMigrationStatus.remove(tenantId);
        });
    }

    @Override
    public boolean isMigrationDone() {
        // A missing tenant context raises an exception here rather than returning false.
        TenantContext tenant = tenantContextService.getOptionalTenantContext()
                .orElseThrow(() -> new TenantContextFailedException("Tenant not found"));
        MigrationStatus migrationStatus = tenantConfigMigrationStatus.get(tenant.getId());
        if (migrationStatus == null) {
            // The stored string is parsed with MigrationStatus.valueOf, so a value that is not a
            // constant name throws IllegalArgumentException and nothing is cached.
            Optional<MigrationStatus> migrationStatusInDb = platformConfigStorage.getConfig(JFCONFIG_MIGRATION_DONE)
                    .map(PlatformConfigEntity::getConfig).map(MigrationStatus::valueOf);
            if (migrationStatusInDb.isPresent()) {
                // IN_PROGRESS read from storage is cached before throwing, so later calls throw
                // from the cache until an event or tenant deletion replaces the entry.
                if (migrationStatusInDb.get() == IN_PROGRESS) {
                    tenantConfigMigrationStatus.put(tenant.getId(), MigrationStatus.IN_PROGRESS);
                    throw new MigrationException("Can not perform request platform migration is in progress, try later");
                } else {
                    tenantConfigMigrationStatus.put(tenant.getId(), migrationStatusInDb.get());
                    return migrationStatusInDb.get() == SUCCESSFUL;
                }
            } else {
                // An absent key counts as a migration that never started; caching NOT_STARTED
                // keeps later calls from reading storage.
                tenantConfigMigrationStatus.put(tenant.getId(), MigrationStatus.NOT_STARTED);
                return false;
            }
        } else if (migrationStatus == MigrationStatus.IN_PROGRESS) {
            throw new MigrationException("Can not perform request platform migration is in progress, try later");
        } else {
            // Any cached value other than SUCCESSFUL, for example NOT_STARTED, yields false.
            return migrationStatus == SUCCESSFUL;
        }
    }

    @Override
    public MigrationStatus migrationStatus() {
        // Unlike isMigrationDone, this reports IN_PROGRESS instead of throwing.
        Optional<TenantContext> tenantContext = tenantContextService.getOptionalTenantContext();
        if (tenantContext.isPresent()) {
            TenantContext context = tenantContext.get();
            MigrationStatus migrationStatus = tenantConfigMigrationStatus.get(context.getId());
            if (migrationStatus == null) {
                // Caches only when storage has the key, so with an absent key each call reads
                // storage again.
                platformConfigStorage.getConfig(JFCONFIG_MIGRATION_DONE).ifPresent(s -> tenantConfigMigrationStatus
                        .put(context.getId(), MigrationStatus.valueOf(s.getConfig())));
            }
            // Falls back to NOT_STARTED when neither the cache nor storage had a value.
            return tenantConfigMigrationStatus.getOrDefault(context.getId(), MigrationStatus.NOT_STARTED);
        } else {
            throw new TenantContextFailedException("Tenant context not found");
        }
    }

    @EventListener(MigrationEvent.class)
    public void migrationEvent(MigrationEvent migrationEvent) {
        // The tenant comes from the current thread's context, so the event must be published while
        // that tenant's context is set.
        String tenantId = tenantContextService.getTenantContext().getId();
        log.info("Config Migration Event for tenant {} with status {}", tenantId, migrationEvent.getStatus());
        // The event's status string must be a MigrationStatus constant name, otherwise valueOf
        // throws before anything is cached.
        tenantConfigMigrationStatus.put(tenantId, MigrationStatus.valueOf(migrationEvent.getStatus()));
        if (migrationEvent.getStatus().equals(MigrationStatus.IN_PROGRESS.name())) {
            // After the timeout the entry is removed only if it is still IN_PROGRESS. If a later
            // event stored, say, SUCCESSFUL, that value stays.
            taskScheduler.schedule(() -> {
                if (tenantConfigMigrationStatus.get(tenantId) == IN_PROGRESS) {
                    log.info("Clearing tenantConfigMigrationStatus cache for tenant {}", tenantId);
                    tenantConfigMigrationStatus.remove(tenantId);
                }
            }, Instant.now().plusSeconds(CACHE_TIMEOUT_SECONDS));
        }
    }

    /**
     * Returns the live map itself, so callers see later updates and their writes change the cache.
     */
    public Map<String, MigrationStatus> getAllMigrationStatus() {
        return tenantConfigMigrationStatus;
    }

}
