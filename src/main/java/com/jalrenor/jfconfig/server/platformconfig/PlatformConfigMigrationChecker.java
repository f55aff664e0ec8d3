package com.jalrenor.jfconfig.server.platformconfig;

import org.springframework.stereotype.Component;

@Component
public interface PlatformConfigMigrationChecker {
    /**
     * Storage key whose value is a MigrationStatus constant name; checkers parse it with valueOf.
     */
    String JFCONFIG_MIGRATION_DONE = "jfconfig_migration_done";

    /**
     * Checks whether the JfConfig migration is complete or not.
     *
     * @return true if the migration has been completed, false otherwise.
     */
    boolean isMigrationDone();

    /**
     * Returns the current status of the migration.
     */
    MigrationStatus migrationStatus();
}
