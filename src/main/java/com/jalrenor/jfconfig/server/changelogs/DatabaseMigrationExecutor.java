package com.jalrenor.jfconfig.server.changelogs;

/**
 * Interface for database migration executors supporting different tenant configurations.
 * Implementations handle single-tenant or multi-tenant migration strategies.
 */
public interface DatabaseMigrationExecutor {
    /**
     * Runs migrations at startup and reports their outcome.
     */
    void executeOnStartup();

    long successfulDbMigrationCount();

    long failedDbMigrationCount();

    boolean isMigrationDone();
}
