/*
 * Reports platform-config data migration as a gauge named status: 1 when the migration is
 * SUCCESSFUL, otherwise 0. The checker passed in decides the shape of the output. A multi-tenant
 * checker gives one metric per tenant, and a single-tenant checker gives a single metric. Values
 * are refreshed every 60 seconds.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.jalrenor.jfconfig.server.platformconfig.MigrationStatus;
import com.jalrenor.jfconfig.server.platformconfig.MultiTenantPlCfgMigrationChecker;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMigrationChecker;
import com.jalrenor.jfconfig.server.platformconfig.SingleTenantPlCfgMigrationChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

public class DataMigrationMetricsProvider implements MetricProvider {
    private final PlatformConfigMigrationChecker migrationChecker;

    public DataMigrationMetricsProvider(PlatformConfigMigrationChecker migrationChecker) {
        this.migrationChecker = migrationChecker;
    }

    @Override
    public String getName() {
        return "jfcfg_data_migration_status";
    }

    @Override
    public String getDescription() {
        return "JFConfig Data Migration Status";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // A checker of any other type yields no metrics, so collect returns an empty list.
        if (migrationChecker instanceof MultiTenantPlCfgMigrationChecker multiTenantPlCfgMigrationChecker) {
            Map<String, MigrationStatus> statuses = multiTenantPlCfgMigrationChecker.getAllMigrationStatus();
            if (!statuses.isEmpty()) {
                // The lambda adds to the outer list, which works because metrics is effectively
                // final.
                statuses.forEach((key, value) -> {

                    // labels
                    Map<String, Object> labels = new HashMap<>();
                    // An empty tenant key produces a metric with no labels at all, so neither the
                    // tenant nor the status is attached to it.
                    if (!StringUtils.isEmpty(key)) {
                        labels.put("tenant_id", key);
                        labels.put("migration_status", value.name());
                    }

                    metrics.add(Metric.builder().name("status").type(Metric.MetricType.GAUGE).labels(labels)
                            .description("Data Migration Status").value(value == MigrationStatus.SUCCESSFUL ? 1 : 0).build());
                });
            }
        } else if (migrationChecker instanceof SingleTenantPlCfgMigrationChecker singleTenantPlCfgMigrationChecker) {
            MigrationStatus status = singleTenantPlCfgMigrationChecker.migrationStatus();

            Map<String, Object> labels = new HashMap<>();
            // Here the status label is the MigrationStatus value itself rather than its name()
            // string, and no tenant label is set.
            labels.put("migration_status", status);

            metrics.add(Metric.builder().name("status").type(Metric.MetricType.GAUGE).labels(labels)
                    .description("Data Migration Status").value(status == MigrationStatus.SUCCESSFUL ? 1 : 0).build());
        }
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Reports 0 as the last update time; no timestamp is tracked.
        return 0;
    }
}
