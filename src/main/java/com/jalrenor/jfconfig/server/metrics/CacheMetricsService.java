/*
 * Keeps a registry that maps names to cache-statistics suppliers, seeded at construction with the
 * tenant context cache. When stats are requested, it calls every supplier and returns the results
 * as a map.
 */
package com.jalrenor.jfconfig.server.metrics;

import com.google.common.cache.CacheStats;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CacheMetricsService {

    private final Map<String, Supplier<CacheStats>> cacheStatsMap = new HashMap<>();

    private static final String TENANT_CONTEXT_CACHE_NAME = "TENANT_CONTEXT";

    public CacheMetricsService(TenantRegistryService registryService) {
        register(TENANT_CONTEXT_CACHE_NAME, registryService::getTenantContextCacheStats);
    }

    public void register(String name, Supplier<CacheStats> cacheStatsSupplier) {
        // The first registration for a name wins; later registrations under the same name are
        // ignored.
        cacheStatsMap.putIfAbsent(name, cacheStatsSupplier);
    }

    public Map<String, CacheStats> getAllStats() {
        // Suppliers are called at request time, so each call reflects the caches' current
        // counters.
        return cacheStatsMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, c -> c.getValue().get()));
    }
}
