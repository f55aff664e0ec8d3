/* Stand-in for the maker's metrics library (org.jalrenor.metrics.model): one sample of a provider: name, type, labels, help text and value. */
package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Metric {
    String name;
    MetricType type;
    Map<String, Object> labels;
    String description;
    Number value;

    /** BYTES and SECONDS are gauges measured in that unit. */
    public enum MetricType {
        COUNTER("counter", null),
        GAUGE("gauge", null),
        BYTES("gauge", "bytes"),
        SECONDS("gauge", "seconds");

        private final String openMetricsType;
        private final String unit;

        MetricType(String openMetricsType, String unit) {
            this.openMetricsType = openMetricsType;
            this.unit = unit;
        }

        public String openMetricsType() {
            return openMetricsType;
        }

        public String unit() {
            return unit;
        }
    }
}
