/* Stand-in for the maker's storage library (org.jalrenor.storage): routes each call to the pool of the current thread's tenant. */
package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;

/**
 * A pool is built on first use from the {@code <service>.database.*}
 * settings (the tenant's, else system.yaml's) and dropped when those change or the tenant is deleted.
 */
@Slf4j
public class TenantAwareDataSource extends JFrogDataSource {
    private final TenantAwareSysconfig sysconfig;
    private final TenantContextService tenantContextService;
    private final String serviceName;
    private final Function<DbProperties, JFrogDataSource> factory;
    private final Map<String, JFrogDataSource> pools = new ConcurrentHashMap<>();

    public TenantAwareDataSource(TenantAwareSysconfig sysconfig, TenantContextService tenantContextService,
                                 TenantRegistryService registryService, String serviceName,
                                 Function<DbProperties, JFrogDataSource> factory) {
        this.sysconfig = sysconfig;
        this.tenantContextService = tenantContextService;
        this.serviceName = serviceName;
        this.factory = factory;
        String listener = "TenantAwareDataSource-" + serviceName;
        registryService.registerForTenantDeleted(listener, this::closePool);
        registryService.registerForTenantChanged(listener, this::closePool, Set.of(serviceName + ".database."));
    }

    @Override
    protected DataSource target() throws SQLException {
        TenantContext tenant = tenantContextService.getOptionalTenantContext()
                .orElseThrow(() -> new SQLException("No tenant in context for the " + serviceName + " database"));
        try {
            return pools.computeIfAbsent(tenant.getId(), id -> {
                String prefix = serviceName + ".database.";
                DbProperties properties = DbProperties.fromSettings(k -> sysconfig.get(prefix + k).orElse(null));
                log.info("Creating the database pool of tenant {}", id);
                return factory.apply(properties.toBuilder().poolName(serviceName + "-" + id).build());
            });
        } catch (RuntimeException e) {
            throw new SQLException("No database pool for tenant " + tenant.getId() + ": " + e.getMessage(), e);
        }
    }

    public Map<String, SortedSet<MetricSqlQuery>> getSlowQueriesForAllDataSources() {
        Map<String, SortedSet<MetricSqlQuery>> result = new HashMap<>();
        for (Map.Entry<String, JFrogDataSource> pool : pools.entrySet()) {
            try {
                if (pool.getValue().isWrapperFor(MetricsDataSource.class)) {
                    result.put(pool.getKey(), pool.getValue().unwrap(MetricsDataSource.class).getMetrics().topQueriesByTotalTime());
                }
            } catch (SQLException e) {
                log.warn("No slow queries for tenant {}: {}", pool.getKey(), e.getMessage());
            }
        }
        return result;
    }

    public Map<String, DataSourceMetricUtils.DataSourcePoolMetrics> getDataSourceMetrics() {
        Map<String, DataSourceMetricUtils.DataSourcePoolMetrics> result = new HashMap<>();
        for (Map.Entry<String, JFrogDataSource> pool : pools.entrySet()) {
            try {
                DataSourceMetricUtils.poolMetrics(pool.getValue()).ifPresent(m -> result.put(pool.getKey(), m));
            } catch (SQLException e) {
                log.warn("No pool figures for tenant {}: {}", pool.getKey(), e.getMessage());
            }
        }
        return result;
    }

    @Override
    public void close() {
        pools.keySet().forEach(this::closePool);
    }

    private void closePool(String tenantId) {
        JFrogDataSource pool = pools.remove(tenantId);
        if (pool != null) {
            try {
                pool.close();
            } catch (Exception e) {
                log.warn("Closing the database pool of tenant {} failed: {}", tenantId, e.getMessage());
            }
        }
    }
}
