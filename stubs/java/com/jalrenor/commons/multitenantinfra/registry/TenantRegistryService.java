/* Stand-in for the maker's tenant registry client: tenants come from a YAML file (see MultiTenantConfigurationImpl for its path), which is read again whenever its mtime changes; added, changed and deleted listeners fire for the tenants that differ. */
package com.jalrenor.commons.multitenantinfra.registry;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.Yaml;

@Slf4j
public class TenantRegistryService {
    private record ChangedListener(Consumer<String> listener, Set<String> keyPrefixes) {
    }

    private final String serviceName;
    private final Collection<String> mandatoryKeys;
    private final Path file;
    private final Cache<String, TenantContext> cache = CacheBuilder.newBuilder().recordStats().build();
    private final Map<String, Consumer<String>> deletedListeners = new ConcurrentHashMap<>();
    private final Map<String, ChangedListener> changedListeners = new ConcurrentHashMap<>();
    private final Map<String, Consumer<TenantContext>> addedListeners = new ConcurrentHashMap<>();
    private final Map<ListenerType, Map<String, AtomicLong>> invocations = new EnumMap<>(Map.of(
            ListenerType.CHANGED, new ConcurrentHashMap<>(), ListenerType.DELETED, new ConcurrentHashMap<>()));
    private volatile Map<String, TenantContext> tenants = Map.of();
    private long lastModified;

