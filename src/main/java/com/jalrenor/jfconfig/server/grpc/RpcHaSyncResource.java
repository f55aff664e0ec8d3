/*
 * Handles the HaSyncResource sync RPC. It reads the caller's TokenPrincipal from the current gRPC
 * Context and runs the service and scope checks. It then converts the SyncRequest into a
 * SyncChange for SyncService.applyChangeOnServer and answers with an empty ServerResponse.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.jfconfig.proto.generated.HaSyncResourceGrpc;
import com.jalrenor.jfconfig.proto.generated.ServerResponse;
import com.jalrenor.jfconfig.proto.generated.SyncRequest;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.GrpcKeys;
import com.jalrenor.jfconfig.server.security.TokenPrincipal;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RpcHaSyncResource extends HaSyncResourceGrpc.HaSyncResourceImplBase {

    private final SyncService syncService;
    private final AuthorizationService authorizationService;

    public RpcHaSyncResource(SyncService syncService, AuthorizationService authorizationService) {
        this.syncService = syncService;
        this.authorizationService = authorizationService;
    }

    @Override
    public void sync(SyncRequest request, StreamObserver<ServerResponse> responseObserver) {
        // Only a service token holding the internal-sync scope may apply sync changes
        TokenPrincipal tokenPrincipal = GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current());
        // Both checks run before anything is applied, so the change is reached only after each of
        // them returns.
        authorizationService.assertService(tokenPrincipal);
        authorizationService.assertHasScope(tokenPrincipal, "internal-sync");
        syncService.applyChangeOnServer(toSyncChange(request));
        // The reply carries no fields; onNext followed by onCompleted finishes this unary call.
        responseObserver.onNext(ServerResponse.newBuilder().build());
        responseObserver.onCompleted();
    }

    private SyncChange toSyncChange(SyncRequest request) {
        // A request without data yields a SyncChange with a null payload, and the request's change
        // type is wrapped in a SyncChangeType.
        return new SyncChange(new SyncChangeType(request.getChangeType()),
                request.getChangeTimestamp(), request.hasData() ? request.getData().getValue() : null);
    }

}
