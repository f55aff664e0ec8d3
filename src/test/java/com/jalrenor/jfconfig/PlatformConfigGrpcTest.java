/*
 * Drives the platform config gRPC API of one node through two phases, split by a migration marker
 * row written straight into PostgreSQL. Before the marker, writes reach no rows in
 * jfconfig_platform_config. After it they are stored there, with the secret not held as plain
 * text. Both phases run the same setAndRead and deleteBoth helpers against a single shared
 * subscriber queue. The second phase also checks the revision rule in the DAO and bulk and
 * streamed pattern reads. It then checks that a refused delete rolls back, token checks per caller
 * and feature flag values.
 */
package com.jalrenor.jfconfig;

import static com.jalrenor.jfconfig.TestNode.collect;
import static com.jalrenor.jfconfig.TestNode.model;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalrenor.jfconfig.server.dao.PlatformConfigDao;
import com.jalrenor.jfconfig.server.platformconfig.DbPlatformConfig;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc.PlatformConfigResourceBlockingStub;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.junit.jupiter.api.Test;

/**
 * The platform config gRPC API on a single-tenant node, before migration (through the stand-in's
 * Access config store) and after it (PostgreSQL), with the pattern stream flag on.
 */
class PlatformConfigGrpcTest {
    /**
     * Name of the database this test recreates and points its node at.
     */
    private static final String DB = "jfconfig_i3_api";

    @Test
    void configApiBeforeAndAfterMigration() throws Exception {
        TestNode.recreateDatabase(DB);
        // A one-second heartbeat makes keepalive events reach the subscriber well within
        // setAndRead's ten-second poll. The flag map turns on the pattern stream and sets my.flag,
        // which is read at the end.
        try (TestNode node = new TestNode("i3-api-node", DB, """
                jfconfig.heartbeat.intervalSecs: 1
                jfconfig.featureflag: {platformConfig.streamByPattern.enabled: true, my.flag: 42}
                """)) {
            node.start();
            String admin = TestNode.token("admin=true");
            // Every call on this stub carries the admin token; node.grpc with null, used further
            // down, carries none.
            PlatformConfigResourceBlockingStub api = node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), admin);

            BlockingQueue<AffectedConfigsResponse> events = new LinkedBlockingQueue<>();
            // One subscription serves both phases: it asks for i3.one, and its events collect in
            // the queue that setAndRead drains.
            node.subscribe(admin, OnConfigAffectedRequest.newBuilder().addRelevantKeys("i3.one").build(), collect(events));

            // Before migration: the configs live in Access, none in PostgreSQL.
            setAndRead(api, events);
            assertThat(rows(node)).isZero();
            // After setAndRead, i3.one stands at revision 2, so a write with revision 1 is refused
            // even before migration.
            assertThatThrownBy(() -> api.setConfig(model("i3.one", "old", false, 1)))
                    .satisfies(e -> assertThat(code(e)).isEqualTo(Status.Code.INVALID_ARGUMENT));
            // Clearing both keys lets the second setAndRead start again from revision 1.
            deleteBoth(api);

            try (var db = node.db()) {
                // Inserting the jfconfig_migration_done row with SUCCESSFUL switches the node's
                // config store to PostgreSQL for every later call.
                db.createStatement().execute("INSERT INTO jfconfig_platform_config (config_key, configuration, revision, is_secret, created, modified)"
                        + " VALUES ('jfconfig_migration_done', 'SUCCESSFUL'::bytea, 2147483647, 0, 0, 0)");
            }

            // After migration: PostgreSQL, the secret encrypted there and plain in getConfig.
            setAndRead(api, events);
            assertThat(rows(node)).isEqualTo(2);
            // The plain config is stored as its UTF-8 bytes, so the column reads back as the value
            // itself.
            assertThat(column(node, "i3.one")).isEqualTo("plain-2");
            // The secret is stored in a form that does not contain its plain text, yet getConfig
            // in setAndRead returned it in clear.
            assertThat(column(node, "i3.two")).doesNotContain("secret");

            // The stored revision is 2, so both an equal revision and a lower one are refused.
            for (long revision : new long[]{2, 1}) {
                assertThatThrownBy(() -> api.setConfig(model("i3.one", "old", false, revision)))
                        .satisfies(e -> assertThat(code(e)).isEqualTo(Status.Code.INVALID_ARGUMENT));
            }
            PlatformConfigDao dao = node.bean(PlatformConfigDao.class);
            // The DAO enforces the same rule itself: revision 2 updates no row and revision 3
            // updates one, leaving i3.one at revision 3 with content "x".
            assertThat(dao.update(DbPlatformConfig.builder().key("i3.one").configuration("x".getBytes()).revision(2).build())).isZero();
            assertThat(dao.update(DbPlatformConfig.builder().key("i3.one").configuration("x".getBytes()).revision(3).build())).isEqualTo(1);

