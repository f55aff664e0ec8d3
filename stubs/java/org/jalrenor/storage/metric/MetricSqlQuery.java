/* Stand-in for the maker's storage library (org.jalrenor.storage): how often one slow SQL ran and its total time in milliseconds. */
package org.jalrenor.storage.metric;

import java.util.Comparator;

import lombok.Value;

/**
 * Ordered by total time, largest first.
 */
@Value
public class MetricSqlQuery implements Comparable<MetricSqlQuery> {
    private static final Comparator<MetricSqlQuery> ORDER =
            Comparator.comparingLong(MetricSqlQuery::getTotalTime).reversed().thenComparing(MetricSqlQuery::getSql);

    String sql;
    long count;
    long totalTime;

    @Override
    public int compareTo(MetricSqlQuery other) {
        return ORDER.compare(this, other);
    }
}
