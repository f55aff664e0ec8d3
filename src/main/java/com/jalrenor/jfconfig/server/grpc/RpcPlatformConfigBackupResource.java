/*
 * Serves gRPC calls that import and export platform configurations and report migration status.
 * Every call asserts service admin on the token taken from the current gRPC context before
 * touching the service. Imports map each ConfigModel to an entity and hand the whole list to
 * importContentAndPublish. Exports map entities back to models, either in one response or through
 * the stream helper. The unary and server-streaming calls pass an operation label and a supplier
 * to GrpcResponseUtils.
 */
package com.jalrenor.jfconfig.server.grpc;

import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigEntity;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMapper;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigServiceImpl;
import com.jalrenor.jfconfig.server.security.AuthorizationService;
import com.jalrenor.jfconfig.server.security.GrpcKeys;

import io.grpc.Context;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.jfconfig.proto.generated.ExportConfigRequest;
import org.jalrenor.jfconfig.proto.generated.ExportConfigResponse;
import org.jalrenor.jfconfig.proto.generated.ImportConfigRequest;
import org.jalrenor.jfconfig.proto.generated.ImportConfigResponse;
import org.jalrenor.jfconfig.proto.generated.MigrationDoneRequest;
import org.jalrenor.jfconfig.proto.generated.MigrationDoneResponse;
import org.jalrenor.jfconfig.proto.generated.PlatformConfigBackupResourceGrpc;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcPlatformConfigBackupResource extends PlatformConfigBackupResourceGrpc.PlatformConfigBackupResourceImplBase {
    private final PlatformConfigServiceImpl platformConfigService;
    private final PlatformConfigMapper platformConfigMapper;
    private final AuthorizationService authorizationService;

    public RpcPlatformConfigBackupResource(PlatformConfigServiceImpl platformConfigService, PlatformConfigMapper platformConfigMapper, AuthorizationService authorizationService) {
        this.platformConfigService = platformConfigService;
        this.platformConfigMapper = platformConfigMapper;
        this.authorizationService = authorizationService;
    }

    @Override
    public void importConfig(ImportConfigRequest request, StreamObserver<ImportConfigResponse> responseObserver) {
        // The authorization check sits inside the supplier, so its outcome is handled by the same
        // helper that handles import failures.
        GrpcResponseUtils.respond(log, "import config", responseObserver, () -> {
            authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));
            List<PlatformConfigEntity> configs = request.getConfigsList().stream()
                .map(platformConfigMapper::modelToEntity)
                .toList();
            platformConfigService.importContentAndPublish(configs);
            return ImportConfigResponse.getDefaultInstance();
        });
    }

    @Override
    public StreamObserver<ConfigModel> importConfigStream(final StreamObserver<ImportConfigResponse> responseObserver) {
        boolean authorized;
        try {
            authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));
            authorized = true;
        } catch (Exception e) {
            log.error("Error during importConfigStream: {}", e.getMessage());
            log.debug("Error during importConfigStream", e);
            responseObserver.onError(e);
            authorized = false;
        }
        final boolean accepting = authorized;
        return new StreamObserver<>() {
            // Filled only by this call's onNext callbacks and read in onCompleted; nothing is
            // imported before completion.
            private final List<PlatformConfigEntity> configs = new ArrayList<>();
            @Override
            public void onNext(ConfigModel configModel) {
                if (!accepting) {
                    return;
                }
                configs.add(platformConfigMapper.modelToEntity(configModel));
            }
            @Override
            public void onError(Throwable throwable) {
                if (!accepting) {
                    return;
                }
                log.error("Error during importConfigStream: {}", throwable.getMessage());
                log.debug("Error during importConfigStream", throwable);
                responseObserver.onError(throwable);
            }
            @Override
            public void onCompleted() {
                if (!accepting) {
                    return;
                }
                try {
                    // Authorization runs again against the context current at completion; if it
                    // fails, nothing is imported and the client gets the error.
                    authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));
                    platformConfigService.importContentAndPublish(configs);
                    // Exactly one empty response is sent, and only after the import returns
                    // normally.
                    responseObserver.onNext(ImportConfigResponse.getDefaultInstance());
                    responseObserver.onCompleted();
                } catch (Exception e) {
                    log.error("Error during importConfigStream completion: {}", e.getMessage());
                    log.debug("Error during importConfigStream completion", e);
                    responseObserver.onError(e);
                }
            }
        };
    }

    @Override
    public void exportConfig(ExportConfigRequest request, StreamObserver<ExportConfigResponse> responseObserver) {
        GrpcResponseUtils.respond(log, "export config", responseObserver, () -> {
            authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));
            // The entire export is collected into one response message, whereas exportConfigStream
            // hands the same list to the streaming helper.
            return ExportConfigResponse.newBuilder()
                .addAllConfigs(
                    platformConfigService.exportContent().stream()
                        .map(platformConfigMapper::entityToModel)
                        .toList()
                ).build();
        });
    }

    @Override
    public void exportConfigStream(ExportConfigRequest request, StreamObserver<ConfigModel> responseObserver) {
        GrpcResponseUtils.respondStream(log, "export config", responseObserver, () -> {
            authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));
            return platformConfigService.exportContent().stream()
                    .map(platformConfigMapper::entityToModel)
                    .toList();
        });
    }

    @Override
    public void isMigrationDone(MigrationDoneRequest request, StreamObserver<MigrationDoneResponse> responseObserver) {
        GrpcResponseUtils.respond(log, "migration done check", responseObserver, () -> {
            authorizationService.assertServiceAdmin(GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current()));
            return MigrationDoneResponse.newBuilder()
                .setMigrationDone(platformConfigService.isMigrated())
                .build();
        });
    }
}
