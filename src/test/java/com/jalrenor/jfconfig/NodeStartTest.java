package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Start of a single-tenant node: join, schema, server row, the open system endpoints, the token
 * filter, and the row removed on stop.
 */
class NodeStartTest {

    @Test
    void startsServesAndLeaves() throws Exception {
        TestNode.recreateDatabase("jfconfig_start");
        try (TestNode node = new TestNode("start-node", "jfconfig_start", "")) {
            node.start();
            assertThat(Files.readString(node.home.resolve("var/log/jfconfig-service.log")))
                    .contains("service initialization completed");
            assertThat(serverRows(node)).isEqualTo(1);

            for (String path : new String[]{"system/ping", "system/liveness", "system/readiness"}) {
                HttpResponse<String> response = node.http("GET", path, null, null);
                assertThat(response.statusCode()).as(path).isEqualTo(200);
                assertThat(response.body()).as(path).isEqualTo("{\"code\":\"OK\"}");
            }
            HttpResponse<String> noToken = node.http("GET", "migration", null, null);
            assertThat(noToken.statusCode()).isEqualTo(401);
            assertThat(noToken.body()).contains("\"errors\"");
            assertThat(node.http("GET", "migration", "not-a-token", null).statusCode()).isEqualTo(401);
            assertThat(node.http("GET", "migration", TestNode.token("admin=true"), null).statusCode()).isEqualTo(200);

            node.context.close();
            assertThat(serverRows(node)).isZero();
        }
    }

    private static int serverRows(TestNode node) throws Exception {
        try (var connection = node.db(); ResultSet rows = connection.createStatement()
                .executeQuery("SELECT count(*) FROM jfconfig_servers WHERE node_id = 'start-node'")) {
            rows.next();
            return rows.getInt(1);
        }
    }
}
