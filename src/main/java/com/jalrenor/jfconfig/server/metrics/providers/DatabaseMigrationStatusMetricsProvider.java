/*
 * Reports two counters for database migrations, successful and failed, read from the migration
 * executor each time metrics are collected. The provider keeps no state of its own beyond the
 * executor reference. Each value is therefore whatever the executor returns at the moment of
 * collection.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.jalrenor.jfconfig.server.changelogs.DatabaseMigrationExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Provide metrics for JFConfig Database Migration.
 */
public class DatabaseMigrationStatusMetricsProvider implements MetricProvider {
    private final DatabaseMigrationExecutor databaseMigrationExecutor;

    public DatabaseMigrationStatusMetricsProvider(DatabaseMigrationExecutor databaseMigrationExecutor) {
        this.databaseMigrationExecutor = databaseMigrationExecutor;
    }

    @Override
    public String getName() {
        return "jfcfg_database_migration_status";
    }

    @Override
    public String getDescription() {
        return "JFConfig Database Migration Status";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        metrics.add(Metric.builder().name("successful_db_migrations")
                .type(Metric.MetricType.COUNTER)
                .labels(new HashMap<>())
                .description("Number of successful database migrations")
                .value(databaseMigrationExecutor.successfulDbMigrationCount())
                .build());
        metrics.add(Metric.builder().name("failed_db_migrations")
                .type(Metric.MetricType.COUNTER)
                .labels(new HashMap<>())
                .description("Number of failed database migrations")
                .value(databaseMigrationExecutor.failedDbMigrationCount())
                .build());
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
