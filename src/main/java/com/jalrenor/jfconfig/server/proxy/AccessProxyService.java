/*
 * Declares the read and write operations on platform configuration held by the remote Access
 * service. Writes take protobuf ConfigModel values or plain keys, reads return local
 * PlatformConfigEntity objects, and one read is asynchronous.
 */
package com.jalrenor.jfconfig.server.proxy;

import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.access.proto.generated.ConfigModel;

public interface AccessProxyService {
    Optional<PlatformConfigEntity> getConfig(String configKey);
    void updateConfiguration(ConfigModel configModel);
    void updateConfigurations(Collection<ConfigModel> configModels);
    void deleteConfiguration(String configKey);
    void deleteConfigurations(Collection<String> configKeys);
    List<PlatformConfigEntity> getConfigsByPatternKey(String patternKey);
    CompletableFuture<List<PlatformConfigEntity>> getConfigsFromAccess();

}
