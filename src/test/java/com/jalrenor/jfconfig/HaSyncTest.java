/*
 * Integration tests of HA sync between nodes a and b. Both share one database and are started once
 * for the class. The first test makes changes on a over gRPC and reads what b's config
 * subscription delivers through a queue filled by subscribe and drained by next. Other tests build
 * SyncServiceImpl directly, with a mocked bus or a recording applier, to check buffering and
 * timestamp rules. The last one sends a peer call through the interceptors from a's context into a
 * capturing channel and inspects the headers.
 */
package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.google.protobuf.StringValue;
import com.jalrenor.jfconfig.proto.generated.HaSyncResourceGrpc;
import com.jalrenor.jfconfig.proto.generated.SyncRequest;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.opentracing.ScopeContext;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.security.GrpcKeys;
import com.jalrenor.jfconfig.server.service.communication.sync.JFConfigSyncChangeType;
import com.jalrenor.jfconfig.server.service.communication.sync.ReadyForPropagationEvent;
import com.jalrenor.jfconfig.server.service.communication.sync.SyncServiceImpl;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.NodeIdInterceptor;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.ServerGrpcTraceInterceptor;
import com.jalrenor.jfconfig.server.topology.ServerTopologyService;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapter;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.jfconfig.proto.generated.ImportConfigRequest;
import org.jalrenor.jfconfig.proto.generated.PlatformConfigBackupResourceGrpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HA sync between two single-tenant nodes on one database behind the stand-in's router, and the
 * rules it rests on.
 */
