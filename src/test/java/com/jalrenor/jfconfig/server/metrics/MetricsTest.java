/*
 * Tests a node's metrics from four sides. A started test node is checked end to end: its two HTTP
 * metrics endpoints, the scope each one accepts, and the metrics and events log files it writes on
 * a timer. A MetricsService built on a bare mocked configuration must answer empty. The metrics
 * scope rules of AuthorizationService are checked case by case. Four metric providers, fed by
 * mocks and a Micrometer registry, must render the exact OpenMetrics text blocks expected below.
 */
package com.jalrenor.jfconfig.server.metrics;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.cache.CacheStats;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.jfconfig.TestNode;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.exceptions.ForbiddenException;
import com.jalrenor.jfconfig.server.grpc.PlatformConfigGrpcServerStreamManager;
import com.jalrenor.jfconfig.server.metrics.providers.CacheMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.ConnectedObserverMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.SlowQueriesMetricsProvider;
import com.jalrenor.jfconfig.server.metrics.providers.SpringActuatorMetricProvider;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.TokenPrincipal;

import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.metrics.MetricsHelper;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.junit.jupiter.api.Test;

/** The metrics endpoints and periodic log of a node, and the rules they rest on. */
class MetricsTest {
    /**
     * The line expected once the gRPC stream below is open: one connected observer under tenant
     * DEFAULT. Both the endpoint poll and the log poll stop when they see it.
     */
    private static final String OBSERVER = "jfcfg_connected_observers_count{tenant_id=\"DEFAULT\"} 1\n";

    @Test
    void endpointsAnswerTheNodesMetricsAndTheLogFills() throws Exception {
        TestNode.recreateDatabase("jfconfig_i6_metrics");
        // A one-second interval lets the metrics log fill within the poll below. The excluded
        // metric must be missing from the endpoint and the log alike. The zero slow-query
        // threshold goes with the assertion that the slow-queries gauge appears.
        try (TestNode node = new TestNode("metrics-node", "jfconfig_i6_metrics", """
                jfconfig.metrics.logPeriodically: true
                jfconfig.metrics.intervalSecs: 1
                jfconfig.metrics.exclude: jfcfg_data_migration_status
                jfconfig.database.slowQueryThresholdMillis: 0
                """)) {
            node.start();
            // These three tokens each carry a different scope, or none at all. The 403 checks
            // below show that each token opens only its own endpoint.
            String metricsToken = TestNode.token("subject=jfcfg@x&scope=system:metrics:r");
            String appToken = TestNode.token("subject=jfcfg@x&scope=system:application-metrics:r");
            String userToken = TestNode.token("subject=alice");
            // The stream only needs to stay open, so the observer ignores every callback. The open
            // stream is what makes the observer gauge read 1 for DEFAULT.
            node.grpc(PlatformConfigResourceGrpc.newStub(node.channel()), TestNode.token("admin=true"))
                    .onConfigAffected(OnConfigAffectedRequest.getDefaultInstance(), new StreamObserver<AffectedConfigsResponse>() {
                        public void onNext(AffectedConfigsResponse value) { }
                        public void onError(Throwable t) { }
                        public void onCompleted() { }
                    });
            String all = "";
            // The observer may be counted only after the call returns, so the test polls for up to
            // 50 × 200 ms = 10 s. A body that never shows the line fails the assertion below, not
            // the loop.
            for (int i = 0; i < 50 && !all.contains(OBSERVER); i++) {
                Thread.sleep(200);
                all = node.http("GET", "metrics", metricsToken, null).body();
            }
            // The assertion samples one metric from each family: observers, runtime heap unit,
            // database pool, slow queries and the actuator bridge. The pattern needs a gRPC task
            // count that starts at line start with a non-zero digit. The body must end with the
            // OpenMetrics "# EOF" terminator.
            assertThat(all).contains(OBSERVER, "# UNIT jfcfg_runtime_heap_maxmemory_bytes bytes\n",
                            "jfcfg_db_connections_total_connection ", "# TYPE jfcfg_slow_queries_duration_seconds gauge\n",
                            "# TYPE spring_actuator_jvm_memory_used_bytes gauge\n")
                    .containsPattern("\njfcfg_grpc_total_tasks_total [1-9]")
                    .doesNotContain("jfcfg_data_migration_status").endsWith("\n# EOF\n");

            String application = node.http("GET", "metrics/application", appToken, null).body();
            // The application view keeps the observer and runtime metrics but leaves out every
            // spring_actuator metric.
            assertThat(application).contains(OBSERVER, "jfcfg_runtime_available_processors ").doesNotContain("spring_actuator");
            // The scopes do not overlap: the metrics scope is refused on the application endpoint,
            // and the reverse. A token with no scope is refused on both.
            assertThat(node.http("GET", "metrics/application", metricsToken, null).statusCode()).isEqualTo(403);
            assertThat(node.http("GET", "metrics", appToken, null).statusCode()).isEqualTo(403);
            assertThat(node.http("GET", "metrics", userToken, null).statusCode()).isEqualTo(403);
            assertThat(node.http("GET", "metrics/application", userToken, null).statusCode()).isEqualTo(403);

            Path logDir = node.home.resolve("var/log");
            // The log poll allows 30 × 200 ms = 6 s. Files.readString throws when the file is
            // absent, so the loop needs the log to exist by its first read.
            for (int i = 0; i < 30 && !Files.readString(logDir.resolve("jfconfig-metrics.log")).contains(OBSERVER); i++) {
                Thread.sleep(200);
            }
            // The periodic log holds the same OpenMetrics text as the endpoint, including the
            // terminator and the exclusion.
            assertThat(Files.readString(logDir.resolve("jfconfig-metrics.log"))).contains(OBSERVER, "# EOF\n")
                    .doesNotContain("jfcfg_data_migration_status");
            // The events log holds JSON entries that name each metric with its type; one runtime
            // gauge is checked as a sample.
            assertThat(Files.readString(logDir.resolve("jfconfig-metrics-events.log")))
                    .contains("\"metric\":\"jfcfg_runtime_available_processors\",\"type\":\"GAUGE\"");
        }
    }

