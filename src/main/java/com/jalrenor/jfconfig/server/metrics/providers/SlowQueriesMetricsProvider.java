/*
 * Turns the database layer's slow-query statistics into two metrics per query: average time and
 * execution count. A tenant-aware data source supplies one query set per tenant, and each metric
 * then carries a tenant_id label. Any other source is unwrapped to a metrics data source for a
 * single unlabeled set. If neither source is available, or unwrapping fails, the result is an
 * empty list.
 */
package com.jalrenor.jfconfig.server.metrics.providers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;

/**
 * Slow Queries Metrics Provider
 */
@Slf4j
public class SlowQueriesMetricsProvider implements MetricProvider {

    private final DataSource dataSource;

    public SlowQueriesMetricsProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "jfcfg_slow_queries";
    }

    @Override
    public String getDescription() {
        return "JFConfig Slow Queries";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // A plain instanceof test, not an unwrap, so a tenant-aware source hidden behind a wrapper
        // falls to the else branch. A null or empty tenant map gives no metrics.
        if (dataSource instanceof TenantAwareDataSource tenantAwareDataSource) {
            Map<String, SortedSet<MetricSqlQuery>> queriesListMap = tenantAwareDataSource.getSlowQueriesForAllDataSources();
            if (MapUtils.isNotEmpty(queriesListMap)) {
                for (Map.Entry<String, SortedSet<MetricSqlQuery>> queries : queriesListMap.entrySet()) {
                    Map<String, Object> labels = new HashMap<>();
                    labels.put("tenant_id", (queries.getKey()));
                    addMetrics(labels, queries.getValue(), metrics);
                }
            }
        } else {
            SortedSet<MetricSqlQuery> queriesList = getSlowQueriesList();
            Map<String, Object> labels = new HashMap<>();
            addMetrics(labels, queriesList, metrics);
        }
        return metrics;
    }

    /**
     * Each query gets a copy of the base labels plus a "query" label holding the SQL collapsed to
     * one line. For example, "SELECT *\n    FROM t" becomes "SELECT * FROM t".
     * CollectionUtils.isNotEmpty also treats a null set as empty.
     */
    private void addMetrics(Map<String, Object> labelsWithTenant, SortedSet<MetricSqlQuery> queriesList, List<Metric> metrics) {
        if (CollectionUtils.isNotEmpty(queriesList)) {
            queriesList.forEach(q -> {
                // Copied per query so that one query's "query" label does not overwrite another's.
                // The two metrics of the same query share this map.
                Map<String, Object> labels = new HashMap<>(labelsWithTenant);
                labels.put("query", q.getSql().lines()
                        .map(String::stripLeading)
                        .collect(Collectors.joining(" ")));

                long duration = q.getTotalTime();
                long count = q.getCount();
                try {
                    // The average uses integer division: a total of 900 over 4 runs gives 225, and
                    // 7 over 2 gives 3. A count of zero throws before the first add, so neither
                    // metric is added for that query and the loop continues with the next one.
                    metrics.add(Metric.builder().name("duration")
                            .type(Metric.MetricType.SECONDS)
                            .labels(labels)
                            .description("Time taken for query ")
                            .value(duration / count)
                            .build());

                    metrics.add(Metric.builder().name("count")
                            .type(Metric.MetricType.COUNTER)
                            .labels(labels)
                            .description("Number of times query has been executed ")
                            .value(count)
                            .build());
                } catch (ArithmeticException e) {
                    log.warn("Arithmetic Exception: slow query duration: {}, slow query count: {}." +
                            "Cause {}", duration, count, e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Starts from an empty TreeSet so the non-wrapper and SQLException paths return an empty set,
     * not null. On success it returns whatever topQueriesByTotalTime gives.
     */
    private SortedSet<MetricSqlQuery> getSlowQueriesList() {
        SortedSet<MetricSqlQuery> queriesList = new TreeSet<>();

        log.trace("Collecting slow db query metrics for JFConfig from MetricsDataSource..");
        try {
            if (dataSource.isWrapperFor(MetricsDataSource.class)) {
                DatabaseMetrics metrics = dataSource.unwrap(MetricsDataSource.class).getMetrics();
                queriesList = metrics.topQueriesByTotalTime();
            } else {
                log.debug("DataSource is not wrapper for Metrics Datasource");
            }
        } catch (SQLException e) {
            log.warn("Error using datasource : {}", e.getMessage(), e);
        }
        return queriesList;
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
