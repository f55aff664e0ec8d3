/*
 * Exposes database connection-pool figures as gauges, taking them either from a tenant-aware data
 * source that keeps one pool per tenant or from a single Hikari pool. The constructor inspects the
 * given data source once and stores at most one of two references. Each later collect call reads
 * whichever reference is set and turns it into metrics. If neither reference is set, collection
 * yields an empty list.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.multitenant.DataSourceMetricUtils;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;

@Slf4j
public class DatabaseConnectionMetricsProvider implements MetricProvider {

    /**
     * Set only when the wrapped source unwraps to the tenant-aware type; while it is non-null,
     * collect reports per-tenant figures and ignores the Hikari field.
     */
    private TenantAwareDataSource tenantAwareDataSource;
    /**
     * Set only when the source is not tenant-aware but unwraps to the Hikari type, so at most one
     * of the two fields is ever non-null.
     */
    private HikariJDBCDataSource hikariJdbcDatasource;

    public DatabaseConnectionMetricsProvider(JFrogDataSource jFrogDataSource) {
        try {
            // The tenant-aware check runs first, so a source that wraps both types is treated as
            // tenant-aware. If the unwrap throws SQLException, no field is set and the provider
            // later reports nothing instead of failing construction.
            if (jFrogDataSource.isWrapperFor(TenantAwareDataSource.class)) {
                TenantAwareDataSource dataSource = jFrogDataSource.unwrap(TenantAwareDataSource.class);
                configureDataSource(dataSource);
            } else if (jFrogDataSource.isWrapperFor(HikariJDBCDataSource.class)) {
                HikariJDBCDataSource dataSource = jFrogDataSource.unwrap(HikariJDBCDataSource.class);
                configureDataSource(dataSource);
            } else {
                log.debug("Database source is neither HikariJdbcDataSource nor MetricsDatasource. " +
                        "Hence metrics won't be collected");
            }
        } catch (SQLException e) {
            log.warn("Unable to gather Database Connection Metrics {}", e.getMessage());
            log.debug("Unable to gather Database Connection Metrics {}", e.getMessage(), e);
        }
    }

    /**
     * Which overload runs is chosen by the static type of the unwrapped value; each one only
     * stores the reference.
     */
    private void configureDataSource(TenantAwareDataSource dataSource) throws SQLException {
        this.tenantAwareDataSource = dataSource;
    }

    private void configureDataSource(HikariJDBCDataSource dataSource) throws SQLException {
        this.hikariJdbcDatasource = dataSource;
    }

    @Override
    public String getName() {
        return "jfcfg_db_connections";
    }

    @Override
    public String getDescription() {
        return "JFConfig Database Connection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 60 seconds, so 60000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // connection metrics for tenant aware data source
        if (tenantAwareDataSource != null) {
            // Map keys are tenant ids, and each value holds that tenant's four pool counts.
            for (Map.Entry<String, DataSourceMetricUtils.DataSourcePoolMetrics> connectionsPoolMetric : tenantAwareDataSource.getDataSourceMetrics().entrySet()) {
                metrics.add(buildMetrics(Map.of("tenant_id", connectionsPoolMetric.getKey()), "active_connection", "Active Connection", connectionsPoolMetric.getValue().activeConnection()));
                metrics.add(buildMetrics(Map.of("tenant_id", connectionsPoolMetric.getKey()), "idle_connection", "Min Idle Connections", connectionsPoolMetric.getValue().idleConnection()));
                metrics.add(buildMetrics(Map.of("tenant_id", connectionsPoolMetric.getKey()), "awaiting_connections", "Awaiting Connection", connectionsPoolMetric.getValue().awaitingConnection()));
                metrics.add(buildMetrics(Map.of("tenant_id", connectionsPoolMetric.getKey()), "total_connection", "Total Connections", connectionsPoolMetric.getValue().totalConnection()));
            }
        } else if (hikariJdbcDatasource != null && hikariJdbcDatasource.getHikariPoolMXBean() != null) {
            // connection metrics for hikari datasource
            HikariPoolMXBean hikariPoolMXBean = hikariJdbcDatasource.getHikariPoolMXBean();
            metrics.add(buildMetrics(Map.of(), "active_connection", "Active Connection", hikariPoolMXBean.getActiveConnections()));
            metrics.add(buildMetrics(Map.of(), "idle_connection", "Min Idle Connections", hikariPoolMXBean.getIdleConnections()));
            metrics.add(buildMetrics(Map.of(), "awaiting_connections", "Awaiting Connection", hikariPoolMXBean.getThreadsAwaitingConnection()));
            metrics.add(buildMetrics(Map.of(), "total_connection", "Total Connections", hikariPoolMXBean.getTotalConnections()));

        }
        return metrics;
    }

    /**
     * All connection figures are ints, reported as gauges because they can rise and fall between
     * collections.
     */
    private static Metric buildMetrics(Map<String, Object> label, String name, String description, int value) {
        return Metric.builder()
                .name(name)
                .type(Metric.MetricType.GAUGE)
                .labels(label)
                .description(description)
                .value(value)
                .build();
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
