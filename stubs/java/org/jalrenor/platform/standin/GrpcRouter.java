/** Stand-in for the platform's router and Access service, for running nodes on this machine: the gRPC side. */
package org.jalrenor.platform.standin;

import com.jalrenor.jfconfig.server.JFConfigHeadersProvider;
import com.jalrenor.jfconfig.server.service.communication.sync.adapter.TenantIdInterceptor;
import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.HandlerRegistry;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerMethodDefinition;
import io.grpc.Status;
import io.grpc.netty.NettyChannelBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;

/**
 * As interceptor of the Access config store it lets in only calls with a bearer token meant for Access (and for the
 * tenant of the tenant header, which it hands on as {@link #TENANT}). As
 * fallback registry it forwards every other method, bytes as they are, to the HTTP2 port of a registered node whose
 * HTTP2 route paths match the method's full path: the node named by the node-id (or route-to) metadata, or any
 * registered node when none is named. A method that no registered path matches is refused.
 */
class GrpcRouter extends HandlerRegistry implements ServerCallHandler<byte[], byte[]>, ServerInterceptor {
    private static final Metadata.Key<String> NODE_ID = Metadata.Key.of(JFConfigHeadersProvider.NODE_ID_HEADER, Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> ROUTE_TO = Metadata.Key.of(JFConfigHeadersProvider.ROUTE_TO_HEADER, Metadata.ASCII_STRING_MARSHALLER);
    /** The tenant header of a config store call (null without one). */
    static final Context.Key<String> TENANT = Context.key("tenant");
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final MethodDescriptor.Marshaller<byte[]> BYTES = new MethodDescriptor.Marshaller<>() {
        @Override
        public InputStream stream(byte[] value) {
            return new ByteArrayInputStream(value);
        }

        @Override
        public byte[] parse(InputStream stream) {
            try {
                return stream.readAllBytes();
            } catch (IOException e) {
                throw Status.INTERNAL.withCause(e).asRuntimeException();
            }
        }
    };

    private final PlatformStandIn standIn;
    private final Map<Integer, ManagedChannel> channels = new ConcurrentHashMap<>();

    GrpcRouter(PlatformStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
        String token = PlatformStandIn.bearerToken(headers.get(AUTHORIZATION));
        String refusal = token == null ? "Bearer token required"
                : standIn.verify(token, standIn.serviceId, headers.get(TenantIdInterceptor.X_JFROG_TENANT_ID)).message();
        if (refusal != null) {
            call.close(Status.UNAUTHENTICATED.withDescription(refusal), new Metadata());
            return new ServerCall.Listener<>() { };
        }
        return Contexts.interceptCall(Context.current().withValue(TENANT, headers.get(TenantIdInterceptor.X_JFROG_TENANT_ID)), call, headers, next);
    }

    @Override
    public ServerMethodDefinition<?, ?> lookupMethod(String methodName, String authority) {
        return ServerMethodDefinition.create(MethodDescriptor.newBuilder(BYTES, BYTES).setFullMethodName(methodName)
                .setType(MethodDescriptor.MethodType.UNKNOWN).build(), this);
    }

    @Override
    public ServerCall.Listener<byte[]> startCall(ServerCall<byte[], byte[]> serverCall, Metadata headers) {
        String named = headers.get(NODE_ID) != null ? headers.get(NODE_ID) : headers.get(ROUTE_TO);
        String path = "/" + serverCall.getMethodDescriptor().getFullMethodName();
        Optional<Integer> port = standIn.route(named, EndpointProtocol.HTTP2, path).map(route -> route.endpoint().port());
        if (port.isEmpty()) {
            serverCall.close(named == null ? Status.UNIMPLEMENTED.withDescription("No registered node serves " + path)
                    : Status.UNAVAILABLE.withDescription("Node " + named + " is not registered for " + path), new Metadata());
            return new ServerCall.Listener<>() { };
        }
        ClientCall<byte[], byte[]> clientCall = channels.computeIfAbsent(port.get(), p -> NettyChannelBuilder
                        .forAddress(PlatformStandIn.LOOPBACK.getHostAddress(), p).usePlaintext()
                        .maxInboundMessageSize(PlatformStandIn.MAX_MESSAGE_SIZE).build())
                .newCall(serverCall.getMethodDescriptor(), CallOptions.DEFAULT.withDeadline(Context.current().getDeadline()));
        clientCall.start(new ClientCall.Listener<>() {
            @Override
            public void onHeaders(Metadata responseHeaders) {
                serverCall.sendHeaders(responseHeaders);
            }

            @Override
            public void onMessage(byte[] message) {
                serverCall.sendMessage(message);
                clientCall.request(1);
            }

            @Override
            public void onClose(Status status, Metadata trailers) {
                serverCall.close(status, trailers);
            }
        }, headers);
        clientCall.request(1);
        serverCall.request(1);
        return new ServerCall.Listener<>() {
            @Override
            public void onMessage(byte[] message) {
                clientCall.sendMessage(message);
                serverCall.request(1);
            }

            @Override
            public void onHalfClose() {
                clientCall.halfClose();
            }

            @Override
            public void onCancel() {
                clientCall.cancel("The caller cancelled", null);
            }
        };
    }

    void close() {
        channels.values().forEach(ManagedChannel::shutdownNow);
    }
}
