/*
 * Integration tests of one node serving several tenants against a platform server that knows
 * tenant-a, tenant-b and tenant-c. start writes system.yaml and tenants.yaml into the node home
 * before starting it, listing only a and b, and migrates only tenant-a. Tests pick a tenant by
 * header on HTTP and gRPC through the http, grpc and headers helpers. Each token is minted for one
 * tenant, and another tenant's requests refuse it.
 */
package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.google.common.util.concurrent.ListenableFuture;
import com.jalrenor.jfconfig.server.JFConfigHeadersProvider;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.MetadataUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.platform.standin.PlatformStandIn;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A multi-tenant node with two tenants (each its own database, join key and master key) against a
 * stand-in that knows both: start and schemas (also of a tenant added later), isolation, the tenant rules, per-tenant migration
 * status, the per-tenant gRPC limit and the SaaS bypass token on /metrics.
 */
class MultiTenantTest {
    /**
     * One 64-character master key per tenant. The test decrypts a stored secret with A's key and
     * shows that B's key cannot.
     */
    private static final String KEY_A = "a".repeat(64);
    private static final String KEY_B = "b".repeat(64);
    /**
     * Both listed tenants get a gRPC thread limit of 2. tenant-c is appended to this text later,
     * while the node runs.
     */
    private static final String TENANTS = """
            tenants:
              - {id: tenant-a, joinKey: join-a, masterKey: %s, database: {url: "%sjfconfig_i8_ta", username: postgres},
                 additionalProperties: {jfconfig.grpc.connector.maxThreads: 2}}
              - {id: tenant-b, joinKey: join-b, masterKey: %s, database: {url: "%sjfconfig_i8_tb", username: postgres},
                 additionalProperties: {jfconfig.grpc.connector.maxThreads: 2}}
            """.formatted(KEY_A, TestNode.PG, KEY_B, TestNode.PG);
    private static PlatformStandIn standIn;
    private static TestNode node;
    private static String tokenA;
    private static String tokenB;

    @BeforeAll
    static void start() throws Exception {
        // All three databases are recreated up front, including tenant-c's, which stays unused
        // until tenants.yaml is rewritten.
        for (String db : new String[]{"jfconfig_i8_ta", "jfconfig_i8_tb", "jfconfig_i8_tc"}) {
            TestNode.recreateDatabase(db);
        }
        // Port 0 lets the platform server take a free port, which is read back with getPort.
        standIn = PlatformStandIn.start("--port", "0", "--tenant", "tenant-a=join-a", "--tenant", "tenant-b=join-b", "--tenant", "tenant-c=join-c");
        // The node is given tenant-a's database, but its system.yaml and tenants.yaml are
        // overwritten below before it starts.
        node = new TestNode("mt-node", "jfconfig_i8_ta", "");
        int port = standIn.getPort();
        // limitPerTenant applies the gRPC connector limit per tenant. The router and metrics token
        // verification both point at the platform server.
        Files.writeString(node.home.resolve("var/etc/system.yaml"), """
                jfconfig:
                  node: {id: mt-node}
                  http: {port: %d}
                  grpc: {port: %d, connector: {limitPerTenant: true}}
                  router: {url: "http://localhost:%d"}
                  multiTenancy: {enabled: true}
                  saas: {enabled: true}
                  metrics: {tokenVerificationUrl: "http://localhost:%d"}
                """.formatted(node.httpPort, node.grpcPort, port, port));
        Files.writeString(node.home.resolve("var/etc/tenants.yaml"), TENANTS);
        node.start();
        tokenA = token("admin=true&tenant=tenant-a");
        tokenB = token("admin=true&tenant=tenant-b");
        // Only tenant-a is migrated here.
        assertThat(http("PUT", "migration", "tenant-a", tokenA).body()).contains("SUCCESSFUL");
    }

    @AfterAll
    static void stop() {
        if (node != null) {
            node.close();
        }
        standIn.close();
    }

