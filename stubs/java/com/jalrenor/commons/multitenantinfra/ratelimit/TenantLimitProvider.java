/* Stand-in for the maker's multi-tenant library: one MetricSemaphore per tenant. */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * A tenant's size is
 * its additional property named by {@code key}, else the default; a change of that property or the
 * tenant's deletion drops the semaphore, so the next request builds it anew.
 */
@Slf4j
public class TenantLimitProvider {
    private final String key;
    private final int defaultLimit;
    private final TenantRegistryService registryService;
    private final Map<String, MetricSemaphore> semaphores = new ConcurrentHashMap<>();

    public TenantLimitProvider(String listenerName, String key, int defaultLimit, TenantRegistryService registryService) {
        this.key = key;
        this.defaultLimit = defaultLimit;
        this.registryService = registryService;
        registryService.registerForTenantChanged(listenerName, semaphores::remove, Set.of(key));
        registryService.registerForTenantDeleted(listenerName, semaphores::remove);
    }

    public MetricSemaphore.Lock tryAcquire(String tenantId) {
        return semaphores.computeIfAbsent(tenantId, id -> new MetricSemaphore(limitOf(id))).tryAcquire();
    }

    public Map<String, MetricSemaphore.Metric> getMetrics() {
        return semaphores.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMetric()));
    }

    private int limitOf(String tenantId) {
        try {
            String value = registryService.getTenantContext(tenantId).getAdditionalProperties().get(key);
            return value == null ? defaultLimit : Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            log.debug("Tenant {} gets the default limit {} for {}: {}", tenantId, defaultLimit, key, e.toString());
            return defaultLimit;
        }
    }
}
