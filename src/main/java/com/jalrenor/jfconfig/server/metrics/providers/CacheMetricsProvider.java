/*
 * Publishes cache statistics as metrics. On each collect it fetches a fresh snapshot of every
 * registered cache from CacheMetricsService and emits eight metrics per cache, each tagged with
 * the cache's name. It is refreshed every 60 seconds as a continuous report.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import com.google.common.cache.CacheStats;
import com.jalrenor.jfconfig.server.metrics.CacheMetricsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

public class CacheMetricsProvider implements MetricProvider {

    public static final String JFCFG_CACHE_NAME = "jfcfg_cache";
    public static final String JFCONFIG_CACHE_METRICS_DESC = "JFConfig Cache Metrics";
    private final CacheMetricsService cacheMetricsService;

    public CacheMetricsProvider(CacheMetricsService cacheMetricsService) {
        this.cacheMetricsService = cacheMetricsService;
    }

    @Override
    public String getName() {
        return JFCFG_CACHE_NAME;
    }

    @Override
    public String getDescription() {
        return JFCONFIG_CACHE_METRICS_DESC;
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 60 seconds converts to 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();

        // When no cache is registered the snapshot is empty, and collect returns an empty list
        // rather than null.
        Map<String, CacheStats> cacheMetrics = cacheMetricsService.getAllStats();
        if (MapUtils.isNotEmpty(cacheMetrics)) {
            for (Map.Entry<String, CacheStats> metric : cacheMetrics.entrySet()) {

                // One label map per cache is shared by all eight of its metrics, and nothing is
                // added after the first put, so every metric of that cache carries the same single
                // label.
                Map<String, Object> labels = new HashMap<>();
                labels.put("cache_name", metric.getKey());

                // Guava CacheStats accumulates these counts over the cache's lifetime, so they are
                // reported as counters.
                metrics.add(Metric.builder().name("hit_count").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Cache Hit Count").value(metric.getValue().hitCount()).build());

                metrics.add(Metric.builder().name("miss_count").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Cache Miss Count").value(metric.getValue().missCount()).build());

                metrics.add(Metric.builder().name("load_count").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Cache Load Count").value(metric.getValue().loadCount()).build());

                metrics.add(Metric.builder().name("success_load_count").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Cache Success Load Count").value(metric.getValue().loadSuccessCount()).build());

                metrics.add(Metric.builder().name("failure_load_count").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Cache Failure Load Count").value(metric.getValue().loadExceptionCount()).build());

                metrics.add(Metric.builder().name("evict_count").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Cache Evict Count").value(metric.getValue().evictionCount()).build());

                // The cache counts load time in nanoseconds; the metric is in seconds.
                metrics.add(Metric.builder().name("load_total_time").type(Metric.MetricType.SECONDS).labels(labels)
                        .description("Cache Total Time Taken in load").value(metric.getValue().totalLoadTime() / (double) TimeUnit.SECONDS.toNanos(1)).build());

                // Guava computes the hit rate as hits divided by hits plus misses and returns 1.0
                // when there were no requests; for example, 3 hits and 1 miss give 0.75.
                metrics.add(Metric.builder().name("hit_rate").type(Metric.MetricType.GAUGE).labels(labels)
                        .description("Cache Hit Rate").value(metric.getValue().hitRate()).build());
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
        // Always reports 0 as the last update time; the provider keeps no timestamp of its own.
        return 0;
    }
}
