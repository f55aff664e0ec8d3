/*
 * Runs the schema migrations for all tenants at startup through MigrationUtil, which reports each
 * tenant's outcome to onMigrationFinished. Those outcomes are kept in a map keyed by tenant id.
 * The success and failure counts are taken from that map, and isMigrationDone looks up the current
 * request's tenant in it. Until executeOnStartup has produced events, both counts are 0 and
 * isMigrationDone returns false.
 */
package com.jalrenor.jfconfig.server.changelogs;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.DatabaseMigrationException;
import com.jalrenor.jfconfig.server.exceptions.RequiredTenantException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.util.migration.MigrationConfiguration;
import org.jalrenor.storage.util.migration.MigrationFinishedEvent;
import org.jalrenor.storage.util.migration.MigrationStatus;
import org.jalrenor.storage.util.migration.MigrationUtil;

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MultiTenantMigrationExecutor implements DatabaseMigrationExecutor {

    MigrationUtil migrationUtil;
    int parallelism;
    Map<String, MigrationFinishedEvent> migrationStatus;
    TenantContextService tenantContextService;

    public MultiTenantMigrationExecutor(JFrogDataSource dataSource, DbType dbType, int parallelism, MultiTenantConfiguration multiTenantConfiguration,
                                        TenantContextService contextService, TenantRegistryService registryService, TenantContextService tenantContextService,
                                        ConfigurationProvider configurationProvider) {
        // Builds the MigrationUtil from the data source, database type and a FlywayFactory,
        // passing "jfconfig" as the name. The package-private constructor below accepts a ready
        // MigrationUtil instead.
        this(new MigrationUtil(multiTenantConfiguration, registryService, contextService, new FlywayFactory(dataSource, dbType, configurationProvider),
                "jfconfig", dataSource, dbType), parallelism, tenantContextService);
    }

    MultiTenantMigrationExecutor(MigrationUtil migrationUtil, int parallelism, TenantContextService tenantContextService) {
        this.migrationUtil = migrationUtil;
        this.parallelism = parallelism;
        this.tenantContextService = tenantContextService;
        // Starts empty and is filled only through onMigrationFinished.
        this.migrationStatus = new HashMap<>();
    }

    @Override
    public void executeOnStartup() {
        try {
            MigrationConfiguration configuration = MigrationConfiguration.builder()
                    .onMigrationFinish(this::onMigrationFinished)
                    .numberOfParallelMigrations(parallelism)
                    .build();
            migrationUtil.initSchemas(configuration);
        } catch (InterruptedException e) {
            log.trace("Startup interrupted", e);
            // Restores the interrupt flag so the caller can still see the interruption. The
            // interruption is logged only at trace level and is not rethrown.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            // Any other failure from initSchemas is wrapped in DatabaseMigrationException and
            // propagates to the caller.
            throw new DatabaseMigrationException(ex);
        }
    }

    public void onMigrationFinished(MigrationFinishedEvent migrationFinishedEvent) {
        log.info("Migration finished for tenant {} with status: {}", migrationFinishedEvent.tenantId(), migrationFinishedEvent.status(), migrationFinishedEvent.exception());
        // A later event for the same tenant replaces the earlier one, so each tenant is counted
        // once, by its latest status.
        migrationStatus.put(migrationFinishedEvent.tenantId(), migrationFinishedEvent);
    }

    @Override
    public long successfulDbMigrationCount() {
        // Counts tenants whose latest status is SUCCESSFUL. For example, three tenants with
        // SUCCESSFUL, FAILED and SUCCESSFUL give 2 here and 1 from failedDbMigrationCount. Any
        // other status is counted by neither method.
        return migrationStatus.entrySet().stream().filter(v -> v.getValue().status().equals(MigrationStatus.SUCCESSFUL)).count();
    }

    @Override
    public long failedDbMigrationCount() {
        return migrationStatus.entrySet().stream().filter(v -> v.getValue().status().equals(MigrationStatus.FAILED)).count();
    }

    @Override
    public boolean isMigrationDone() {
        try {
            // Looks up the current tenant's event. A tenant with no recorded event, or with any
            // status other than SUCCESSFUL, yields false.
            return Optional.ofNullable(migrationStatus.get(tenantContextService.getTenantContext().getId()))
                    .map(event -> event.status().equals(MigrationStatus.SUCCESSFUL))
                    .orElse(false);
        } catch (TenantRegistryException e) {
            // Resolving the tenant context can throw TenantRegistryException, which is rethrown as
            // RequiredTenantException with a null first argument.
            throw new RequiredTenantException(null, e);
        }
    }
}
