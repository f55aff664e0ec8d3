/*
 * Reports the HTTP server's per-tenant permit usage, read from a tenant limit provider on each
 * collect call. collect starts an empty list and fills it through the single tenant-limit helper,
 * which emits five entries per tenant with the same names and types as the gRPC provider's tenant
 * metrics; only the descriptions mention HTTP.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.jalrenor.commons.multitenantinfra.ratelimit.MetricSemaphore;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Metrics provider for HTTP server rate limiting.
 * Reports per-tenant semaphore metrics
 */
public class HttpMetricsProvider implements MetricProvider {

    /**
     * Only data source; its metrics map is re-read on every collect, so the provider holds no
     * counts of its own.
     */
    private final TenantLimitProvider limitProvider;

    public HttpMetricsProvider(TenantLimitProvider limitProvider) {
        this.limitProvider = limitProvider;
    }

    @Override
    public String getName() {
        return "jfcfg_http";
    }

    @Override
    public String getDescription() {
        return "JFConfig HTTP Server Metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        collectTenantLimitMetrics(metrics);
        return metrics;
    }

    private void collectTenantLimitMetrics(List<Metric> metrics) {
        Map<String, MetricSemaphore.Metric> tenantMetrics = limitProvider.getMetrics();
        // A null or empty map makes collect return an empty list.
        if (tenantMetrics == null || tenantMetrics.isEmpty()) {
            return;
        }

        tenantMetrics.forEach((tenantId, metric) -> {
            // Map.of rejects a null key, so tenant ids from the provider must be non-null.
            Map<String, Object> labels = Map.of("tenantid", tenantId);
            metrics.add(buildTenantLimitMetric("remaining_permits", "Remaining HTTP Permits", labels, metric.available(), Metric.MetricType.GAUGE));
            metrics.add(buildTenantLimitMetric("total_permits", "Total HTTP Permits", labels, metric.totalAllowed(), Metric.MetricType.GAUGE));
            metrics.add(buildTenantLimitMetric("used_permits", "Used HTTP Permits", labels, metric.used(), Metric.MetricType.GAUGE));
            metrics.add(buildTenantLimitMetric("max_used_permits", "Peak Used HTTP Permits", labels, metric.maxUsed(), Metric.MetricType.GAUGE));
            // Two tenants give ten entries; rejected_permits is the one counter and the other four
            // are gauges.
            metrics.add(buildTenantLimitMetric("rejected_permits", "Rejected HTTP Permits", labels, metric.rejectedCount(), Metric.MetricType.COUNTER));
        });
    }

    /**
     * Matches the gRPC provider's tenant helper field for field, so a change to the tenant metric
     * format has to be made in both.
     */
    private Metric buildTenantLimitMetric(String name, String description, Map<String, Object> labels, long value, Metric.MetricType type) {
        return Metric.builder()
                .name(name)
                .description(description)
                .type(type)
                .labels(labels)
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
