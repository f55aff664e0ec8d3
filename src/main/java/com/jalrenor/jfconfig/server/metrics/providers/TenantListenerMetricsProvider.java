/*
 * Reports how often each tenant-registry watch listener has been invoked, as counters read from
 * the registry service on every collection. The service returns counts grouped first by listener
 * type and then by listener name. Each name becomes one counter, labeled with its type and its
 * name.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Provide metrics for JFConfig Tenant Listeners.
 */
@Slf4j
public class TenantListenerMetricsProvider implements MetricProvider {
    private final TenantRegistryService tenantRegistryService;

    public TenantListenerMetricsProvider(TenantRegistryService tenantRegistryService) {
        this.tenantRegistryService = tenantRegistryService;
    }

    @Override
    public String getName() {
        return "jfcfg_tenant_registry_listeners";
    }

    @Override
    public String getDescription() {
        return "JFConfig Tenant Registry Listeners";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        Map<ListenerType, Map<String, Long>> watchListenerMetrics = this.tenantRegistryService.getWatchListenerMetrics();
        if (MapUtils.isNotEmpty(watchListenerMetrics)) {
            for (Map.Entry<ListenerType, Map<String, Long>> listener : watchListenerMetrics.entrySet()) {
                for (Map.Entry<String, Long> in : listener.getValue().entrySet()) {
                    // A new map per metric, because each entry needs its own type and name pair.
                    Map<String, Object> labels = new HashMap<>();
                    // Uses the enum constant's name, so the label value matches the ListenerType
                    // constant exactly.
                    labels.put("type", listener.getKey().name());
                    labels.put("name", in.getKey());
                    metrics.add(Metric.builder().name("count")
                            .type(Metric.MetricType.COUNTER)
                            .labels(labels)
                            .description("invoked count")
                            .value(in.getValue())
                            .build());
                }
            }
        }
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