class HaSyncTest {
    /**
     * The database is recreated before either node starts, so each run begins with empty tables
     * and no leftover server rows.
     */
    private static final String DB = "jfconfig_i5_sync";
    /**
     * Queued when the stream completes. It contains no '=', so it cannot be confused with a
     * key=value entry.
     */
    private static final String CLOSED = "closed";
    private static TestNode a;
    private static TestNode b;
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        TestNode.recreateDatabase(DB);
        a = new TestNode("sync-a", DB, "").start();
        b = new TestNode("sync-b", DB, "").start();
        admin = TestNode.token("admin=true");
    }

    @AfterAll
    static void stop() {
        // The null checks cover a start that failed part way, so cleanup does not throw on top of
        // the original failure. b is closed before a.
        if (b != null) {
            b.close();
        }
        if (a != null) {
            a.close();
        }
    }

    @Test
    void changesOnOneNodeReachTheOther() throws Exception {
        // Subscribing before the first change keeps its update from being missed. Only keys
        // containing "ha-" are queued.
        BlockingQueue<String> seenOnB = subscribe(b, "ha-");
        var configOnA = a.grpc(PlatformConfigResourceGrpc.newBlockingStub(a.channel()), admin);

        configOnA.setConfig(TestNode.model("ha-key", "v1", false, 1));
        assertThat(next(seenOnB)).isEqualTo("ha-key=v1");

        // Migration is run on a only. The loop then polls b every 200 ms for up to 20 seconds,
        // because b's status is expected to turn SUCCESSFUL without a run of its own.
        assertThat(a.http("PUT", "migration", admin, null).body()).contains("SUCCESSFUL");
        long until = System.currentTimeMillis() + 20_000;
        while (!b.http("GET", "migration", admin, null).body().contains("SUCCESSFUL") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertThat(b.http("GET", "migration", admin, null).body()).contains("SUCCESSFUL");

        configOnA.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey("ha-key").build());
        // A delete reaches b as an update with an empty value, so the queued text is the key and
        // "=" with nothing after it.
        assertThat(next(seenOnB)).isEqualTo("ha-key=");

        // A peer with a fresh heartbeat that the router cannot reach fails only its own send.
        try (Connection db = a.db()) {
            // Values follow the table's column order. The heartbeat is set to the current time so
            // the ghost row passes the freshness check and is picked as a peer.
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO jfconfig_servers VALUES ('ghost', 0, 'ghost-node', 'x', ?)")) {
                insert.setLong(1, ClockUtils.epochMillis());
                insert.execute();
            }
            configOnA.setConfig(TestNode.model("ha-other", "v2", false, 1));
            assertThat(next(seenOnB)).isEqualTo("ha-other=v2");
            // The ghost row is removed inside the same block, so it cannot affect sends made after
            // this point.
            db.createStatement().execute("DELETE FROM jfconfig_servers WHERE node_id = 'ghost-node'");
        }

        // After an import, b's subscription is expected to be closed rather than fed the imported
        // key, so the next queued item is CLOSED.
        a.grpc(PlatformConfigBackupResourceGrpc.newBlockingStub(a.channel()), admin).importConfig(ImportConfigRequest.newBuilder()
                .addConfigs(TestNode.model("ha-imported", "v", false, 1)).build());
        assertThat(next(seenOnB)).isEqualTo(CLOSED);
    }

    @Test
    void haSyncTakesOnlyServiceTokensWithInternalSync() throws Exception {
        var syncOnB = HaSyncResourceGrpc.newBlockingStub(b.channel());
        // The unknown change type means an accepted request changes no data. Only authentication
        // decides whether each call is refused.
        SyncRequest request = SyncRequest.newBuilder().setChangeType("noSuchType")
                .setChangeTimestamp(ClockUtils.epochMillis()).setData(StringValue.of("x")).build();
        // Refused: an admin user token, a user subject carrying the internal-sync scope, and a
        // service-style subject with the wrong scope. Only a service subject together with
        // internal-sync is accepted.
        for (String refused : new String[]{"subject=admin&admin=true", "subject=alice&scope=internal-sync",
                "subject=jfcfg@x&scope=system:metrics:r"}) {
            assertThatThrownBy(() -> b.grpc(syncOnB, TestNode.token(refused)).sync(request)).as(refused)
                    .isInstanceOf(StatusRuntimeException.class);
        }
        assertThat(b.grpc(syncOnB, TestNode.token("subject=jfcfg@x&scope=internal-sync")).sync(request)).isNotNull();
    }

    @Test
    @SuppressWarnings("unchecked")
    void changesBeforeReadyForPropagationAreHeldBackUntilIt() {
        SyncBusAdapter<Server> bus = mock(SyncBusAdapter.class);
        // The bus is a mock so its publishes can be verified. The other collaborators are empty or
        // null because these paths do not use them.
        SyncServiceImpl sync = new SyncServiceImpl(List.of(), bus, a.config(), null, null);
        SyncChange early = new SyncChange(JFConfigSyncChangeType.platformConfiguration, ClockUtils.epochMillis(), "early");
        SyncChange late = new SyncChange(JFConfigSyncChangeType.platformConfiguration, ClockUtils.epochMillis(), "late");

        // Before the ready event nothing is published. The event flushes the buffered change, and
        // from then on each change is published as soon as it arrives.
        sync.onSyncChange(early);
        verify(bus, never()).publishChange(any());
        sync.sendBufferedSyncChanges(new ReadyForPropagationEvent(ClockUtils.epochMillis()));
        verify(bus).publishChange(early);
        sync.onSyncChange(late);
        verify(bus).publishChange(late);
    }

    @Test
    void appliesKnownTypesNotOlderThanTheTolerance() {
        List<Object> applied = new ArrayList<>();
        SyncChangeType type = JFConfigSyncChangeType.platformConfiguration;
        // A recording applier registered for platformConfiguration collects the data of each
        // applied change, in order.
        SyncServiceImpl sync = new SyncServiceImpl(List.of(new SyncApplier() {
            @Override
            public void applyChange(Object data) {
                applied.add(data);
            }

            @Override
            public SyncChangeType getType() {
                return type;
            }
        }), null, a.config(), null, null);
        // The tolerance comes from the node's sync config, and every timestamp below is placed
        // relative to it.
        long tolerance = a.config().getSyncConfig().getMaximumFutureTimeDiffMillis();
        long now = ClockUtils.epochMillis();

        // Changes older than now minus the tolerance are refused, whether by 5000 ms or by 1000
        // ms, while one half the tolerance back is applied. Were the tolerance 60000 ms, now -
        // 65000 and now - 61000 are refused and now - 30000 is applied.
        assertThat(sync.applyChangeOnServer(new SyncChange(type, now - tolerance - 5000, "before start"))).isFalse();
        // A freshly built SyncChangeType with the same name still finds the applier, so the lookup
        // goes by name, not by instance.
        assertThat(sync.applyChangeOnServer(new SyncChange(new SyncChangeType(type.getName()), now, "now"))).isTrue();
        assertThat(sync.applyChangeOnServer(new SyncChange(type, now - tolerance - 1000, "too old"))).isFalse();
        assertThat(sync.applyChangeOnServer(new SyncChange(type, now - tolerance / 2, "within"))).isTrue();
        // A type name with no registered applier gives false, and nothing is recorded.
        assertThat(sync.applyChangeOnServer(new SyncChange(new SyncChangeType("noSuchType"), now, "unknown"))).isFalse();
        assertThat(applied).containsExactly("now", "within");
    }

    @Test
    @SuppressWarnings("unchecked")
    void peersAreOthersWithFreshHeartbeatsAndGetTheSyncHeaders() throws Exception {
        ServerTopologyService topology = a.bean(ServerTopologyService.class);
        long now = ClockUtils.epochMillis();
        long stale = a.config().getHeartbeatStaleDurationMillis();
        // validateServer accepts another node with a fresh heartbeat. It refuses a's own id even
        // in upper case, and a heartbeat 1000 ms past the stale window.
        assertThat(topology.validateServer(Server.builder().nodeId("sync-b").lastHeartbeat(now).build())).isTrue();
        assertThat(topology.validateServer(Server.builder().nodeId("SYNC-A").lastHeartbeat(now).build())).isFalse();
        assertThat(topology.validateServer(Server.builder().nodeId("sync-b").lastHeartbeat(now - stale - 1000).build())).isFalse();

        AtomicReference<Metadata> sent = new AtomicReference<>();
        // The channel's calls only record the metadata handed to start, so the interceptor chain
        // can be inspected with no server or network.
        Channel capture = new Channel() {
            @Override
            public <Q, R> ClientCall<Q, R> newCall(MethodDescriptor<Q, R> method, CallOptions options) {
                return new ClientCall<>() {
                    @Override
                    public void start(Listener<R> listener, Metadata headers) {
                        sent.set(headers);
                    }

                    @Override
                    public void request(int n) {
                    }

                    @Override
                    public void cancel(String message, Throwable cause) {
                    }

                    @Override
                    public void halfClose() {
                    }

                    @Override
                    public void sendMessage(Q message) {
                    }
                };
            }

            @Override
            public String authority() {
                return "capture";
            }
        };
        // The bean maps a target server to the interceptors used for calls to it. Here it is
        // applied for sync-b, and the headers those interceptors set are checked below.
        ClientInterceptor[] interceptors = ((Function<Server, ClientInterceptor[]>) a.context.getBean("ServerClientInterceptorsFunc"))
                .apply(Server.builder().nodeId("sync-b").build());
        Tracer tracer = a.bean(Tracer.class);
        String traceId;
        // The call starts inside an active server span so the trace interceptor has an id to send.
        // Starting with an empty Metadata means every header seen comes from the interceptors.
        try (ScopeContext ignored = tracer.activate(tracer.startServerSpan("sync-test"))) {
            traceId = tracer.getActiveTraceID().orElseThrow();
            ClientInterceptors.intercept(capture, interceptors).newCall(HaSyncResourceGrpc.getSyncMethod(), CallOptions.DEFAULT)
                    .start(new ClientCall.Listener<>() { }, new Metadata());
        }
        assertThat(sent.get().get(NodeIdInterceptor.NODE_ID_KEY)).isEqualTo("sync-b");
        assertThat(sent.get().get(ServerGrpcTraceInterceptor.UBER_TRACE_ID)).isEqualTo(traceId);
        String authorization = sent.get().get(GrpcKeys.JF_TOKEN_AUTHORIZATION_KEY);
        assertThat(authorization).startsWith("Bearer ");
        // The token is parsed with a's Access client. substring(7) drops the seven characters of
        // "Bearer ".
        JwtAccessToken token = ((Supplier<AccessClient>) a.context.getBean("accessClientSupplier")).get().token()
                .parse(authorization.substring(7));
        assertThat(TokenType.isServiceToken(token.getSubject())).isTrue();
        // Exactly one scope, internal-sync: the pairing the HA sync endpoint accepted in the test
        // above.
        assertThat(token.getScope()).containsExactly("internal-sync");
    }

    /** "key=value" of each update for keys containing {@code keyPart} that the node streams, then CLOSED. */
    private static BlockingQueue<String> subscribe(TestNode node, String keyPart) {
        // Updates for other keys are dropped. Errors are queued as text, so a failed stream shows
        // up in the next assertion instead of a 30 second wait.
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        node.subscribe(admin, OnConfigAffectedRequest.newBuilder().addRelevantKeys(keyPart).build(), new StreamObserver<>() {
                    @Override
                    public void onNext(AffectedConfigsResponse response) {
                        if (response.getConfiguration().getConfigKey().contains(keyPart)) {
                            seen.add(response.getConfiguration().getConfigKey() + "=" + response.getConfiguration().getConfig());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        seen.add("error " + t);
                    }

                    @Override
                    public void onCompleted() {
                        seen.add(CLOSED);
                    }
                });
        return seen;
    }

    private static String next(BlockingQueue<String> seen) throws InterruptedException {
        // On timeout poll returns null, which then fails the equality assertion that follows.
        return seen.poll(30, TimeUnit.SECONDS);
    }
}
