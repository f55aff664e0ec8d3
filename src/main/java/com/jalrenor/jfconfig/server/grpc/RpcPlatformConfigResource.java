/*
 * Serves the platform configuration gRPC API: setting, reading, deleting and pattern-searching
 * config entries, subscribing to change notifications, and reading feature flags. The config
 * handlers first read the caller's token from the gRPC context under JF_TOKEN_CTX_KEY and require
 * service-admin rights, then delegate to PlatformConfigServiceImpl, with PlatformConfigMapper
 * turning stored entities into ConfigModel messages. Unary handlers hand a supplier to
 * GrpcResponseUtils.respond, which sends the returned message. The streaming pattern search and
 * the change subscription manage their observers directly. A feature flag decides whether pattern
 * results are streamed with flow control.
 */
package com.jalrenor.jfconfig.server.grpc;

import static com.jalrenor.jfconfig.server.security.GrpcKeys.JF_TOKEN_CTX_KEY;

import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMapper;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigServiceImpl;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.FeatureFlagEntity;
import com.jalrenor.jfconfig.server.platformconfig.featureflag.FeatureFlagService;
import com.jalrenor.jfconfig.server.security.AuthorizationService;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigResponse;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsResponse;
import org.jalrenor.access.proto.generated.FeatureFlagResponse;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternResponse;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.GetFeatureFlagRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.proto.generated.SetConfigResponse;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.jalrenor.access.proto.generated.SetConfigsResponse;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcPlatformConfigResource extends PlatformConfigResourceGrpc.PlatformConfigResourceImplBase {

    /**
     * Flag key read on every call to isBatchStreamEnabled, so toggling it takes effect on the next
     * streaming request without a restart.
     */
    static final String STREAM_BY_PATTERN_FLAG_KEY = "platformConfig.streamByPattern.enabled";

    /**
     * Built once and reused; it asks for the streaming flag with a boolean default of false.
     */
    public static final GetFeatureFlagRequest GET_FEATURE_FLAG_REQUEST = GetFeatureFlagRequest.newBuilder().setKey(STREAM_BY_PATTERN_FLAG_KEY).setDefaultBoolValue(false).build();
    private final PlatformConfigServiceImpl platformConfigService;
    private final PlatformConfigGrpcServerStreamManager streamManager;
    private final PlatformConfigMapper platformConfigMapper;
    private final AuthorizationService authorizationService;
    private final FeatureFlagService featureFlagService;

    public RpcPlatformConfigResource(
        PlatformConfigServiceImpl platformConfigService,
        PlatformConfigMapper platformConfigMapper,
        PlatformConfigGrpcServerStreamManager streamManager,
        AuthorizationService authorizationService, FeatureFlagService featureFlagService) {
        this.platformConfigService = platformConfigService;
        this.platformConfigMapper = platformConfigMapper;
        this.streamManager = streamManager;
        this.authorizationService = authorizationService;
        this.featureFlagService = featureFlagService;
    }

    @Override
    public void setConfig(ConfigModel request, StreamObserver<SetConfigResponse> responseObserver) {
        // The admin check runs first inside the supplier, so updateConfiguration is reached only
        // when the check does not throw.
        GrpcResponseUtils.respond(log, "set config", responseObserver, () -> {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            platformConfigService.updateConfiguration(request);
            return SetConfigResponse.getDefaultInstance();
        });
    }

    @Override
    public void setConfigs(SetConfigsRequest request, StreamObserver<SetConfigsResponse> responseObserver) {
        GrpcResponseUtils.respond(log, "set configs", responseObserver, () -> {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            // Applies every config in the request in one service call rather than one call per
            // entry.
            platformConfigService.updateConfigurations(request.getConfigsList());
            return SetConfigsResponse.getDefaultInstance();
        });
    }

    @Override
    public void getConfig(GetConfigRequest request, StreamObserver<ConfigModel> responseObserver) {
        GrpcResponseUtils.respond(log, "get config", responseObserver, () -> {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            // An unknown key is not an error: the caller gets an empty ConfigModel, whose
            // configKey is the empty string, and the miss is only logged at debug level.
            return platformConfigService.getConfiguration(request.getConfigKey())
                .map(platformConfigMapper::entityToModel)
                .orElseGet(() -> {
                    log.debug("key not found [{}]", request.getConfigKey());
                    return ConfigModel.getDefaultInstance();
                });
        });
    }

    @Override
    public void deleteConfig(DeleteConfigRequest request, StreamObserver<DeleteConfigResponse> responseObserver) {
        GrpcResponseUtils.respond(log, "delete config", responseObserver, () -> {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            platformConfigService.deleteConfiguration(request.getConfigKey());
            return DeleteConfigResponse.getDefaultInstance();
        });
    }

    @Override
    public void deleteConfigs(DeleteConfigsRequest request, StreamObserver<DeleteConfigsResponse> responseObserver) {
        GrpcResponseUtils.respond(log, "delete configs", responseObserver, () -> {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            platformConfigService.deleteConfigurations(request.getConfigKeyList());
            return DeleteConfigsResponse.getDefaultInstance();
        });
    }

    @Override
    public void getConfigByPattern(GetConfigByPatternRequest request, StreamObserver<GetConfigByPatternResponse> responseObserver) {
        GrpcResponseUtils.respond(log, "get config by pattern", responseObserver, () -> {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            // Each '*' in the client pattern becomes '%', for example "db.*.url" becomes
            // "db.%.url"; all other characters pass through unchanged.
            List<ConfigModel> configurations = platformConfigService
                .getConfigurationByKeysMatching(request.getKeyPattern().replace("*", "%")) // SQL LIKE operator
                .stream()
                .map(platformConfigMapper::entityToModel)
                .toList();

            // All matches go back in a single message, so large result sets are held in memory and
            // sent at once; getConfigByPatternStream is the per-item alternative.
            return GetConfigByPatternResponse.newBuilder()
                .addAllConfigs(configurations)
                .build();
        });
    }

    @Override
    public void getConfigByPatternStream(GetConfigByPatternRequest request, StreamObserver<ConfigModel> responseObserver) {
        // Label passed to the streamer and to the error handler so their log lines name this
        // operation.
        String ctx = "get config by pattern in stream";
        // Handled with an explicit try/catch instead of respond because this method emits many
        // messages and must call onCompleted itself.
        try {
            authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
            List<ConfigModel> configurations = platformConfigService
                .getConfigurationByKeysMatching(request.getKeyPattern().replace("*", "%")) // SQL LIKE operator
                .stream()
                .map(platformConfigMapper::entityToModel)
                .toList();

            // Flow control is used only when the flag is on and the observer is a
            // ServerCallStreamObserver. In every other case the plain loop below runs.
            if (isBatchStreamEnabled() && responseObserver instanceof ServerCallStreamObserver<ConfigModel> serverObserver) {
                new FlowControlledStreamer<>(serverObserver, configurations, ctx, log).start();
            } else {
                // Pushes every item immediately regardless of client readiness, then completes the
                // stream.
                configurations.forEach(responseObserver::onNext);
                responseObserver.onCompleted();
            }

        } catch (Exception e) {
            // Any failure, including a failed admin check, goes to the shared error handler so the
            // client receives an error instead of a hanging stream.
            GrpcResponseUtils.onError(e, ctx, log, responseObserver);
        }
    }

    @Override
    public void onConfigAffected(OnConfigAffectedRequest onConfigAffectedRequest, StreamObserver<AffectedConfigsResponse> responseObserver) {
        // This check is outside any try block, so a failure propagates out of the handler instead
        // of passing through GrpcResponseUtils.
        authorizationService.assertServiceAdmin(JF_TOKEN_CTX_KEY.get());
        // The stream is not completed here. It stays open in the stream manager, which pushes
        // updates through the filter. The key list is copied into a set, and an empty list means
        // every update is forwarded.
        streamManager.subscribe(new FilteringStreamObserver(responseObserver, new HashSet<>(onConfigAffectedRequest.getRelevantKeysList())));
    }

    @Override
    public void getFeatureFlag(GetFeatureFlagRequest request, StreamObserver<FeatureFlagResponse> responseObserver) {
        // Lookup and parsing both finish before respond is called; respond only delivers the
        // prepared value.
        Optional<FeatureFlagEntity> optionalFeatureFlagEntity = featureFlagService.getFeatureFlag(request);
        FeatureFlagResponse featureFlagResponse = optionalFeatureFlagEntity
            .map(featureFlagEntity -> {
                String featureFlagValue = featureFlagEntity.getFeatureFlagValue();
                log.debug("Feature flag {}, value: {}, source: {}", request.getKey(), featureFlagValue, featureFlagEntity.getSource());
                return getFeatureFlagResponse(request, featureFlagValue);
            })
            .orElse(FeatureFlagResponse.getDefaultInstance());
        GrpcResponseUtils.respond(log, "get feature flag", responseObserver, () -> featureFlagResponse);
    }

    /**
     * The requested default's type picks the response field. For example, with an int default,
     * "42" becomes 42, while "abc" throws and is caught below.
     */
    @NotNull
    private static FeatureFlagResponse getFeatureFlagResponse(GetFeatureFlagRequest request, String featureFlagValue) {
        try {
            // The default branch covers both a boolean default and a request with no default set.
            // Boolean.parseBoolean never throws, and any text other than a case-insensitive "true"
            // becomes false.
            return switch (request.getDefaultValueCase()) {
                case DEFAULT_INT_VALUE -> FeatureFlagResponse.newBuilder()
                    .setIntValue(Integer.parseInt(featureFlagValue))
                    .build();
                case DEFAULT_STRING_VALUE -> FeatureFlagResponse.newBuilder()
                    .setStringValue(featureFlagValue)
                    .build();
                default -> FeatureFlagResponse.newBuilder()
                    .setBoolValue(Boolean.parseBoolean(featureFlagValue))
                    .build();
            };
        } catch (Exception e) {
            // Parse failures are logged with the stack trace and degrade to an empty response
            // instead of failing the call.
            log.error("Failed to parse feature flag value: {} for key: {}", featureFlagValue, request.getKey(), e);
            return FeatureFlagResponse.getDefaultInstance();
        }
    }

    private boolean isBatchStreamEnabled() {
         // A missing flag means false, and the stored value is compared case-insensitively, so
         // "TRUE" enables streaming while "yes" does not.
         return featureFlagService.getFeatureFlag(GET_FEATURE_FLAG_REQUEST)
            .map(FeatureFlagEntity::getFeatureFlagValue)
            .map(Boolean::parseBoolean)
            .orElse(false);
    }

    /**
     * Decorates a subscriber's observer and forwards only the notifications that are relevant to
     * it; errors and completion pass straight through.
     */
    @AllArgsConstructor
    private static class FilteringStreamObserver implements StreamObserver<AffectedConfigsResponse> {
        private final StreamObserver<AffectedConfigsResponse> wrapped;
        private final Set<String> relevantKeys;

        @Override
        public void onNext(AffectedConfigsResponse affectedConfigsResponse) {
            // Forwarding rules: any non-UPDATE message always passes, an empty key set passes
            // everything, and otherwise a substring test applies. For example, the relevant key
            // "db" matches the config key "app.db.url".
            if (isSystemMessage(affectedConfigsResponse) ||
                relevantKeys.isEmpty() ||
                relevantKeys.stream().anyMatch(relevantKey -> Optional.of(affectedConfigsResponse)
                    .map(AffectedConfigsResponse::getConfiguration)
                    .map(ConfigModel::getConfigKey)
                    .map(configKey -> configKey.contains(relevantKey))
                    .orElse(true))
            ) {
                wrapped.onNext(affectedConfigsResponse);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            wrapped.onError(throwable);
        }

        @Override
        public void onCompleted() {
            wrapped.onCompleted();
        }

        private boolean isSystemMessage(AffectedConfigsResponse affectedConfigsResponse) {
            // Any type other than UPDATE counts as a system message and bypasses the key filter.
            return affectedConfigsResponse.getType() != ConfigUpdateType.UPDATE;
        }
    }
}
