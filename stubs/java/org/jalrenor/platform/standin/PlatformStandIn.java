/** Stand-in for the platform's router and Access service, for running nodes on this machine. */
package org.jalrenor.platform.standin;

import ch.qos.logback.classic.Level;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.NettyServerBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RoutePath;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.slf4j.LoggerFactory;

/**
 * One port on 127.0.0.1 answers HTTP/1.1 and gRPC (h2c, prior knowledge): each connection is piped, by its
 * first bytes, to an internal HTTP server (Access REST API, router HTTP forwarding: {@link AccessHttpApi}) or
 * an internal gRPC server (Access config store, router gRPC forwarding: {@link GrpcRouter}). All state is in
 * memory. Settings are {@code --name value} (or {@code --name=value}) or the env variable STANDIN_NAME:
 * port (8046), join-key, jwt-secret (both random when unset), seed-file (JSON list for the config store),
 * node-id (this Access node, "access-standin"), feature-flag ([node/]key=value, repeatable; env: comma separated),
 * tenant (id=joinKey, repeatable; env: comma separated): a tenant's services join with its own key, and its tokens carry it.
 */
@Slf4j
public class PlatformStandIn implements Closeable {
    static final int MAX_MESSAGE_SIZE = 64 * 1024 * 1024;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Set<String> SETTINGS = Set.of("port", "join-key", "jwt-secret", "seed-file", "node-id", "feature-flag", "tenant");
    private static final long DEFAULT_EXPIRY_SECONDS = 3600;

    /** "jfac@instance" of this Access. */
    final String serviceId = "jfac@" + randomHex(8);
    final String nodeId;
    final String joinKey;
    final Map<String, RouterRegistrationData> registrations = new ConcurrentHashMap<>();
    /** Access node id to its flags; this node and every node named in a flag are Access nodes in the topology. */
    final Map<String, Map<String, String>> featureFlags = new ConcurrentHashMap<>();
    /** Tenant id to its join key. */
    final Map<String, String> tenantJoinKeys = new ConcurrentHashMap<>();
    private final Algorithm algorithm;
    private final JWTVerifier verifier;
    private final Server grpcServer;
    private final GrpcRouter grpcRouter = new GrpcRouter(this);
    private final HttpServer httpServer;
    private final ServerSocket socket;

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        PlatformStandIn standIn;
        try {
            standIn = start(args);
        } catch (IOException | RuntimeException e) {
            System.err.println("platform stand-in failed to start: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        System.out.println("platform stand-in listening on port " + standIn.getPort() + " (Access " + standIn.serviceId
                + ", join key " + standIn.joinKey + ")");
        Thread.currentThread().join();
    }

    public static PlatformStandIn start(String... args) throws IOException {
        Map<String, List<String>> settings = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].startsWith("--") ? args[i].substring(2) : "";
            String value = name.contains("=") ? name.substring(name.indexOf('=') + 1) : i + 1 < args.length ? args[++i] : null;
            name = name.contains("=") ? name.substring(0, name.indexOf('=')) : name;
            if (value == null || !SETTINGS.contains(name)) {
                throw new IllegalArgumentException("Unknown or incomplete setting '" + args[i] + "'; settings: --" + String.join(" --", SETTINGS));
            }
            settings.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return new PlatformStandIn(settings);
    }