    public TenantRegistryService(MultiTenantConfiguration configuration, String serviceName,
                                 Collection<String> mandatoryKeys) throws TenantRegistryException {
        this.serviceName = serviceName;
        this.mandatoryKeys = mandatoryKeys;
        if (!configuration.getEnabled()) {
            file = null;
            return;
        }
        file = configuration.getTenantRegistryClientConfiguration().registryFile();
        try {
            refresh();
        } catch (Exception e) {
            throw new TenantRegistryException("Unable to read the tenant registry " + file + ": " + e);
        }
        log.info("Tenant registry {} lists tenants {}", file, tenants.keySet());
        long interval = configuration.getTenantRegistryClientConfiguration().pollIntervalMillis();
        ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tenant-registry-watch");
            t.setDaemon(true);
            return t;
        });
        watcher.scheduleWithFixedDelay(this::poll, interval, interval, TimeUnit.MILLISECONDS);
    }

    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        if (tenantId == null || tenantId.isBlank()) {
            throw new TenantRegistryException("No tenant id given");
        }
        TenantContext tenant = cache.getIfPresent(tenantId);
        if (tenant == null) {
            tenant = tenants.get(tenantId);
            if (tenant == null) {
                throw new TenantRegistryException("Unknown tenant: " + tenantId);
            }
            cache.put(tenantId, tenant);
        }
        return tenant;
    }

    /** Every tenant the registry lists now. */
    public Collection<TenantContext> getTenants() {
        return tenants.values();
    }

    public void registerForTenantChanged(String name, Consumer<String> listener, Set<String> keyPrefixes) {
        changedListeners.put(name, new ChangedListener(listener, keyPrefixes));
        invocations.get(ListenerType.CHANGED).putIfAbsent(name, new AtomicLong());
    }

    public void registerForTenantDeleted(String name, Consumer<String> listener) {
        deletedListeners.put(name, listener);
        invocations.get(ListenerType.DELETED).putIfAbsent(name, new AtomicLong());
    }

    /** Called on the watcher thread with each tenant that a later read of the file adds. */
    public void registerForTenantAdded(String name, Consumer<TenantContext> listener) {
        addedListeners.put(name, listener);
    }

    public CacheStats getTenantContextCacheStats() {
        return cache.stats();
    }

    /** Listener type to listener name to times invoked. */
    public Map<ListenerType, Map<String, Long>> getWatchListenerMetrics() {
        Map<ListenerType, Map<String, Long>> result = new EnumMap<>(ListenerType.class);
        invocations.forEach((type, counts) -> {
            Map<String, Long> copy = new HashMap<>();
            counts.forEach((name, count) -> copy.put(name, count.get()));
            result.put(type, copy);
        });
        return result;
    }

    private synchronized void poll() {
        try {
            if (Files.getLastModifiedTime(file).toMillis() != lastModified) {
                refresh();
            }
        } catch (Exception e) {
            log.warn("Unable to read the tenant registry {}: {}", file, e.toString());
        }
    }

    private void refresh() throws IOException {
        long modified = Files.getLastModifiedTime(file).toMillis();
        Map<String, TenantContext> fresh = load();
        Map<String, TenantContext> old = tenants;
        tenants = fresh;
        lastModified = modified;
        old.forEach((id, before) -> {
            TenantContext after = fresh.get(id);
            if (after == null) {
                cache.invalidate(id);
                deletedListeners.forEach((name, listener) -> invoke(ListenerType.DELETED, name, listener, id));
            } else if (!after.equals(before)) {
                cache.invalidate(id);
                Set<String> changed = changedKeys(before, after);
                changedListeners.forEach((name, l) -> {
                    if (changed.stream().anyMatch(k -> l.keyPrefixes().stream().anyMatch(k::startsWith))) {
                        invoke(ListenerType.CHANGED, name, l.listener(), id);
                    }
                });
            }
        });
        fresh.forEach((id, tenant) -> {
            if (!old.containsKey(id)) {
                addedListeners.forEach((name, listener) -> listener.accept(tenant));
            }
        });
    }

    private void invoke(ListenerType type, String name, Consumer<String> listener, String tenantId) {
        invocations.get(type).computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
        try {
            listener.accept(tenantId);
        } catch (RuntimeException e) {
            log.warn("Tenant {} listener {} failed for tenant {}", type, name, tenantId, e);
        }
    }

    private static Set<String> changedKeys(TenantContext before, TenantContext after) {
        Map<String, String> a = settings(before);
        Map<String, String> b = settings(after);
        Set<String> keys = new HashSet<>(a.keySet());
        keys.addAll(b.keySet());
        keys.removeIf(k -> Objects.equals(a.get(k), b.get(k)));
        return keys;
    }

    private static Map<String, String> settings(TenantContext tenant) {
        Map<String, String> all = new HashMap<>(tenant.getDatabaseProperties());
        all.putAll(tenant.getAdditionalProperties());
        all.put("joinKey", tenant.getJoinKey());
        all.put("masterKey", tenant.getMasterKey());
        return all;
    }

    @SuppressWarnings("unchecked")
    private Map<String, TenantContext> load() throws IOException {
        Map<String, Object> root;
        try (Reader reader = Files.newBufferedReader(file)) {
            root = new Yaml().load(reader);
        }
        Map<String, TenantContext> result = new LinkedHashMap<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) (root == null ? List.of() : root.getOrDefault("tenants", List.of()))) {
            String id = String.valueOf(entry.get("id"));
            Map<String, String> database = new HashMap<>();
            flatten(serviceName + ".database", entry.get("database"), database);
            Map<String, String> additional = new HashMap<>();
            flatten(null, entry.get("additionalProperties"), additional);
            List<String> missing = mandatoryKeys.stream().filter(k -> !database.containsKey(k) && !additional.containsKey(k)).toList();
            if (!missing.isEmpty()) {
                log.warn("Tenant {} in {} is left out: it lacks {}", id, file, missing);
                continue;
            }
            result.put(id, TenantContext.builder().id(id)
                    .joinKey(Objects.toString(entry.get("joinKey"), null))
                    .masterKey(Objects.toString(entry.get("masterKey"), null))
                    .databaseProperties(Map.copyOf(database))
                    .additionalProperties(Map.copyOf(additional))
                    .build());
        }
        return result;
    }

    private static void flatten(String prefix, Object value, Map<String, String> out) {
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> flatten(prefix == null ? String.valueOf(k) : prefix + "." + k, v, out));
        } else if (value != null && prefix != null) {
            out.put(prefix, String.valueOf(value));
        }
    }
}