    @Test
    void metricsOffGivesEmptyBody() {
        // An unstubbed Mockito mock answers defaults (false, zero, null or empty). With that
        // configuration and every other collaborator null, both variants of getOpenMetrics must
        // give an empty string, and destroy must not throw.
        ConfigurationProvider config = mock(ConfigurationProvider.class);
        MetricsService service = new MetricsService(null, config, null, null, null, null, null, null, null, null);
        assertThat(service.getOpenMetrics(false)).isEmpty();
        assertThat(service.getOpenMetrics(true)).isEmpty();
        service.destroy();
    }

    @Test
    void scopeChecks() {
        AuthorizationService authorization = new AuthorizationService();
        String scope = "system:metrics:r";
        // These are the accepted cases. The exact scope passes for both subject shapes. A jfac@
        // subject with no "/users/" part passes with the admin permission or with an "internal:"
        // scope.
        authorization.assertHasScope(principal("jfcfg@x", scope), scope);
        authorization.assertHasScope(principal("jfac@a/users/alice", scope), scope);
        authorization.assertHasScope(principal("jfac@a", "applied-permissions/admin"), scope);
        authorization.assertHasScope(principal("jfac@a", "internal:mc:x"), scope);
        // Passing true as the second constructor argument lets a user subject's admin permission
        // pass. The same token built without that argument is refused in the list below.
        authorization.assertHasScope(new TokenPrincipal(token("jfac@a/users/root", "applied-permissions/admin"), true), scope);
        // These are the refused cases. A different scope is refused, and the match is
        // case-sensitive. A user subject's admin permission fails without the flag. A user subject
        // holding an internal scope is refused even with the exact scope beside it. No scopes at
        // all is refused.
        for (TokenPrincipal refused : List.of(principal("jfcfg@x", "system:application-metrics:r"),
                principal("jfcfg@x", "SYSTEM:METRICS:R"), principal("jfac@a/users/alice", "applied-permissions/admin"),
                principal("jfac@a/users/alice", "internal:mc:x", scope), principal("jfcfg@x"))) {
            // The description names the failing principal, so a case that wrongly passes shows
            // which subject and scopes it was.
            assertThatThrownBy(() -> authorization.assertHasScope(refused, scope)).as(refused.getSubject() + " " + refused.getScopes())
                    .isInstanceOf(ForbiddenException.class);
        }
    }

