/* Stand-in for the maker's storage library (org.jalrenor.storage): keeps count and total time of each SQL whose run took at least the threshold. */
package org.jalrenor.storage.metric;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseMetrics {
    private static final int TOP = 20;

    private final long thresholdMillis;
    private final Map<String, MetricSqlQuery> slowQueries = new ConcurrentHashMap<>();

    public DatabaseMetrics(long thresholdMillis) {
        this.thresholdMillis = thresholdMillis;
    }

    public void record(String sql, long millis) {
        if (millis >= thresholdMillis) {
            slowQueries.merge(sql, new MetricSqlQuery(sql, 1, millis),
                    (a, b) -> new MetricSqlQuery(sql, a.getCount() + 1, a.getTotalTime() + millis));
        }
    }

    /** The slow queries with the largest total time, at most 20. */
    public SortedSet<MetricSqlQuery> topQueriesByTotalTime() {
        TreeSet<MetricSqlQuery> top = new TreeSet<>(slowQueries.values());
        while (top.size() > TOP) {
            top.pollLast();
        }
        return top;
    }
}
