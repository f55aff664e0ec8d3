/*
 * Turns a sync change into a gRPC call to a peer server. getRetryableFunc hands the client a
 * blocking-stub call that sends a SyncRequest, and the caller decides when and how often to run
 * it. The request carries the change type name and timestamp. When there is a payload, it is added
 * as a string, either as-is or serialized to JSON.
 */
package com.jalrenor.jfconfig.server.service.communication.sync.adapter;

import com.google.protobuf.StringValue;
import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.proto.generated.HaSyncResourceGrpc;
import com.jalrenor.jfconfig.proto.generated.SyncRequest;
import com.jalrenor.jfconfig.server.model.Server;
import com.jalrenor.jfconfig.server.service.communication.grpc.ServerToServerGrpcClient;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Slf4j
@Component("grpc-sync-handler")
public class GrpcSyncCommunicationHandler implements SyncCommunicationHandler<SyncChange, Boolean, Server> {

    private final ServerToServerGrpcClient grpcClient;
    /**
     * Read once in the constructor, so every call from this handler uses the value present at
     * startup.
     */
    private final long syncDeadlineSeconds;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public GrpcSyncCommunicationHandler(ServerToServerGrpcClient grpcClient, ConfigurationProvider configurationProvider) {
        this.grpcClient = grpcClient;
        syncDeadlineSeconds = configurationProvider.getSyncConfig().getSyncDeadlineSeconds();
    }

    @Override
    public Retryable<Boolean> getRetryableFunc(SyncChange data, Server server) {
        log.debug("Notifying server: {}, dataType: {}", server, data.getChangeType());
        // The deadline and the request are built inside the lambda, so each run of the retryable
        // starts a fresh deadline counted from that attempt, not from this method call; any
        // non-null reply counts as success.
        return grpcClient.createRetryableCall(
                server,
                HaSyncResourceGrpc::newBlockingStub,
                haSyncResourceBlockingStub -> haSyncResourceBlockingStub
                        .withDeadlineAfter(syncDeadlineSeconds, TimeUnit.SECONDS)
                        .sync(getSyncRequest(data)) != null
        );
    }

    private SyncRequest getSyncRequest(SyncChange request) {
        SyncRequest.Builder builder = SyncRequest.newBuilder()
                .setChangeType(request.getChangeType().getName())
                .setChangeTimestamp(request.getChangeTimestamp());
        // A null payload leaves the optional data field unset, which the StringValue wrapper lets
        // the receiver tell apart from an empty string.
        if (request.getData() != null) {
            builder.setData(StringValue.of(convertDataToString(request.getData())));
        }
        return builder.build();
    }

    private String convertDataToString(Object data) {
       // Strings pass through unchanged so they are not JSON-quoted; any other object is
       // serialized with the shared JsonUtils instance.
       return data instanceof String ? String.valueOf(data) : jsonUtils.writeValueAsString(data);
    }
}