    private PlatformStandIn(Map<String, List<String>> settings) throws IOException {
        nodeId = setting(settings, "node-id", "access-standin");
        joinKey = setting(settings, "join-key", randomHex(16));
        algorithm = Algorithm.HMAC256(setting(settings, "jwt-secret", randomHex(32)).getBytes(StandardCharsets.UTF_8));
        verifier = JWT.require(algorithm).build();
        featureFlags.put(nodeId, new ConcurrentHashMap<>());
        for (String tenant : list(settings, "tenant")) {
            String[] idKey = tenant.trim().split("=", 2);
            if (idKey.length != 2) {
                throw new IllegalArgumentException("Tenant '" + tenant + "' is not id=joinKey");
            }
            tenantJoinKeys.put(idKey[0], idKey[1]);
        }
        for (String flag : list(settings, "feature-flag")) {
            String[] keyValue = flag.trim().split("=", 2);
            if (keyValue.length != 2) {
                throw new IllegalArgumentException("Feature flag '" + flag + "' is not [node/]key=value");
            }
            int slash = keyValue[0].indexOf('/');
            setFlag(slash < 0 ? nodeId : keyValue[0].substring(0, slash), keyValue[0].substring(slash + 1), keyValue[1]);
        }
        String seedFile = setting(settings, "seed-file", null);
        grpcServer = NettyServerBuilder.forAddress(new InetSocketAddress(LOOPBACK, 0))
                .addService(ServerInterceptors.intercept(new AccessConfigStore(seedFile == null ? null : Path.of(seedFile)), grpcRouter))
                .fallbackHandlerRegistry(grpcRouter)
                .maxInboundMessageSize(MAX_MESSAGE_SIZE)
                .build().start();
        httpServer = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        httpServer.createContext("/", new AccessHttpApi(this));
        httpServer.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        httpServer.start();
        socket = new ServerSocket(Integer.parseInt(setting(settings, "port", "8046")), 100, LOOPBACK);
        Thread.ofVirtual().start(this::accept);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Closing the port failed", e);
        }
        httpServer.stop(0);
        grpcServer.shutdownNow();
        grpcRouter.close();
    }

    void setFlag(String node, String key, String value) {
        featureFlags.computeIfAbsent(node, n -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** A signed JWT; scopes (claim "scp") and audience are space separated, the expiry defaults to an hour; claim "tenant" unless null. */
    String issue(String subject, String scopes, String audience, long expiresInSeconds, String tenant) {
        Instant now = Instant.now();
        return JWT.create().withIssuer(serviceId).withJWTId(UUID.randomUUID().toString()).withSubject(subject)
                .withAudience(audience == null || audience.isBlank() ? new String[]{"*@*"} : audience.trim().split("\\s+"))
                .withClaim("scp", scopes == null ? "" : scopes.trim()).withClaim("tenant", tenant)
                .withIssuedAt(now).withExpiresAt(now.plusSeconds(expiresInSeconds > 0 ? expiresInSeconds : DEFAULT_EXPIRY_SECONDS))
                .sign(algorithm);
    }

    /**
     * Checks signature and expiry, unless {@code audience} is null that one audience entry names it ('*' matches any
     * part), and unless {@code tenant} is null that the token carries that tenant.
     */
    Verdict verify(String token, String audience, String tenant) {
        try {
            DecodedJWT jwt = verifier.verify(token);
            if (tenant != null && !tenant.equals(jwt.getClaim("tenant").asString())) {
                return new Verdict(jwt, "tenant mismatch", "Token tenant " + jwt.getClaim("tenant").asString() + " is not " + tenant);
            }
            if (audience != null && (jwt.getAudience() == null || jwt.getAudience().stream().noneMatch(a -> sameService(a, audience)))) {
                return new Verdict(jwt, "audience mismatch", "Token audience " + jwt.getAudience() + " does not include " + audience);
            }
            return new Verdict(jwt, null, null);
        } catch (TokenExpiredException e) {
            return new Verdict(null, "expired", e.getMessage());
        } catch (JWTVerificationException e) {
            return new Verdict(null, "invalid token", e.getMessage());
        }
    }

    /** A verified token, or the reason and message why not. */
    record Verdict(DecodedJWT jwt, String reason, String message) {
    }

    /** The token of an "Authorization: Bearer ..." value, or null when there is none. */
    static String bearerToken(String authorization) {
        return authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? null : authorization.substring(7).trim();
    }

    /**
     * The first registered route of one protocol whose path regex matches the path, of the named node, or of any
     * registered node when none is named.
     */
    Optional<Route> route(String named, EndpointProtocol protocol, String path) {
        return registrations.values().stream().filter(node -> named == null || named.equals(node.nodeId()))
                .flatMap(node -> node.localEndpoints().stream().filter(e -> e.protocol() == protocol)
                        .flatMap(e -> e.routePaths().stream().map(r -> new Route(node.nodeId(), e, r, Pattern.compile(r.pathRegex()).matcher(path)))))
                .filter(route -> route.matcher().matches())
                .findFirst();
    }

    /** A node's endpoint that the router forwards to, the route path of it that matched, and its matcher. */
    record Route(String nodeId, LocalEndpoint endpoint, RoutePath routePath, Matcher matcher) {
    }

    private static boolean sameService(String granted, String wanted) {
        String[] a = granted.split("@", 2);
        String[] b = wanted.split("@", 2);
        return a.length == 2 && b.length == 2 && samePart(a[0], b[0]) && samePart(a[1], b[1]);
    }

    private static boolean samePart(String a, String b) {
        return a.equals("*") || b.equals("*") || a.equals(b);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread.ofVirtual().start(() -> pipe(client));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.warn("Accepting a connection failed", e);
                }
            }
        }
    }

    /** "PRI" starts the HTTP/2 preface, so the connection goes to gRPC; anything else is HTTP/1. */
    private void pipe(Socket client) {
        try (client) {
            byte[] head = client.getInputStream().readNBytes(3);
            int port = Arrays.equals(head, "PRI".getBytes(StandardCharsets.US_ASCII)) ? grpcServer.getPort() : httpServer.getAddress().getPort();
            try (Socket upstream = new Socket(LOOPBACK, port)) {
                client.setTcpNoDelay(true);
                upstream.setTcpNoDelay(true);
                upstream.getOutputStream().write(head);
                Thread back = Thread.ofVirtual().start(() -> copy(upstream, client));
                copy(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            log.debug("Connection ended: {}", e.toString());
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // both ends are gone
            }
        }
    }

    /** A repeatable setting: every value given, then the env variable's comma separated values. */
    private static List<String> list(Map<String, List<String>> settings, String name) {
        List<String> values = new ArrayList<>(settings.getOrDefault(name, List.of()));
        String env = System.getenv("STANDIN_" + name.toUpperCase().replace('-', '_'));
        if (env != null && !env.isBlank()) {
            values.addAll(Arrays.asList(env.split(",")));
        }
        return values;
    }

    private static String setting(Map<String, List<String>> settings, String name, String fallback) {
        List<String> values = settings.get(name);
        String env = System.getenv("STANDIN_" + name.toUpperCase().replace('-', '_'));
        return values != null ? values.getLast() : env != null && !env.isBlank() ? env : fallback;
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return HexFormat.of().formatHex(random);
    }
}
