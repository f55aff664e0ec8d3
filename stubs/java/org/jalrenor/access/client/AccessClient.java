/** Stand-in for the maker's Access client library (org.jalrenor.access.client): talks HTTP to Access (the platform stand-in): join, router registration, tokens, topology, locks. */
package org.jalrenor.access.client;

import com.jalrenor.jfconfig.server.service.communication.sync.adapter.TenantIdInterceptor;
import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.confstore.inmemory.InMemoryAccessClientConfigStore;
import org.jalrenor.access.client.lock.LockClient;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.client.topology.TopologyClient;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Calls go to {@code <server url>/access/api/v1/...} with this service's token (from join) as bearer. A 401
 * after join makes the client join and register again once, e.g. after Access restarted, then retry.
 */
@Slf4j
public class AccessClient implements Closeable {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
    private static final String JOIN = "join";

    private final AccessClientBuilder settings;
    private final HttpClient http;
    private final TokenClient tokenClient = new TokenClient();
    private InMemoryAccessClientConfigStore configStore;
    private Supplier<String> joinKey;
    private Supplier<RouterRegistrationData> registration;

    AccessClient(AccessClientBuilder settings) {
        this.settings = settings;
        HttpClient.Builder http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
        if (settings.connectionTimeout > 0) {
            http.connectTimeout(Duration.ofMillis(settings.connectionTimeout));
        }
        this.http = http.build();
    }

    public TokenClient token() {
        return tokenClient;
    }

    public TopologyClient topology() {
        return () -> send("GET", "topology", null, TopologyResponse.class);
    }

    /** A named lock held by {@code owner} for at most {@code lease} unless released. */
    public LockClient lock(String name, String owner, Duration lease) {
        String path = "locks/" + encode(name) + "?owner=" + encode(owner);
        return () -> {
            send("POST", path + "&lease_ms=" + lease.toMillis(), null, String.class);
            return () -> send("DELETE", path, null, String.class);
        };
    }

    /** Takes this node out of the router. */
    @Override
    public void close() throws IOException {
        if (registration != null && configStore.getAccessToken() != null) {
            try {
                send("DELETE", "router/registration/" + encode(configStore.getNodeId()), null, String.class);
            } catch (AccessClientException e) {
                log.debug("Router deregistration failed: {}", e.getMessage());
            }
        }
    }

    void bootstrap(InMemoryAccessClientConfigStore store, Supplier<String> key, Supplier<RouterRegistrationData> data) {
        this.configStore = store;
        if (settings.bypassAccessServer || key == null) {
            return;
        }
        this.joinKey = key;
        this.registration = settings.skipNodeRegistration ? null : data;
        for (long attempt = 1; ; attempt++) {
            try {
                send("GET", "system/ping", null, String.class);
                break;
            } catch (AccessClientException e) {
                if (attempt >= settings.startupPingRetries) {
                    throw new AccessClientException("Access at " + settings.serverUrl + " did not answer a ping: " + e.getMessage(), e);
                }
                log.info("Waiting for Access at {} (attempt {}): {}", settings.serverUrl, attempt, e.getMessage());
                sleep();
            }
        }
        join();
    }

    private void join() {
        JsonNode answer = send("POST", JOIN, new JoinRequest(joinKey.get(), configStore.getServiceId(),
                configStore.getNodeId(), settings.serverInfo), JsonNode.class);
        configStore.setAccessToken(answer.path("accessToken").asText());
        if (registration != null) {
            send("POST", "router/registration", registration.get(), String.class);
        }
        log.info("Joined Access as {} node {}", configStore.getServiceId(), configStore.getNodeId());
    }

    private <T> T send(String method, String path, Object body, Class<T> type) {
        HttpResponse<String> response = exchange(method, path, body);
        if (response.statusCode() == 401 && joinKey != null && !JOIN.equals(path)) {
            log.warn("Access refused this service's token, joining again");
            join();
            response = exchange(method, path, body);
        }
        if (response.statusCode() / 100 != 2) {
            throw new AccessClientHttpException(response.statusCode(), response.body());
        }
        try {
            return type == String.class ? type.cast(response.body()) : MAPPER.readValue(response.body(), type);
        } catch (JsonProcessingException e) {
            throw new AccessClientException("Unreadable answer from Access to " + path, e);
        }
    }

    private HttpResponse<String> exchange(String method, String path, Object body) {
        if (settings.serverUrl == null) {
            throw new AccessClientException("No Access server URL is set");
        }
        String base = settings.serverUrl.replaceAll("/+$", "");
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((base.endsWith("/access") ? base : base + "/access") + "/api/v1/" + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                    .header("Content-Type", "application/json");
            if (settings.socketTimeout > 0) {
                request.timeout(Duration.ofMillis(settings.socketTimeout));
            }
            if (configStore != null && configStore.getAccessToken() != null) {
                request.header("Authorization", "Bearer " + configStore.getAccessToken());
            }
            if (settings.tenantProvider != null && settings.tenantProvider.isEnabled()) {
                request.header(TenantIdInterceptor.X_JFROG_TENANT_ID.originalName(), settings.tenantProvider.getTenantId());
            }
            String traceId = settings.traceIdExtractor == null ? null : settings.traceIdExtractor.get();
            if (traceId != null) {
                request.header("uber-trace-id", traceId);
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new AccessClientException("Access at " + base + " cannot be reached: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AccessClientException(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AccessClientException(e);
        }
    }

    private record JoinRequest(String joinKey, ServiceId serviceId, String nodeId, ServerInfo serverInfo) {
    }

    private record VerifyRequest(String token, String audience) {
    }

    /** Issues tokens through Access and has Access verify them; claims are read from the JWT itself. */
    public class TokenClient {
        public TokenResponse create(TokenRequest request) {
            return send("POST", "tokens", request, TokenResponse.class);
        }

        /** Reads the claims without verifying; the scope claim "scp" is space separated. */
        public JwtAccessToken parse(String token) {
            DecodedJWT jwt = JWT.decode(token);
            String scope = jwt.getClaim("scp").asString();
            return new JwtAccessToken(jwt.getId(), jwt.getSubject(),
                    scope == null || scope.isBlank() ? List.of() : List.of(scope.trim().split("\\s+")),
                    jwt.getExpiresAt() == null ? Long.MAX_VALUE : jwt.getExpiresAt().getTime());
        }

        /** Signature, expiry and an audience that names this service. */
        public TokenVerifyResult verify(String token) {
            return verify(token, settings.serviceId == null ? null : settings.serviceId.getFormattedName());
        }

        public TokenVerifyResult verifyWithAccessAudience(String token) {
            return verify(token, "jfac@*");
        }

        /** Signature and expiry only. */
        public TokenVerifyResult verifyTokenServerBypass(String token) {
            return verify(token, null);
        }

        private TokenVerifyResult verify(String token, String audience) {
            JsonNode verdict = send("POST", "tokens/verify", new VerifyRequest(token, audience), JsonNode.class);
            JwtAccessToken claims = null;
            try {
                claims = parse(token);
            } catch (JWTDecodeException e) {
                log.trace("Token is not a JWT", e);
            }
            return new TokenVerifyResult(verdict.path("successful").asBoolean(), verdict.path("reason").asText(""),
                    verdict.path("message").asText(""), claims);
        }
    }
}
