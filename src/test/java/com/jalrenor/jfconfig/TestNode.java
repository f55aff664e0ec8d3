/*
 * Starts the jfconfig Spring application as a test node with its own temporary home, generated
 * system.yaml, free HTTP and gRPC ports, and named PostgreSQL database on localhost. All nodes in
 * the JVM share one PlatformStandIn, started lazily by standIn; its port becomes the node's router
 * URL, and token asks it for bearer tokens. A caller constructs a node, may recreate its database,
 * then calls start. After that, http, grpc, channel and subscribe talk to the node, and close
 * shuts its channels and context. Static helpers give plain JDBC access to the admin database and
 * the test databases.
 */
package com.jalrenor.jfconfig;

import static org.awaitility.Awaitility.await;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.server.grpc.PlatformConfigGrpcServerStreamManager;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.platform.standin.PlatformStandIn;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Test helper: a node started as JFConfigApplication starts it, with its own home dir, database and
 * ports, joined to an in-process platform stand-in.
 */
public class TestNode implements AutoCloseable {
    public static final String JOIN_KEY = "test-join-key";
    /**
     * Written into every node's system.yaml as shared.security.masterKey.
     */
    public static final String MASTER_KEY = "000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0";
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * One per JVM, created by the first standIn call and not stopped anywhere in this class.
     */
    private static PlatformStandIn standIn;

    public final String nodeId;
    public final String database;
    public final Path home;
    /**
     * Chosen by freePort when the node is constructed, before the yaml that carries the port is
     * written.
     */
    public final int httpPort = freePort();
    public final int grpcPort = freePort();
    /**
     * Null until start runs; close checks for that.
     */
    public ConfigurableApplicationContext context;
    /**
     * Every channel opened through channel(); close shuts them all down.
     */
    private final List<ManagedChannel> channels = new ArrayList<>();

