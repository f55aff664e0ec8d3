/*
 * Each operation becomes a gRPC call on a PlatformConfigMigrationResource blocking stub. A method
 * wraps its call in a function, and executeInAccess passes it to the gRPC client, which builds the
 * stub on the router channel. ExecutionUtils.retry then runs that call with shared retry options
 * and the span and tenant-context wrappers, and executeInAccess blocks on the result. ConfigModel
 * replies are turned into entities by PlatformConfigMapper. getConfigsFromAccess takes the same
 * path but hands back the future instead of blocking.
 */
package com.jalrenor.jfconfig.server.proxy;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;
import com.jalrenor.jfconfig.server.opentracing.SpanTaskWrapper;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigEntity;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigMapper;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigMigrationRequest;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigResponse;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsResponse;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.PlatformConfigMigrationResourceGrpc;
import org.jalrenor.access.proto.generated.SetConfigResponse;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.jalrenor.access.proto.generated.SetConfigsResponse;
import org.jalrenor.common.ExecutionUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AccessProxyServiceImpl implements AccessProxyService {
    private final PlatformConfigMapper platformConfigMapper;
    private final JfConfigToAccessGrpcClient jfConfigToAccessGrpcClient;
    private final TenantTaskWrapper tenantWrapper;
    private final SpanTaskWrapper spanTaskWrapper;
    /**
     * Stub factory handed to the gRPC client on every call; it only binds a blocking stub to the
     * given channel, and the client adds interceptors afterwards.
     */
    private final Function<ManagedChannel, PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub> newBlockingStubFunc = PlatformConfigMigrationResourceGrpc::newBlockingStub;

    public AccessProxyServiceImpl(PlatformConfigMapper platformConfigMapper, JfConfigToAccessGrpcClient jfConfigToAccessGrpcClient, TenantTaskWrapper tenantWrapper, SpanTaskWrapper spanTaskWrapper) {
        this.platformConfigMapper = platformConfigMapper;
        this.jfConfigToAccessGrpcClient = jfConfigToAccessGrpcClient;
        this.tenantWrapper = tenantWrapper;
        this.spanTaskWrapper = spanTaskWrapper;
    }

    @Override
    public Optional<PlatformConfigEntity> getConfig(String key) {
        // The lambda does not run here; executeInAccess runs it on a stub taken from the client's
        // stub supplier.
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, ConfigModel> func =
                plBlockStub -> plBlockStub.getConfig(GetConfigRequest.newBuilder().setConfigKey(key).build());
        ConfigModel configModel = executeInAccess(func);
        // A null result from executeInAccess becomes an empty Optional instead of an exception.
        if (configModel == null) {
            return Optional.empty();
        }

        return Optional.of(platformConfigMapper.modelToEntity(configModel));
    }

    @Override
    public void updateConfiguration(ConfigModel configModel) {
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, SetConfigResponse> func =
                plBlockStub -> plBlockStub.setConfig(configModel);
        // The SetConfigResponse is thrown away; the call only waits until the future settles.
        executeInAccess(func);
    }

    @Override
    public void updateConfigurations(Collection<ConfigModel> configModels) {
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, SetConfigsResponse> func =
                plBlockStub -> plBlockStub.setConfigs(SetConfigsRequest.newBuilder().addAllConfigs(configModels).build());
        executeInAccess(func);
    }

    @Override
    public void deleteConfiguration(String key) {
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, DeleteConfigResponse> func =
                plBlockStub -> plBlockStub.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey(key).build());
        executeInAccess(func);
    }

    @Override
    public void deleteConfigurations(Collection<String> keys) {
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, DeleteConfigsResponse> func =
                plBlockStub -> plBlockStub.deleteConfigs(DeleteConfigsRequest.newBuilder().addAllConfigKey(keys).build());
        executeInAccess(func);
    }

    @Override
    public List<PlatformConfigEntity> getConfigsByPatternKey(String patternKey) {
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, Iterator<ConfigModel>> func =
                plBlockStub -> plBlockStub.getConfigByPatternStream(GetConfigByPatternRequest.newBuilder().setKeyPattern(patternKey).build());
        Iterator<ConfigModel> resFromAccess = executeInAccess(func);
        if (resFromAccess == null) {
            return List.of();
        }
        List<PlatformConfigEntity> responseList = new ArrayList<>();
        // forEachRemaining drains the stream here, after executeInAccess has returned, so reading
        // and mapping happen outside the retry wrapper.
        resFromAccess.forEachRemaining(config -> responseList.add(platformConfigMapper.modelToEntity(config)));
        return responseList;
    }

    @Override
    public CompletableFuture<List<PlatformConfigEntity>> getConfigsFromAccess() {
        Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, Iterator<ConfigModel>> func =
                plBlockStub -> plBlockStub.getMigratableConfigsStream(ConfigMigrationRequest.newBuilder().build());
        // Same wrapping as executeInAccess but without join, so the caller receives a future and
        // is not blocked.
        return ExecutionUtils.retry(jfConfigToAccessGrpcClient.createRetryableCall(newBlockingStubFunc, func),
                        getRetryOptions(),
                        spanTaskWrapper::addSpan,
                        tenantWrapper::addTenantContext)
                .thenApply(res -> {
                    // Runs in thenApply once the future completes, then consumes the whole stream
                    // into a new list.
                    List<PlatformConfigEntity> responseList = new ArrayList<>();
                    res.forEachRemaining(config -> responseList.add(platformConfigMapper.modelToEntity(config)));
                    return responseList;
                });
    }

    /**
     * The span and tenant-context methods are passed as decorators of the retried task. join
     * blocks the calling thread and rethrows a failed future as a CompletionException.
     */
    private <T> T executeInAccess(Function<PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceBlockingStub, T> converter) {
        return ExecutionUtils.retry(jfConfigToAccessGrpcClient.createRetryableCall(newBlockingStubFunc, converter),
                        getRetryOptions(),
                        spanTaskWrapper::addSpan,
                        tenantWrapper::addTenantContext)
                .join();
    }

    /**
     * Builds a new options object on every call with the same fixed values: a 5_000 timeout, up to
     * 3 retries with backoff capped at 500, DEBUG log level and untruncated trace ids.
     * StatusRuntimeException is listed in the set of exceptions that logging ignores.
     */
    private ExecutionUtils.RetryOptions getRetryOptions() {
        return ExecutionUtils.RetryOptions.builder()
                .timeout(5_000)
                .truncateTraceId(false)
                .backoffMaxDelay(500)
                .logLevel(Level.DEBUG)
                .ignoreLogExceptions(Set.of(StatusRuntimeException.class))
                .numberOfRetries(3)
                .build();
    }
}
