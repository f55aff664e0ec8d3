/*
 * Reads the service settings from SysConfig under the "jfconfig." prefix on each call. Strings are
 * converted to ints, longs, booleans, sets or maps, and a coded default is used when a key is
 * absent. Only the single-tenant context is cached, so every other getter asks SysConfig again.
 * The constructor resolves the home dir once and shares it between SysConfig and the folder
 * layout. It also builds the multi-tenant settings under the "jfconfig" name, which decide
 * isMultiTenant. Grouped values such as SyncConfig, AccessClientConfiguration and
 * RequestLogConfiguration are built afresh on each call.
 */
package com.jalrenor.jfconfig.environment;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.jfconfig.server.common.Constants;
import com.jalrenor.sysconf.SysConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * The service settings: values of system.yaml (keys "jfconfig.<area>.<name>") read through
 * SysConfig, each with a default.
 */
public class ConfigurationProvider {
    /**
     * Prepended by every typed reader, so "http.port" looks up "jfconfig.http.port"; getNodeId
     * adds it by hand.
     */
    private static final String PREFIX = "jfconfig.";

    @Getter
    private final SysConfig sysConfig;
    @Getter
    private final JfConfigFileSystemLayout jfConfigFileSystemLayout;
    @Getter
    private final ConfigVersion configVersion;
    /**
     * In the shown code it is only used to answer isMultiTenant.
     */
    private final MultiTenantConfigurationImpl multiTenantConfiguration;
    /** Built on first use once the master key is there, then reused by every request. */
    private volatile TenantContext singleTenantContext;

    public ConfigurationProvider() {
        // Resolved once so SysConfig and the folder layout share the same home dir.
        Path home = SysConfig.detectAbsoluteHomeDir();
        this.sysConfig = new SysConfig(home);
        this.jfConfigFileSystemLayout = new JfConfigFileSystemLayout(home);
        this.multiTenantConfiguration = new MultiTenantConfigurationImpl(sysConfig, "jfconfig");
        // The version comes from the war's manifest (Implementation-Version) when there is one.
        this.configVersion = new ConfigVersion(Optional.ofNullable(ConfigurationProvider.class.getPackage()
                .getImplementationVersion()).orElse("1.0.0-SNAPSHOT"), "dev");
    }

    /**
     * An absent key returns defaultValue as is, which may be null (see getJoinKey); unlike the
     * typed readers, the raw value is not trimmed.
     */
    private String get(String key, String defaultValue) {
        return sysConfig.get(PREFIX + key).orElse(defaultValue);
    }

    /**
     * Trims before parsing, so " 8061 " reads as 8061; a non-numeric value throws
     * NumberFormatException instead of falling back to the default.
     */
    private int getInt(String key, int defaultValue) {
        return sysConfig.get(PREFIX + key).map(String::trim).map(Integer::parseInt).orElse(defaultValue);
    }

    /**
     * Same trimming and failure rule as getInt, with the long range.
     */
    private long getLong(String key, long defaultValue) {
        return sysConfig.get(PREFIX + key).map(String::trim).map(Long::parseLong).orElse(defaultValue);
    }

    /**
     * Boolean.parseBoolean makes any value other than "true" (any case) false, so "yes" turns a
     * flag off rather than keeping its default.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        return sysConfig.get(PREFIX + key).map(String::trim).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    /** Comma separated values, blanks dropped. */
    private <T> Set<T> getSet(String key, Function<String, T> parser) {
        // A missing key reads as "", whose split gives one empty token that the filter drops, so
        // the result is an empty set. "a, ,b,a" gives {a, b}: order is not kept and duplicates
        // collapse.
        return Arrays.stream(get(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(parser).collect(Collectors.toSet());
    }

    /** Comma separated "key:value" pairs. */
    private Map<String, String> getMap(String key) {
        // Each pair splits at the first colon only, so "a:b:c" gives key a and value "b:c".
        // Entries without a colon are dropped, and with a repeated key the pair met later in the
        // set's iteration wins.
        return getSet(key, Function.identity()).stream().map(pair -> pair.split(":", 2)).filter(kv -> kv.length == 2)
                .collect(Collectors.toMap(kv -> kv[0].trim(), kv -> kv[1].trim(), (a, b) -> b));
    }

    // --- deployment ---

    public boolean isMultiTenant() {
        return multiTenantConfiguration.getEnabled();
    }

    public boolean isSingleTenant() {
        return !isMultiTenant();
    }

    public boolean isSaas() {
        return getBoolean("saas.enabled", false);
    }

    /** The one tenant of a single-tenant node, with its join key and master key. */
    public TenantContext getSingleTenantContext() {
        // Fast path once a context with a master key has been stored.
        if (singleTenantContext != null) {
            return singleTenantContext;
        }
        TenantContext context = TenantContext.builder().id(Constants.DEFAULT_TENANT_ID).joinKey(getJoinKey())
                .masterKey(sysConfig.helper().getMasterKey()).build();
        // Only a context with a master key is kept. While the key is missing, a fresh context is
        // built on each call, so a master key that appears later is picked up.
        if (context.getMasterKey() != null) {
            singleTenantContext = context;
        }
        return context;
    }

    public String getNodeId() {
        // orElseGet computes the host-name fallback only when node.id is absent.
        return sysConfig.get(PREFIX + "node.id").orElseGet(() -> localHost().getHostName());
    }

    public String getNodeIp() {
        return get("node.ip", "127.0.0.1");
    }

    private static InetAddress localHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // An unresolvable local host falls back to the loopback address, so getNodeId still
            // gets a name.
            return InetAddress.getLoopbackAddress();
        }
    }

