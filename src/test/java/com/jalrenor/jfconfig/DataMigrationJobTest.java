/*
 * Integration test of the scheduled data migration job on a running node, steered through the
 * platform server's Access REST API. Through that API the test sets global and per-node feature
 * flags and takes or frees the migration lock. It reruns the job by calling init and judges each
 * run by new service log lines and by PlatformConfigServiceImpl.isMigrated. The global flag is
 * reset in finally, so later tests see it off even if an assertion fails.
 */
package com.jalrenor.jfconfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalrenor.jfconfig.server.jobs.DataMigrationJob;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigServiceImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * With auto migration on, a run migrates only when every healthy Access node answers
 * jfconfig.enabled=true and the migration lock is free.
 */
class DataMigrationJobTest {
    private static final String API = "/access/api/v1/";

    @Test
    void migratesOnlyWhenAllAccessNodesAreEnabledAndTheLockIsFree() throws Exception {
        access("PUT", "system/feature_flags?jfconfig.enabled=true");
        // Turning the flag off on just one named Access node is enough to make the first run skip.
        access("PUT", "system/feature_flags?node=i4-access-2&jfconfig.enabled=false");
        TestNode.recreateDatabase("jfconfig_i4_job");
        try (TestNode node = new TestNode("i4-job", "jfconfig_i4_job", "jfconfig.dataMigration.autoEnabled: true\njfconfig.dataMigration.intervalMins: 60")) {
            node.start();
            PlatformConfigServiceImpl service = node.bean(PlatformConfigServiceImpl.class);
            Path log = node.home.resolve("var/log/jfconfig-service.log");

            runAndAwait(node, log, "Skipping Data Migration");
            assertThat(service.isMigrated()).isFalse();

            access("PUT", "system/feature_flags?node=i4-access-2&jfconfig.enabled=true");
            String lock = "locks/jfconfig.migration.lock?owner=someone-else";
            // A 600000 ms (ten minute) lease held by another owner outlasts the test. With the
            // flags now all on, this run fails on the lock.
            access("POST", lock + "&lease_ms=600000");
            runAndAwait(node, log, "Failed to migrate data");
            assertThat(service.isMigrated()).isFalse();

            access("DELETE", lock);
            node.bean(DataMigrationJob.class).init();
            // The final run is judged by state rather than by a log count: isMigrated must turn
            // true within 30 seconds.
            await().atMost(Duration.ofSeconds(30)).until(service::isMigrated);
            assertThat(Files.readString(log)).contains("Data Migration status for tenant: single_tenant is: SUCCESSFUL");
        } finally {
            access("PUT", "system/feature_flags?jfconfig.enabled=false");
        }
    }

    /** Schedules another run of the job (its first run starts at once) and waits for its log line. */
    private static void runAndAwait(TestNode node, Path log, String line) throws Exception {
        // Earlier matches are counted first, so the wait below sees a new line instead of one left
        // by a previous run with the same text.
        long before = Files.readAllLines(log).stream().filter(l -> l.contains(line)).count();
        node.bean(DataMigrationJob.class).init();
        await().atMost(Duration.ofSeconds(30)).until(() -> Files.readAllLines(log).stream().filter(l -> l.contains(line)).count() > before);
    }

    private static void access(String method, String call) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestNode.standIn().getPort() + API + call))
                .header("Authorization", "Bearer " + TestNode.token("admin=true"))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        // Any status other than 200 fails the test, and the failure is labelled with the call
        // path.
        assertThat(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode()).as(call).isEqualTo(200);
    }
}
