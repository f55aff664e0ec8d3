/* Stand-in for the maker's metrics library (org.jalrenor.metrics): the providers left after exclusions, and their metrics as OpenMetrics text. */
package org.jalrenor.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import lombok.Getter;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;

public class MetricsHelper {
    @Getter
    private final List<MetricProvider> providers;

    /** Providers whose name is listed in excluded are left out. */
    public MetricsHelper(List<MetricProvider> providers, Collection<String> excluded) {
        Set<String> names = excluded == null ? Set.of()
                : excluded.stream().filter(Objects::nonNull).map(String::trim).collect(Collectors.toSet());
        this.providers = providers.stream().filter(p -> !names.contains(p.getName())).toList();
    }

    /** Returns a collector that logs all metrics every intervalSecs seconds. */
    public MetricsCollector start(Logger metricsLogger, Logger eventsLogger, long intervalSecs, ScheduledExecutorService executor) {
        MetricsCollector collector = new MetricsCollector(this, metricsLogger, eventsLogger, executor);
        collector.start(intervalSecs);
        return collector;
    }

    /** Family name: provider name + "_" + metric name, with the unit as suffix and a counter's "_total" left off. */
    public static String familyName(MetricProvider provider, Metric metric) {
        String name = (provider.getName() + "_" + metric.getName()).replaceAll("[^a-zA-Z0-9_:]", "_");
        String unit = metric.getType().unit();
        if (unit != null && !name.endsWith("_" + unit)) {
            name += "_" + unit;
        }
        return metric.getType() == Metric.MetricType.COUNTER && name.endsWith("_total") ? name.substring(0, name.length() - 6) : name;
    }

    /** Renders each provider's metrics as OpenMetrics families (TYPE, UNIT, HELP, samples) and ends with "# EOF". */
    public static String toOpenMetrics(Map<MetricProvider, List<Metric>> collected) {
        StringBuilder out = new StringBuilder();
        collected.forEach((provider, metrics) -> {
            Map<String, List<Metric>> families = new LinkedHashMap<>();
            metrics.stream().filter(m -> m.getValue() != null && m.getType() != null)
                    .forEach(m -> families.computeIfAbsent(familyName(provider, m), k -> new ArrayList<>()).add(m));
            families.forEach((family, samples) -> {
                Metric first = samples.get(0);
                out.append("# TYPE ").append(family).append(' ').append(first.getType().openMetricsType()).append('\n');
                if (first.getType().unit() != null) {
                    out.append("# UNIT ").append(family).append(' ').append(first.getType().unit()).append('\n');
                }
                if (first.getDescription() != null) {
                    out.append("# HELP ").append(family).append(' ')
                            .append(first.getDescription().trim().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
                }
                String suffix = first.getType() == Metric.MetricType.COUNTER ? "_total" : "";
                samples.forEach(m -> out.append(family).append(suffix).append(labels(m.getLabels()))
                        .append(' ').append(value(m.getValue())).append('\n'));
            });
        });
        return out.append("# EOF\n").toString();
    }

    private static String labels(Map<String, Object> labels) {
        if (labels == null || labels.isEmpty()) {
            return "";
        }
        return new TreeMap<>(labels).entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> e.getKey().replaceAll("[^a-zA-Z0-9_]", "_") + "=\"" + String.valueOf(e.getValue())
                        .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String value(Number value) {
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            return Double.isNaN(d) ? "NaN" : Double.isInfinite(d) ? (d > 0 ? "+Inf" : "-Inf") : Double.toString(d);
        }
        return value.toString();
    }
}