            // 150 keys in one setConfigs call, all found by both the unary and the streamed
            // pattern read below.
            SetConfigsRequest.Builder bulk = SetConfigsRequest.newBuilder();
            for (int i = 0; i < 150; i++) {
                bulk.addConfigs(model("i3.bulk." + i, "v", false, 1));
            }
            api.setConfigs(bulk.build());
            GetConfigByPatternRequest bulkPattern = GetConfigByPatternRequest.newBuilder().setKeyPattern("i3.bulk.*").build();
            assertThat(api.getConfigByPattern(bulkPattern).getConfigsCount()).isEqualTo(150);
            List<ConfigModel> streamed = new ArrayList<>();
            api.getConfigByPatternStream(bulkPattern).forEachRemaining(streamed::add);
            assertThat(streamed).hasSize(150);

            // A delete that the database refuses fails the call, and the transaction keeps both configs.
            try (var db = node.db()) {
                // The trigger fails any delete of i3.one's row. i3.two is listed first in the
                // request, so a count of 2 afterwards shows its delete did not outlast the
                // failure.
                db.createStatement().execute("CREATE FUNCTION i3_refuse() RETURNS trigger AS $$ BEGIN RAISE EXCEPTION 'refused'; END $$"
                        + " LANGUAGE plpgsql; CREATE TRIGGER i3_refuse BEFORE DELETE ON jfconfig_platform_config FOR EACH ROW"
                        + " WHEN (OLD.config_key = 'i3.one') EXECUTE FUNCTION i3_refuse()");
                assertThatThrownBy(() -> api.deleteConfigs(DeleteConfigsRequest.newBuilder().addConfigKey("i3.two").addConfigKey("i3.one").build()))
                        .isInstanceOf(StatusRuntimeException.class);
                assertThat(rows(node)).isEqualTo(2);
                // Drops the trigger so deleteBoth can remove i3.one; the trigger function itself
                // stays in the database.
                db.createStatement().execute("DROP TRIGGER i3_refuse ON jfconfig_platform_config");
            }
            deleteBoth(api);
            assertThat(rows(node)).isZero();

