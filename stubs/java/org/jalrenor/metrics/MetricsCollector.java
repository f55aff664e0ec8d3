/* Stand-in for the maker's metrics library (org.jalrenor.metrics): collects the providers' metrics on demand and, once started, logs them every interval. */
package org.jalrenor.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;

@Slf4j
public class MetricsCollector {
    private static final long COLLECT_TIMEOUT_SECS = 10;
    private final MetricsHelper helper;
    private final Logger metricsLogger;
    private final Logger eventsLogger;
    private final ScheduledExecutorService executor;

    public MetricsCollector(MetricsHelper helper, Logger metricsLogger, Logger eventsLogger, ScheduledExecutorService executor) {
        this.helper = helper;
        this.metricsLogger = metricsLogger;
        this.eventsLogger = eventsLogger;
        this.executor = executor;
    }

    void start(long intervalSecs) {
        executor.scheduleAtFixedRate(this::logMetrics, intervalSecs, intervalSecs, TimeUnit.SECONDS);
    }

    /**
     * Providers are collected in parallel on the executor; one that fails or takes over 10 s is
     * left out. applicationMetricsOnly leaves out providers that are not application metrics.
     */
    public String openMetricsCollect(boolean applicationMetricsOnly) {
        List<MetricProvider> providers = helper.getProviders().stream()
                .filter(p -> !applicationMetricsOnly || p.isApplicationMetric()).toList();
        List<Callable<List<Metric>>> tasks = new ArrayList<>();
        providers.forEach(p -> tasks.add(p::collect));
        Map<MetricProvider, List<Metric>> collected = new LinkedHashMap<>();
        try {
            List<Future<List<Metric>>> results = executor.invokeAll(tasks, COLLECT_TIMEOUT_SECS, TimeUnit.SECONDS);
            for (int i = 0; i < providers.size(); i++) {
                try {
                    collected.put(providers.get(i), results.get(i).get());
                } catch (Exception e) {
                    log.warn("Failed to collect metrics of provider {}: {}", providers.get(i).getName(), e.toString());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return MetricsHelper.toOpenMetrics(collected);
    }

    /** Writes the OpenMetrics text to the metrics logger and one JSON line per metric to the events logger. */
    private void logMetrics() {
        try {
            Map<MetricProvider, List<Metric>> collected = new LinkedHashMap<>();
            for (MetricProvider provider : helper.getProviders()) {
                try {
                    collected.put(provider, provider.collect());
                } catch (Exception e) {
                    log.warn("Failed to collect metrics of provider {}: {}", provider.getName(), e.toString());
                }
            }
            metricsLogger.info(MetricsHelper.toOpenMetrics(collected));
            long now = System.currentTimeMillis();
            collected.forEach((provider, metrics) -> metrics.forEach(m -> {
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("timestamp", now);
                event.put("metric", MetricsHelper.familyName(provider, m));
                event.put("type", m.getType());
                event.put("labels", m.getLabels());
                event.put("value", m.getValue());
                eventsLogger.info(JsonUtils.getInstance().writeValueAsString(event));
            }));
        } catch (Exception e) {
            log.warn("Failed to log metrics: {}", e.toString());
        }
    }

    public void stop() {
        executor.shutdownNow();
    }
}
