/*
 * Builds a freshly configured Flyway on every `get()` call for the given database type. Migrations
 * are read from a platform-specific folder under /sql, and history is kept in the
 * `config_schema_version` table. A schema with no history is baselined at version 0 on migrate.
 * The default schema comes from configuration or, for PostgreSQL only, is pinned to public when
 * the history table already lives there, which opens a database connection at build time. The
 * returned instance wraps `migrate()` to log the pending and applied versions before and after
 * migrating.
 */
package com.jalrenor.jfconfig.server.changelogs;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.codehaus.plexus.util.StringUtils;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;

@Slf4j
public class FlywayFactory implements Supplier<Flyway> {

    private static final String ROOT_SQL_RESOURCE_LOCATION = "/sql";
    private static final String ROOT_JDBC_CHANGELOG_PACKAGE = "com.jalrenor.jfconfig.changelogs.flyway.%s";
    private static final String PUBLIC_SCHEMA = "public";
    private final DataSource dataSource;
    private final DbType databaseType;
    private final ConfigurationProvider configurationProvider;

    public FlywayFactory(DataSource dataSource, DbType databaseType, ConfigurationProvider configurationProvider) {
        this.dataSource = dataSource;
        this.databaseType = databaseType;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public Flyway get() {
        String platform = getPlatform();
        // The location is `/sql/` followed by the platform name that `DbUtils` derives from the
        // database type.
        String platformSpecificSqlResourceLocation = ROOT_SQL_RESOURCE_LOCATION + "/" + platform;
        FluentConfiguration flywayConfiguration = Flyway.configure()
                .locations(platformSpecificSqlResourceLocation)
                .dataSource(dataSource)
                .callbacks(new MigrationCallback())
                .table("config_schema_version")
                .target(MigrationVersion.LATEST.getVersion())
                .baselineVersion(MigrationVersion.fromVersion("0"))
                .baselineOnMigrate(true);

        // First: check system yaml for databaseSchemaName
        // Second: default to 'public' only for PostgreSQL if the table is already there
        setDefaultSchema(flywayConfiguration);

        return new FlywayWithLogging(flywayConfiguration);
    }

    /**
     * A configured schema name wins. A null or blank value falls through to the PostgreSQL check.
     * For other database types, or when the check fails, no default schema is set and Flyway's own
     * default applies.
     */
    private void setDefaultSchema(FluentConfiguration flywayConfiguration) {
        String databaseSchemaName = configurationProvider.getDatabaseSchemaName();
        if (!StringUtils.isBlank(databaseSchemaName)) {
            log.info("Found databaseSchemaName in System yaml. Setting schema to '{}'", databaseSchemaName);
            flywayConfiguration.defaultSchema(databaseSchemaName);
        } else if (DbType.POSTGRESQL == databaseType && shouldSetPublicSchemaForPostgres(flywayConfiguration.getTable())) {
            log.info("Setting schema to '{}' for {}", PUBLIC_SCHEMA, databaseType);
            flywayConfiguration.defaultSchema(PUBLIC_SCHEMA);
        }
    }

    private boolean shouldSetPublicSchemaForPostgres(String flywayTableName) {
        // Any SQL error inside the check yields false, so public is then not forced.
        return PostgresSchemaUtils.isTableInPublicSchema(dataSource, flywayTableName, log);
    }

    private String getPlatform() {
        return DbUtils.getDbTypeNameForSqlResources(databaseType);
    }

    private static class FlywayWithLogging extends Flyway {

        public FlywayWithLogging(Configuration configuration) {
            super(configuration);
        }

        @Override
        public MigrateResult migrate() throws FlywayException {
            // Returns null rather than a result when Flyway lists no migrations at all, neither
            // applied nor found in resources, so callers must handle a null result.
            log.info("Database migration started");
            MigrationInfoService infoService = info();
            List<MigrationInfo> flywayMigrations = Arrays.asList(infoService.all());
            if (flywayMigrations.isEmpty()) {
                log.info("No Flyway changelogs found");
                return null;
            }

            // Each helper calls `info()` again, so the versions before and after reflect the
            // database state at that moment.
            Optional<MigrationVersion> latest = getLatestPendingChangeLogVersion();
            log.info("Latest pending Flyway changelog: {}", latest.isPresent() ? latest.get() : "none");
            Optional<MigrationVersion> beforeMigration = getCurrentChangeLogVersion();
            log.info("Current Flyway changelog: {}", beforeMigration.map(MigrationVersion::toString).orElse("none"));
            log.info("Database migration in progress...");

            // Exceptions from the real migration propagate, so the closing log lines are written
            // only on success.
            MigrateResult migrate = super.migrate();

            Optional<MigrationVersion> afterMigration = getCurrentChangeLogVersion();
            log.info("Current Flyway changelog: {}", afterMigration.map(MigrationVersion::toString).orElse("none"));
            log.info("Database migration done");
            return migrate;
        }

        private Optional<MigrationVersion> getLatestPendingChangeLogVersion() {
            MigrationInfoService infoService = info();
            // Pending repeatable migrations have no version and are dropped. The last remaining
            // entry is reported as the latest; for example, pending 1.2, 1.3 and one repeatable
            // report 1.3.
            List<MigrationInfo> flywayMigrations = Arrays.stream(infoService.pending())
                    .filter(m -> m.getVersion() != null)
                    .toList();
            if (flywayMigrations.isEmpty()) {
                return Optional.empty();
            }

            MigrationInfo latest = flywayMigrations.get(flywayMigrations.size() - 1);
            return Optional.of(latest.getVersion());
        }

        private Optional<MigrationVersion> getCurrentChangeLogVersion() {
            MigrationInfoService infoService = info();
            MigrationInfo current = infoService.current();
            // `current()` is null when nothing has been applied yet, which is logged as "none".
            if (current == null) {
                return Optional.empty();
            }

            return Optional.of(current.getVersion());
        }

    }
}