    // --- HTTP and gRPC ---

    public int getHttpPort() {
        return getInt("http.port", 8061);
    }

    public String getContextPath() {
        return "/jfconfig";
    }

    public int getHttpConnectorMaxThreads() {
        return getInt("http.connector.maxThreads", 200);
    }

    public boolean isHttpLimitPerTenantEnabled() {
        return getBoolean("http.connector.limitPerTenant", false);
    }

    public boolean exposeApplicationHeaders() {
        return getBoolean("http.exposeApplicationHeaders", false);
    }

    /** Extra Tomcat settings, one key=value per line. */
    public String getTomcatConfig() {
        return get("http.tomcatConfig", "");
    }

    public int getGrpcPort() {
        return getInt("grpc.port", 8062);
    }

    public int getGrpcConnectorMinThreads() {
        return getInt("grpc.connector.minThreads", 10);
    }

    public int getGrpcConnectorMaxThreads() {
        return getInt("grpc.connector.maxThreads", 200);
    }

    public long getGrpcConnectorThreadKeepAliveSecs() {
        return getLong("grpc.connector.threadKeepAliveSecs", 60);
    }

    public boolean isGrpcVirtualThreadEnabled() {
        return getBoolean("grpc.connector.virtualThreads", false);
    }

    public boolean isGrpcLimitPerTenantEnabled() {
        return getBoolean("grpc.connector.limitPerTenant", false);
    }

    public NettyEventLoopType getGrpcEventLoopType() {
        // Trimmed and upper-cased with the root locale, so " epoll " gives EPOLL; a name outside
        // the enum throws IllegalArgumentException.
        return NettyEventLoopType.valueOf(get("grpc.eventLoopType", "EPOLL").trim().toUpperCase(Locale.ROOT));
    }

    public int getGrpcNettyWorkerThreads() {
        // Defaults to twice the available processors, e.g. 8 processors give 16 threads.
        return getInt("grpc.nettyWorkerThreads", 2 * Runtime.getRuntime().availableProcessors());
    }

    public int getMaxInboundMessageSize() {
        // Default is 16 × 1024 × 1024 = 16777216 bytes.
        return getInt("grpc.maxInboundMessageSize", 16 * 1024 * 1024);
    }

    public AsyncKeepAliveConfiguration getAsyncKeepAliveConfiguration() {
        return new AsyncKeepAliveConfiguration(getBoolean("grpc.stream.asyncKeepalive", false));
    }

    public RequestLogConfiguration getRequestLogConfiguration() {
        // Status code lists are parsed with Integer.valueOf, so "404, 503" gives {404, 503} and a
        // non-numeric entry throws; both duration thresholds default to 0.
        return RequestLogConfiguration.builder()
                .enabled(getBoolean("requestLog.filter.enabled", false))
                .httpPathFilter(getSet("requestLog.filter.http.paths", Function.identity()))
                .httpIgnoreStatusCodes(getSet("requestLog.filter.http.statusCodes", Integer::valueOf))
                .httpIgnoreDurationThresholdMillis(getInt("requestLog.filter.http.durationThresholdMillis", 0))
                .grpcPathFilter(getSet("requestLog.filter.grpc.paths", Function.identity()))
                .grpcIgnoreStatusCodes(getSet("requestLog.filter.grpc.statusCodes", Integer::valueOf))
                .grpcIgnoreDurationThresholdMillis(getInt("requestLog.filter.grpc.durationThresholdMillis", 0))
                .build();
    }