    public static synchronized PlatformStandIn standIn(String... args) {
        if (standIn == null) {
            try {
                List<String> settings = new ArrayList<>(List.of("--port", "0", "--join-key", JOIN_KEY));
                settings.addAll(List.of(args));
                standIn = PlatformStandIn.start(settings.toArray(String[]::new));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return standIn;
    }

    /** A node whose system.yaml holds the basics plus {@code extraYaml} (lines under the root). */
    public TestNode(String nodeId, String database, String extraYaml) throws IOException {
        this.nodeId = nodeId;
        this.database = database;
        // Each node gets a fresh temporary home named after its id. close does not delete it.
        this.home = Files.createTempDirectory("jfconfig-" + nodeId);
        Files.createDirectories(home.resolve("var/etc"));
        Files.writeString(home.resolve("var/etc/system.yaml"), """
                jfconfig:
                  node: {id: %s}
                  http: {port: %d}
                  grpc: {port: %d}
                  router: {url: "http://localhost:%d"}
                  security: {joinKey: %s}
                  database: {url: "%s%s", username: postgres}
                shared:
                  security: {masterKey: %s}
                %s
                """.formatted(nodeId, httpPort, grpcPort, standIn().getPort(), JOIN_KEY, PG, database, MASTER_KEY, extraYaml));
    }

    /** Drops and creates the database. */
    public static void recreateDatabase(String database) throws SQLException {
        // Connects to the postgres database, because a database cannot be dropped over a
        // connection to itself.
        try (Connection connection = adminDb()) {
            // WITH (FORCE) also ends other sessions on the database, such as one held by an
            // earlier node.
            connection.createStatement().execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            connection.createStatement().execute("CREATE DATABASE " + database);
        }
    }

    public static Connection adminDb() throws SQLException {
        return DriverManager.getConnection(PG + "postgres", "postgres", "");
    }

    public Connection db() throws SQLException {
        return db(database);
    }

    public static Connection db(String database) throws SQLException {
        return DriverManager.getConnection(PG + database, "postgres", "");
    }

    /** The single number a query such as "SELECT count(*) ..." answers. */
    public static int count(String database, String sql) throws SQLException {
        // Reads the first column of the first row. If the result has no rows, getInt throws
        // SQLException.
        try (Connection connection = db(database); ResultSet rows = connection.createStatement().executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    /** An observer that adds each event to the collection and ignores the stream's end. */
    public static StreamObserver<AffectedConfigsResponse> collect(Collection<AffectedConfigsResponse> events) {
        // Only onNext records anything. A stream that errors or completes simply stops adding.
        return new StreamObserver<>() {
            @Override
            public void onNext(AffectedConfigsResponse value) {
                events.add(value);
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        };
    }

    public static ConfigModel model(String key, String value, boolean secret, long revision) {
        return ConfigModel.newBuilder().setConfigKey(key).setConfig(value).setIsSecret(secret).setRevision(revision).build();
    }

    public TestNode start() {
        // Set just before the context starts, so the application finds this node's system.yaml.
        // The property is JVM-wide, and each later start overwrites it.
        System.setProperty("jfconfig.home", home.toString());
        context = new SpringApplicationBuilder(JFConfigApplication.class)
                .properties("spring.config.name:server.hidden.node")
                .initializers(new JfconfigApplicationContextInitializer())
                .run();
        // Returns this so that construction and start can be chained.
        return this;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public ConfigurationProvider config() {
        return bean(ConfigurationProvider.class);
    }

    /** A stub on the node's gRPC port with the given bearer token (null for none). */
    public <S extends AbstractStub<S>> S grpc(S stub, String token) {
        // Otherwise every call on the returned stub carries the authorization metadata built by
        // bearer.
        return token == null ? stub : stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(bearer(token)));
    }

    /** Opens an onConfigAffected stream and returns once the node counts it among its observers. */
    public void subscribe(String token, OnConfigAffectedRequest request, StreamObserver<AffectedConfigsResponse> observer) {
        PlatformConfigGrpcServerStreamManager streams = bean(PlatformConfigGrpcServerStreamManager.class);
        // The count is taken before the stream opens, so the wait below only ends once this
        // subscription is registered.
        int before = observers(streams);
        // Each subscribe opens a new channel, tracked for close.
        grpc(PlatformConfigResourceGrpc.newStub(channel()), token).onConfigAffected(request, observer);
        // Awaitility polls until the total rises and throws if that has not happened within 10
        // seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> observers(streams) > before);
    }

    private static int observers(PlatformConfigGrpcServerStreamManager streams) {
        // Sums the map values, each one a count, into a single total across all entries.
        return streams.getConnectedObservers().values().stream().mapToInt(Integer::intValue).sum();
    }

    public ManagedChannel channel() {
        // Plaintext, matching a node that is reached without TLS.
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", grpcPort).usePlaintext().build();
        channels.add(channel);
        return channel;
    }

    public HttpResponse<String> http(String method, String path, String token, String body) throws IOException, InterruptedException {
        // path is relative to /jfconfig/api/v1/. A null body sends the request with no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + "/jfconfig/api/v1/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A token from the stand-in, e.g. {@code "admin=true"} or {@code "subject=alice"}. */
    public static String token(String query) throws IOException, InterruptedException {
        return token(standIn().getPort(), query);
    }

    /** A token from the stand-in on {@code port}. */
    public static String token(int port, String query) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/access/api/v1/tokens?" + query))
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    public static Metadata bearer(String token) {
        Metadata metadata = new Metadata();
        // gRPC metadata keys are lowercase, hence "authorization".
        metadata.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER), "Bearer " + token);
        return metadata;
    }

    @Override
    public void close() {
        // Channels are shut before the context. context is null if start was never called or
        // threw.
        channels.forEach(ManagedChannel::shutdownNow);
        if (context != null) {
            context.close();
        }
    }

    private static int freePort() {
        // Port 0 makes the operating system pick a free port, and the socket is closed again on
        // return.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
