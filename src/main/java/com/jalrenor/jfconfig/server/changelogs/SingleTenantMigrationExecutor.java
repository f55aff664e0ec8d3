/*
 * Runs the schema migrations once at startup for a single database, driving MigrationUtil with a
 * fixed configuration that reports multi-tenancy as disabled. executeOnStartup sets the done flag
 * only when initSchemas returns normally, and isMigrationDone reports that flag. The migration
 * counts are constants.
 */
package com.jalrenor.jfconfig.server.changelogs;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.DatabaseMigrationException;

import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.migration.MigrationConfiguration;
import org.jalrenor.storage.util.migration.MigrationUtil;

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class SingleTenantMigrationExecutor implements DatabaseMigrationExecutor {
    /**
     * Shared by all instances; its getEnabled returns false.
     */
    private static final MultiTenantConfiguration CONFIGURATION = new Config();

    MigrationUtil migrationUtil;
    @NonFinal
    boolean isMigrationDone = false;

    public SingleTenantMigrationExecutor(DataSource dataSource, DbType dbType,
                                         ConfigurationProvider configurationProvider) {
        this(dataSource, dbType, new FlywayFactory(dataSource, dbType, configurationProvider));
    }

    SingleTenantMigrationExecutor(DataSource dataSource, DbType dbType, Supplier<Flyway> flywayFactory) {
        // The tenant registry and context services are passed as null, together with
        // CONFIGURATION, which reports multi-tenancy as disabled.
        migrationUtil = new MigrationUtil(CONFIGURATION, null, null, flywayFactory, "jfconfig",
                dataSource, dbType);
    }

    @Override
    public void executeOnStartup() {
        try {
            // Built with the builder's defaults: no finish callback and no parallelism set.
            migrationUtil.initSchemas(MigrationConfiguration.builder().build());
            // Reached only when initSchemas returns without throwing; an interruption or an
            // exception leaves the flag false.
            isMigrationDone = true;
        } catch (InterruptedException e) {
            log.trace("Startup interrupted", e);
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            throw new DatabaseMigrationException(ex);
        }
    }

    @Override
    public long successfulDbMigrationCount() {
        // Fixed at 1, whatever executeOnStartup did.
        return 1;
    }

    @Override
    public long failedDbMigrationCount() {
        // Fixed at 0; a failure shows up as DatabaseMigrationException from executeOnStartup
        // instead.
        return 0;
    }

    @Override
    public boolean isMigrationDone() {
        return isMigrationDone;
    }

    /**
     * Reports multi-tenancy as disabled, returns null for the cell id, the meta tenant id and the
     * registry client configuration, and returns an empty key prefix.
     */
    private static class Config implements MultiTenantConfiguration {
        @Override
        public boolean getEnabled() {
            return false;
        }

        @Override
        public String getCellId() {
            return null;
        }

        @Override
        public String getKeyPrefix() {
            return "";
        }

        @Override
        public String getMetaTenantId() {
            return null;
        }

        @Override
        public TenantRegistryClientConfiguration getTenantRegistryClientConfiguration() {
            return null;
        }
    }
}
