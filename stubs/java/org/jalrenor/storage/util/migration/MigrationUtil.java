/* Stand-in for the maker's storage library (org.jalrenor.storage): runs the Flyway it is handed, once, or with multi-tenancy enabled once per registered tenant and per tenant that the registry adds later, with that tenant in context (the data source routes by it), and reports each end as a MigrationFinishedEvent. */
package org.jalrenor.storage.util.migration;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;

@Slf4j
public class MigrationUtil {
    private static final String SINGLE_TENANT = "single_tenant";

    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantRegistryService registryService;
    private final TenantContextService contextService;
    private final Supplier<Flyway> flywaySupplier;
    private final String serviceName;

    public MigrationUtil(MultiTenantConfiguration multiTenantConfiguration, TenantRegistryService registryService,
                         TenantContextService contextService, Supplier<Flyway> flywaySupplier, String serviceName,
                         DataSource dataSource, DbType dbType) {
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.registryService = registryService;
        this.contextService = contextService;
        this.flywaySupplier = flywaySupplier;
        this.serviceName = serviceName;
    }

    /** Single tenant: a failure is reported and thrown. Multi tenant: each tenant's failure is reported only. */
    public void initSchemas(MigrationConfiguration configuration) throws InterruptedException {
        if (!multiTenantConfiguration.getEnabled()) {
            try {
                flywaySupplier.get().migrate();
            } catch (RuntimeException e) {
                configuration.getOnMigrationFinish().accept(new MigrationFinishedEvent(SINGLE_TENANT, MigrationStatus.FAILED, e));
                throw e;
            }
            configuration.getOnMigrationFinish().accept(new MigrationFinishedEvent(SINGLE_TENANT, MigrationStatus.SUCCESSFUL, null));
            return;
        }
        // A tenant added later migrates on the registry's watcher thread, after the start's runs: events
        // are reported one after another, so the callback needs no locking.
        registryService.registerForTenantAdded(serviceName, tenant -> {
            synchronized (this) {
                configuration.getOnMigrationFinish().accept(migrate(tenant));
            }
        });
        synchronized (this) {
            migrateAll(configuration);
        }
    }

    private void migrateAll(MigrationConfiguration configuration) throws InterruptedException {
        List<TenantContext> tenants = List.copyOf(registryService.getTenants());
        log.info("Migrating the {} schema of {} tenants", serviceName, tenants.size());
        try (ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, configuration.getNumberOfParallelMigrations()))) {
            List<Future<MigrationFinishedEvent>> runs = tenants.stream().map(t -> executor.submit(() -> migrate(t))).toList();
            for (Future<MigrationFinishedEvent> run : runs) {
                try {
                    configuration.getOnMigrationFinish().accept(run.get());
                } catch (ExecutionException e) {
                    log.error("Tenant migration task failed", e.getCause());
                }
            }
        }
    }

    private MigrationFinishedEvent migrate(TenantContext tenant) {
        contextService.setTenantContext(tenant);
        try {
            flywaySupplier.get().migrate();
            return new MigrationFinishedEvent(tenant.getId(), MigrationStatus.SUCCESSFUL, null);
        } catch (Exception e) {
            log.error("Schema migration of tenant {} failed", tenant.getId(), e);
            return new MigrationFinishedEvent(tenant.getId(), MigrationStatus.FAILED, e);
        } finally {
            contextService.clearTenantContext();
        }
    }
}
