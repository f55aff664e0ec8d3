/*
 * Runs the support-bundle endpoint on a live node, and runs the log collector on its own.
 * bundleThroughNode starts a TestNode and seeds its log directory with a matching log, a
 * non-matching log and a three-day-old log. It then sends bundle requests through put and turns
 * each zip answer into a map from entry name to text with unzip. The checks cover the zip layout,
 * the defaults for an empty body, the 401, 403 and 400 answers, an empty work directory
 * afterwards, and the 403 from a SaaS-enabled node. logFilesByNameAndDays calls the collector
 * directly through collect, which turns LocalDate days into local-midnight Dates.
 */
package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrenor.jfconfig.server.JFConfigHeadersProvider;
import com.jalrenor.jfconfig.server.supportbundle.JFConfigLogsCollector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Support bundle: the zip a node answers, its layout and cleanup, the defaults, the error codes, and
 * which log files the collector takes.
 */
class SupportBundleTest {
    /**
     * Dropped and recreated at the start of bundleThroughNode, so each run starts from an empty
     * database.
     */
    private static final String DB = "jfconfig_i7_bundle";
    /**
     * Token query for a subject that holds the supportbundle scope. The 200 it gets, against the
     * 403 for a bare subject= token, shows that this scope grants access.
     */
    private static final String SCOPED = "subject=jfcfg@x&scope=system:supportbundle:x";
    /**
     * Prefix that every zip entry must carry. It embeds the service id header (jfrt@abc) and the
     * node id header (art-1) that put sends.
     */
    private static final String DIR = "jfrt/jfrt@abc/art-1/jfconfig/";
    /**
     * All request dates and file times are taken relative to this, so the assertions hold on
     * whatever day the tests run.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void bundleThroughNode() throws Exception {
        TestNode.recreateDatabase(DB);
        try (TestNode node = new TestNode("bundle-node", DB, "")) {
            node.start();
            // The node's own log directory under its home. jfconfig-service.log, which the node
            // writes at start, is collected from here along with the files added below.
            Path logs = node.home.resolve("var/log");
            // Holds an address and a user name, so the scrub flags have something to mask.
            Files.writeString(logs.resolve("jfconfig-extra.log"), "from 10.1.2.3 user=bob\n");
            // Its name does not start with jfconfig, so the collector must leave it out.
            Files.writeString(logs.resolve("other.log"), "not a jfconfig log\n");
            // Backdated to noon three days ago. It falls inside a start_date of TODAY minus 3, but
            // outside the default of today only.
            Files.setLastModifiedTime(Files.writeString(logs.resolve("jfconfig-old.log"), "old\n"), FileTime.from(
                    TODAY.minusDays(3).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));

            // start_date is three days back and end_date is today, so jfconfig-old.log is in
            // range. A count of 2 should produce exactly two thread dumps.
            HttpResponse<byte[]> response = put(node, TestNode.token(SCOPED), "jfrt@abc", "art-1", "b1", """
                    {"id":"b1","name":"n","description":"d","created":"2025-01-02T03:04:05Z","parameters":{"system":true,
                    "logs":{"include":true,"start_date":"%s","end_date":"%s","scrub_ips":true,"scrub_user_names":true},
                    "thread_dump":{"count":2,"interval":200}}}""".formatted(TODAY.minusDays(3), TODAY));
            assertThat(response.statusCode()).isEqualTo(200);
            // The attachment name comes from the bundle id in the request path.
            assertThat(response.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"b1.zip\"");
            Map<String, String> zip = unzip(response.body());
            // Every entry sits under DIR. thread_dump_3 is absent because count is 2, and
            // other.log is absent because of its name.
            assertThat(zip.keySet()).allMatch(name -> name.startsWith(DIR)).contains(DIR + "system_info.txt",
                    DIR + "thread_dumps/thread_dump_1.txt", DIR + "thread_dumps/thread_dump_2.txt", DIR + "logs/jfconfig-old.log")
                    .doesNotContain(DIR + "logs/other.log", DIR + "thread_dumps/thread_dump_3.txt");
            assertThat(zip.get(DIR + "logs/jfconfig-service.log")).contains("service initialization completed");
            assertThat(zip.get(DIR + "logs/jfconfig-extra.log")).isEqualTo("from *.*.*.* user=****\n");
            // The manifest echoes the node id header, plus the id and created value from the body.
            assertThat(zip.get(DIR + "node_manifest.json")).contains("\"node_id\":\"art-1\"", "\"id\":\"b1\"",
                    "\"created\":\"2025-01-02T03:04:05Z\"", "\"status\":\"SUCCESS\"");

            // Missing parameters: id from the path, system info, today's logs unscrubbed, one thread dump.
            zip = unzip(put(node, TestNode.token("admin=true"), "jfrt@abc", "art-1", "b2", "{}").body());
            assertThat(zip.keySet()).contains(DIR + "system_info.txt", DIR + "thread_dumps/thread_dump_1.txt")
                    .doesNotContain(DIR + "thread_dumps/thread_dump_2.txt", DIR + "logs/jfconfig-old.log");
            // Scrubbing is off when logs parameters are missing, so the raw address survives.
            assertThat(zip.get(DIR + "logs/jfconfig-extra.log")).contains("10.1.2.3");
            // With no created in the body, the manifest still gets a created value, one starting
            // with the current year.
            assertThat(zip.get(DIR + "node_manifest.json")).contains("\"id\":\"b2\"", "\"created\":\"" + TODAY.getYear());

            // A token with access, used in the 400 cases so that they fail on input, not on
            // authorization.
            String scoped = TestNode.token(SCOPED);
            // A null token sends no Authorization header at all, which gives 401.
            assertThat(put(node, null, "jfrt@abc", "art-1", "b3", "{}").statusCode()).isEqualTo(401);
            // A valid token without the supportbundle scope or admin gives 403.
            assertThat(put(node, TestNode.token("subject=alice"), "jfrt@abc", "art-1", "b3", "{}").statusCode()).isEqualTo(403);
            // A JSON array instead of an object is rejected.
            assertThat(put(node, scoped, "jfrt@abc", "art-1", "b3", "[\"not a config\"]").statusCode()).isEqualTo(400);
            // A service id shaped differently from jfrt@abc is rejected.
            assertThat(put(node, scoped, "jfrt-abc", "art-1", "b3", "{}").statusCode()).isEqualTo(400);
            // A node id with path segments is rejected before anything is written.
            assertThat(put(node, scoped, "jfrt@abc", "../../x", "b3", "{}").statusCode()).isEqualTo(400);
            // An id in the body containing "../" is rejected even though the path id b3 is plain.
            assertThat(put(node, scoped, "jfrt@abc", "art-1", "b3", "{\"id\":\"../x\"}").statusCode()).isEqualTo(400);
            // After both the successful and the rejected requests the work directory holds
            // nothing, so bundle files are not left behind.
            assertThat(node.config().getJfConfigFileSystemLayout().getWorkDir()).isEmptyDirectory();
        }
        // Same database, with the SaaS flag set through extraYaml.
        try (TestNode saas = new TestNode("bundle-saas", DB, "jfconfig.saas.enabled: true")) {
            saas.start();
            HttpResponse<byte[]> response = put(saas, TestNode.token(SCOPED), "jfrt@abc", "art-1", "b1", "{}");
            assertThat(response.statusCode()).isEqualTo(403);
            assertThat(new String(response.body())).contains("not available in SaaS");
        }
    }

    @Test
    void logFilesByNameAndDays(@TempDir Path tmp) throws IOException {
        Path logs = Files.createDirectories(tmp.resolve("logs"));
        // All six files get today's modification time. Only the two names starting "jfconfig-" and
        // ending ".log" or ".log.gz" are expected back. jfconfig.log (no dash), other.log, the
        // rotated ".log.1" and the x-prefixed name are not.
        for (String name : List.of("jfconfig-a.log", "jfconfig-b.log.gz", "jfconfig.log", "other.log", "jfconfig-a.log.1", "xjfconfig-a.log")) {
            Files.writeString(logs.resolve(name), "line\n");
        }
        assertThat(collect(logs, tmp.resolve("today"), TODAY, TODAY)).containsExactlyInAnyOrder("jfconfig-a.log", "jfconfig-b.log.gz");
        // A window ending yesterday leaves out files modified today.
        assertThat(collect(logs, tmp.resolve("before"), TODAY.minusDays(2), TODAY.minusDays(1))).isEmpty();
        // A window starting tomorrow leaves them out too.
        assertThat(collect(logs, tmp.resolve("after"), TODAY.plusDays(1), TODAY.plusDays(1))).isEmpty();
    }

    /** The collector as SupportBundleService runs it, days taken from midnight; the names it copied. */
    private static List<String> collect(Path logs, Path out, LocalDate start, LocalDate end) throws IOException {
        // include is true and both scrub flags are false, so only the name and date rules decide
        // which files are copied.
        new JFConfigLogsCollector(logs.toFile()).collect(new SystemLogsConfiguration(true, midnight(start), midnight(end), false, false), out.toFile());
        // listFiles returns null when no logs subdirectory was created under out, meaning nothing
        // was copied; that case is returned as an empty list.
        File[] copied = out.resolve("logs").toFile().listFiles();
        return copied == null ? List.of() : List.of(copied).stream().map(File::getName).toList();
    }

    private static Date midnight(LocalDate day) {
        // Start of the day in the system zone, the same zone used to backdate jfconfig-old.log.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static HttpResponse<byte[]> put(TestNode node, String token, String serviceId, String nodeId, String id, String body)
            throws IOException, InterruptedException {
        // The bundle id travels in the path, and the service and node ids in headers, so each can
        // be made invalid on its own.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + node.httpPort + "/jfconfig/api/v1/system/support/bundle/" + id))
                .PUT(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
                .header(JFConfigHeadersProvider.SERVICE_ID_HEADER, serviceId).header(JFConfigHeadersProvider.NODE_ID_HEADER, nodeId);
        // A null token means no Authorization header, which is used for the 401 case.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // Read as bytes because the body is a zip.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry moves to the next entry, and readAllBytes reads only that entry's data.
            // The bytes are decoded with the platform charset.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        return entries;
    }
}