    @Test
    void startsMigratesBothSchemasAndKeepsTenantsApart() throws Exception {
        for (String db : new String[]{"jfconfig_i8_ta", "jfconfig_i8_tb"}) {
            // Each tenant database needs at least one successful schema version row, showing that
            // both schemas were applied at start.
            assertThat(TestNode.count(db, "SELECT count(*) FROM config_schema_version WHERE success")).as(db).isPositive();
        }
        // PUT migration for A left B NOT_STARTED.
        assertThat(http("GET", "migration", "tenant-a", tokenA).body()).contains("\"SUCCESSFUL\"");
        assertThat(http("GET", "migration", "tenant-b", tokenB).body()).contains("\"NOT_STARTED\"");

        var a = grpc("tenant-a", tokenA);
        var b = grpc("tenant-b", tokenB);
        a.setConfig(config("app.url", "a-value", false));
        a.setConfig(config("app.secret", "a-secret", true));
        assertThat(get(a, "app.url").getConfig()).isEqualTo("a-value");
        assertThat(get(a, "app.secret").getConfig()).isEqualTo("a-secret");
        // A key a tenant does not have comes back as an empty model, not an error. The empty key
        // shows b cannot see a's value.
        assertThat(get(b, "app.url").getConfigKey()).isEmpty();
        b.setConfig(config("app.url", "b-value", false));
        assertThat(get(b, "app.url").getConfig()).isEqualTo("b-value");
        assertThat(get(a, "app.url").getConfig()).isEqualTo("a-value");

        String stored;
        try (Connection db = TestNode.db("jfconfig_i8_ta");
             ResultSet row = db.createStatement().executeQuery(
                     "SELECT configuration FROM jfconfig_platform_config WHERE config_key = 'app.secret'")) {
            row.next();
            // The raw bytes are turned into a String with the platform default charset before the
            // prefix check.
            stored = new String(row.getBytes(1));
        }
        assertThat(stored).startsWith(EncryptionWrapper.PREFIX);
        // tenant-a's key decrypts the value, while tenant-b's key throws IllegalStateException.
        // Each tenant's secrets are bound to its own master key.
        assertThat(EncryptionWrapperFactory.aesKeyWrapperFromString(KEY_A).decryptIfNeeded(stored).getDecryptedData()).isEqualTo("a-secret");
        assertThatThrownBy(() -> EncryptionWrapperFactory.aesKeyWrapperFromString(KEY_B).decryptIfNeeded(stored))
                .isInstanceOf(IllegalStateException.class);

        // Without a tenant: the headless-service DNS check (localhost holds this node's IP); with one: its checks.
        assertThat(http("GET", "system/readiness", null, null).statusCode()).isEqualTo(200);
        assertThat(http("GET", "system/readiness", "tenant-b", null).statusCode()).isEqualTo(200);

        // A tenant added to the file while the node runs gets its schema and is served.
        Files.writeString(node.home.resolve("var/etc/tenants.yaml"), TENANTS + """
                  - {id: tenant-c, joinKey: join-c, masterKey: %s, database: {url: "%sjfconfig_i8_tc", username: postgres}}
                """.formatted(KEY_A, TestNode.PG));
        // (readiness keeps a false result for 30 s, so it is asked once the migration has ended)
        await().atMost(Duration.ofSeconds(30)).until(() -> Files.readString(node.home.resolve("var/log/jfconfig-service.log"))
                .contains("Migration finished for tenant tenant-c with status: SUCCESSFUL"));
        // Readiness for tenant-c is polled for up to 40 seconds, long enough to outlast one cached
        // false result.
        await().atMost(Duration.ofSeconds(40)).until(() -> http("GET", "system/readiness", "tenant-c", null).statusCode() == 200);
        assertThat(TestNode.count("jfconfig_i8_tc", "SELECT count(*) FROM config_schema_version WHERE success")).isPositive();
        String tokenC = token("admin=true&tenant=tenant-c");
        assertThat(http("PUT", "migration", "tenant-c", tokenC).body()).contains("SUCCESSFUL");
        var c = grpc("tenant-c", tokenC);
        c.setConfig(config("app.url", "c-value", false));
        assertThat(get(c, "app.url").getConfig()).isEqualTo("c-value");
        // isOne shows that c's write landed in tenant-c's own database.
        assertThat(TestNode.count("jfconfig_i8_tc", "SELECT count(*) FROM jfconfig_platform_config WHERE config_key = 'app.url'")).isOne();
    }

