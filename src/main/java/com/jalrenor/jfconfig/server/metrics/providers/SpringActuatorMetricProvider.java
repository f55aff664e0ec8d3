/*
 * Adapts a Micrometer registry to the metrics model. On each collect it walks every meter and
 * emits one metric per finite measurement. Each meter's tags become labels, and its description
 * defaults to its name. name and type derive the metric name and kind from the meter type,
 * statistic and base unit.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Statistic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Reports every Micrometer meter of the registry, one metric per measurement, tags as labels.
 * Not an application metric, so /metrics/application leaves it out.
 */
public class SpringActuatorMetricProvider implements MetricProvider {
    /**
     * Read on every collect, so meters registered later are included.
     */
    private final MeterRegistry meterRegistry;

    public SpringActuatorMetricProvider(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public String getName() {
        return "spring_actuator";
    }

    @Override
    public String getDescription() {
        return "Spring Actuator (Micrometer) Metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 60 seconds, i.e. 60000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        meterRegistry.forEachMeter(meter -> {
            // One label map per meter, handed to each metric built from that meter.
            Map<String, Object> labels = new HashMap<>();
            meter.getId().getTags().forEach(tag -> labels.put(tag.getKey(), tag.getValue()));
            // A meter without a description uses its raw dotted name.
            String description = meter.getId().getDescription() == null ? meter.getId().getName() : meter.getId().getDescription();
            for (Measurement measurement : meter.measure()) {
                // A gauge whose object was collected measures NaN; such values are left out.
                if (Double.isFinite(measurement.getValue())) {
                    metrics.add(Metric.builder()
                            .name(name(meter, measurement.getStatistic()))
                            .type(type(meter, measurement.getStatistic()))
                            .labels(labels)
                            .description(description)
                            .value(measurement.getValue())
                            .build());
                }
            }
        });
        return metrics;
    }

    /**
     * "jvm.memory.used" gives jvm_memory_used; meters with several measurements (timers,
     * summaries) add the statistic, e.g. http_server_requests_count.
     */
    private static String name(Meter meter, Statistic statistic) {
        // "http.server-requests" becomes "http_server_requests".
        String name = meter.getId().getName().replace('.', '_').replace('-', '_');
        Meter.Type meterType = meter.getId().getType();
        // Only counters and gauges keep the bare name. A timer's COUNT, TOTAL_TIME and MAX give
        // the suffixes _count, _total_time and _max, so they do not collide.
        return meterType == Meter.Type.COUNTER || meterType == Meter.Type.GAUGE ? name
                : name + "_" + statistic.name().toLowerCase(Locale.ROOT);
    }

    private static Metric.MetricType type(Meter meter, Statistic statistic) {
        // COUNT and TOTAL count, time statistics are seconds, and VALUE or others become BYTES
        // only when the base unit is "bytes". For example, jvm.memory.used becomes BYTES.
        return switch (statistic) {
            case COUNT, TOTAL -> Metric.MetricType.COUNTER;
            case TOTAL_TIME, DURATION, MAX -> Metric.MetricType.SECONDS;
            default -> "bytes".equals(meter.getId().getBaseUnit()) ? Metric.MetricType.BYTES : Metric.MetricType.GAUGE;
        };
    }

    @Override
    public boolean isApplicationMetric() {
        return false;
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
