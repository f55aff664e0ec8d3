/*
 * Reports JVM heap and processor figures taken from the Runtime object on each collection. It
 * produces three byte-valued heap metrics and one processor gauge. The same values go into the
 * metrics and into a debug log line.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class RuntimeMetricsProvider implements MetricProvider {

    /**
     * Runtime.getRuntime returns the single Runtime of the JVM, so caching it only saves the
     * lookup.
     */
    private final Runtime runtime;

    public RuntimeMetricsProvider() {
        this.runtime = Runtime.getRuntime();
    }

    @Override
    public String getName() {
        return "jfcfg_runtime";
    }

    @Override
    public String getDescription() {
        return "JFConfig Runtime Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Free bytes within the heap currently allocated, not within the maximum the heap may grow
        // to.
        long freeMemory = runtime.freeMemory();
        metrics.add(
                Metric.builder().name("heap_freememory")
                        .type(Metric.MetricType.BYTES)
                        .labels(new HashMap<>())
                        .description("Free Memory")
                        .value(freeMemory)
                        .build());

        // The upper limit the JVM will try to use for the heap, which is Long.MAX_VALUE when there
        // is no inherent limit.
        long maxMemory = runtime.maxMemory();
        metrics.add(
                Metric.builder().name("heap_maxmemory")
                        .type(Metric.MetricType.BYTES)
                        .labels(new HashMap<>())
                        .description("Max Memory")
                        .value(maxMemory)
                        .build());

        // The heap currently reserved, which can grow toward maxMemory, so free plus used equals
        // this value and not the maximum.
        long totalMemory = runtime.totalMemory();
        metrics.add(
                Metric.builder().name("heap_totalmemory")
                        .type(Metric.MetricType.BYTES)
                        .labels(new HashMap<>())
                        .description("Total Memory")
                        .value(totalMemory)
                        .build());

        // Processors available to the JVM at this moment. The count can change between
        // collections, so it is reported as a gauge.
        int availableProcessors = runtime.availableProcessors();
        metrics.add(Metric.builder().name("available_processors")
                .type(Metric.MetricType.GAUGE)
                .labels(new HashMap<>())
                .description("Available Processors")
                .value(availableProcessors)
                .build());

        // Reuses the values already read, so the log line matches the reported metrics exactly.
        log.debug("Collected Runtime metrics: FreeMemory: {}, MaxMemory: {}, TotalMemory: {}, Available Processors: {}",
                freeMemory, maxMemory, totalMemory, availableProcessors);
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
