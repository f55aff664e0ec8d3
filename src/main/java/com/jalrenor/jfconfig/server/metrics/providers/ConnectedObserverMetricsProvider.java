/*
 * Turns the stream manager's observer counters into a fresh metric list on each collect call,
 * reading connected and skipped-keepalive counts per tenant and the eviction totals as single
 * values. collect passes one list through the four helpers in a fixed order, so the output always
 * runs connected, skipped, disconnected, then the two evicted entries. The provider keeps no state
 * beyond the manager reference, so every value comes straight from the manager at collection time.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.jalrenor.jfconfig.server.grpc.PlatformConfigGrpcServerStreamManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Reports observer gauges and eviction breakdown from {@link PlatformConfigGrpcServerStreamManager}.
 *
 * <p>Emits four groups:
 * <ul>
 *   <li>{@code count} (GAUGE, per tenant) — currently-connected observers in the stream registry.
 *   <li>{@code skipped_not_ready_total} (COUNTER, per tenant) — keepalives skipped because the
 *       observer's send buffer was full.
 *   <li>{@code disconnected_total} (COUNTER, untagged) — every registry-eviction, both reasons
 *       combined.
 *   <li>{@code evicted_total{reason=cancelled|error}} (COUNTER) — eviction count split by cause.
 * </ul>
 */
@Slf4j
public class ConnectedObserverMetricsProvider implements MetricProvider {

    /**
     * Source of every value reported; held for the provider's lifetime and queried anew on each
     * collect.
     */
    private final PlatformConfigGrpcServerStreamManager grpcServerStreamManager;

    public ConnectedObserverMetricsProvider(PlatformConfigGrpcServerStreamManager grpcServerStreamManager) {
        this.grpcServerStreamManager = grpcServerStreamManager;
    }

    @Override
    public String getName() {
        return "jfcfg_connected_observers";
    }

    @Override
    public String getDescription() {
        return "JFConfig Connected Observers";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Asks for a collection every 60 seconds, i.e. 60,000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        // Each call starts from an empty list, so nothing carries over between collections; a
        // tenant missing from the manager's maps in one cycle simply yields no entry.
        List<Metric> metrics = new ArrayList<>();
        addConnectedPerTenant(metrics);
        addSkippedNotReadyPerTenant(metrics);
        addDisconnectedTotal(metrics);
        addEvictedByReason(metrics);
        return metrics;
    }

    private void addConnectedPerTenant(List<Metric> metrics) {
        // One gauge per map entry; an empty map adds nothing, so with no connected observers no
        // count metric appears at all rather than a zero.
        grpcServerStreamManager.getConnectedObservers().forEach((tenantId, count) ->
            metrics.add(Metric.builder()
                .name("count")
                .type(Metric.MetricType.GAUGE)
                .labels(tenantLabels(tenantId))
                .description("connected observers")
                .value(count)
                .build())
        );
    }

    private void addSkippedNotReadyPerTenant(List<Metric> metrics) {
        grpcServerStreamManager.getSkippedNotReadyByTenant().forEach((tenantId, count) ->
            metrics.add(Metric.builder()
                .name("skipped_not_ready_total")
                .type(Metric.MetricType.COUNTER)
                .labels(tenantLabels(tenantId))
                .description("keepalives skipped because the observer's send buffer was full")
                .value(count)
                .build())
        );
    }

    private void addDisconnectedTotal(List<Metric> metrics) {
        // No labels are set here, so this single entry has no tenant or reason dimension.
        metrics.add(Metric.builder()
            .name("disconnected_total")
            .type(Metric.MetricType.COUNTER)
            .description("total observers disconnected due to write failures or cancellation")
            .value(grpcServerStreamManager.getDisconnectedObserverCount())
            .build());
    }

    private void addEvictedByReason(List<Metric> metrics) {
        // Both entries share the name evicted_total and differ only by the reason label, so a
        // consumer tells them apart by that label alone.
        metrics.add(Metric.builder()
            .name("evicted_total")
            .type(Metric.MetricType.COUNTER)
            .labels(reasonLabels("cancelled"))
            .description("observers evicted because the client cancelled the stream")
            .value(grpcServerStreamManager.getEvictedCancelledCount())
            .build());
        metrics.add(Metric.builder()
            .name("evicted_total")
            .type(Metric.MetricType.COUNTER)
            .labels(reasonLabels("error"))
            .description("observers evicted because a write failed")
            .value(grpcServerStreamManager.getEvictedErrorCount())
            .build());
    }

    private static Map<String, Object> tenantLabels(String tenantId) {
        Map<String, Object> labels = new HashMap<>();
        // A null or empty tenant id gets an empty label map instead of a tenant_id with a blank
        // value, so an entry ("", 4) becomes an unlabelled value of 4.
        if (!StringUtils.isEmpty(tenantId)) {
            labels.put("tenant_id", tenantId);
        }
        return labels;
    }

    private static Map<String, Object> reasonLabels(String reason) {
        // A new map is built per call, so the two evicted entries never share a label map.
        Map<String, Object> labels = new HashMap<>();
        labels.put("reason", reason);
        return labels;
    }

    @Override
    public MetricProvider.ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
