/*
 * Client interceptor that adds a fixed node id to the metadata of each outgoing gRPC call just
 * before the call starts. The id is set once at construction, so one instance always names the
 * same target node.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.adapter;

import com.jalrenor.jfconfig.server.JFConfigHeadersProvider;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Names the target node in the node-id header, so the router forwards the call to it.
 */
public class NodeIdInterceptor implements ClientInterceptor {
    /**
     * Key made from the shared header name with the ASCII marshaller. The HA sync test reads the
     * captured header back through this same key.
     */
    public static final Metadata.Key<String> NODE_ID_KEY = Metadata.Key.of(JFConfigHeadersProvider.NODE_ID_HEADER, Metadata.ASCII_STRING_MARSHALLER);
    private final String nodeId;

    public NodeIdInterceptor(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                headers.put(NODE_ID_KEY, nodeId);
                super.start(responseListener, headers);
            }
        };
    }
}
