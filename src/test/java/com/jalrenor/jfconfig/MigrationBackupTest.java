/*
 * Two ordered integration tests on one node started for the whole class. The first moves configs
 * from the platform server's Access store into the node's Postgres table, with a failing run and
 * then a successful retry. The second exports and imports them. State carries over: test 2 relies
 * on the rows, the edited i4.name value and the SUCCESSFUL marker left by test 1. rows reads the
 * table directly, while HTTP and gRPC calls carry either the admin or the plain user token.
 */
package com.jalrenor.jfconfig;

import static com.jalrenor.jfconfig.TestNode.model;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigMigrationResourceGrpc;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.jalrenor.jfconfig.proto.generated.ExportConfigRequest;
import org.jalrenor.jfconfig.proto.generated.ImportConfigRequest;
import org.jalrenor.jfconfig.proto.generated.ImportConfigResponse;
import org.jalrenor.jfconfig.proto.generated.MigrationDoneRequest;
import org.jalrenor.jfconfig.proto.generated.PlatformConfigBackupResourceGrpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Migration out of the stand-in's Access store over REST (a failed run, then the retry), then
 * export and import of the migrated configs over gRPC.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MigrationBackupTest {
    /**
     * Key of the row that records the migration status inside the config table itself.
     */
    private static final String MARKER = "jfconfig_migration_done";
    private TestNode node;
    private String admin;
    private String user;

    @BeforeAll
    void start() throws Exception {
        TestNode.recreateDatabase("jfconfig_i4_backup");
        node = new TestNode("i4-backup", "jfconfig_i4_backup", "").start();
        admin = TestNode.token("admin=true");
        user = TestNode.token("subject=alice");
    }

    @AfterAll
    void stop() {
        node.close();
    }

    @Test
    @Order(1)
    void migrationFailsThenRunsAgainAndMovesConfigsToPostgres() throws Exception {
        String badKey = "i4.zz" + "k".repeat(300); // longer than the key column: the save fails
        // Configs are seeded through the migration resource on the platform server's port, not the
        // node's, over plaintext. The channel is shut down in finally.
        ManagedChannel access = ManagedChannelBuilder.forAddress("localhost", TestNode.standIn().getPort()).usePlaintext().build();
        var store = node.grpc(PlatformConfigMigrationResourceGrpc.newBlockingStub(access), admin);
        // Four seeds: two plain configs, one secret, and the over-long key that makes the first
        // run fail.
        store.setConfigs(SetConfigsRequest.newBuilder().addConfigs(model("i4.name", "demo", false, 1))
                .addConfigs(model("i4.color", "blue", false, 3)).addConfigs(model("i4.password", "s3cret", true, 2))
                .addConfigs(model(badKey, "x", false, 1)).build());
        try {
            // A token without admin gets 403 on the migration endpoint.
            assertThat(node.http("PUT", "migration", user, null).statusCode()).isEqualTo(403);
            assertThat(node.http("PUT", "migration", admin, null).body()).contains("\"status\":\"FAILED\"");
            // After the failed run no "i4." row exists, only the marker set to FAILED, so nothing
            // from the batch was kept.
            assertThat(rows()).containsOnlyKeys(MARKER).containsEntry(MARKER, "FAILED");

            store.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey(badKey).build());
            assertThat(node.http("PUT", "migration", admin, null).body()).contains("\"status\":\"SUCCESSFUL\"");
        } finally {
            // The delete is repeated in finally so the bad key is gone from the store even when an
            // assertion above fails.
            store.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey(badKey).build());
            access.shutdownNow();
        }
        Map<String, String> rows = rows();
        assertThat(rows).containsEntry("i4.name", "demo").containsEntry("i4.color", "blue").containsEntry(MARKER, "SUCCESSFUL");
        // The secret's row holds non-blank text that does not contain the plain value.
        assertThat(rows.get("i4.password")).isNotBlank().doesNotContain("s3cret");

        try (var connection = node.db()) {
            // The row is edited directly in the database. getConfig then returns the edited text,
            // and the secret still comes back decrypted.
            connection.createStatement().execute("UPDATE jfconfig_platform_config SET configuration = convert_to('from-db', 'UTF8') WHERE config_key = 'i4.name'");
        }
        var configs = node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), admin);
        assertThat(configs.getConfig(GetConfigRequest.newBuilder().setConfigKey("i4.name").build()).getConfig()).isEqualTo("from-db");
        assertThat(configs.getConfig(GetConfigRequest.newBuilder().setConfigKey("i4.password").build()).getConfig()).isEqualTo("s3cret");

        // A third run reports "Already done" while the status stays SUCCESSFUL.
        assertThat(node.http("PUT", "migration", admin, null).body()).contains("SUCCESSFUL").contains("Already done");
        assertThat(node.http("GET", "migration", admin, null).body()).contains("\"status\":\"SUCCESSFUL\"");
        assertThat(node.http("GET", "migration", user, null).statusCode()).isEqualTo(403);
    }

    @Test
    @Order(2)
    void exportImportReplaceAllKeepTheMarkerAndCloseSubscriptions() throws Exception {
        var backup = node.grpc(PlatformConfigBackupResourceGrpc.newBlockingStub(node.channel()), admin);
        Map<String, String> exported = new TreeMap<>();
        // The unary export is collected into a key-to-value TreeMap. The streamed export must list
        // the same keys, in any order.
        backup.exportConfig(ExportConfigRequest.getDefaultInstance()).getConfigsList().forEach(m -> exported.put(m.getConfigKey(), m.getConfig()));
        assertThat(exported).containsEntry("i4.password", "s3cret").containsEntry("i4.name", "from-db").containsEntry(MARKER, "SUCCESSFUL");
        List<ConfigModel> streamed = new ArrayList<>();
        backup.exportConfigStream(ExportConfigRequest.getDefaultInstance()).forEachRemaining(streamed::add);
        assertThat(streamed).extracting(ConfigModel::getConfigKey).containsExactlyInAnyOrderElementsOf(exported.keySet());
        // an unedited export imports back as it is, the marker included
        backup.importConfig(ImportConfigRequest.newBuilder().addAllConfigs(streamed).build());
        assertThat(node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), admin)
                .getConfig(GetConfigRequest.newBuilder().setConfigKey("i4.password").build()).getConfig()).isEqualTo("s3cret");
        // containsOnlyKeys shows that the round trip neither added nor dropped a row.
        assertThat(rows()).containsOnlyKeys(exported.keySet()).containsEntry("i4.name", "from-db").containsEntry(MARKER, "SUCCESSFUL");

        // The subscription is opened before the replacing import so its end can be awaited. An
        // error completes the future exceptionally and fails the get below.
        CompletableFuture<Void> subscription = new CompletableFuture<>();
        node.subscribe(admin, OnConfigAffectedRequest.getDefaultInstance(), new StreamObserver<>() {
            public void onNext(AffectedConfigsResponse value) { }
            public void onError(Throwable t) { subscription.completeExceptionally(t); }
            public void onCompleted() { subscription.complete(null); }
        });

        // This import lists only two configs. Afterwards only those keys and the marker remain,
        // although the request did not include the marker.
        backup.importConfig(ImportConfigRequest.newBuilder().addConfigs(model("i4.name", "edited", false, 1))
                .addConfigs(model("i4.token", "t0ken", true, 1)).build());
        Map<String, String> rows = rows();
        assertThat(rows).containsOnlyKeys("i4.name", "i4.token", MARKER).containsEntry("i4.name", "edited").containsEntry(MARKER, "SUCCESSFUL");
        assertThat(rows.get("i4.token")).doesNotContain("t0ken");
        // The import is expected to complete the open subscription normally within 10 seconds.
        subscription.get(10, TimeUnit.SECONDS);

        // a streamed import of more configs than one DAO batch: every one is stored and exported
        CompletableFuture<ImportConfigResponse> imported = new CompletableFuture<>();
        // Client streaming: each onNext uploads one config and onCompleted ends the upload. The
        // single response then completes the future.
        StreamObserver<ConfigModel> upload = node.grpc(PlatformConfigBackupResourceGrpc.newStub(node.channel()), admin).importConfigStream(observer(imported));
        IntStream.range(0, 150).forEach(i -> upload.onNext(model("i4.k" + i, "v" + i, false, 1)));
        upload.onCompleted();
        imported.get(30, TimeUnit.SECONDS);
        // 150 streamed keys plus the marker make 151, so i4.name and i4.token from the previous
        // import are gone: the streamed import replaces too.
        assertThat(backup.exportConfig(ExportConfigRequest.getDefaultInstance()).getConfigsCount()).isEqualTo(151);
        assertThat(rows()).hasSize(151).containsEntry(MARKER, "SUCCESSFUL");
        assertThat(backup.isMigrationDone(MigrationDoneRequest.getDefaultInstance()).getMigrationDone()).isTrue();

        var userBackup = node.grpc(PlatformConfigBackupResourceGrpc.newBlockingStub(node.channel()), user);
        // Each backup call with the user token must end in PERMISSION_DENIED. For the server
        // stream, hasNext is where the call's error surfaces.
        List<Runnable> refused = List.of(
                () -> userBackup.exportConfig(ExportConfigRequest.getDefaultInstance()),
                () -> userBackup.exportConfigStream(ExportConfigRequest.getDefaultInstance()).hasNext(),
                () -> userBackup.importConfig(ImportConfigRequest.getDefaultInstance()),
                () -> userBackup.isMigrationDone(MigrationDoneRequest.getDefaultInstance()));
        refused.forEach(call -> assertThatThrownBy(call::run).isInstanceOf(StatusRuntimeException.class)
                .extracting(e -> ((StatusRuntimeException) e).getStatus().getCode()).isEqualTo(Status.Code.PERMISSION_DENIED));
        CompletableFuture<ImportConfigResponse> userImport = new CompletableFuture<>();
        // An empty upload with the user token is refused as well, and the row count stays at 151.
        node.grpc(PlatformConfigBackupResourceGrpc.newStub(node.channel()), user).importConfigStream(observer(userImport)).onCompleted();
        assertThatThrownBy(() -> userImport.get(10, TimeUnit.SECONDS)).hasCauseInstanceOf(StatusRuntimeException.class);
        assertThat(rows()).hasSize(151);
    }

    /**
     * Completes with the first response or with the error. If a stream completes without any
     * value, the future stays pending and the caller's get times out.
     */
    private static <T> StreamObserver<T> observer(CompletableFuture<T> result) {
        return new StreamObserver<>() {
            public void onNext(T value) { result.complete(value); }
            public void onError(Throwable t) { result.completeExceptionally(t); }
            public void onCompleted() { }
        };
    }

    /** This test's rows (keys starting "i4." and the marker), key to stored text. */
    private Map<String, String> rows() throws Exception {
        Map<String, String> rows = new TreeMap<>();
        // The byte column is decoded as UTF-8 text. The TreeMap keeps the keys sorted.
        try (var connection = node.db(); ResultSet rs = connection.createStatement().executeQuery(
                "SELECT config_key, convert_from(configuration, 'UTF8') FROM jfconfig_platform_config WHERE config_key LIKE 'i4.%' OR config_key = 'jfconfig_migration_done'")) {
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getString(2));
            }
        }
        return rows;
    }
}