            // A user subject with no admin claim, and a service subject whose only scope is
            // metrics read.
            String user = TestNode.token("subject=alice");
            String service = TestNode.token("subject=jfcfg@x&scope=system:metrics:r");
            // Without a token the call fails as UNAUTHENTICATED. Either token without admin fails
            // as PERMISSION_DENIED.
            assertThat(code(() -> node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), null)
                    .setConfig(model("i3.x", "v", false, 1)))).isEqualTo(Status.Code.UNAUTHENTICATED);
            assertThat(code(() -> node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), user)
                    .getConfig(GetConfigRequest.newBuilder().setConfigKey("i3.one").build()))).isEqualTo(Status.Code.PERMISSION_DENIED);
            // A blocking server stream only raises its status once it is read, so hasNext is what
            // brings out the error.
            assertThat(code(() -> node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), service)
                    .getConfigByPatternStream(bulkPattern).hasNext())).isEqualTo(Status.Code.PERMISSION_DENIED);

            // my.flag is 42 in the node config and wins over the default 7. The unset key falls
            // back to its string default, and the stream flag reads true.
            assertThat(api.getFeatureFlag(flag("my.flag").setDefaultIntValue(7).build()).getIntValue()).isEqualTo(42);
            assertThat(api.getFeatureFlag(flag("i3.unset").setDefaultStringValue("dflt").build()).getStringValue()).isEqualTo("dflt");
            assertThat(api.getFeatureFlag(flag("platformConfig.streamByPattern.enabled").setDefaultBoolValue(false).build()).getBoolValue()).isTrue();
        }
    }

    /** Sets i3.one (plain) and i3.two (secret), reads them back, then updates both: the subscriber to i3.one sees only its updates, and keepalives. */
    private static void setAndRead(PlatformConfigResourceBlockingStub api, BlockingQueue<AffectedConfigsResponse> events) throws InterruptedException {
        // Drops events left from the previous phase, so the checks below see only this round's
        // updates.
        events.clear();
        api.setConfig(model("i3.one", "plain", false, 1));
        api.setConfigs(SetConfigsRequest.newBuilder().addConfigs(model("i3.two", "secret", true, 1)).build());
        assertThat(api.getConfig(GetConfigRequest.newBuilder().setConfigKey("i3.one").build()).getConfig()).isEqualTo("plain");
        ConfigModel secret = api.getConfig(GetConfigRequest.newBuilder().setConfigKey("i3.two").build());
        assertThat(secret.getConfig()).isEqualTo("secret");
        assertThat(secret.getIsSecret()).isTrue();
        // A missing key returns an empty model rather than an error.
        assertThat(api.getConfig(GetConfigRequest.newBuilder().setConfigKey("i3.none").build())).isEqualTo(ConfigModel.getDefaultInstance());

        GetConfigByPatternRequest pattern = GetConfigByPatternRequest.newBuilder().setKeyPattern("i3.*").build();
        assertThat(api.getConfigByPattern(pattern).getConfigsList()).extracting(m -> m.getConfigKey() + "=" + m.getConfig())
                .containsExactlyInAnyOrder("i3.one=plain", "i3.two=secret");
        List<String> streamed = new ArrayList<>();
        api.getConfigByPatternStream(pattern).forEachRemaining(m -> streamed.add(m.getConfigKey() + "=" + m.getConfig()));
        assertThat(streamed).containsExactlyInAnyOrder("i3.one=plain", "i3.two=secret");

        // i3.two is updated before i3.one, so an update for i3.two, if sent, would come ahead of
        // the one the loop waits for.
        api.setConfig(model("i3.two", "secret-2", true, 2));
        api.setConfig(model("i3.one", "plain-2", false, 2));
        List<String> updates = new ArrayList<>();
        boolean keepAlive = false;
        // Ends only once plain-2 for i3.one and at least one keepalive have both arrived, in
        // either order.
        while (!(updates.contains("i3.one=plain-2") && keepAlive)) {
            // Each wait is capped at ten seconds; a timeout yields null and fails with the updates
            // seen so far.
            AffectedConfigsResponse event = events.poll(10, TimeUnit.SECONDS);
            assertThat(event).as("events so far: %s", updates).isNotNull();
            keepAlive |= event.getType() == ConfigUpdateType.KEEP_ALIVE;
            if (event.getType() == ConfigUpdateType.UPDATE) {
                updates.add(event.getConfiguration().getConfigKey() + "=" + event.getConfiguration().getConfig());
            }
        }
        // Every UPDATE was for i3.one, none for i3.two. The value set at revision 1 came before
        // the revision 2 value, with anything else allowed in between.
        assertThat(updates).allMatch(update -> update.startsWith("i3.one=")).containsSubsequence("i3.one=plain", "i3.one=plain-2");
    }

    private static void deleteBoth(PlatformConfigResourceBlockingStub api) {
        api.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey("i3.one").build());
        api.deleteConfigs(DeleteConfigsRequest.newBuilder().addConfigKey("i3.two").build());
        // A deleted key reads back as the empty model, so its key is empty.
        assertThat(api.getConfig(GetConfigRequest.newBuilder().setConfigKey("i3.one").build()).getConfigKey()).isEmpty();
        // The pattern i3.t* covers i3.two, so zero matches shows that deleteConfigs removed it.
        assertThat(api.getConfigByPattern(GetConfigByPatternRequest.newBuilder().setKeyPattern("i3.t*").build()).getConfigsCount()).isZero();
    }

    private static GetFeatureFlagRequest.Builder flag(String key) {
        return GetFeatureFlagRequest.newBuilder().setKey(key);
    }

    private static Status.Code code(Throwable e) {
        // Only for failures already known to be gRPC status exceptions; anything else throws
        // ClassCastException.
        return ((StatusRuntimeException) e).getStatus().getCode();
    }

    /**
     * Returns OK when the call succeeds. Other exception types propagate to the caller.
     */
    private static Status.Code code(Runnable call) {
        try {
            call.run();
            return Status.Code.OK;
        } catch (StatusRuntimeException e) {
            return code((Throwable) e);
        }
    }

    private static int rows(TestNode node) throws Exception {
        // Counts only the two keys that setAndRead writes, so the bulk keys do not affect it.
        return TestNode.count(node.database, "SELECT count(*) FROM jfconfig_platform_config WHERE config_key IN ('i3.one', 'i3.two')");
    }

    private static String column(TestNode node, String key) throws Exception {
        // Reads the raw stored bytes of one key and decodes them as UTF-8; the key is expected to
        // have a row.
        try (var db = node.db(); var statement = db.prepareStatement("SELECT configuration FROM jfconfig_platform_config WHERE config_key = ?")) {
            statement.setString(1, key);
            ResultSet rows = statement.executeQuery();
            rows.next();
            return new String(rows.getBytes(1), StandardCharsets.UTF_8);
        }
    }
}
