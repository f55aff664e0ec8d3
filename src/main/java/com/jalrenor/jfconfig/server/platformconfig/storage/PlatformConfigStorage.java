/*
 * Declares how platform configuration entries keyed by string are stored. It covers single and
 * batch save and delete, lookup by exact key or key pattern, and listing or wiping everything.
 */
package com.jalrenor.jfconfig.server.platformconfig.storage;

import com.jalrenor.jfconfig.server.platformconfig.DbPlatformConfig;
import com.jalrenor.jfconfig.server.platformconfig.PlatformConfigEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface PlatformConfigStorage {
    void saveConfig(PlatformConfigEntity configEntity);

    @Transactional
    void saveConfigs(Collection<PlatformConfigEntity> configEntities);

    Optional<PlatformConfigEntity> getConfig(String configKey);

    void deleteConfig(String configKey);

    @Transactional
    void deleteConfigs(Collection<String> configKeys);

    List<String> getConfigKeys();

    List<PlatformConfigEntity> getConfigurationByKeysMatching(String keyPattern);

    void deleteAll();

    List<DbPlatformConfig> getAll();
}
