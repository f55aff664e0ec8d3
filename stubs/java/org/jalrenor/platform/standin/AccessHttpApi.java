/** Stand-in for the platform's router and Access service, for running nodes on this machine: the HTTP side. */
package org.jalrenor.platform.standin;

import com.jalrenor.jfconfig.server.JFConfigHeadersProvider;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.TenantIdInterceptor;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.rest.system.featureflags.FeatureFlagsResponse;
import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.access.token.TokenType;

/**
 * Paths under /access/api/v1/ are the Access API (JSON, errors as plain text); any other path goes to the
 * registered node whose HTTP1 route paths match it: the node named by the route-to header (only that one), else
 * by the node-id header (when registered), else any. Calls that change or read node state need a bearer token
 * meant for Access; ping, service_id, token verify, setting flags and a person's token (query form) do not.
 * With the tenant header a call acts for that tenant: join takes the tenant's join key, and tokens issued or checked
 * carry the tenant.
 */
@Slf4j
class AccessHttpApi implements HttpHandler {
    private static final String API = "/access/api/v1/";
    private static final long SERVICE_TOKEN_SECONDS = 86_400;
    private static final Set<String> HOP_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade",
            "transfer-encoding", "keep-alive", "te", "trailer", "proxy-connection", "http2-settings");
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final PlatformStandIn standIn;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(5)).build();
    private final Map<String, Lease> locks = new ConcurrentHashMap<>();

    AccessHttpApi(PlatformStandIn standIn) {
        this.standIn = standIn;
    }

    private record Lease(String owner, long expiresAt) {
    }

    private record TokenAnswer(String tokenValue, long expiresIn) {
    }

    private record VerifyAnswer(boolean successful, String reason, String message) {
    }

    /** An error answer. */
    private static class HttpError extends RuntimeException {
        private final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        try {
            if (path.startsWith(API)) {
                Object answer = access(exchange, exchange.getRequestMethod() + " " + path.substring(API.length()));
                respond(exchange, 200, answer instanceof String text ? text : MAPPER.writeValueAsString(answer),
                        answer instanceof String ? "text/plain" : "application/json");
            } else {
                forward(exchange, path);
            }
        } catch (HttpError e) {
            respond(exchange, e.status, e.getMessage(), "text/plain");
        } catch (JsonProcessingException e) {
            respond(exchange, 400, "Unreadable JSON: " + e.getOriginalMessage(), "text/plain");
        } catch (RuntimeException e) {
            log.warn("{} {} failed", exchange.getRequestMethod(), path, e);
            respond(exchange, 500, String.valueOf(e), "text/plain");
        } finally {
            exchange.close();
        }
    }

    private Object access(HttpExchange exchange, String call) throws IOException {
        Map<String, String> query = query(exchange);
        switch (call) {
            case "GET system/ping":
                return "OK";
            case "GET system/service_id":
                return standIn.serviceId;
            case "GET system/feature_flags": {
                authenticate(exchange);
                String node = exchange.getRequestHeaders().getFirst(JFConfigHeadersProvider.NODE_ID_HEADER);
                return flags(node == null ? standIn.nodeId : node);
            }
            case "PUT system/feature_flags": {
                String node = query.remove("node");
                query.forEach((key, value) -> standIn.setFlag(node == null ? standIn.nodeId : node, key, value));
                return flags(node == null ? standIn.nodeId : node);
            }
            case "POST join":
                return join(body(exchange), tenant(exchange));
            case "POST router/registration": {
                authenticate(exchange);
                RouterRegistrationData data = MAPPER.readValue(exchange.getRequestBody(), RouterRegistrationData.class);
                standIn.registrations.put(data.nodeId(), data);
                log.info("Registered node {} of {}: {}", data.nodeId(), data.serviceId(), data.localEndpoints());
                return "";
            }
            case "POST tokens":
                return query.isEmpty() ? serviceToken(exchange) : personToken(query);
            case "POST tokens/verify": {
                JsonNode request = body(exchange);
                PlatformStandIn.Verdict verdict = standIn.verify(text(request, "token"), text(request, "audience"), tenant(exchange));
                return new VerifyAnswer(verdict.reason() == null, verdict.reason(), verdict.message());
            }
            case "GET topology":
                authenticate(exchange);
                return topology();
            default:
                return locksAndRegistrations(exchange, call, query);
        }
    }

    private Object locksAndRegistrations(HttpExchange exchange, String call, Map<String, String> query) {
        String[] methodAndPath = call.split(" ", 2);
        String name = decode(methodAndPath[1].substring(methodAndPath[1].lastIndexOf('/') + 1));
        if (call.startsWith("DELETE router/registration/")) {
            authenticate(exchange);
            standIn.registrations.remove(name);
            log.info("Node {} left the router", name);
            return "";
        }
        if (!methodAndPath[1].startsWith("locks/") || query.get("owner") == null) {
            throw new HttpError(404, "No such Access call: " + call + " (locks need an owner)");
        }
        authenticate(exchange);
        String owner = query.get("owner");
        long now = System.currentTimeMillis();
        if (methodAndPath[0].equals("DELETE")) {
            locks.computeIfPresent(name, (key, lease) -> lease.owner().equals(owner) ? null : lease);
            return "";
        }
        long leaseMs = Long.parseLong(query.getOrDefault("lease_ms", "60000"));
        Lease held = locks.compute(name, (key, lease) -> lease == null || lease.expiresAt() < now || lease.owner().equals(owner)
                ? new Lease(owner, now + leaseMs) : lease);
        if (!held.owner().equals(owner)) {
            throw new HttpError(409, "Lock " + name + " is held by " + held.owner());
        }
        return "";
    }

    private Object join(JsonNode request, String tenant) {
        byte[] given = String.valueOf(text(request, "joinKey")).getBytes(StandardCharsets.UTF_8);
        String joinKey = tenant == null ? standIn.joinKey : standIn.tenantJoinKeys.get(tenant);
        if (joinKey == null || !MessageDigest.isEqual(given, joinKey.getBytes(StandardCharsets.UTF_8))) {
            throw new HttpError(403, "Invalid join key");
        }
        String service;
        try {
            service = ServiceId.fromFormattedName(text(request, "serviceId")).getFormattedName();
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, e.getMessage());
        }
        log.info("Service {} node {} joined{}", service, text(request, "nodeId"), tenant == null ? "" : " for tenant " + tenant);
        return Map.of("accessToken", standIn.issue(service, TokenType.ADMIN_SCOPE, "jfac@*", SERVICE_TOKEN_SECONDS, tenant));
    }

    /** A joined service asks for a token: JSON subject, scopes, audience, expiresIn (seconds). */
    private Object serviceToken(HttpExchange exchange) throws IOException {
        DecodedJWT caller = authenticate(exchange);
        if (!TokenType.isServiceToken(caller.getSubject())) {
            throw new HttpError(403, "Only a service may create tokens");
        }
        JsonNode request = body(exchange);
        if (text(request, "subject") == null) {
            throw new HttpError(400, "A token needs a subject");
        }
        long expiresIn = request.path("expiresIn").asLong(0);
        return new TokenAnswer(standIn.issue(text(request, "subject"), text(request, "scopes"), text(request, "audience"), expiresIn,
                caller.getClaim("tenant").asString()), expiresIn);
    }

    /**
     * A person's token, answered as plain text: {@code admin=true} alone gives a service admin token (subject:
     * this Access); {@code subject=NAME} a user token ("jfac@.../users/NAME") with the user scope, or the admin
     * scope with admin=true; a subject "type@id" is a service subject. {@code scope} adds scopes (space or comma
     * separated); {@code audience} (default any), {@code expires_in} (seconds) and {@code tenant} as given.
     */
    private String personToken(Map<String, String> query) {
        String subject = query.get("subject");
        boolean admin = Boolean.parseBoolean(query.get("admin"));
        String fqn = subject == null ? standIn.serviceId : subject.contains("@") ? subject : standIn.serviceId + "/users/" + subject;
        String scopes = (admin ? TokenType.ADMIN_SCOPE : subject == null ? "" : "applied-permissions/user") + " "
                + query.getOrDefault("scope", "").replace(',', ' ');
        return standIn.issue(fqn, scopes, query.get("audience"), Long.parseLong(query.getOrDefault("expires_in", "0")),
                query.get("tenant")) + "\n";
    }

    private FeatureFlagsResponse flags(String node) {
        Map<String, String> flags = standIn.featureFlags.get(node);
        if (flags == null) {
            throw new HttpError(404, "No Access node " + node);
        }
        return new FeatureFlagsResponse(flags.entrySet().stream()
                .map(flag -> new FeatureFlagsResponse.FeatureFlag(flag.getKey(), flag.getValue())).toList());
    }

    /** The Access nodes (healthy) and the registered nodes, healthy when their health endpoint answers 200. */
    private TopologyResponse topology() {
        List<ServiceInfoResponse> services = new ArrayList<>();
        standIn.featureFlags.keySet().forEach(node -> services.add(new ServiceInfoResponse(standIn.serviceId, node, "HEALTHY")));
        for (RouterRegistrationData node : standIn.registrations.values()) {
            String state = "UNHEALTHY";
            try {
                if (node.healthEndpoint() == null || http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.healthEndpoint().port()
                        + node.healthEndpoint().path())).timeout(Duration.ofSeconds(2)).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    state = "HEALTHY";
                }
            } catch (IOException | InterruptedException e) {
                log.debug("Health check of {} failed: {}", node.nodeId(), e.toString());
            }
            services.add(new ServiceInfoResponse(node.serviceId().getFormattedName(), node.nodeId(), state));
        }
        return new TopologyResponse(services);
    }

    private void forward(HttpExchange exchange, String path) throws IOException {
        String routeTo = exchange.getRequestHeaders().getFirst(JFConfigHeadersProvider.ROUTE_TO_HEADER);
        String nodeId = exchange.getRequestHeaders().getFirst(JFConfigHeadersProvider.NODE_ID_HEADER);
        String named = routeTo != null ? routeTo : nodeId != null && standIn.registrations.containsKey(nodeId) ? nodeId : null;
        PlatformStandIn.Route route = standIn.route(named, EndpointProtocol.HTTP1, path).orElseThrow(() -> new HttpError(named == null ? 404 : 503,
                named == null ? "No registered node serves " + path : "Node " + named + " is not registered for " + path));
        send(exchange, route.nodeId(), route.endpoint().port(), route.routePath().replacement() == null || route.routePath().replacement().isEmpty()
                ? path : route.matcher().replaceFirst(route.routePath().replacement()));
    }

    private void send(HttpExchange exchange, String node, int port, String path) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path + (query == null ? "" : "?" + query)))
                .method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!HOP_HEADERS.contains(name.toLowerCase())) {
                values.forEach(value -> request.header(name, value));
            }
        });
        HttpResponse<InputStream> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new HttpError(503, "Node " + node + " cannot be reached on port " + port + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpError(503, "Interrupted");
        }
        response.headers().map().forEach((name, values) -> {
            if (!HOP_HEADERS.contains(name.toLowerCase()) && !name.startsWith(":")) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        long length = response.headers().firstValueAsLong("content-length").orElse(-1);
        boolean empty = length == 0 || exchange.getRequestMethod().equals("HEAD") || response.statusCode() == 204 || response.statusCode() == 304;
        exchange.sendResponseHeaders(response.statusCode(), empty ? -1 : Math.max(length, 0));
        try (InputStream in = response.body()) {
            if (!empty) {
                in.transferTo(exchange.getResponseBody());
            }
        }
    }

    /** Subject and claims of a valid token meant for Access, else 401. */
    private DecodedJWT authenticate(HttpExchange exchange) {
        String token = PlatformStandIn.bearerToken(exchange.getRequestHeaders().getFirst("Authorization"));
        if (token == null) {
            throw new HttpError(401, "Bearer token required");
        }
        PlatformStandIn.Verdict verdict = standIn.verify(token, standIn.serviceId, tenant(exchange));
        if (verdict.reason() != null) {
            throw new HttpError(401, "Invalid token: " + verdict.message());
        }
        return verdict.jwt();
    }

    private static String tenant(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst(TenantIdInterceptor.X_JFROG_TENANT_ID.originalName());
    }

    private static void respond(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private static JsonNode body(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