    @Test
    void rendersEachMetricTypeOfTheProvidersAsOpenMetrics() throws Exception {
        PlatformConfigGrpcServerStreamManager streams = mock(PlatformConfigGrpcServerStreamManager.class);
        // One tenant t1 with 2 observers becomes the gauge sample with tenant_id="t1" and value 2.
        when(streams.getConnectedObservers()).thenReturn(Map.of("t1", 2));
        // Four error evictions become the reason="error" sample 4. The cancelled reason, left
        // unstubbed, reads Mockito's default 0.
        when(streams.getEvictedErrorCount()).thenReturn(4L);
        DatabaseMetrics databaseMetrics = new DatabaseMetrics(0);
        // The same query is recorded twice, at 100 and 150. The expected gauge is their mean, (100
        // + 150) / 2 = 125, and the count is 2. The newline and indentation collapse into one
        // space in the label, and the double quote is escaped as \".
        databaseMetrics.record("SELECT a\n    FROM t WHERE b = '\"'", 100);
        databaseMetrics.record("SELECT a\n    FROM t WHERE b = '\"'", 150);
        MetricsDataSource metricsDataSource = mock(MetricsDataSource.class);
        when(metricsDataSource.getMetrics()).thenReturn(databaseMetrics);
        DataSource dataSource = mock(DataSource.class);
        // The slow-queries provider reaches the statistics through isWrapperFor and unwrap, so
        // both are stubbed to hand back the mocked MetricsDataSource.
        when(dataSource.isWrapperFor(MetricsDataSource.class)).thenReturn(true);
        when(dataSource.unwrap(MetricsDataSource.class)).thenReturn(metricsDataSource);
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        // The name cache.size becomes spring_actuator_cache_size_bytes: dots turn into
        // underscores, the unit is appended and the prefix added. The original name stays as HELP,
        // and the value is printed as 512.0.
        Gauge.builder("cache.size", () -> 512).baseUnit("bytes").register(registry);
        // A NaN gauge is dropped from the output entirely, as the doesNotContain("gone") below
        // checks.
        Gauge.builder("gone", () -> Double.NaN).register(registry);
        // The counter's TYPE line is spring_actuator_jobs, while its sample gains the _total
        // suffix and keeps the kind tag. The value reads 3.0 after one increment of 3.
        Counter.builder("jobs").tag("kind", "a").register(registry).increment(3);
        // The insertion order keeps provider output in list order, so the rendered text is
        // deterministic.
        Map<MetricProvider, List<Metric>> collected = new LinkedHashMap<>();
        TenantRegistryService tenantRegistry = mock(TenantRegistryService.class);
        // Guava's constructor order is hits, misses, load successes, load exceptions, total load
        // time in nanoseconds, and evictions. So 1_500_000_000 ns renders as 1.5 seconds for cache
        // TENANT_CONTEXT.
        when(tenantRegistry.getTenantContextCacheStats()).thenReturn(new CacheStats(3, 1, 2, 0, 1_500_000_000L, 0));
        for (MetricProvider provider : List.of(new ConnectedObserverMetricsProvider(streams), new SlowQueriesMetricsProvider(dataSource),
                new SpringActuatorMetricProvider(registry), new CacheMetricsProvider(new CacheMetricsService(tenantRegistry)))) {
            collected.put(provider, provider.collect());
        }

        // Each text block must appear whole, so the TYPE, UNIT and HELP order within a block is
        // checked. The order between blocks is not.
        assertThat(MetricsHelper.toOpenMetrics(collected)).contains("""
                        # TYPE jfcfg_connected_observers_count gauge
                        # HELP jfcfg_connected_observers_count connected observers
                        jfcfg_connected_observers_count{tenant_id="t1"} 2
                        # TYPE jfcfg_connected_observers_disconnected counter
                        """, """
                        jfcfg_connected_observers_evicted_total{reason="cancelled"} 0
                        jfcfg_connected_observers_evicted_total{reason="error"} 4
                        """, """
                        # TYPE jfcfg_slow_queries_duration_seconds gauge
                        # UNIT jfcfg_slow_queries_duration_seconds seconds
                        # HELP jfcfg_slow_queries_duration_seconds Time taken for query
                        jfcfg_slow_queries_duration_seconds{query="SELECT a FROM t WHERE b = '\\"'"} 125
                        # TYPE jfcfg_slow_queries_count counter
                        """, """
                        jfcfg_slow_queries_count_total{query="SELECT a FROM t WHERE b = '\\"'"} 2
                        """, """
                        # TYPE spring_actuator_cache_size_bytes gauge
                        # UNIT spring_actuator_cache_size_bytes bytes
                        # HELP spring_actuator_cache_size_bytes cache.size
                        spring_actuator_cache_size_bytes 512.0
                        """, """
                        # TYPE spring_actuator_jobs counter
                        # HELP spring_actuator_jobs jobs
                        spring_actuator_jobs_total{kind="a"} 3.0
                        """, """
                        # UNIT jfcfg_cache_load_total_time_seconds seconds
                        # HELP jfcfg_cache_load_total_time_seconds Cache Total Time Taken in load
                        jfcfg_cache_load_total_time_seconds{cache_name="TENANT_CONTEXT"} 1.5
                        """).doesNotContain("gone").endsWith("\n# EOF\n");
    }

    private static TokenPrincipal principal(String subject, String... scopes) {
        return new TokenPrincipal(token(subject, scopes));
    }

    /**
     * Every test token gets the same id, and Long.MAX_VALUE as its fourth argument; only subject
     * and scopes vary.
     */
    private static JwtAccessToken token(String subject, String... scopes) {
        return new JwtAccessToken("id", subject, List.of(scopes), Long.MAX_VALUE);
    }
}
