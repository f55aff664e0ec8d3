/*
 * Checks a live node's request logging, and two of its parts on their own. The first test starts a
 * TestNode whose filter drops fast, successful /system/ping calls, and makes REST and gRPC calls.
 * It then polls jfconfig-request.log until the last gRPC line appears, checks the line fields and
 * the outgoing-request log, and checks that service-log lines carry the trace id of the request
 * that caused them. The second test drives RequestLogHelper's decisions directly, and the third
 * runs TraceIdFilter on mock requests and reads the active span's name. json, line and traceOf
 * parse a log into JSON lines and pick lines by request path or message.
 */
package com.jalrenor.jfconfig.server.logback;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.jfconfig.TestNode;
import com.jalrenor.jfconfig.environment.RequestLogConfiguration;
import com.jalrenor.jfconfig.server.opentracing.TraceIdFilter;
import com.jalrenor.jfconfig.server.opentracing.Tracer;

import io.jaegertracing.internal.JaegerSpan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The request log of a node (REST and gRPC, trace ids, the filter), the filter's branches and the span names. */
class RequestLogTest {
    /**
     * Shared, and used by json for one readTree per log line.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void eachCallIsOneJsonLineWithItsTraceId() throws Exception {
        TestNode.recreateDatabase("jfconfig_i6_reqlog");
        // The filter drops /system/ping calls that answer 200 within 5000 ms. The demo flag value
        // abc cannot serve as an int flag, which the GetFeatureFlag call below relies on.
        try (TestNode node = new TestNode("reqlog-node", "jfconfig_i6_reqlog", """
                jfconfig.requestLog.filter.enabled: true
                jfconfig.requestLog.filter.http.paths: /system/ping
                jfconfig.requestLog.filter.http.statusCodes: 200
                jfconfig.requestLog.filter.http.durationThresholdMillis: 5000
                jfconfig.featureflag.demo: abc
                """)) {
            node.start();
            String userToken = TestNode.token("subject=alice");
            // A user token without admin rights gets 403 on metrics.
            assertThat(node.http("GET", "metrics", userToken, null).statusCode()).isEqualTo(403);
            assertThat(node.http("GET", "nothing-here", userToken, null).statusCode()).isEqualTo(404);
            // Unauthenticated, fast and answering 200, so it meets all three filter conditions and
            // must not appear in the log.
            assertThat(node.http("GET", "system/ping", null, null).statusCode()).isEqualTo(200);
            var grpc = node.grpc(PlatformConfigResourceGrpc.newBlockingStub(node.channel()), TestNode.token("admin=true"));
            grpc.getConfig(GetConfigRequest.newBuilder().setConfigKey("no.such.key").build());
            // Asking for an int from the flag value abc makes the node log "Failed to parse
            // feature flag value", whose trace id is compared at the end.
            grpc.getFeatureFlag(GetFeatureFlagRequest.newBuilder().setKey("demo").setDefaultIntValue(1).build());

            Path logDir = node.home.resolve("var/log");
            String flagPath = "jalrenor.access.v1.config.PlatformConfigResource/GetFeatureFlag";
            // Lines reach the file asynchronously. The loop rereads every 200 ms, up to 25 times
            // (about 5 seconds), until the GetFeatureFlag line is present; if it never appears,
            // the assertions below fail.
            List<JsonNode> lines = List.of();
            for (int i = 0; i < 25 && line(lines, flagPath) == null; i++) {
                Thread.sleep(200);
                lines = json(logDir.resolve("jfconfig-request.log"));
            }
            // containsSubsequence also checks that the four calls were logged in the order they
            // were made.
            assertThat(lines).extracting(l -> l.at("/request/path").asText()).doesNotContain("/jfconfig/api/v1/system/ping")
                    .containsSubsequence("/jfconfig/api/v1/metrics", "/jfconfig/api/v1/nothing-here",
                            "jalrenor.access.v1.config.PlatformConfigResource/GetConfig", flagPath);
            JsonNode rest = line(lines, "/jfconfig/api/v1/metrics");
            assertThat(rest.get("log_name").asText()).isEqualTo("jfconfig-request.log");
            assertThat(rest.at("/request/user").asText()).isEqualTo("alice");
            assertThat(rest.at("/request/method").asText()).isEqualTo("GET");
            assertThat(rest.at("/request/client").asText()).isEqualTo("127.0.0.1");
            assertThat(rest.at("/request/useragent").asText()).contains("Java-http-client");
            assertThat(rest.at("/request/trace-id").asText()).hasSize(16);
            assertThat(rest.at("/response/status").asText()).isEqualTo("403");
            assertThat(rest.at("/response/length").asLong()).isPositive();
            assertThat(rest.at("/response/duration").asLong()).isNotNegative();
            JsonNode grpcLine = line(lines, "jalrenor.access.v1.config.PlatformConfigResource/GetConfig");
            // gRPC lines carry "--UNA" in the method field instead of an HTTP verb.
            assertThat(grpcLine.at("/request/method").asText()).isEqualTo("--UNA");
            assertThat(grpcLine.at("/request/useragent").asText()).startsWith("grpc-java");
            // The user recorded for the admin=true token starts with "jfac@".
            assertThat(grpcLine.at("/request/user").asText()).startsWith("jfac@");
            assertThat(grpcLine.at("/request/trace-id").asText()).hasSize(16);
            // The lookup of a missing key still ends with gRPC status 0.
            assertThat(grpcLine.at("/response/status").asText()).isEqualTo("0");

            // the node's own Access ping at start went out through its RestTemplate
            JsonNode out = json(logDir.resolve("jfconfig-request-out.log")).getFirst();
            assertThat(out.get("log_name").asText()).isEqualTo("jfconfig-request-out.log");
            assertThat(out.get("method").asText()).isEqualTo("GET");
            assertThat(out.get("url").asText()).isEqualTo("http://localhost:" + TestNode.standIn().getPort() + "/access/api/v1/system/ping");
            assertThat(out.get("status").asText()).isEqualTo("200");
            assertThat(out.get("duration").asLong()).isNotNegative();

            List<JsonNode> service = json(logDir.resolve("jfconfig-service.log"));
            // traceOf returns "none" when no message matches, so a missing service line fails the
            // comparison instead of throwing.
            assertThat(traceOf(service, "/nothing-here")).isEqualTo(line(lines, "/jfconfig/api/v1/nothing-here").at("/request/trace-id").asText());
            assertThat(traceOf(service, "Failed to parse feature flag value")).isEqualTo(line(lines, flagPath).at("/request/trace-id").asText());
        }
    }

    @Test
    void filterLeavesOutOnlyMatchingPathStatusAndShortDuration() {
        // One builder serves both the enabled and the disabled helper below.
        RequestLogConfiguration.RequestLogConfigurationBuilder config = RequestLogConfiguration.builder()
                .httpPathFilter(Set.of("/system/ping")).httpIgnoreStatusCodes(Set.of(200)).httpIgnoreDurationThresholdMillis(500)
                .grpcPathFilter(Set.of("Health/Check")).grpcIgnoreStatusCodes(Set.of(0)).grpcIgnoreDurationThresholdMillis(0);
        RequestLogHelper helper = new RequestLogHelper(config.enabled(true).build());
        String ping = "/jfconfig/api/v1/system/ping";
        assertThat(helper.shouldLogHttpEntry(entry(ping, 200, 120))).isFalse();
        // 500 against a threshold of 500 is still dropped, so the threshold is inclusive.
        assertThat(helper.shouldLogHttpEntry(entry(ping, 200, 500))).isFalse();
        // 501 ms goes over the threshold, so the call is logged.
        assertThat(helper.shouldLogHttpEntry(entry(ping, 200, 501))).isTrue();
        // Another status is logged even on the filtered path at 1 ms.
        assertThat(helper.shouldLogHttpEntry(entry(ping, 503, 1))).isTrue();
        assertThat(helper.shouldLogHttpEntry(entry("/jfconfig/api/v1/metrics", 200, 1))).isTrue();
        // A null URI with status 200 is dropped, while the same null URI with 404 is logged. A
        // missing path is therefore treated as matching the path filter.
        assertThat(helper.shouldLogHttpEntry(entry(null, 200, 1))).isFalse();
        assertThat(helper.shouldLogHttpEntry(entry(null, 404, 1))).isTrue();
        // gRPC decisions use their own path set, so the HTTP ping path is logged here.
        assertThat(helper.shouldLogGrpcEntry(entry(ping, 200, 0))).isTrue();
        // The configured "Health/Check" drops "grpc.health.v1.Health/Check", just as
        // "/system/ping" matched the full API path: a configured path matches a longer path ending
        // with it.
        assertThat(helper.shouldLogGrpcEntry(entry("grpc.health.v1.Health/Check", 0, 0))).isFalse();
        // With a threshold of 0, a duration of 1 already counts as slow.
        assertThat(helper.shouldLogGrpcEntry(entry("grpc.health.v1.Health/Check", 0, 1))).isTrue();
        // When filtering is disabled, even an entry that would match is logged.
        assertThat(new RequestLogHelper(config.enabled(false).build()).shouldLogHttpEntry(entry(ping, 200, 120))).isTrue();
    }

    @Test
    void spanIsNamedByTheMethodAndThePathUnderTheServlet() throws Exception {
        Tracer tracer = new Tracer();
        List<String> names = new ArrayList<>();
        // Servlet path "/other" with no path info is expected to give the span name "GET /other".
        MockHttpServletRequest root = new MockHttpServletRequest("GET", "/jfconfig/other");
        root.setServletPath("/other");
        // With path info set, the name uses it instead of the servlet path, giving "PUT
        // /v1/migration".
        MockHttpServletRequest api = new MockHttpServletRequest("PUT", "/jfconfig/api/v1/migration");
        api.setServletPath("/api");
        api.setPathInfo("/v1/migration");
        for (MockHttpServletRequest request : List.of(root, api)) {
            // The chain lambda runs inside doFilter while the span is still active, which is the
            // only point where its name can be read.
            new TraceIdFilter(tracer).doFilter(request, new MockHttpServletResponse(),
                    (req, res) -> names.add(((JaegerSpan) tracer.activeSpan().orElseThrow()).getOperationName()));
        }
        assertThat(names).containsExactly("GET /other", "PUT /v1/migration");
    }

    private static HttpRequestLogEntry entry(String uri, int status, long duration) {
        return new HttpRequestLogEntry().requestUri(uri).status(status).duration(duration);
    }

    private static List<JsonNode> json(Path file) throws Exception {
        List<JsonNode> lines = new ArrayList<>();
        // Each line of the file is one JSON document.
        for (String line : Files.readAllLines(file)) {
            lines.add(JSON.readTree(line));
        }
        return lines;
    }

    private static JsonNode line(List<JsonNode> lines, String path) {
        // Lines without /request/path give "" and never match. Returns null when no line matches,
        // which the polling loop checks for.
        return lines.stream().filter(l -> l.at("/request/path").asText().equals(path)).findFirst().orElse(null);
    }

    private static String traceOf(List<JsonNode> serviceLog, String messagePart) {
        // path() yields a missing node for absent fields, and asText turns that into "", so lines
        // without a message or trace-id never throw.
        return serviceLog.stream().filter(l -> l.path("message").asText().contains(messagePart))
                .map(l -> l.path("trace-id").asText()).findFirst().orElse("none");
    }
}
