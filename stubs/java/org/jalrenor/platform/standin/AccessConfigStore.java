/** Stand-in for the Access service's platform config store (PlatformConfigMigrationResource): configs in memory, seeded from a JSON file. */
package org.jalrenor.platform.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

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

/**
 * Each tenant (the tenant header; the seed goes to calls without one) has its own store. Keys map to their latest ConfigModel. A write needs a key and a positive revision, and an existing key only
 * takes a strictly higher revision (else INVALID_ARGUMENT). A missing key reads as an empty ConfigModel.
 */
public class AccessConfigStore extends PlatformConfigMigrationResourceGrpc.PlatformConfigMigrationResourceImplBase {

    /** One entry of the seed file. */
    record Seed(String key, String value, boolean secret, long revision) {
    }

    /** Tenant ("" for calls without one) to its configs. */
    private final Map<String, Map<String, ConfigModel>> stores = new ConcurrentHashMap<>();

    public AccessConfigStore(Path seedFile) throws IOException {
        if (seedFile == null) {
            return;
        }
        List<Seed> seeds = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(seedFile.toFile(), new TypeReference<List<Seed>>() { });
        for (Seed seed : seeds) {
            put(ConfigModel.newBuilder().setConfigKey(seed.key()).setConfig(seed.value() == null ? "" : seed.value())
                    .setIsSecret(seed.secret()).setRevision(seed.revision() > 0 ? seed.revision() : 1).build());
        }
    }

    @Override
    public void setConfig(ConfigModel request, StreamObserver<SetConfigResponse> responseObserver) {
        answer(responseObserver, () -> {
            put(request);
            return SetConfigResponse.getDefaultInstance();
        });
    }

    @Override
    public void setConfigs(SetConfigsRequest request, StreamObserver<SetConfigsResponse> responseObserver) {
        answer(responseObserver, () -> {
            request.getConfigsList().forEach(this::put);
            return SetConfigsResponse.getDefaultInstance();
        });
    }

    @Override
    public void getConfig(GetConfigRequest request, StreamObserver<ConfigModel> responseObserver) {
        answer(responseObserver, () -> configs().getOrDefault(request.getConfigKey(), ConfigModel.getDefaultInstance()));
    }

    @Override
    public void deleteConfig(DeleteConfigRequest request, StreamObserver<DeleteConfigResponse> responseObserver) {
        answer(responseObserver, () -> {
            configs().remove(request.getConfigKey());
            return DeleteConfigResponse.getDefaultInstance();
        });
    }

    @Override
    public void deleteConfigs(DeleteConfigsRequest request, StreamObserver<DeleteConfigsResponse> responseObserver) {
        answer(responseObserver, () -> {
            request.getConfigKeyList().forEach(configs()::remove);
            return DeleteConfigsResponse.getDefaultInstance();
        });
    }

    /**
     * '*' and '%' match any run of characters and '_' any one character, so a pattern matches the same keys
     * here as in the node's SQL LIKE after migration (the node hands '*' over already turned into '%').
     */
    @Override
    public void getConfigByPatternStream(GetConfigByPatternRequest request, StreamObserver<ConfigModel> responseObserver) {
        StringBuilder regex = new StringBuilder();
        for (char c : request.getKeyPattern().toCharArray()) {
            regex.append(c == '*' || c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString());
        stream(responseObserver, configs().values().stream().filter(c -> pattern.matcher(c.getConfigKey()).matches()).toList());
    }

    @Override
    public void getMigratableConfigsStream(ConfigMigrationRequest request, StreamObserver<ConfigModel> responseObserver) {
        stream(responseObserver, List.copyOf(configs().values()));
    }

    private Map<String, ConfigModel> configs() {
        return stores.computeIfAbsent(Objects.requireNonNullElse(GrpcRouter.TENANT.get(), ""), tenant -> new ConcurrentHashMap<>());
    }

    private void put(ConfigModel model) {
        if (model.getConfigKey().isBlank() || model.getRevision() <= 0) {
            throw Status.INVALID_ARGUMENT.withDescription("A config needs a key and a positive revision").asRuntimeException();
        }
        configs().compute(model.getConfigKey(), (key, old) -> {
            if (old != null && old.getRevision() >= model.getRevision()) {
                throw Status.INVALID_ARGUMENT.withDescription(String.format("Outdated configuration for key `%s`; "
                        + "current config revision: %s, incoming config revision: %s", key, old.getRevision(), model.getRevision()))
                        .asRuntimeException();
            }
            long created = old != null ? old.getCreated() : model.getCreated() > 0 ? model.getCreated() : System.currentTimeMillis();
            return model.toBuilder().setCreated(created).build();
        });
    }

    private static void stream(StreamObserver<ConfigModel> responseObserver, List<ConfigModel> models) {
        models.stream().sorted(Comparator.comparing(ConfigModel::getConfigKey)).forEach(responseObserver::onNext);
        responseObserver.onCompleted();
    }

    private static <T> void answer(StreamObserver<T> responseObserver, Supplier<T> call) {
        T result;
        try {
            result = call.get();
        } catch (RuntimeException e) {
            responseObserver.onError(Status.fromThrowable(e).asRuntimeException());
            return;
        }
        responseObserver.onNext(result);
        responseObserver.onCompleted();
    }
}