    @Test
    void refusesMissingUnknownAndForeignTenant() throws Exception {
        // A missing tenant header and an unknown tenant both give 401 on HTTP, even with a valid
        // token. Readiness for an unknown tenant gives 401 as well.
        assertThat(http("GET", "migration", null, tokenA).statusCode()).isEqualTo(401);
        assertThat(http("GET", "migration", "nobody", tokenA).statusCode()).isEqualTo(401);
        assertThat(http("GET", "system/readiness", "nobody", null).statusCode()).isEqualTo(401);
        // The tenant's own Access client verifies the token, so A's token does not pass for B.
        assertThat(http("GET", "migration", "tenant-b", tokenA).statusCode()).isEqualTo(401);
        // On gRPC the same two cases end with UNAUTHENTICATED.
        for (String tenant : new String[]{null, "nobody"}) {
            assertThatThrownBy(() -> get(grpc(tenant, tokenA), "app.url")).as(tenant)
                    .isInstanceOfSatisfying(StatusRuntimeException.class, e -> assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.UNAUTHENTICATED));
        }
    }

    @Test
    void grpcLimitOfTwoPerTenant() throws Exception {
        // A's two calls wait on a locked table of A's database and hold A's two permits (a limit of one would
        // also refuse a call that follows another before the first's thread is back).
        try (Connection lock = TestNode.db("jfconfig_i8_ta")) {
            // The lock is taken in an open transaction, so it holds until rollback. ACCESS
            // EXCLUSIVE mode blocks even reads of the table.
            lock.setAutoCommit(false);
            lock.createStatement().execute("LOCK TABLE jfconfig_platform_config IN ACCESS EXCLUSIVE MODE");
            List<ListenableFuture<ConfigModel>> held = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Future stubs start two reads without waiting. Each blocks on the lock while
                // holding one of tenant-a's two threads.
                held.add(headers(PlatformConfigResourceGrpc.newFutureStub(node.channel()), "tenant-a", tokenA)
                        .getConfig(GetConfigRequest.newBuilder().setConfigKey("slow.key").build()));
            }
            // Polls up to 100 times, 100 ms apart, for about 10 seconds, until Postgres shows two
            // sessions of this database waiting on a lock. Both permits are then held before the
            // refusal checks.
            for (int i = 0; i < 100 && TestNode.count("jfconfig_i8_ta", "SELECT count(*) FROM pg_stat_activity WHERE wait_event_type = 'Lock' AND datname = current_database()") < 2; i++) {
                Thread.sleep(100);
            }
            // every refused call ends with the handler's status, on one channel as on new ones, and is not run
            var sameChannel = grpc("tenant-a", tokenA);
            // Six calls alternate between one reused channel and fresh ones. After each refusal a
            // tenant-b read must still succeed, which shows the limit counts per tenant.
            for (int i = 0; i < 6; i++) {
                var a = i % 2 == 0 ? sameChannel : grpc("tenant-a", tokenA);
                ConfigModel refused = config("refused." + i, "x", false);
                assertThatThrownBy(() -> a.setConfig(refused)).isInstanceOfSatisfying(StatusRuntimeException.class, e -> assertThat(e.getStatus())
                        .extracting(Status::getCode, Status::getDescription)
                        .containsExactly(Status.Code.RESOURCE_EXHAUSTED, "GRPC Server thread for tenant tenant-a has reached its limits"));
                get(grpc("tenant-b", tokenB), "app.url");
            }
            // Rollback frees the table, and both held reads then finish, returning empty models
            // for the missing key.
            lock.rollback();
            for (ListenableFuture<ConfigModel> call : held) {
                assertThat(call.get(30, TimeUnit.SECONDS).getConfigKey()).isEmpty();
            }
        }
        // For a full second the table must hold no refused.* rows, so none of the refused writes
        // ran afterwards.
        await().during(Duration.ofSeconds(1)).atMost(Duration.ofSeconds(2))
                .until(() -> TestNode.count("jfconfig_i8_ta", "SELECT count(*) FROM jfconfig_platform_config WHERE config_key LIKE 'refused.%'") == 0);
        // No "Stream Error" line in the log means the refused calls ended without stream failures.
        assertThat(Files.readString(node.home.resolve("var/log/jfconfig-service.log"))).doesNotContain("Stream Error");
    }

    @Test
    void saasBypassTokenReadsMetrics() throws Exception {
        // A service-style subject with the system:metrics:r scope reads /metrics with no tenant
        // header, and the output carries tenant-a labels. A plain user gets 403.
        HttpResponse<String> metrics = http("GET", "metrics", null, token("subject=jfmon@monitor&scope=system:metrics:r"));
        assertThat(metrics.statusCode()).isEqualTo(200);
        assertThat(metrics.body()).contains("tenant_id=\"tenant-a\"");
        // The metrics response carries no service id header.
        assertThat(metrics.headers().firstValue(JFConfigHeadersProvider.SERVICE_ID_HEADER)).isEmpty();
        assertThat(http("GET", "metrics", null, token("subject=alice")).statusCode()).isEqualTo(403);
    }

    private static ConfigModel config(String key, String value, boolean secret) {
        // Revision is System.nanoTime, so each config built here gets a higher revision than the
        // one before.
        return ConfigModel.newBuilder().setConfigKey(key).setConfig(value).setIsSecret(secret).setRevision(System.nanoTime()).build();
    }

    private static ConfigModel get(PlatformConfigResourceGrpc.PlatformConfigResourceBlockingStub stub, String key) {
        return stub.getConfig(GetConfigRequest.newBuilder().setConfigKey(key).build());
    }

    private static PlatformConfigResourceGrpc.PlatformConfigResourceBlockingStub grpc(String tenant, String token) {
        return headers(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), tenant, token);
    }

    /**
     * Bearer metadata from TestNode, plus the tenant header when one is given, is attached by
     * interceptor to every call of the returned stub. A null tenant sends no tenant header.
     */
    private static <S extends AbstractStub<S>> S headers(S stub, String tenant, String token) {
        Metadata metadata = TestNode.bearer(token);
        if (tenant != null) {
            metadata.put(GrpcKeys.JF_TENANT_HEADER_KEY, tenant);
        }
        return stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(metadata));
    }

    private static HttpResponse<String> http(String method, String path, String tenant, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + node.httpPort + "/jfconfig/api/v1/" + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (tenant != null) {
            // The HTTP header uses the gRPC key's original name, so both transports carry the
            // tenant under the same name.
            request.header(GrpcKeys.JF_TENANT_HEADER_KEY.originalName(), tenant);
        }
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String token(String query) throws Exception {
        return TestNode.token(standIn.getPort(), query);
    }
}
