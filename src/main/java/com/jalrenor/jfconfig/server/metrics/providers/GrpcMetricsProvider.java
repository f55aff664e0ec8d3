/*
 * Gathers a snapshot of the gRPC server's runtime state each time collect runs: pending task
 * counts per Netty event loop thread, pooled buffer allocator figures, executor thread pool
 * counters and per-tenant permit usage. collect builds the Netty and allocator entries itself,
 * then hands the same list to the thread-pool and tenant-limit helpers, which append after them.
 * Each section checks for a missing source and is skipped rather than failing, so a server without
 * an executor, allocator or tenant limits still reports the rest. The allocator is looked up once
 * in the constructor; everything else is read from the server on each call.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.jalrenor.commons.multitenantinfra.ratelimit.MetricSemaphore;
import com.jalrenor.jfconfig.server.api.GrpcServer;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocatorMetric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

public class GrpcMetricsProvider implements MetricProvider {
    /**
     * Label key shared by the per-thread pending-task gauges and every allocator gauge, so all
     * Netty entries can be grouped by event loop type.
     */
    private static final String POOL_TYPE_LABEL = "pool_type";
    private final GrpcServer grpcServer;
    /**
     * Captured once at construction, so collect keeps reporting on this instance, and a null here
     * disables the allocator section for the provider's lifetime.
     */
    private final PooledByteBufAllocator allocator;

    public GrpcMetricsProvider(GrpcServer grpcServer) {
        this.grpcServer = grpcServer;
        allocator = grpcServer.getAllocator();
    }

    @Override
    public String getName() {
        return "jfcfg_grpc";
    }

    @Override
    public String getDescription() {
        return "JFConfig gRPC Server Metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // The event loop type's enum name becomes the pool_type label, falling back to "unknown"
        // when the server reports none, so the label always has a value.
        String nettyPoolType = (grpcServer.getNettyEventLoopType() != null) ? grpcServer.getNettyEventLoopType().name() : "unknown";
        // Collect Netty pending task metrics for each event loop group
        grpcServer.getGrpcNettyPoolMetrics().forEach((key, value) ->
                metrics.add(Metric.builder()
                        .name("netty_pool_pending_tasks")
                        .description("Number of pending tasks")
                        .type(Metric.MetricType.GAUGE)
                        .labels(Map.of("thread_name", key, POOL_TYPE_LABEL, nettyPoolType))
                        .value(value)
                        .build())
        );

        // Pinned figures come from the allocator directly, while the rest need its metric object,
        // which has its own null check below.
        if (allocator != null) {
            metrics.add(buildNettyMetric("netty_allocator_memory_heap_pinned", "Heap Memory pinned", nettyPoolType, allocator.pinnedHeapMemory()));
            metrics.add(buildNettyMetric("netty_allocator_memory_direct_pinned", "Direct Memory pinned", nettyPoolType, allocator.pinnedDirectMemory()));

            PooledByteBufAllocatorMetric memoryMetrics = allocator.metric();
            if (memoryMetrics != null) {
                metrics.add(buildNettyMetric("netty_allocator_memory_heap_used", "Heap Memory used", nettyPoolType, memoryMetrics.usedHeapMemory()));
                metrics.add(buildNettyMetric("netty_allocator_memory_direct_used", "Direct Memory used", nettyPoolType, memoryMetrics.usedDirectMemory()));
                metrics.add(buildNettyMetric("netty_allocator_pooled_heap_arenas", "Pooled heap arenas", nettyPoolType, memoryMetrics.numHeapArenas()));
                metrics.add(buildNettyMetric("netty_allocator_pooled_direct_arenas", "Pooled direct arenas", nettyPoolType, memoryMetrics.numDirectArenas()));
                metrics.add(buildNettyMetric("netty_allocator_polled_normal_cache_size", "Polled normal cache size", nettyPoolType, memoryMetrics.normalCacheSize()));
                metrics.add(buildNettyMetric("netty_allocator_pooled_small_cache_size", "Small cache size", nettyPoolType, memoryMetrics.smallCacheSize()));
                metrics.add(buildNettyMetric("netty_allocator_pooled_thead_local_cache_size", "Thread local cache size", nettyPoolType, memoryMetrics.numThreadLocalCaches()));
                metrics.add(buildNettyMetric("netty_allocator_pooled_chunk_size", "Chunk local cache size", nettyPoolType, memoryMetrics.chunkSize()));
            }
        }

        // Thread-pool entries follow the Netty ones and tenant entries come last, so with an
        // executor and two tenants the list ends with 7 pool entries then 10 tenant entries.
        collectThreadPoolMetrics(metrics);
        collectTenantLimitMetrics(metrics);
        return metrics;
    }

    private void collectThreadPoolMetrics(List<Metric> metrics) {
        ThreadPoolExecutor executor = grpcServer.getGrpcExecutor();
        // With no executor the seven thread-pool entries are omitted entirely instead of being
        // reported as zeros.
        if (executor == null) {
            return;
        }

        // The two task totals are typed as counters; queue length, active threads and pool sizes
        // are point-in-time readings typed as gauges.
        metrics.add(buildThreadPoolMetric("total_tasks", "Total Tasks", Metric.MetricType.COUNTER, executor.getTaskCount()));
        metrics.add(buildThreadPoolMetric("completed_tasks", "Completed Tasks", Metric.MetricType.COUNTER, executor.getCompletedTaskCount()));
        metrics.add(buildThreadPoolMetric("pending_tasks", "Pending Tasks", Metric.MetricType.GAUGE, executor.getQueue().size()));
        metrics.add(buildThreadPoolMetric("running_tasks", "Running Tasks", Metric.MetricType.GAUGE, executor.getActiveCount()));
        metrics.add(buildThreadPoolMetric("current_pool_size", "Current pool size", Metric.MetricType.GAUGE, executor.getPoolSize()));
        metrics.add(buildThreadPoolMetric("max_pool_size", "Max pool size", Metric.MetricType.GAUGE, executor.getMaximumPoolSize()));
        // getLargestPoolSize is the highest thread count the pool has ever held at once, not a
        // current value.
        metrics.add(buildThreadPoolMetric("max_concurrent_tasks", "Max Concurrent Tasks", Metric.MetricType.GAUGE, executor.getLargestPoolSize()));
    }

    private void collectTenantLimitMetrics(List<Metric> metrics) {
        Map<String, MetricSemaphore.Metric> tenantMetrics = grpcServer.getTenantLimitMetrics();
        // A null or empty map yields no tenant entries.
        if (tenantMetrics == null || tenantMetrics.isEmpty()) {
            return;
        }

        tenantMetrics.forEach((tenantId, metric) -> {
            // Map.of rejects nulls, so each tenant id here must be non-null; the key is tenantid,
            // without the underscore used by the observer provider's tenant label.
            Map<String, Object> labels = Map.of("tenantid", tenantId);
            metrics.add(buildTenantLimitMetric("remaining_permits", "Remaining Permits", labels, metric.available(), Metric.MetricType.GAUGE));
            metrics.add(buildTenantLimitMetric("total_permits", "Total Permits", labels, metric.totalAllowed(), Metric.MetricType.GAUGE));
            metrics.add(buildTenantLimitMetric("used_permits", "Used Permits", labels, metric.used(), Metric.MetricType.GAUGE));
            metrics.add(buildTenantLimitMetric("max_used_permits", "Peak Used Permits", labels, metric.maxUsed(), Metric.MetricType.GAUGE));
            // Five entries per tenant, so three tenants add fifteen; only the rejection count is
            // typed as a counter.
            metrics.add(buildTenantLimitMetric("rejected_permits", "Rejected Permits", labels, metric.rejectedCount(), Metric.MetricType.COUNTER));
        });
    }

    /**
     * Thread-pool entries carry no labels, unlike the Netty and tenant ones.
     */
    private Metric buildThreadPoolMetric(String name, String description, Metric.MetricType type, long value) {
        return Metric.builder()
                .name(name)
                .description(description)
                .type(type)
                .value(value)
                .build();
    }

    private Metric buildTenantLimitMetric(String name, String description, Map<String, Object> labels, long value, Metric.MetricType type) {
        return Metric.builder()
                .name(name)
                .description(description)
                .type(type)
                .labels(labels)
                .value(value)
                .build();
    }

    /**
     * Every allocator figure is a gauge tagged only with the pool type.
     */
    private Metric buildNettyMetric(String name, String description, String poolType, long value) {
        return Metric.builder()
                .name(name)
                .description(description)
                .type(Metric.MetricType.GAUGE)
                .labels(Map.of(POOL_TYPE_LABEL, poolType))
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