    // --- router and Access ---

    public String getRouterUrl() {
        return get("router.url", "http://localhost:8046");
    }

    /** host:port of the router URL, for gRPC. */
    public String getRouterGrpcTarget() {
        URI uri = URI.create(getRouterUrl());
        return uri.getHost() + ":" + (uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
    }

    public String getAccessUrl() {
        return get("accessClient.url", getRouterUrl() + "/access");
    }

    public AccessClientConfiguration getAccessClientConfiguration() {
        // Defaults are 5000 ms connect, 30000 ms socket, 10 join retries and a shared channel. The
        // argument order must match the field order of AccessClientConfiguration.
        return new AccessClientConfiguration(getInt("accessClient.connectionTimeoutMillis", 5000),
                getInt("accessClient.socketTimeoutMillis", 30000), getInt("accessClient.maxJoinRetries", 10),
                getBoolean("accessClient.useSharedGrpcChannel", true));
    }

    public String getJoinKey() {
        // Null when security.joinKey is unset.
        return get("security.joinKey", null);
    }

    // --- database ---

    /** Blank lets Flyway pick the schema. */
    public String getDatabaseSchemaName() {
        return get("database.schema", "");
    }

    public int getDatabaseTimeoutSeconds() {
        return getInt("database.queryTimeoutSecs", 60);
    }

    // --- jobs, sync and migration ---

    public Duration getHealthcheckInterval() {
        // Seconds are read as a long, so the default is a 5 second Duration.
        return Duration.ofSeconds(getLong("heartbeat.intervalSecs", 5));
    }

    public long getHeartbeatStaleDurationMillis() {
        return getLong("heartbeat.staleDurationMillis", 30000);
    }

    public SyncConfig getSyncConfig() {
        // Sync defaults to enabled, but any value other than "true" turns it off.
        return SyncConfig.builder()
                .enabled(getBoolean("sync.enabled", true))
                .headlessSVCName(get("sync.headlessSvcName", "localhost"))
                .syncDeadlineSeconds(getLong("sync.deadlineSecs", 10))
                .maximumFutureTimeDiffMillis(getInt("sync.maximumFutureTimeDiffMillis", 1000))
                .channelCacheSeconds(getLong("sync.channelCacheSecs", 600))
                .channelCacheMaxSize(getLong("sync.channelCacheMaxSize", 100))
                .tokenCacheMaxSize(getLong("sync.tokenCacheMaxSize", 1000))
                .build();
    }

    public boolean isAutoDataMigrationEnabled() {
        return getBoolean("dataMigration.autoEnabled", false);
    }

    public int getAutoDataMigrationIntervalMins() {
        return getInt("dataMigration.intervalMins", 5);
    }

    public int getMultiTenantParallelMigrationsCount() {
        return getInt("multiTenancy.parallelMigrations", 4);
    }

    // --- metrics ---

    public boolean isMetricsEnabled() {
        return getBoolean("metrics.enabled", true);
    }

    public boolean isMetricsLogPeriodically() {
        return getBoolean("metrics.logPeriodically", false);
    }

    public int getMetricsIntervalSecs() {
        return getInt("metrics.intervalSecs", 60);
    }

    /** Names of the metric providers left out. */
    public List<String> getMetricsExclude() {
        // Copied into an unmodifiable list whose order follows the set, not the configured order.
        return List.copyOf(getSet("metrics.exclude", Function.identity()));
    }

    public String getMetricsTokenVerificationUrl() {
        return get("metrics.tokenVerificationUrl", "");
    }

    // --- feature flags ---

    public boolean isExternalFeatureFlagProviderEnabled() {
        return getBoolean("launchdarkly.enabled", false);
    }

    public String getLaunchDarklySdkKey() {
        return get("launchdarkly.sdkKey", "");
    }

    /** Added to every LaunchDarkly context. */
    public Map<String, String> getLaunchdarklyContext() {
        // "region:eu, tier:paid" gives {region=eu, tier=paid}; splitting follows getMap.
        return getMap("launchdarkly.context");
    }

    /** Tenant property name to LaunchDarkly context key. */
    public Map<String, String> getLaunchdarklyWhitelistedEtcdContextKeys() {
        return getMap("launchdarkly.whitelistedEtcdContextKeys");
    }
}
