/*
 * Checks a single-tenant node from start to stop against a freshly recreated PostgreSQL database.
 * The first test starts the node and checks the log line, its server row and the open system
 * endpoints. It then checks the token rules on REST and gRPC, and that closing the Spring context
 * deletes the row. The second test cuts the database off under a running node and expects
 * readiness to report 503. The third test needs no node and checks how Tomcat config lines become
 * properties.
 */
package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.proto.generated.HealthResourceGrpc;
import com.jalrenor.jfconfig.proto.generated.PingRequest;
import com.jalrenor.jfconfig.server.system.GrpcReadinessClient;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Start of a single-tenant node: join, schema, server row, the open system endpoints, the token
 * checks, readiness, and the row removed on stop.
 */
class NodeStartTest {

    @Test
    void startsServesAndLeaves() throws Exception {
        // A fresh database means the server row counted below can only come from this node's own
        // start.
        TestNode.recreateDatabase("jfconfig_start");
        try (TestNode node = new TestNode("start-node", "jfconfig_start", "")) {
            node.start();
            assertThat(Files.readString(node.home.resolve("var/log/jfconfig-service.log")))
                    .contains("service initialization completed");
            // Startup inserts exactly one row in jfconfig_servers under this node's id.
            assertThat(serverRows(node)).isEqualTo(1);

            // These three endpoints answer 200 with the same OK body and no token at all.
            for (String path : new String[]{"system/ping", "system/liveness", "system/readiness"}) {
                HttpResponse<String> response = node.http("GET", path, null, null);
                assertThat(response.statusCode()).as(path).isEqualTo(200);
                assertThat(response.body()).as(path).isEqualTo("{\"code\":\"OK\"}");
            }
            // A path outside system/ without a bearer is rejected with 401, and the body carries
            // an errors field.
            HttpResponse<String> noToken = node.http("GET", "migration", null, null);
            assertThat(noToken.statusCode()).isEqualTo(401);
            assertThat(noToken.body()).contains("\"errors\"");
            // A malformed token is rejected the same way, while an admin token gets through.
            assertThat(node.http("GET", "migration", "not-a-token", null).statusCode()).isEqualTo(401);
            assertThat(node.http("GET", "migration", TestNode.token("admin=true"), null).statusCode()).isEqualTo(200);

            // The health ping passes without a bearer only for the node's own readiness client.
            assertThat(node.bean(GrpcReadinessClient.class).check()).isTrue();
            // A plain stub on the node's channel sends no bearer, so the same ping fails with
            // UNAUTHENTICATED.
            assertThatThrownBy(() -> HealthResourceGrpc.newBlockingStub(node.channel()).ping(PingRequest.getDefaultInstance()))
                    .isInstanceOfSatisfying(StatusRuntimeException.class,
                            e -> assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.UNAUTHENTICATED));

            // Closes the Spring context rather than the TestNode, so the database can still be
            // queried for the row that stopping the node removes.
            node.context.close();
            assertThat(serverRows(node)).isZero();
        }
    }

    @Test
    void readinessFailsWhenTheDatabaseRefusesConnections() throws Exception {
        TestNode.recreateDatabase("jfconfig_ready");
        try (TestNode node = new TestNode("ready-node", "jfconfig_ready", "")) {
            node.start();
            try (Connection admin = TestNode.adminDb()) {
                // Forbids new connections, then ends the existing ones, so every pooled connection
                // is broken.
                admin.createStatement().execute("ALTER DATABASE jfconfig_ready ALLOW_CONNECTIONS false");
                admin.createStatement().execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = 'jfconfig_ready'");
                Thread.sleep(1000); // past the pool's window in which it hands out idle connections unchecked
                HttpResponse<String> response = node.http("GET", "system/readiness", null, null);
                assertThat(response.statusCode()).isEqualTo(503);
                // Allows connections again before the try block closes the node.
                admin.createStatement().execute("ALTER DATABASE jfconfig_ready ALLOW_CONNECTIONS true");
            }
        }
    }

    @Test
    void tomcatConfigLinesBecomeServerTomcatProperties() {
        ConfigurationProvider provider = mock(ConfigurationProvider.class);
        JfconfigApplicationContextInitializer initializer = new JfconfigApplicationContextInitializer();

        // Worked example: "maxThreads=200" splits at '=', and the empty line is skipped.
        // "connection-timeout: 20000" splits at ':' with the value trimmed. "broken" has no
        // separator and is dropped. " a=b:c " is trimmed and split at its '=', so the ':' stays in
        // the value "b:c". Each key gets the server.tomcat. prefix.
        when(provider.getTomcatConfig()).thenReturn("maxThreads=200\n\nconnection-timeout: 20000\nbroken\n a=b:c ");
        assertThat(initializer.buildTomcatConfigMap(provider)).isEqualTo(Map.of(
                "server.tomcat.maxThreads", "200",
                "server.tomcat.connection-timeout", "20000",
                "server.tomcat.a", "b:c"));

        // Input that is only blanks yields an empty map, not an error.
        when(provider.getTomcatConfig()).thenReturn("  ");
        assertThat(initializer.buildTomcatConfigMap(provider)).isEmpty();
    }

    private static int serverRows(TestNode node) throws Exception {
        // Counts this node's rows in jfconfig_servers; the node id is joined into the SQL text.
        return TestNode.count(node.database, "SELECT count(*) FROM jfconfig_servers WHERE node_id = '" + node.nodeId + "'");
    }
}
