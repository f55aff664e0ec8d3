/* Stand-in for the maker's metrics library (org.jalrenor.metrics.model): a named source of metrics that the collector asks on demand. */
package org.jalrenor.metrics.model;

import java.util.List;

public interface MetricProvider {
    /** Prefix of every metric name of this provider. */
    String getName();

    String getDescription();

    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    long getLastUpdatedMillis();

    /** False for providers that re-export another framework's metrics (left out of application-only output). */
    default boolean isApplicationMetric() {
        return true;
    }

    enum ReportType {
        CONTINUOUS
    }
}
